package net.minecraft;

/** Stand-in for Minecraft's LootNumberProvider (class_5658): how many times a pool rolls. */
public interface class_5658 {
    float nextFloat(class_5819 random);

    default int nextInt(class_5819 random) {
        return Math.round(nextFloat(random));
    }
}
