/*
 * Configures TallMachineBlock with two fixed shapes and routes its open hook to GardenManager,
 * leaving placement, linking and breaking to the superclass.
 */
package com.example.block;

import com.example.arcade.GardenManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

/**
 * Garden defence machine. A tall machine, reusing TallMachineBlock's
 * two-part placement, linking and breaking; using it opens the garden game.
 */
public class GardenDefenseBlock extends TallMachineBlock {
    public static final MapCodec<GardenDefenseBlock> CODEC = method_54094(GardenDefenseBlock::new);

    public GardenDefenseBlock(class_4970.class_2251 properties) {
        // Two unions in sixteenths of a block are passed in this order. The first steps back from
        // depth 2 to depth 5 above height 9; the second widens to full width and reaches depth 3
        // above height 12.
        super(properties,
                class_259.method_1084(
                        class_2248.method_9541(1, 0, 2, 15, 9, 16),
                        class_2248.method_9541(1, 9, 5, 15, 16, 16)),
                class_259.method_1084(
                        class_2248.method_9541(1, 0, 5, 15, 12, 16),
                        class_2248.method_9541(0, 12, 3, 16, 16, 16)));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        GardenManager.open(player, lowerPos);
    }
}
