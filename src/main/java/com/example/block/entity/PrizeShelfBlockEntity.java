/*
 * Holds four item stacks, syncs changes to clients and drops the contents when the block is
 * removed. set stores a stack in one slot, marks the entity dirty and, on the server, notifies the
 * level so clients resync. Saving writes only non-empty slots under keys item0 to item3. Loading
 * reads every key with an empty fallback, so an empty slot round-trips as an absent key.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

/**
 * Prize shelf. four item slots, synced to clients. Drops its contents when broken.
 */
public class PrizeShelfBlockEntity extends CompatBlockEntity {

    public static final int SLOTS = 4;
    /**
     * Never holds null: the constructor fills every slot with the empty stack, and loading falls
     * back to it.
     */
    private final net.minecraft.class_1799[] items = new net.minecraft.class_1799[SLOTS];

    public PrizeShelfBlockEntity(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(ModBlockEntities.PRIZE_SHELF, pos, state);
        java.util.Arrays.fill(items, net.minecraft.class_1799.field_8037);
    }

    /** The stack on slot {@code i}, or empty when the slot is out of range. */
    public net.minecraft.class_1799 get(int i) {
        // Out-of-range indices read as empty instead of throwing, so callers need no bounds check.
        return i >= 0 && i < SLOTS ? items[i] : net.minecraft.class_1799.field_8037;
    }

    /** Set a slot and sync to clients. */
    public void set(int i, net.minecraft.class_1799 stack) {
        // Out-of-range indices are ignored without marking dirty or syncing.
        if (i < 0 || i >= SLOTS) return;
        items[i] = stack;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 2);
        }
    }

    @Override
    public void preRemoveSideEffects(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            for (int i = 0; i < SLOTS; i++) {
                if (!items[i].method_7960()) {
                    // Each stack is spawned at the block's center, offset by 0.5 on each axis.
                    net.minecraft.class_1264.method_5449(this.field_11863, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                            pos.method_10260() + 0.5, items[i]);
                    // Clearing the slot after dropping keeps a repeated removal call from dropping
                    // the stack twice.
                    items[i] = net.minecraft.class_1799.field_8037;
                }
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int i = 0; i < SLOTS; i++) {
            // Every slot is overwritten, so a slot whose key was omitted on save becomes empty
            // rather than keeping its old stack.
            items[i] = input.read("item" + i, net.minecraft.class_1799.field_24671).orElse(net.minecraft.class_1799.field_8037);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int i = 0; i < SLOTS; i++) {
            if (!items[i].method_7960()) output.store("item" + i, net.minecraft.class_1799.field_24671, items[i]);
        }
    }

    @Override
    public net.minecraft.class_2596<net.minecraft.class_2602> method_38235() {
        return net.minecraft.class_2622.method_38585(this);
    }

    @Override
    public net.minecraft.class_2487 method_16887(net.minecraft.class_7225.class_7874 registries) {
        return this.method_58692(registries);
    }
}
