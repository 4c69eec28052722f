/*
 * Places and keeps together a three-block machine in a straight line: START at the clicked
 * position, then LANE and TARGET one and two steps along FACING, which points away from the
 * player. Placement checks the two forward cells and setPlacedBy writes them. In updateShape each
 * part checks the part ahead and the part behind, so removing any one collapses the chain.
 * startPos maps any part back to START, which owns the block entity; tokens go to
 * SkeeBallManager.insertToken and clicks to SkeeBallManager.clicked, both keyed by that position
 * and called only on the server.
 */
package com.example.block;

import com.example.ModItems;
import com.example.arcade.SkeeBallManager;
import com.example.block.entity.SkeeLaneBlockEntity;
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
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;

/**
 * The Skee Ball machine — a three-block placed unit laid out along {@code facing}.
 *
 * Three parts FORWARD at {@code pos}, {@code pos.relative(facing)}, {@code pos.relative(facing, 2)}:
 * START, LANE and TARGET. The START part holds the {@link SkeeLaneBlockEntity}; tokens and clicks
 * on any part are handed to the {@link SkeeBallManager} with the START part's position.
 */
public class SkeeBallBlock extends class_2248 implements class_2343 {
    public static final MapCodec<SkeeBallBlock> CODEC = method_54094(SkeeBallBlock::new);

    /**
     * Declaration order matters: index() is the ordinal, so START, LANE, TARGET give offsets 0, 1
     * and 2 for startPos and the neighbour lookups in method_9559.
     */
    public enum Part implements class_3542 {
        START("start"), LANE("lane"), TARGET("target");
        private final String name;
        Part(String name) { this.name = name; }
        @Override public String method_15434() { return name; }
        public int index() { return ordinal(); }   // offset from START along facing (0/1/2)
    }

    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /** Deck height in pixels. */
    public static final double DECK_PX = 6.0;

    /**
     * Deck top at 4 px, side walls 1 px thick rising to 7 px, and an end board 3 px deep (z 13 to
     * 16) up to 10 px.
     */
    private static final Map<class_2350, class_265> START_SHAPE =
            ShapeCompat.rotateHorizontal(class_259.method_17786(                                   // deck + side walls + end board
                    class_2248.method_9541(0, 0, 0, 16, 4, 16),
                    class_2248.method_9541(0, 4, 0, 1, 7, 16),
                    class_2248.method_9541(15, 4, 0, 16, 7, 16),
                    class_2248.method_9541(0, 4, 13, 16, 10, 16)));
    /**
     * The ramp is three 2 px deep steps whose tops drop from 7 to 6 to 5 px across z 0 to 6, set
     * between the side walls.
     */
    private static final Map<class_2350, class_265> LANE_SHAPE =
            ShapeCompat.rotateHorizontal(class_259.method_17786(                                   // deck + side walls + stepped ramp
                    class_2248.method_9541(0, 0, 0, 16, 4, 16),
                    class_2248.method_9541(0, 4, 0, 1, 7, 16),
                    class_2248.method_9541(15, 4, 0, 16, 7, 16),
                    class_2248.method_9541(1, 4, 0, 15, 7, 2),
                    class_2248.method_9541(1, 4, 2, 15, 6, 4),
                    class_2248.method_9541(1, 4, 4, 15, 5, 6)));
    /**
     * The base top sits at 6 px, the same value as DECK_PX; the back board is full height across z
     * 0 to 2.
     */
    private static final Map<class_2350, class_265> TARGET_SHAPE =
            ShapeCompat.rotateHorizontal(class_259.method_17786(                                   // raised base + back board + side walls
                    class_2248.method_9541(0, 0, 0, 16, 6, 16),
                    class_2248.method_9541(0, 0, 0, 16, 16, 2),
                    class_2248.method_9541(0, 6, 0, 1, 12, 16),
                    class_2248.method_9541(15, 6, 0, 16, 12, 16)));

