package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's Stats (class_3468): the stat types this mod counts with. */
public final class class_3468 {
    /** Custom stats, keyed by their registered id. */
    public static final class_3448<class_2960> field_15419 = new class_3448<>(class_7923.field_41183, "minecraft:custom");
    /** Every stat type, for stats files. */
    public static final List<class_3448<?>> TYPES = List.of(field_15419);

    private class_3468() {
    }
}
