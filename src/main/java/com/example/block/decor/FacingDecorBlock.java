package com.example.block.decor;

import com.example.block.WallPanelBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_265;
import net.minecraft.class_4970;

/** Decor block that faces out of the wall it was placed on (or toward the player), with a given north shape. */
public class FacingDecorBlock extends WallPanelBlock {

    public FacingDecorBlock(class_4970.class_2251 settings, class_265 northShape) {
        super(settings, northShape);
    }

    @Override
    protected MapCodec<? extends FacingDecorBlock> method_53969() {
        return MapCodec.unit(() -> this);
    }
}
