package com.example.block;

import com.example.arcade.AirHockeyManager;
import com.example.block.entity.AirHockeyBlockEntity;
import com.mojang.serialization.MapCodec;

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
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_2758;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * Air hockey table: two blocks wide and three long, laid out from the MASTER cell (the placed block,
 * part 0) along FACING and to its right. {@code part} = 2 * row (along FACING) + column (0 master side,
 * 1 to the right); the master holds the {@link AirHockeyBlockEntity}.
 * Table-local coordinates: x across (+ = right of FACING), z along FACING, y above the playing surface,
 * origin at the surface centre. Side 0 plays from the master's end, side 1 from the far end.
 */
public class AirHockeyBlock extends class_2248 implements class_2343 {

    public static final MapCodec<AirHockeyBlock> CODEC = method_54094(AirHockeyBlock::new);
    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    /**
     * Six cells, 3 rows by 2 columns, numbered row * 2 + column.
     */
    public static final class_2758 PART = class_2758.method_11867("part", 0, 5);

    /** Playing surface, height above the master's floor. */
    public static final double SURFACE = 0.75;

    /**
     * Twelve pixels tall, i.e. 0.75, level with SURFACE.
     */
    private static final class_265 SHAPE = method_9541(0, 0, 0, 16, 12, 16);

    public AirHockeyBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043).method_11657(PART, 0));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    // ── Table geometry ──

    private static class_2350 right(class_2350 facing) {
        return facing.method_10170();
    }

    /** Master position for any cell of the table. */
    public static class_2338 masterPos(class_2680 state, class_2338 pos) {
        int part = state.method_11654(PART);
        class_2350 facing = state.method_11654(FACING);
        // Undoes partPos. Part 5 (row 2, column 1) steps back 2 along FACING and 1 to the left.
        return pos.method_10079(facing, -(part / 2)).method_10079(right(facing), -(part % 2));
    }

    private static class_2338 partPos(class_2338 master, class_2350 facing, int part) {
        return master.method_10079(facing, part / 2).method_10079(right(facing), part % 2);
    }

    /** World point of the playing surface's centre. */
    public static class_243 centre(class_2338 master, class_2350 facing) {
        return toWorld(master, facing, 0.0, 0.0, 0.0);
    }

    /** Table-local point to world space. */
    public static class_243 toWorld(class_2338 master, class_2350 facing, double x, double y, double z) {
        class_2350 right = right(facing);
        // The surface centre sits one block along FACING from the master centre (the middle row)
        // and half a block to the right (between the columns).
        double along = 1.0 + z;
        double across = 0.5 + x;
        return new class_243(
                master.method_10263() + 0.5 + facing.method_10148() * along + right.method_10148() * across,
                master.method_10264() + SURFACE + y,
                master.method_10260() + 0.5 + facing.method_10165() * along + right.method_10165() * across);
    }

    // ── Placement and linking ──

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042();
        class_1937 level = context.method_8045();
        // Every cell other than the master must pass the placement checks, else placement is
        // refused with null.
        for (int part = 1; part < 6; part++) {
            class_2338 p = partPos(context.method_8037(), facing, part);
            if (level.method_31606(p) || !level.method_8621().method_11952(p)
                    || !level.method_8320(p).method_26166(context)) {
                return null;
            }
        }
        return method_9564().method_11657(FACING, facing).method_11657(PART, 0);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        class_2350 facing = state.method_11654(FACING);
        for (int part = 1; part < 6; part++) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.method_8652(partPos(pos, facing, part), state.method_11657(PART, part), 3);
        }
    }

    /** Each cell needs its table neighbours: a missing one takes the whole table down. */
    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState, class_1936 level,
                                     class_2338 pos, class_2338 neighborPos) {
        class_2350 facing = state.method_11654(FACING);
        int part = state.method_11654(PART);
        // Grid row and column of the neighbour. dir projected on FACING gives the row step and on
        // right(facing) the column step. Up and down give no step, so they land on this cell's own
        // part and are ignored.
        int row = part / 2 + dir.method_10148() * facing.method_10148() + dir.method_10165() * facing.method_10165();
        int col = part % 2 + dir.method_10148() * right(facing).method_10148() + dir.method_10165() * right(facing).method_10165();
        // Neighbours outside the 3 by 2 grid don't matter.
        boolean inside = row >= 0 && row <= 2 && col >= 0 && col <= 1 && row * 2 + col != part;
        if (inside && !(neighborState.method_27852(this) && neighborState.method_11654(FACING) == facing
                && neighborState.method_11654(PART) == row * 2 + col)) {
            // Turning this cell to air updates its neighbours, so the rest of the table breaks in
            // turn.
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // In creative mode breaking any other cell removes the master without drops.
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != 0) {
            class_2338 master = masterPos(state, pos);
            // The master may already be gone.
            if (level.method_8320(master).method_27852(this)) {
                level.method_8652(master, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    // ── Interaction ──

    /** Joins (or with sneak, sets the CPU level of) the table, on the side of the end the player stands at. */
    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        if (!level.method_8608() && player instanceof class_3222 sp) {
            class_2338 master = masterPos(state, pos);
            class_2350 facing = state.method_11654(FACING);
            class_243 c = centre(master, facing);
            class_243 at = sp.method_19538();
            // Signed distance along FACING from the centre. Negative means the player stands at
            // the master's end, side 0.
            double z = (at.field_1352 - c.field_1352) * facing.method_10148() + (at.field_1350 - c.field_1350) * facing.method_10165();
            AirHockeyManager.use(sp, master, z < 0.0 ? 0 : 1, sp.method_5715());
        }
        return class_1269.field_5812;
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only the master cell carries game state.
        return state.method_11654(PART) == 0 ? new AirHockeyBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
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
