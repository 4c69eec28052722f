/*
 * A seat block with a fixed pole-and-seat shape. On the server it spawns a SeatEntity at the seat
 * top and puts the player on it. The stool stores no state of its own: each use finds out whether
 * it is taken by looking for a SeatEntity inside the stool's block space.
 */
package com.example.block.decor;

import com.example.entity.SeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/** Bar stool: using a free one sits the player on it. */
public class ArcadeStoolBlock extends class_2248 {

    public static final MapCodec<ArcadeStoolBlock> CODEC = method_54094(ArcadeStoolBlock::new);
    /** Height of the seat top, in blocks. */
    private static final double SEAT_Y = 0.6875;
    /**
     * SEAT_Y of 0.6875 is 11/16, which is the top of the seat box (9 to 11) below, so a seated
     * player rests on the cushion.
     */
    private static final class_265 SHAPE = class_259.method_1084(
            method_9541(6, 0, 6, 10, 9, 10),      // pole
            method_9541(3, 9, 3, 13, 11, 13));    // seat

    public ArcadeStoolBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<ArcadeStoolBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // A player who is already riding something, or a stool that already has a seat entity in
        // its cell, gets no new seat but still a success result.
        if (!level.method_8608() && !player.method_5765()
                && level.method_18467(SeatEntity.class, new class_238(pos)).isEmpty()) {
            SeatEntity seat = SeatEntity.create(level, pos.method_10263() + 0.5, pos.method_10264() + SEAT_Y,
                    pos.method_10260() + 0.5);
            level.method_8649(seat);
            // If the player cannot be put on the seat, the fresh seat is discarded. Otherwise it
            // would stay in the stool's space, and the emptiness check above would refuse every
            // later use.
            if (!player.method_5873(seat, true)) {
                seat.method_31472();
            }
        }
        return class_1269.field_5812;
    }
}
