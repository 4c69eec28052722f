package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's ItemEntry (class_77): one stack of an item. */
public final class class_77 extends class_85 {
    private final class_1935 item;

    private class_77(class_1935 item, int weight) {
        super(weight);
        this.item = item;
    }

    public static class_85.class_86 method_411(class_1935 drop) {
        return new class_85.class_86(weight -> new class_77(drop, weight));
    }

    @Override
    public void generateLoot(Consumer<class_1799> lootConsumer) {
        // One stack; no loot functions.
        lootConsumer.accept(new class_1799(item));
    }
}
