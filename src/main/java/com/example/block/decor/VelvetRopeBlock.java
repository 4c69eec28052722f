/*
 * Builds a barrier block whose four boolean side properties record whether each horizontal
 * neighbour is also a velvet rope block. The constructor precomputes one shape per 4-bit mask of
 * those sides. Placement sets every side from the current neighbours, neighbour updates keep each
 * horizontal side in step, and the shape lookup turns the state back into the mask to pick the
 * cached shape. Posts and ropes are both this class and differ only in their core box, so they
 * join to each other.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/** Velvet rope barrier: posts and rope blocks that join to the posts and ropes beside them. */
public class VelvetRopeBlock extends class_2248 {

    /** Joined sides, indexed by horizontal direction id (south, west, north, east). */
    private static final class_2746[] SIDES = {class_2746.method_11825("south"), class_2746.method_11825("west"),
            class_2746.method_11825("north"), class_2746.method_11825("east")};
    /** The rope toward each side, same order. */
    private static final class_265[] ROPE = {method_9541(7, 10, 8, 9, 12, 16), method_9541(0, 10, 7, 8, 12, 9),
            method_9541(7, 10, 0, 9, 12, 8), method_9541(8, 10, 7, 16, 12, 9)};

    /** Shape per mask of joined sides. */
    private final class_265[] shapes = new class_265[16];

    public VelvetRopeBlock(class_4970.class_2251 settings, boolean post) {
        super(settings);
        // Each set mask bit i adds ROPE[i] to the core. For example, mask 5 (bits 0 and 2) joins
        // the south and north ropes. Building all sixteen here keeps each shape lookup to an array
        // read.
        for (int mask = 0; mask < 16; mask++) {
            class_265 shape = post ? method_9541(6, 0, 6, 10, 15, 10) : method_9541(7, 10, 7, 9, 12, 9);
            for (int i = 0; i < 4; i++) {
                if ((mask & (1 << i)) != 0) shape = class_259.method_1084(shape, ROPE[i]);
            }
            shapes[mask] = shape;
        }
        class_2680 state = this.field_10647.method_11664();
        for (class_2746 side : SIDES) {
            state = state.method_11657(side, false);
        }
        method_9590(state);
    }

    @Override
    protected MapCodec<? extends VelvetRopeBlock> method_53969() {
        return MapCodec.unit(() -> this);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            // Bit i matches SIDES[i], the same order the constructor used, so the mask indexes the
            // right precomputed shape.
            if (state.method_11654(SIDES[i])) mask |= 1 << i;
        }
        return shapes[mask];
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        class_1937 level = context.method_8045();
        class_2680 state = method_9564();
        for (int i = 0; i < 4; i++) {
            // i runs 0..3 as horizontal direction ids, matching the SIDES order south, west,
            // north, east.
            class_2338 side = context.method_8037().method_10093(class_2350.method_10139(i));
            state = state.method_11657(SIDES[i], level.method_8320(side).method_26204() instanceof VelvetRopeBlock);
        }
        return state;
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState, class_1936 level,
                                     class_2338 pos, class_2338 neighborPos) {
        // Only horizontal directions map into SIDES through their horizontal id; up and down go to
        // the parent's update.
        if (dir.method_10166().method_10179()) {
            return state.method_11657(SIDES[dir.method_10161()], neighborState.method_26204() instanceof VelvetRopeBlock);
        }
        return super.method_9559(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(SIDES);
    }
}
