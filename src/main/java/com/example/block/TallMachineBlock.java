/*
 * Builds a generic two-block-tall machine out of two block states that differ only in HALF: the
 * lower half is the anchor and the upper half is derived from it. Placement makes the lower state,
 * checks that the block above is free, and then writes the matching upper state above it. Neighbor
 * updates keep the pair bound together, so losing either half turns the other into air. Use on
 * either half resolves the lower position and hands it to the subclass's open. Shapes are rotated
 * once per facing at construction.
 */
package com.example.block;

import com.example.compat.ShapeCompat;

import java.util.Map;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2754;
import net.minecraft.class_2756;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/** Two-block-tall machine that opens its screen on use. The lower half is the anchor.
 *  Subclass supplies facing-north shapes for both halves + the open call. */
public abstract class TallMachineBlock extends class_2248 {

    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    public static final class_2754<class_2756> HALF = class_2741.field_12533;

    /**
     * Per-facing shape tables built once from the subclass's north shapes; method_9530 picks the
     * table by HALF and then indexes it with FACING.
     */
    private final Map<class_2350, class_265> lower;
    private final Map<class_2350, class_265> upper;

    protected TallMachineBlock(class_4970.class_2251 settings, class_265 lowerNorth,
                               class_265 upperNorth) {
        super(settings);
        this.lower = ShapeCompat.rotateHorizontal(lowerNorth);
        this.upper = ShapeCompat.rotateHorizontal(upperNorth);
        // The default state is the north-facing lower half, so a state not produced by placement
        // still counts as the anchor.
        method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(HALF, class_2756.field_12607));
    }

    /** Open the machine's screen on use (lower half passed in). */
    protected abstract void open(class_3222 player, class_2338 lowerPos);

    /** Position of the lower half. */
    public static class_2338 lowerPos(class_2680 state, class_2338 pos) {
        // The lower half maps to itself and the upper maps to the block below, e.g. an upper at y
        // 65 gives y 64.
        return state.method_11654(HALF) == class_2756.field_12607 ? pos : pos.method_10074();
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
                                    class_3726 context) {
        return (state.method_11654(HALF) == class_2756.field_12607 ? lower : upper).get(state.method_11654(FACING));
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        class_2338 pos = context.method_8037();
        class_1937 level = context.method_8045();
        // Refuses placement when the upper half would not fit under the build limit from
        // method_31600, or when the block above cannot be replaced in this context; returning null
        // cancels the placement.
        if (pos.method_10264() >= level.method_31600() - 1
                || !level.method_8320(pos.method_10084()).method_26166(context)) return null;
        // The front faces the player (opposite their horizontal facing), and placement always
        // creates the lower half.
        return method_9564()
                .method_11657(FACING, context.method_8042().method_10153())
                .method_11657(HALF, class_2756.field_12607);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                            @Nullable class_1309 placer, class_1799 stack) {
        // Writes the upper half directly above with the same FACING; this relies on the room check
        // in method_9605.
        level.method_8501(pos.method_10084(), state.method_11657(HALF, class_2756.field_12609));
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // The upper half survives only on a lower half of this same block, while the lower half
        // needs a solid full top face beneath it.
        if (state.method_11654(HALF) == class_2756.field_12609) {
            class_2680 below = level.method_8320(pos.method_10074());
            return below.method_27852(this) && below.method_11654(HALF) == class_2756.field_12607;
        }
        class_2338 below = pos.method_10074();
        return level.method_8320(below).method_26206(level, below, class_2350.field_11036);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState,
                                     class_1936 level, class_2338 pos, class_2338 neighborPos) {
        level.method_8409();
        class_2756 half = state.method_11654(HALF);
        // True only when dir points at the partner: lower with up, or upper with down (false
        // equals false). If that neighbor is not this block or has the same half, this half
        // becomes air, so breaking one half removes both.
        if (dir.method_10166() == class_2350.class_2351.field_11052
                && (half == class_2756.field_12607) == (dir == class_2350.field_11036)) {
            return neighborState.method_27852(this) && neighborState.method_11654(HALF) != half
                    ? state : class_2246.field_10124.method_9564();
        }
        // When the block below changes, the lower half rechecks its support through method_9558
        // and is removed if that support is gone.
        if (half == class_2756.field_12607 && dir == class_2350.field_11033 && !state.method_26184(level, pos)) {
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state,
                                  class_1657 player) {
        // Server-side creative break of the upper half: the lower half is cleared here directly
        // and its break world event is sent, instead of waiting for the neighbor-update path.
        if (!level.method_8608() && player.method_7337()
                && state.method_11654(HALF) == class_2756.field_12609) {
            class_2338 lower = pos.method_10074();
            class_2680 lowerState = level.method_8320(lower);
            if (lowerState.method_27852(this) && lowerState.method_11654(HALF) == class_2756.field_12607) {
                level.method_8652(lower, class_2246.field_10124.method_9564(), 35);
                level.method_8444(player, 2001, lower, class_2248.method_9507(lowerState));
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_3965 hit) {
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // Either half opens the same machine because lowerPos is always used; an immutable
            // copy is passed on. Both sides return success, but only the server opens.
            open(sp, lowerPos(state, pos).method_10062());
        }
        return class_1269.field_5812;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation changes only FACING and leaves HALF as it is.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // Mirroring is converted into the rotation that maps the current FACING.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Both properties must be registered here, because the constructor and every override read
        // or set them.
        builder.method_11667(FACING, HALF);
    }
}
