/*
 * A base for decor blocks that differ only in shape. The shape is stored per instance and returned
 * for every state and position, so subclasses only need to pass a box to the constructor.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/** Decor block with a fixed shape. */
public class ShapedDecorBlock extends class_2248 {

    private final class_265 shape;

    public ShapedDecorBlock(class_4970.class_2251 settings, class_265 shape) {
        super(settings);
        this.shape = shape;
    }

    @Override
    protected MapCodec<? extends ShapedDecorBlock> method_53969() {
        // The codec returns this very instance instead of building a new one from settings,
        // because the shape is a constructor argument that settings alone cannot recreate.
        return MapCodec.unit(() -> this);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return shape;
    }
}
