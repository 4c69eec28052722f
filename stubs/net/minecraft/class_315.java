package net.minecraft;

/** Stand-in for Minecraft's GameOptions (class_315): the vanilla key bindings the mod reads, HUD and camera. */
public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668;

    /**
     * Keys here are fixed codes, unlike Minecraft, which loads rebound keys from the options file.
     */
    public final class_304 field_1894 = new class_304("key.forward", KEY, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", KEY, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", KEY, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", KEY, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", KEY, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", KEY, 340, "key.categories.movement");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
