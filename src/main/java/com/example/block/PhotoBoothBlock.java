/*
 * A tall machine whose two halves use the same box, so the booth forms one uniform column two
 * blocks high. Its open hook passes the player and the lower-half position to PhotoNetworking, so
 * the photo screen is always keyed to the lower block.
 */
package com.example.block;

import com.example.network.PhotoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/** Two-block photo booth: opens the photo screen. */
public class PhotoBoothBlock extends TallMachineBlock {

    public static final MapCodec<PhotoBoothBlock> CODEC = method_54094(PhotoBoothBlock::new);

    public PhotoBoothBlock(class_4970.class_2251 settings) {
        super(settings,
                method_9541(0, 0, 1, 16, 16, 16),
                method_9541(0, 0, 1, 16, 16, 16));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        PhotoNetworking.openBooth(player, lowerPos);
    }
}
