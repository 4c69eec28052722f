/*
 * A tall machine with a different box for each half. The lower box is the shorter table, running
 * the full depth of the block. The upper box is a thin slab at the back, from 11 to 16 on the
 * depth axis, for the backbox. The open hook passes the lower-half position to PinballNetworking.
 */
package com.example.block;

import com.example.network.PinballNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/** Two-block pinball machine (table below, backbox above): opens the pinball screen. */
public class PinballMachineBlock extends TallMachineBlock {

    public static final MapCodec<PinballMachineBlock> CODEC = method_54094(PinballMachineBlock::new);

    public PinballMachineBlock(class_4970.class_2251 settings) {
        super(settings,
                method_9541(1, 0, 0, 15, 13, 16),
                method_9541(1, 0, 11, 15, 16, 16));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        PinballNetworking.open(player, lowerPos);
    }
}
