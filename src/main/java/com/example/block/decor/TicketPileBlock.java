package com.example.block.decor;

import net.minecraft.class_4970;

/** A heap of prize tickets on the floor. */
public class TicketPileBlock extends ShapedDecorBlock {

    public TicketPileBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(2, 0, 2, 14, 4, 14));
    }
}
