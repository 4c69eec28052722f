package com.example.block.decor;

import net.minecraft.class_259;
import net.minecraft.class_4970;

/** A gumball machine: globe on a stand. */
public class GumballMachineBlock extends ShapedDecorBlock {

    public GumballMachineBlock(class_4970.class_2251 settings) {
        super(settings, class_259.method_1084(
                method_9541(5, 0, 5, 11, 6, 11),      // stand
                method_9541(3, 6, 3, 13, 15, 13)));   // globe
    }
}
