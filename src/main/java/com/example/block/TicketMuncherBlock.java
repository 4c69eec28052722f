/*
 * Ticket muncher: an arcade-machine block with a fixed cabinet shape, and its open call sends the
 * player to ShopNetworking.openMuncher at this block's position.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

public class TicketMuncherBlock extends ArcadeMachineBlock {

    public static final MapCodec<TicketMuncherBlock> CODEC = method_54094(TicketMuncherBlock::new);

    public TicketMuncherBlock(class_4970.class_2251 settings) {
        // In sixteenths, the cabinet spans x 1..15, y 0..14 and z 2..15, with a narrower x 3..13,
        // z 4..13 piece from y 14 to 16 on top; the two boxes are merged into one shape.
        super(settings,
                class_259.method_1084(
                        method_9541(1, 0, 2, 15, 14, 15),   // base cabinet, footprint
                        method_9541(3, 14, 4, 13, 16, 13)   // smaller piece on top
                ));
    }

    @Override
    protected MapCodec<TicketMuncherBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 pos) {
        ShopNetworking.openMuncher(player, pos);
    }
}
