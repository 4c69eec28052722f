/*
 * Stacker machine: a two-block-tall machine whose lower half owns the block entity and whose use
 * opens its screen through StackerNetworking. Placement, half pairing and shapes come from
 * TallMachineBlock, which always passes the lower-half position to open.
 */
package com.example.block;

import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.StackerNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class StackerMachineBlock extends TallMachineBlock implements class_2343 {

    public static final MapCodec<StackerMachineBlock> CODEC = method_54094(StackerMachineBlock::new);

    public StackerMachineBlock(class_4970.class_2251 settings) {
        // North-facing shapes in sixteenths of a block. Both halves span x 1..15 at full height,
        // but the upper half starts at z 3 instead of 1, so it sits two sixteenths further back.
        super(settings,
                method_9541(1, 0, 1, 15, 16, 16),
                method_9541(1, 0, 3, 15, 16, 16));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        StackerNetworking.openMachine(player, lowerPos);
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only the lower half gets a block entity and the upper returns null, so code looking up
        // this machine's entity must resolve the position through lowerPos first.
        return state.method_11654(HALF) == class_2756.field_12607
                ? new StackerMachineBlockEntity(pos, state) : null;
    }

}
