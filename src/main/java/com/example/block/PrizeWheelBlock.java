package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ShapeCompat;
import com.example.network.WheelNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * The prize wheel — an upright 3×3 multiblock facing the player who placed it.
 * <p>
 * {@code part} index = 3*row + col, row 0 = bottom, columns running along {@link #right}.
 * {@link #CENTER} (row 1, col 1) holds the {@link PrizeWheelBlockEntity} and drives its ticking;
 * {@link #PLACED} (row 0, col 1) is the part at the clicked position.
 */
public class PrizeWheelBlock extends class_2383 implements class_2343 {
    /**
     * The codec rebuilds the block from its properties alone; no extra fields are serialized.
     */
    public static final MapCodec<PrizeWheelBlock> CODEC = method_54094(PrizeWheelBlock::new);
    /**
     * Part indices 0..8 cover the 3×3 grid, one value per cell.
     */
    public static final class_2758 PART = class_2758.method_11867("part", 0, 8);

    public static final int CENTER = 4;
    public static final int PLACED = 1; // the part at the position the player clicks to place the block

    /**
     * Every part shares one shape: a slab 4 px thick at the back of the cell, turned to match the
     * facing.
     */
    private static final Map<class_2350, class_265> SHAPES = ShapeCompat.rotateHorizontal(
            class_2248.method_9541(0, 0, 12, 16, 16, 16));

    public PrizeWheelBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664().method_11657(field_11177, class_2350.field_11043).method_11657(PART, PLACED));
    }

    @Override protected MapCodec<PrizeWheelBlock> method_53969() { return CODEC; }

    /** Surface direction to the wheel's right when facing {@code facing} (FACING = normal out). */
    public static class_2350 right(class_2350 facing) { return facing.method_10160(); }

    /** World position of a wheel part, relative to the centre position. */
    public static class_2338 partPos(class_2338 center, class_2350 facing, int part) {
        // For example, part 0 sits one step left of and one step below the centre, part 8 one
        // right and one up, and part 4 is the centre itself.
        int r = part / 3, c = part % 3;
        return center.method_10079(right(facing), c - 1).method_10079(class_2350.field_11036, r - 1);
    }

    /** The centre position given any one part's state + position. */
    public static class_2338 center(class_2680 state, class_2338 pos) {
        int part = state.method_11654(PART);
        int r = part / 3, c = part % 3;
        // This is the inverse of partPos. For PLACED (r 0, c 1) it moves 0 along right and 1 up,
        // which matches the clicked.up() used at placement.
        return pos.method_10079(right(state.method_11654(field_11177)), 1 - c).method_10079(class_2350.field_11036, 1 - r);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPES.get(state.method_11654(field_11177));
    }

    @Override
    public @Nullable class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042().method_10153(); // faces the player
        class_1937 level = context.method_8045();
        class_2338 clicked = context.method_8037();
        class_2338 center = clicked.method_10084(); // the clicked position is the bottom middle part
        // Validate all nine cells up front; partial placement would leave dead parts.
        for (int part = 0; part < 9; part++) {
            class_2338 spot = partPos(center, facing, part);
            // Any cell outside the build height cancels the whole placement.
            if (level.method_31606(spot)) return null;
            // The PLACED cell is the one being placed into, so only the other eight cells need to
            // be replaceable.
            if (part != PLACED && !level.method_8320(spot).method_26166(context)) return null;
        }
        return method_9564().method_11657(field_11177, facing).method_11657(PART, PLACED);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        // Parts are set only on the server; flag 3 sends each change on to clients.
        if (level.method_8608()) return;
        class_2338 center = center(state, pos);
        class_2350 facing = state.method_11654(field_11177);
        for (int part = 0; part < 9; part++) {
            // Skip the part this state already occupies, which is PLACED for a fresh placement.
            if (part == state.method_11654(PART)) continue;
            level.method_8652(partPos(center, facing, part), state.method_11657(PART, part), 3);
        }
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moved) {
        // Only a change to a different block tears the wheel down. A state change within this
        // block takes the plain path below.
        if (!state.method_27852(newState.method_26204()) && level instanceof class_3218 serverLevel) {
            // Let the block entity clean up before it disappears with its block.
            if (serverLevel.method_8321(pos) instanceof CompatBlockEntity be) {
                be.preRemoveSideEffects(pos, state);
            }
            // The block entity is gone after this call, so the cleanup above must stay before it.
            super.method_9536(state, serverLevel, pos, newState, moved);
            class_2338 center = center(state, pos);
            class_2350 facing = state.method_11654(field_11177);
            for (int part = 0; part < 9; part++) {
                class_2338 partPos = partPos(center, facing, part);
                if (partPos.equals(pos)) continue;
                class_2680 partState = serverLevel.method_8320(partPos);
                // Only tear down matching parts — a neighbour can hold another wheel's part.
                if (partState.method_27852(this) && partState.method_11654(field_11177) == facing
                        && partState.method_11654(PART) == part) {
                    // Flag 35 clears the cell without drops. A cleared cell no longer matches, so
                    // a later pass leaves it alone.
                    serverLevel.method_8652(partPos, class_2246.field_10124.method_9564(), 35);
                }
            }
        } else {
            super.method_9536(state, level, pos, newState, moved);
        }
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // Any part opens the centre's wheel, and the position is made immutable before it is
            // handed on.
            WheelNetworking.open(sp, center(state, pos).method_10062());
        }
        return class_1269.field_5812;
    }

    @Override public @Nullable class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only the centre gets a block entity; the other eight parts have none.
        return state.method_11654(PART) == CENTER ? new PrizeWheelBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Only the centre's own entity type gets a ticker, so the other parts never tick.
        if (type != ModBlockEntities.PRIZE_WHEEL || state.method_11654(PART) != CENTER) return null;
        return level.method_8608() ? (t, p, s, be) -> PrizeWheelBlockEntity.clientTick(t, p, s, (PrizeWheelBlockEntity) be)
                : (t, p, s, be) -> PrizeWheelBlockEntity.serverTick(t, p, s, (PrizeWheelBlockEntity) be);
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation only turns the facing. Part positions follow because partPos and center derive
        // them from it.
        return state.method_11657(field_11177, rotation.method_10503(state.method_11654(field_11177)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11177, PART);
    }
}
