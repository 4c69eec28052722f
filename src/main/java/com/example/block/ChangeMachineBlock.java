/*
 * A single-block machine built on ArcadeMachineBlock. It passes one fixed box to the superclass
 * and has a codec that rebuilds it from its settings. Its open hook hands the server player and
 * the clicked position to ShopNetworking's change-machine screen.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/** Change machine: turns emeralds into play tokens through its shop screen. */
public class ChangeMachineBlock extends ArcadeMachineBlock {

    public static final MapCodec<ChangeMachineBlock> CODEC = method_54094(ChangeMachineBlock::new);

    public ChangeMachineBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(2, 0, 3, 14, 16, 16));
    }

    @Override
    protected MapCodec<ChangeMachineBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 pos) {
        ShopNetworking.openChangeMachine(player, pos);
    }
}
