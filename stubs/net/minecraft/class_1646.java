package net.minecraft;

/** Stand-in for Minecraft's VillagerEntity (class_1646): only its type, for the checks this mod makes. */
public class class_1646 extends class_1308 {
    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Adds no tracked data and skips super, unlike the game's villager, which tracks its villager
     * data here.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }
}
