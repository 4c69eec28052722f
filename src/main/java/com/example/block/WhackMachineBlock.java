package com.example.block;

import com.example.arcade.WhackManager;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.class_1268;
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
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_3222;
import net.minecraft.class_3542;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;

/** One whack machine as TWO blocks side by side: the left block is the MASTER
 *  (the server logic keys on its position and it holds the block entity), the
 *  right block is the PART (no block entity).
 *  Coordinates here are "surface units": offset ALONG the surface from the master's
 *  left edge (0..2 across both blocks, + = player's right) and depth INTO the cabinet
 *  from its front edge (+ = away from the player). */
public class WhackMachineBlock extends class_2248 implements class_2343 {

    /** Which half of the two-block machine this is. Natural order = left first. */
    public enum Part implements class_3542 {
        /**
         * "left" and "right" are the stored values of PART in saved block states, so renaming them
         * breaks machines already placed.
         */
        LEFT("left"), RIGHT("right");
        private final String name;
        Part(String name) { this.name = name; }
        @Override
        public String method_15434() {
            return this.name;
        }
    }

    public static final MapCodec<WhackMachineBlock> CODEC = method_54094(WhackMachineBlock::new);
    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /** Top surface, height above the master's floor (full block = 1.0). */
    public static final double SURFACE = 0.6875;

    /** Holes 0..3 = front row (nearer the player), 4..7 = back row. */
    public static final int HOLES = 8;
    /**
     * Column centres across both blocks: 0.25 and 0.75 lie on the master, 1.25 and 1.75 on the
     * part, each a quarter block in from a block edge.
     */
    private static final double[] HOLE_A = {0.25, 0.75, 1.25, 1.75};
    /**
     * Row depths measured from the front edge: the front row at 0.33, the back row at 0.70.
     */
    private static final double[] HOLE_D = {0.33, 0.70};

    /**
     * The outline reaches 13 px but collision only 11 px (11/16 = SURFACE 0.6875), so entities
     * stand on the surface plane. Both shapes include a full-height back panel at z 14..16, the
     * side away from the player.
     */
    private static final Map<class_2350, class_265> OUTLINE = ShapeCompat.rotateHorizontal(
            class_259.method_1084(method_9541(0, 0, 0, 16, 13, 16),
                    method_9541(0, 11, 14, 16, 16, 16)));
    private static final Map<class_2350, class_265> COLLISION = ShapeCompat.rotateHorizontal(
            class_259.method_1084(method_9541(0, 0, 0, 16, 11, 16),
                    method_9541(0, 11, 14, 16, 16, 16)));

