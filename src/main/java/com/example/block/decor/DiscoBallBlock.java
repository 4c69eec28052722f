package com.example.block.decor;

import net.minecraft.class_259;
import net.minecraft.class_4970;

/** A mirrored disco ball hanging from its chain; sparkles during a jukebox party. */
public class DiscoBallBlock extends ShapedDecorBlock {

    public DiscoBallBlock(class_4970.class_2251 settings) {
        super(settings, class_259.method_1084(
                method_9541(4, 3, 4, 12, 11, 12),     // ball
                method_9541(7, 11, 7, 9, 16, 9)));    // chain
    }
}
