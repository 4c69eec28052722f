package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/** Prize counter: spends tickets on prizes through its shop screen; also the arcade owner's workstation. */
public class PrizeCounterBlock extends ArcadeMachineBlock {

    public static final MapCodec<PrizeCounterBlock> CODEC = method_54094(PrizeCounterBlock::new);

    public PrizeCounterBlock(class_4970.class_2251 settings) {
        super(settings, class_259.method_1084(
                method_9541(0, 0, 2, 16, 14, 16),   // counter body
                method_9541(0, 14, 0, 16, 16, 16)   // counter top, overhanging the front
        ));
    }

    @Override
    protected MapCodec<PrizeCounterBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 pos) {
        ShopNetworking.openPrizeCounter(player, pos);
    }
}
