package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's LootPoolEntry (class_79): a weighted choice of a pool. */
public abstract class class_79 {
    public abstract int getWeight();

    /** Gives the entry's stacks to the consumer. */
    public abstract void generateLoot(Consumer<class_1799> lootConsumer);

    /** Stand-in for LootPoolEntry.Builder (class_79$class_80). */
    public abstract static class class_80 {
        public abstract class_79 build();
    }
}
