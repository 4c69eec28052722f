package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's StatHandler (class_3469): a player's stat counts. */
public class class_3469 {
    protected final Map<class_3445<?>, Integer> stats = new LinkedHashMap<>();

    public int method_15025(class_3445<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public void setStat(class_1657 player, class_3445<?> stat, int value) {
        stats.put(stat, value);
    }

    /** Adds to the count, capped at {@code Integer.MAX_VALUE} as the game does. */
    public void increaseStat(class_1657 player, class_3445<?> stat, int value) {
        setStat(player, stat, (int) Math.min(Integer.MAX_VALUE, (long) method_15025(stat) + value));
    }
}
