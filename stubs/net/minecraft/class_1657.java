package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Minecraft's PlayerEntity (class_1657), on either side: a name (offline-mode uuid), an inventory that
 * holds the hands and armor, creative mode, the open screen handler; items in the inventory tick with the player.
 */
public abstract class class_1657 extends class_1309 {
    private final String name;
    private final class_1661 inventory = new class_1661(this);
    public class_1703 field_7512;
    private boolean creative;

    protected class_1657(class_1937 world, String name) {
        super(class_1299.field_6097, world);
        this.name = name;
        setIdentity(method_5628(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.field_7512 = new class_1703();
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /** Ticks the player: a sneaking rider gets off (on the server), then each inventory item ticks. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_37908().method_8608() && method_5715() && method_5765()) {
            method_5848();
            method_5660(false);
        }
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960()) {
                int slot = i < 36 ? i : i < class_1661.OFF_HAND ? i - 36 : 0;
                stack.method_7909().method_7888(stack, method_37908(), this, slot, i == inventory.field_7545);
            }
        }
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public String name() {
        return name;
    }

    @Override
    protected double eyeHeight() {
        return method_5715() ? 1.27 : 1.62;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return inventory.method_5438(slot == class_1304.field_6173 ? inventory.field_7545 : slot.inventorySlot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.method_5447(slot == class_1304.field_6173 ? inventory.field_7545 : slot.inventorySlot, stack);
    }

    public boolean method_7337() {
        return creative;
    }

    @Override
    public boolean method_56992() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public boolean method_21823() {
        return method_5715();
    }

    /** Always true: the stand-in has no adventure or spectator mode. */
    public boolean method_7294() {
        return true;
    }

    /** Throws the stack ahead of the player; it can be picked up after two seconds. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) {
            return null;
        }
        class_243 v = method_5720().method_1021(0.3);
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack,
                v.field_1352, v.field_1351 + 0.1, v.field_1350);
        item.method_6982(40);
        method_37908().method_8649(item);
        return item;
    }

    /** Chat and action-bar lines: the client or the server side prints them. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    public void method_7281(class_2960 stat) {
        method_7339(stat, 1);
    }

    /** Stats are kept on the server side. */
    public void method_7339(class_2960 stat, int amount) {
    }

    /** Copies the server player's inventory, selected slot, mode and item use onto this (client) copy. */
    public void applySync(class_3244.PlayerSync sync) {
        for (int i = 0; i < sync.inventory().size(); i++) {
            inventory.method_5447(i, sync.inventory().get(i));
        }
        inventory.field_7545 = sync.selectedSlot();
        creative = sync.creative();
        syncActiveItem(sync.activeHand(), sync.useTimeLeft());
    }
}
