package net.minecraft;

/**
 * Stand-in for Minecraft's Blocks (class_2246): air, the plain ground blocks the host builds its world from, and the
 * redstone block, its one power source.
 */
public final class class_2246 {
    /** AIR. */
    public static final class_2248 field_10124 = register("air", class_4970.class_2251.method_9637().air());
    public static final class_2248 STONE = register("stone",
            class_4970.class_2251.method_9637().method_31710(class_3620.field_15978).method_9629(1.5F, 6.0F));
    public static final class_2248 DIRT = register("dirt",
            class_4970.class_2251.method_9637().method_31710(class_3620.field_16000).method_9632(0.5F));
    public static final class_2248 REDSTONE_BLOCK = register("redstone_block",
            class_4970.class_2251.method_9637().method_9629(5.0F, 6.0F));

    private class_2246() {
    }

    private static class_2248 register(String id, class_4970.class_2251 settings) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), new class_2248(settings));
    }
}
