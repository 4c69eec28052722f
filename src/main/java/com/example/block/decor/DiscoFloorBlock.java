/*
 * Mirrors redstone power into a boolean lit property of the block state. Placement sets the flag
 * from the power at the target spot. Each neighbour update reads the power again and writes a new
 * state only when it differs from the flag.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/** Disco floor tile: lights up while it gets a redstone signal. */
public class DiscoFloorBlock extends class_2248 {

    public static final MapCodec<DiscoFloorBlock> CODEC = method_54094(DiscoFloorBlock::new);
    public static final class_2746 LIT = class_2746.method_11825("lit");

    public DiscoFloorBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state is unlit, so a tile created without placement context starts dark.
        method_9590(this.field_10647.method_11664().method_11657(LIT, false));
    }

    @Override
    protected MapCodec<DiscoFloorBlock> method_53969() {
        return CODEC;
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        return method_9564().method_11657(LIT, context.method_8045().method_49803(context.method_8037()));
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 sourceBlock,
                               class_2338 sourcePos, boolean notify) {
        boolean powered = level.method_49803(pos);
        // Writing only when the flag differs avoids a state change on every neighbour update, and
        // the client-side check keeps the write on the server.
        if (!level.method_8608() && powered != state.method_11654(LIT)) {
            level.method_8652(pos, state.method_11657(LIT, powered), 2);
        }
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(LIT);
    }
}
