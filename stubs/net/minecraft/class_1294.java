package net.minecraft;

/** Stand-in for Minecraft's StatusEffects (class_1294): the vanilla effects this mod gives. */
public final class class_1294 {
    /** SPEED. */
    public static final class_1291 field_5904 = new class_1291(class_2960.method_60656("speed"));

    private class_1294() {
    }
}
