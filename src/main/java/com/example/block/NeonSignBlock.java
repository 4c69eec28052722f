/*
 * A wall-panel neon sign. The block itself keeps only its facing and a fixed shape, while the text
 * lives in a NeonSignBlockEntity that is created for every state. Using the sign on the server
 * sends the server player and the clicked position to DecorNetworking's sign screen.
 */
package com.example.block;

import com.example.block.entity.NeonSignBlockEntity;
import com.example.network.DecorNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/** Wall neon sign with two lines of text ({@link NeonSignBlockEntity}); using it opens the edit screen. */
public class NeonSignBlock extends WallPanelBlock implements class_2343 {

    public static final MapCodec<NeonSignBlock> CODEC = method_54094(NeonSignBlock::new);

    public NeonSignBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(1, 3, 13, 15, 13, 16));
    }

    @Override
    protected MapCodec<NeonSignBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // The screen opens only on the server and only for a server player. Both sides return the
        // same success result, so the client does not need to wait for the server to answer the
        // click.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            DecorNetworking.openSign(sp, pos.method_10062());
        }
        return class_1269.field_5812;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new NeonSignBlockEntity(pos, state);
    }
}
