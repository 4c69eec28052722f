package net.minecraft;

/** Stand-in for Minecraft's ItemScatterer (class_1264): drops items into the world. */
public final class class_1264 {
    private class_1264() {
    }

    /** Drops the whole stack as one item entity at the point and empties the stack. */
    public static void method_5449(class_1937 world, double x, double y, double z, class_1799 stack) {
        if (!stack.method_7960()) {
            world.method_8649(new class_1542(world, x, y, z, stack.method_7972(), 0, 0, 0));
            stack.method_7939(0);
        }
    }
}
