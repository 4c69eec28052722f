package net.minecraft;

/**
 * Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (0-8 the hotbar), 4 armor slots (36-39, feet
 * to head) and the off hand (40), with the selected hotbar slot.
 */
public class class_1661 implements class_1263 {
    public static final int OFF_HAND = 40;

    private final class_1799[] slots = new class_1799[41];
    public final class_1657 field_7546;
    public int field_7545;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
        java.util.Arrays.fill(slots, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return slots.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        slots[slot] = stack;
        entered(stack.method_7909());
    }

    /** Nothing to mark: the server sends the whole inventory to the client every tick. */
    @Override
    public void method_5431() {
    }

    /**
     * Reads any slot the index names, unlike the game, which gives the empty stack when the
     * selected slot is outside 0-8.
     */
    public class_1799 method_7391() {
        return slots[field_7545];
    }

    /**
     * Puts as much of the stack as fits, first onto like stacks (selected slot, off hand, main), then into empty main
     * slots; what is left stays in the stack. True if anything went in (a creative player's surplus just vanishes).
     */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        int before = stack.method_7947();
        class_1792 item = stack.method_7909();
        merge(field_7545, stack);
        merge(OFF_HAND, stack);
        for (int i = 0; i < 36; i++) {
            merge(i, stack);
        }
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            if (slots[i].method_7960()) {
                int n = Math.min(stack.method_7947(), stack.getMaxCount());
                slots[i] = stack.method_46651(n);
                stack.method_7934(n);
            }
        }
        if (stack.method_7947() == before && field_7546.method_56992()) {
            stack.method_7939(0);
            return true;
        }
        method_5431();
        boolean took = stack.method_7947() < before;
        if (took) {
            entered(item);
        }
        return took;
    }

    /** Stands in for the game's slot-change listener on a server player, which fires the inventory_changed trigger. */
    private void entered(class_1792 item) {
        if (item != class_1802.AIR && field_7546 instanceof class_3222 player) {
            player.onInventoryChanged(item);
        }
    }

    private void merge(int slot, class_1799 stack) {
        class_1799 into = slots[slot];
        if (!stack.method_7960() && !into.method_7960() && class_1799.areItemsAndComponentsEqual(into, stack)) {
            int n = Math.min(stack.method_7947(), into.getMaxCount() - into.method_7947());
            if (n > 0) {
                into.method_7933(n);
                stack.method_7934(n);
            }
        }
    }
}
