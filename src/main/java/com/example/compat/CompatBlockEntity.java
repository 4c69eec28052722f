package com.example.compat;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Block entity with the newer load/save hooks ({@link ValueInput}/{@link ValueOutput}) and a
 * pre-removal hook, mapped onto 1.21.1's NBT methods.
 */
public abstract class CompatBlockEntity extends class_2586 {
    protected CompatBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    /** Reads the saved or synced fields. */
    protected void loadAdditional(ValueInput input) {
    }

    /** Writes the fields to save or sync. */
    protected void saveAdditional(ValueOutput output) {
    }

    /** Called by the block before it is replaced by another block (drops, payouts, cleanup). */
    public void preRemoveSideEffects(class_2338 pos, class_2680 state) {
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        loadAdditional(ValueInput.of(nbt, registries));
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        saveAdditional(ValueOutput.of(nbt, registries));
    }
}
