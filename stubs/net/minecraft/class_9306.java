package net.minecraft;

/** Stand-in for Minecraft's TradedItem (class_9306): what a trade asks for, an item and a count. */
public record class_9306(class_1935 item, int count) {
    /**
     * Builds a new stack on each call. Minecraft's TradedItem keeps one stack made with the
     * record, so changing a returned stack here carries nowhere.
     */
    public class_1799 itemStack() {
        return new class_1799(item, count);
    }
}