    public WhackMachineBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043).method_11657(PART, Part.LEFT));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    // ===== surface geometry =====

    /** Offset of a hole along the surface span. */
    public static double holeA(int hole) {
        // A negative hole throws here, because hole % 4 picks the column. Example: hole 5 gives
        // along 0.75.
        return HOLE_A[hole % 4];
    }

    /** Depth offset of a hole's row (holes 0..3 front, 4..7 back). */
    public static double holeD(int hole) {
        // hole / 4 picks the row, so only 0..7 are valid; 8 and above throw. Example: hole 5 gives
        // depth 0.70.
        return HOLE_D[hole / 4];
    }

    /** Horizontal "right" direction for a facing (player's right = toward PART). */
    public static class_2350 right(class_2350 facing) {
        // FACING points toward the player, so turning it counter-clockwise gives the player's
        // right. Example: facing north gives west.
        return facing.method_10160();
    }

    /** Master (left) position for either part. */
    public static class_2338 masterPos(class_2680 state, class_2338 pos) {
        // The part sits one block to the player's right of the master, so the part steps the
        // opposite way to reach it.
        return state.method_11654(PART) == Part.RIGHT
                ? pos.method_10093(right(state.method_11654(FACING)).method_10153()) : pos;
    }

    /** Block position of each part given the master position. */
    public static class_2338 partPos(class_2338 master, class_2350 facing, Part part) {
        return part == Part.RIGHT ? master.method_10093(right(facing)) : master;
    }

    /** World point on the surface plane at surface units (along, depth, +y above surface). */
    public static class_243 toWorld(class_2338 master, class_2350 facing, double along, double depth, double y) {
        class_2350 right = right(facing);
        // Example: master at (10, 64, 20) facing north, along 0.25, depth 0.33. Then x = 10.5 −
        // (0.25 − 0.5) = 10.75 and z = 20.5 − (0.5 − 0.33) = 20.33. along 0 lands on the master's
        // east edge (x 11), and depth 0 on its north face (z 20).
        double x = master.method_10263() + 0.5 + right.method_10148() * (along - 0.5) + facing.method_10148() * (0.5 - depth);
        double z = master.method_10260() + 0.5 + right.method_10165() * (along - 0.5) + facing.method_10165() * (0.5 - depth);
        return new class_243(x, master.method_10264() + SURFACE + y, z);
    }

    /** A hole's world center, y above the surface. */
    public static class_243 holeWorld(class_2338 master, class_2350 facing, int hole, double y) {
        return toWorld(master, facing, holeA(hole), holeD(hole), y);
    }

    // ===== block behavior =====

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return OUTLINE.get(state.method_11654(FACING));
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return COLLISION.get(state.method_11654(FACING));
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        // The front faces opposite the player's facing, toward the player.
        class_2350 facing = context.method_8042().method_10153();
        class_2338 rightPos = partPos(context.method_8037(), facing, Part.RIGHT);
        class_1937 level = context.method_8045();
        // The partner cell must be inside the build height, inside the world border and
        // replaceable. Otherwise null cancels placement, so method_9567 never writes over a block.
        if (!level.method_31606(rightPos)
                && level.method_8621().method_11952(rightPos)
                && level.method_8320(rightPos).method_26166(context)) {
            return method_9564().method_11657(FACING, facing).method_11657(PART, Part.LEFT);
        }
        return null;
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        // The part copies FACING from the master; a mismatch would make method_9559 remove both
        // blocks.
        level.method_8652(partPos(pos, state.method_11654(FACING), Part.RIGHT),
                state.method_11657(PART, Part.RIGHT), 3);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState, class_1936 level,
                                     class_2338 pos, class_2338 neighborPos) {
        level.method_8409();
        class_2350 facing = state.method_11654(FACING);
        Part part = state.method_11654(PART);
        // Only the side toward the partner is checked; every other neighbour goes to super, so
        // there is no support check.
        class_2350 toOther = part == Part.LEFT ? right(facing) : right(facing).method_10153();
        if (dir == toOther) {
            Part expected = part == Part.LEFT ? Part.RIGHT : Part.LEFT;
            // The partner must be this block, with the same facing and the opposite part. Anything
            // else turns this half to air, so breaking either half clears the other.
            boolean ok = neighborState.method_27852(this)
                    && neighborState.method_11654(FACING) == facing
                    && neighborState.method_11654(PART) == expected;
            if (!ok) return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // break the partner half quietly (same trick as TallMachineBlock)
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != Part.LEFT) {
            // Only breaking the part triggers this. Breaking the master is left to the neighbour
            // check, which then turns the part to air.
            class_2338 master = masterPos(state, pos);
            if (level.method_8320(master).method_27852(this)) {
                level.method_8652(master, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                     class_1657 player, class_1268 hand, class_3965 hit) {
        // Off-hand use is not handled, so a token is inserted only from the main hand.
        if (hand != class_1268.field_5808) return Interact.item(class_1269.field_5811);
        // Items that aren't tokens return TRY_WITH_EMPTY_HAND instead of being handled here.
        if (!WhackManager.isToken(stack)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (!level.method_8608() && player instanceof class_3222 sp) {
            WhackManager.insertToken(sp, masterPos(state, pos)); // always via the LEFT block
        }
        return Interact.item(class_1269.field_5812);
    }

    /** Using either block of the cabinet without an item counts as a click. */
    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_3965 hit) {
        // Either block reports the click at the master position, so the server logic sees a single
        // machine.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            WhackManager.clicked(sp, masterPos(state, pos)); // hit result ignored
        }
        return class_1269.field_5812;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // only the master has a block entity
        return state.method_11654(PART) == Part.LEFT ? new WhackMachineBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // PART is kept: both blocks turn by the same rotation, so the part stays on the right of
        // the rotated facing.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, PART);
    }
}
