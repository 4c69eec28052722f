package com.example.block.decor;

import net.minecraft.class_4970;

/** A glowing neon tube along the wall it was placed on. */
public class NeonTubeBlock extends FacingDecorBlock {

    public NeonTubeBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(0, 7, 14, 16, 9, 16));
    }
}
