/*
 * Places and keeps together a three-block cabinet: the placed LOWER block, an UPPER block directly
 * above it and a SEAT block one step along FACING. Placement checks both extra cells first, then
 * setPlacedBy writes them as copies of the placed state that differ only in PART. Each part checks
 * its linked neighbours in updateShape and turns to air when one stops matching, so losing any
 * part collapses the rest through ordinary neighbour updates. masterPos and partPos convert
 * between any part's position and LOWER's, which is the key for the block entity and for
 * RaceManager.
 */
package com.example.block;

import com.example.arcade.RaceManager;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.example.entity.SeatProvider;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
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

/**
 * The race cabinet — a three-block placed unit with a seat.
 *
 * Three parts at {@code pos, pos.above(), pos.relative(facing)} — same approach as
 * {@link SkeeBallBlock}. The LOWER part holds the {@link RaceCabinetBlockEntity}; using any part
 * is forwarded to the {@link RaceManager} with the LOWER part's position.
 */
public class RaceCabinetBlock extends class_2248 implements class_2343, SeatProvider {
    public static final MapCodec<RaceCabinetBlock> CODEC = method_54094(RaceCabinetBlock::new);

    /** Height of the seat surface within the seat block, in blocks (the top of the seat plinth). */
    public static final double SEAT_Y = 0.4375;

    /**
     * The string from method_15434 is the value stored for the PART property in the block state,
     * so renaming a constant's string changes saved states.
     */
    public enum Part implements class_3542 {
        LOWER("lower"), UPPER("upper"), SEAT("seat");
        private final String name;
        Part(String name) { this.name = name; }
        @Override public String method_15434() { return name; }
    }

    /**
     * Reuses the standard horizontal facing property, so FACING only ever holds the four
     * horizontal directions.
     */
    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /**
     * Filled once by the static block: for each part, a map from horizontal facing to that part's
     * shape as rotated by ShapeCompat; box coordinates are in pixels from 0 to 16.
     */
    private static final Map<Part, Map<class_2350, class_265>> SHAPES = new EnumMap<>(Part.class);

    static {
        // The panel spans z 0 to 3 while the body starts at z 3, so the panel stands out from the
        // body's face on that side.
        SHAPES.put(Part.LOWER, ShapeCompat.rotateHorizontal(class_259.method_1084(
                class_2248.method_9541(1, 0, 3, 15, 16, 16),     // body
                class_2248.method_9541(2, 8, 0, 14, 12, 3))));   // front panel (sticks out)
        SHAPES.put(Part.UPPER, ShapeCompat.rotateHorizontal(
                class_2248.method_9541(1, 0, 4, 15, 15, 16)));   // column
        SHAPES.put(Part.SEAT, ShapeCompat.rotateHorizontal(class_259.method_1084(
                class_2248.method_9541(3, 0, 2, 13, 7, 13),      // plinth
                class_2248.method_9541(3, 7, 1, 13, 16, 3))));   // backrest
    }