    public SkeeBallBlock(class_4970.class_2251 properties) {
        super(properties);
        // Only a default; method_9605 always sets FACING and PART.
        method_9590(field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043).method_11657(PART, Part.START));
    }

    @Override protected MapCodec<? extends class_2248> method_53969() { return CODEC; }

    /** Position of the start-of-chain part (where interaction is handled). */
    public static class_2338 startPos(class_2680 state, class_2338 pos) {
        // Steps back against FACING by the part's offset. Example: a TARGET facing east at x 12
        // has index 2, so START is at x 10.
        return pos.method_10079(state.method_11654(FACING).method_10153(), state.method_11654(PART).index());
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // The switch covers all three Part values, so no default branch is needed.
        class_2350 facing = state.method_11654(FACING);
        return switch (state.method_11654(PART)) {
            case START -> START_SHAPE.get(facing);
            case LANE -> LANE_SHAPE.get(facing);
            case TARGET -> TARGET_SHAPE.get(facing);
        };
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) { return true; }  // survives anywhere; the parts check each other in method_9559

    // ---------------------------------------------------------------- placement / lifecycle

    @Override
    public @Nullable class_2680 method_9605(class_1750 context) {
        // Unlike the other multiblocks, facing is the player's own direction, not its reverse.
        class_2350 facing = context.method_8042();  // the lane runs away from the player
        class_2338 pos = context.method_8037();
        class_1937 level = context.method_8045();
        // All three cells share the clicked y level. The world-border test is made on TARGET, the
        // farthest cell.
        class_2338 lane = pos.method_10093(facing);
        class_2338 target = pos.method_10079(facing, 2);
        if (!level.method_8320(lane).method_26166(context)
                || !level.method_8320(target).method_26166(context)
                || !level.method_8621().method_11952(target)) return null;
        return method_9564().method_11657(FACING, facing).method_11657(PART, Part.START);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        class_2350 facing = state.method_11654(FACING);
        // Flag 3 notifies neighbours and clients; both parts copy FACING from the placed START
        // state.
        level.method_8652(pos.method_10093(facing), state.method_11657(PART, Part.LANE), 3);
        level.method_8652(pos.method_10079(facing, 2), state.method_11657(PART, Part.TARGET), 3);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighbourState,
                                     class_1936 level, class_2338 pos, class_2338 neighbourPos) {
        class_2350 facing = state.method_11654(FACING);
        Part part = state.method_11654(PART);
        Part expected = null;
        // The guards keep values()[index ± 1] in range: TARGET has no part ahead and START none
        // behind. Example: breaking LANE leaves air ahead of START and behind TARGET, so both
        // return air.
        if (part != Part.TARGET && dir == facing) expected = Part.values()[part.index() + 1];
        else if (part != Part.START && dir == facing.method_10153()) expected = Part.values()[part.index() - 1];
        if (expected != null && !(neighbourState.method_27852(this)
                && neighbourState.method_11654(FACING) == facing && neighbourState.method_11654(PART) == expected)) {
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // In creative mode, breaking LANE or TARGET removes START directly with flags 35, the
        // normal 3 plus the no-drops bit; the remaining part collapses through method_9559.
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != Part.START) {
            class_2338 start = startPos(state, pos);
            class_2680 startState = level.method_8320(start);
            if (startState.method_27852(this)) {
                level.method_8652(start, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    // ---------------------------------------------------------------- interaction

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // Only arcade tokens are handled here; any other item returns
        // Interact.TRY_WITH_EMPTY_HAND. No hand check is made, so a token in either hand is passed
        // on.
        if (!stack.method_31574(ModItems.ARCADE_TOKEN)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (!level.method_8608() && player instanceof class_3222 sp) {
            SkeeBallManager.insertToken(sp, startPos(state, pos), stack);
        }
        // CONSUME is returned on both sides, but only the server passes the stack to the manager.
        return Interact.item(class_1269.field_21466);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        // Clicks on any part are handled by the start part.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            SkeeBallManager.clicked(sp, startPos(state, pos));
        }
        // Returns CONSUME on both sides, including clicks the client does not act on.
        return class_1269.field_21466;
    }

    // ---------------------------------------------------------------- block entity / misc

    @Override public @Nullable class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only START gets a block entity; LANE and TARGET return null.
        return state.method_11654(PART) == Part.START ? new SkeeLaneBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING changes; positions are always recomputed from FACING and the part index.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // A mirror is applied as the equivalent rotation of FACING.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Each block of the machine stores both its own FACING and its PART.
        builder.method_11667(FACING, PART);
    }
}
