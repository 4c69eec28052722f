/*
 * A two-block claw machine built on TallMachineBlock, which gets one box for the lower half and
 * one for the upper. Only the lower half carries a block entity, so the pit state, the server
 * ticker and the screen opened through ClawNetworking all work from the lower position. On the
 * server, each tick of that entity is handed to ClawStock. Clients get no ticker.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.arcade.ClawStock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3222;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/** Two-block claw machine. The lower half holds the prize pit ({@link ClawMachineBlockEntity}),
 *  which the server ticker keeps stocked through {@link ClawStock}. */
public class ClawMachineBlock extends TallMachineBlock implements class_2343 {

    public static final MapCodec<ClawMachineBlock> CODEC = method_54094(ClawMachineBlock::new);

    public ClawMachineBlock(class_4970.class_2251 settings) {
        super(settings,
                method_9541(1, 0, 1, 15, 16, 15),
                method_9541(1, 0, 1, 15, 15, 15));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        ClawNetworking.open(player, lowerPos);
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // The upper half returns null and has no entity, so anything that reads the pit has to use
        // the lower position, as open does.
        return state.method_11654(HALF) == class_2756.field_12607 ? new ClawMachineBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // No ticker is given on the client or for any other entity type. The type check is what
        // lets the lambda cast the entity to ClawMachineBlockEntity.
        return level.method_8608() || type != ModBlockEntities.CLAW_MACHINE ? null
                : (l, p, s, be) -> ClawStock.tick(l, p, (ClawMachineBlockEntity) be);
    }
}
