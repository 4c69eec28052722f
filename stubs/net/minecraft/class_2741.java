package net.minecraft;

/** Stand-in for Minecraft's Properties (class_2741): the shared block-state properties this mod uses. */
public final class class_2741 {
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
    public static final class_2753 HORIZONTAL_FACING = new class_2753("facing", d -> d.method_10166().method_10179());

    private class_2741() {
    }
}
