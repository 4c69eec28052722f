package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's TradeOffers (class_3853): the trade factories of each profession, per level. */
public final class class_3853 {
    /** Profession to level (1 novice .. 5 master) to the factories of that level. */
    public static final Map<class_3852, Map<Integer, List<class_1652>>> PROFESSION_TO_LEVELED_TRADE = new HashMap<>();

    private class_3853() {
    }

    /** The factories of one profession and level, created empty on first use (and then kept). */
    public static List<class_1652> factories(class_3852 profession, int level) {
        return PROFESSION_TO_LEVELED_TRADE.computeIfAbsent(profession, p -> new TreeMap<>())
                .computeIfAbsent(level, l -> new ArrayList<>());
    }

    /** Stand-in for TradeOffers.Factory (class_3853$class_1652): makes one offer for a trader. */
    @FunctionalInterface
    public interface class_1652 {
        @Nullable class_1914 method_7246(class_1297 entity, class_5819 random);
    }
}