    public RaceCabinetBlock(class_4970.class_2251 properties) {
        super(properties);
        // Only a default; method_9605 always sets FACING and PART explicitly.
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11043).method_11657(PART, Part.LOWER));
    }

    @Override protected MapCodec<? extends class_2248> method_53969() { return CODEC; }

    // ---------------------------------------------------------------- multiblock layout

    /** Position of the LOWER part given any one part's state + position. */
    public static class_2338 masterPos(class_2680 state, class_2338 pos) {
        // Inverse of partPos for the same facing. Example: a SEAT facing east at x 5 steps one
        // block west, giving LOWER at x 4; an UPPER at y 65 gives LOWER at y 64.
        return switch (state.method_11654(PART)) {
            case UPPER -> pos.method_10074();
            case SEAT -> pos.method_10093(state.method_11654(FACING).method_10153());
            default -> pos;
        };
    }

    /** World position of a part, from its {@link #masterPos}. */
    public static class_2338 partPos(class_2338 master, class_2350 facing, Part part) {
        return switch (part) {
            case LOWER -> master;
            case UPPER -> master.method_10084();
            case SEAT -> master.method_10093(facing);
        };
    }

    // ---------------------------------------------------------------- shapes / placement

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPES.get(state.method_11654(PART)).get(state.method_11654(FACING));
    }

    @Override
    public @Nullable class_2680 method_9605(class_1750 context) {
        // Facing is the reverse of the player's horizontal direction, so partPos puts the SEAT on
        // the player's side of the cabinet.
        class_2350 facing = context.method_8042().method_10153(); // player faces the machine
        class_2338 pos = context.method_8037();
        class_1937 level = context.method_8045();
        // Only UPPER and SEAT are tested, because LOWER is the clicked position itself; returning
        // null cancels the whole placement, so no part is placed alone.
        for (Part part : new Part[]{Part.UPPER, Part.SEAT}) {
            class_2338 p = partPos(pos, facing, part);
            if (level.method_31606(p) || !level.method_8621().method_11952(p)
                    || !level.method_8320(p).method_26166(context)) return null;
        }
        return method_9564().method_11657(FACING, facing).method_11657(PART, Part.LOWER);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        // Flag 3 notifies neighbours and clients; both new parts copy FACING from the placed LOWER
        // state.
        class_2350 facing = state.method_11654(FACING);
        level.method_8652(partPos(pos, facing, Part.UPPER), state.method_11657(PART, Part.UPPER), 3);
        level.method_8652(partPos(pos, facing, Part.SEAT), state.method_11657(PART, Part.SEAT), 3);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighbourState, class_1936 level, class_2338 pos, class_2338 neighbourPos) {
        // Each part links to specific sides: LOWER to up and forward, UPPER to down, SEAT to back.
        // Example: when UPPER is broken, LOWER receives an update from above showing air, returns
        // air, and that change then reaches SEAT from behind, which returns air too.
        class_2350 facing = state.method_11654(FACING);
        Part part = state.method_11654(PART);
        Part expected = null;
        if (part == Part.LOWER && dir == class_2350.field_11036) expected = Part.UPPER;
        else if (part == Part.LOWER && dir == facing) expected = Part.SEAT;
        else if (part == Part.UPPER && dir == class_2350.field_11033) expected = Part.LOWER;
        else if (part == Part.SEAT && dir == facing.method_10153()) expected = Part.LOWER;
        // The FACING and PART match keeps a neighbouring cabinet with another facing, or the wrong
        // part, from counting as this unit's partner.
        if (expected != null && !(neighbourState.method_27852(this)
                && neighbourState.method_11654(FACING) == facing && neighbourState.method_11654(PART) == expected)) {
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // In creative mode, breaking UPPER or SEAT removes LOWER directly with flags 35, which are
        // the normal 3 plus the no-drops bit; the remaining part then collapses through
        // updateShape.
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != Part.LOWER) {
            class_2338 master = masterPos(state, pos);
            if (level.method_8320(master).method_27852(this)) {
                level.method_8652(master, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    // ---------------------------------------------------------------- interaction

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // Off-hand uses pass. Main-hand uses run the same logic as an empty-hand click, whatever
        // item is held.
        return hand != class_1268.field_5808
                ? Interact.item(class_1269.field_5811)
                : Interact.item(use(state, level, pos, player));
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        return use(state, level, pos, player);  // any part forwards to the LOWER part
    }

    private class_1269 use(class_2680 state, class_1937 level, class_2338 pos, class_1657 player) {
        // Only the server calls RaceManager, and always with LOWER's position; both sides still
        // return SUCCESS, so the click is consumed.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            RaceManager.use(sp, masterPos(state, pos));
        }
        return class_1269.field_5812;
    }

    // ---------------------------------------------------------------- block entity / misc

    @Override public @Nullable class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only LOWER gets a block entity; the other two parts return null.
        return state.method_11654(PART) == Part.LOWER ? new RaceCabinetBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING changes; part positions are always recomputed from FACING, so PART needs no
        // change.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // A mirror is applied as the equivalent rotation of FACING.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Every block of the unit stores both its own FACING and its PART.
        builder.method_11667(FACING, PART);
    }
}
