package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's LootTable (class_52): its pools, rolled in order. */
public final class class_52 {
    private final List<class_55> pools;

    private class_52(List<class_55> pools) {
        this.pools = pools;
    }

    public static class_53 builder() {
        return new class_53();
    }

    /**
     * Pools are rolled with only a random source; Minecraft's LootTable takes a loot context and
     * also applies table-level functions.
     */
    public List<class_1799> generateLoot(class_5819 random) {
        List<class_1799> loot = new ArrayList<>();
        pools.forEach(pool -> pool.addGeneratedLoot(loot::add, random));
        return loot;
    }

    /** Stand-in for LootTable.Builder (class_52$class_53). */
    public static final class class_53 {
        private final List<class_55> pools = new ArrayList<>();

        public class_53 method_336(class_55.class_56 poolBuilder) {
            pools.add(poolBuilder.build());
            return this;
        }

        public class_52 build() {
            return new class_52(List.copyOf(pools));
        }
    }
}
