/*
 * Registers a few vanilla items, plus one dye item per dye colour, in the item registry. Unlike
 * Minecraft, only stone, dirt and the redstone block are block items that place a block, and the
 * other blocks here are plain items.
 */
package net.minecraft;

/** Stand-in for Minecraft's Items (class_1802): air, the dyes and the vanilla items this mod names or trades. */
public final class class_1802 {
    public static final class_1792 AIR = register("air", new class_1792(new class_1792.class_1793()));
    /** STONE. */
    public static final class_1792 field_20391 = register("stone",
            new class_1747(class_2246.STONE, new class_1792.class_1793()));
    /** DIRT. */
    public static final class_1792 field_8831 = register("dirt",
            new class_1747(class_2246.DIRT, new class_1792.class_1793()));
    public static final class_1792 field_17525 = item("sunflower");
    public static final class_1792 field_20390 = item("bricks");
    public static final class_1792 field_20412 = item("cobblestone");
    public static final class_1792 field_22018 = item("netherite_block");
    public static final class_1792 field_22019 = item("ancient_debris");
    public static final class_1792 field_27064 = item("amethyst_block");
    public static final class_1792 field_27071 = item("copper_block");
    public static final class_1792 field_8055 = item("lapis_block");
    public static final class_1792 field_8118 = item("oak_planks");
    public static final class_1792 field_8398 = item("skeleton_skull");
    public static final class_1792 field_8470 = item("zombie_head");
    public static final class_1792 field_8494 = item("gold_block");
    public static final class_1792 field_8603 = item("diamond_block");
    public static final class_1792 field_8733 = item("emerald_block");
    public static final class_1792 field_8773 = item("iron_block");
    public static final class_1792 field_8793 = register("redstone_block",
            new class_1747(class_2246.REDSTONE_BLOCK, new class_1792.class_1793()));
    /**
     * Unlike the game, these tools get only a stack size of 1 and no durability.
     */
    public static final class_1792 field_23254 = item("warped_fungus_on_a_stick", 1);
    public static final class_1792 field_8045 = item("minecart", 1);
    public static final class_1792 field_8102 = item("bow", 1);
    public static final class_1792 field_8107 = item("arrow");
    public static final class_1792 field_8137 = item("nether_star");
    public static final class_1792 field_8184 = item("carrot_on_a_stick", 1);
    public static final class_1792 field_8204 = item("filled_map");
    public static final class_1792 field_8397 = item("gold_nugget");
    public static final class_1792 field_8449 = item("ender_eye");
    public static final class_1792 field_8477 = item("diamond");
    public static final class_1792 field_8543 = item("snowball", 16);
    public static final class_1792 field_8614 = item("phantom_membrane");
    public static final class_1792 field_8634 = item("ender_pearl", 16);
    public static final class_1792 field_8687 = item("emerald");
    public static final class_1792 field_8695 = item("gold_ingot");
    public static final class_1792 field_8713 = item("coal");
    public static final class_1792 field_8725 = item("redstone");
    public static final class_1792 field_8777 = item("slime_ball");
    public static final class_1792 field_8868 = item("shears", 1);
    public static final class_1792 field_8892 = item("painting");
    /** Traded by id ("minecraft:paper") by the arcade villager. */
    public static final class_1792 PAPER = item("paper");

    static {
        for (class_1767 color : class_1767.values()) {
            register(color.method_15434() + "_dye", new class_1769(color, new class_1792.class_1793()));
        }
    }

    private class_1802() {
    }

    private static class_1792 item(String id) {
        return item(id, 64);
    }

    private static class_1792 item(String id, int maxCount) {
        return register(id, new class_1792(new class_1792.class_1793().method_7889(maxCount)));
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }
}
