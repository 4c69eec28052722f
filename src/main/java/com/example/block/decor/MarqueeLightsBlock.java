package com.example.block.decor;

import net.minecraft.class_4970;

/** A row of marquee bulbs along the wall it was placed on. */
public class MarqueeLightsBlock extends FacingDecorBlock {

    public MarqueeLightsBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(0, 5, 14, 16, 11, 16));
    }
}
