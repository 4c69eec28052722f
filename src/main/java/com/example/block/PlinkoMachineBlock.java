/*
 * A tall machine that uses one box for both halves and an open hook that passes the player and the
 * lower-half position to PlinkoNetworking. Its codec rebuilds the block from its settings, like
 * the other tall machines.
 */
package com.example.block;

import com.example.network.PlinkoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/** Two-block plinko machine: opens the plinko screen. */
public class PlinkoMachineBlock extends TallMachineBlock {

    public static final MapCodec<PlinkoMachineBlock> CODEC = method_54094(PlinkoMachineBlock::new);

    public PlinkoMachineBlock(class_4970.class_2251 settings) {
        super(settings,
                method_9541(1, 0, 3, 15, 16, 16),
                method_9541(1, 0, 3, 15, 16, 16));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        PlinkoNetworking.open(player, lowerPos);
    }
}
