/*
 * Eight-block bowling lane that is placed as one START block and then filled in with its other
 * parts at fixed offsets from it. Each non-START part's position maps back to START through the
 * offsets stored in Part, so clicks and tokens on any part reach BowlingManager with the START
 * position. Every part checks that its neighbours inside the lane are the expected parts, and
 * turns to air when one is not. That makes breaking any one part cascade through the whole lane.
 * Only START carries a block entity.
 */
package com.example.block;

import com.example.ModItems;
import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.compat.Interact;
import com.mojang.serialization.MapCodec;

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
 * Bowling alley: a six-block lane running along FACING from the START block (the approach, where the
 * player stands), four LANE blocks, the pin DECK with its HOOD above, and the ball RETURN to the right
 * of START. START holds the {@link BowlingLaneBlockEntity}; tokens and clicks on any part go to the
 * {@link BowlingManager} with the START position.
 */
public class BowlingAlleyBlock extends class_2248 implements class_2343 {

    /** A part and its offset from START: along FACING, up, and to the right. */
    public enum Part implements class_3542 {
        /**
         * Offsets are given as along FACING, up, and to the right. HOOD sits one block above DECK,
         * and RETURN sits one block to the right of START.
         */
        START("start", 0, 0, 0), LANE_1("lane_1", 1, 0, 0), LANE_2("lane_2", 2, 0, 0),
        LANE_3("lane_3", 3, 0, 0), LANE_4("lane_4", 4, 0, 0), DECK("deck", 5, 0, 0),
        HOOD("hood", 5, 1, 0), RETURN("return", 0, 0, 1);

        /**
         * The serialized property value; it must stay unique across parts.
         */
        private final String name;
        /**
         * Blocks from START along FACING, from 0 to 5.
         */
        private final int along;
        /**
         * Height above START, 1 only for HOOD.
         */
        private final int up;
        /**
         * Blocks to the right of FACING, 1 only for RETURN.
         */
        private final int right;

        Part(String name, int along, int up, int right) {
            this.name = name;
            this.along = along;
            this.up = up;
            this.right = right;
        }

        @Override
        public String method_15434() {
            return name;
        }

        /** The part at an offset from START, or null. */
        @Nullable
        private static Part at(int along, int up, int right) {
            // Linear search through the parts. For example, (4, 0, 0) is LANE_4 and (5, 1, 0) is
            // HOOD, while an offset outside the lane such as (1, 0, 1) gives null.
            for (Part p : values()) {
                if (p.along == along && p.up == up && p.right == right) return p;
            }
            return null;
        }
    }

    public static final MapCodec<BowlingAlleyBlock> CODEC = method_54094(BowlingAlleyBlock::new);
    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    /**
     * Each part is stored by its own name string.
     */
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /**
     * The two-pixel slab used by START, the four lane blocks and DECK.
     */
    private static final class_265 FLOOR = method_9541(0, 0, 0, 16, 2, 16);          // lane surface
    /**
     * Starts at the top of the floor slab and fills the rest of the block.
     */
    private static final class_265 HOOD_SHAPE = method_9541(0, 2, 0, 16, 16, 16);    // pinsetter hood
    private static final class_265 RETURN_SHAPE = method_9541(2, 0, 2, 14, 11, 14);  // ball return

    public BowlingAlleyBlock(class_4970.class_2251 settings) {
        super(settings);
        // A lone default state is START facing north; the real facing is chosen at placement.
        method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043).method_11657(PART, Part.START));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    private static class_2350 right(class_2350 facing) {
        return facing.method_10170();
    }

    /** START position for any part of the lane. */
    public static class_2338 startPos(class_2680 state, class_2338 pos) {
        Part part = state.method_11654(PART);
        class_2350 facing = state.method_11654(FACING);
        return pos.method_10079(facing, -part.along).method_10087(part.up).method_10079(right(facing), -part.right);
    }

    /**
     * The inverse of startPos: from START it moves forward, up and right by the part's offsets.
     */
    private static class_2338 partPos(class_2338 start, class_2350 facing, Part part) {
        return start.method_10079(facing, part.along).method_10086(part.up).method_10079(right(facing), part.right);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Only HOOD and RETURN have their own outlines; every other part uses the floor slab.
        return switch (state.method_11654(PART)) {
            case HOOD -> HOOD_SHAPE;
            case RETURN -> RETURN_SHAPE;
            default -> FLOOR;
        };
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        // The player's horizontal facing becomes FACING, so the lane runs away from where the
        // player stands.
        class_2350 facing = context.method_8042(); // the lane runs away from the player
        class_1937 level = context.method_8045();
        // Each non-START cell must be inside the build height and the world border and must be
        // replaceable, otherwise placement is refused. START is skipped because the placement
        // itself already vetted that cell.
        for (Part part : Part.values()) {
            class_2338 p = partPos(context.method_8037(), facing, part);
            if (part != Part.START && (level.method_31606(p) || !level.method_8621().method_11952(p)
                    || !level.method_8320(p).method_26166(context))) {
                return null;
            }
        }
        // The returned state is always START, and onPlaced builds the other parts from it.
        return method_9564().method_11657(FACING, facing).method_11657(PART, Part.START);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        class_2350 facing = state.method_11654(FACING);
        // The other parts copy START's state, which keeps FACING, and set only PART. They are
        // placed with no further checks, which relies on the placement test above.
        for (Part part : Part.values()) {
            if (part != Part.START) {
                level.method_8652(partPos(pos, facing, part), state.method_11657(PART, part), 3);
            }
        }
    }

    /** Each part needs the parts next to it: a missing one takes the whole lane down. */
    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState, class_1936 level,
                                     class_2338 pos, class_2338 neighborPos) {
        // The neighbour's lane offset is this part's offset plus the direction projected onto
        // FACING, onto up and onto right.
        class_2350 facing = state.method_11654(FACING);
        Part part = state.method_11654(PART);
        // Example with FACING north: LANE_2 updating from the north gives along 3, so it expects
        // LANE_3. Updating from the east gives right 1 and along 2, which is no part, so the
        // result is null.
        Part expected = Part.at(
                part.along + dir.method_10148() * facing.method_10148() + dir.method_10165() * facing.method_10165(),
                part.up + (dir == class_2350.field_11036 ? 1 : dir == class_2350.field_11033 ? -1 : 0),
                part.right + dir.method_10148() * right(facing).method_10148() + dir.method_10165() * right(facing).method_10165());
        // When the direction points into the lane and the neighbour is not this block with the
        // same facing and the expected part, this part becomes air. Its own removal then updates
        // its neighbours, which carries the collapse along the lane.
        if (expected != null && !(neighborState.method_27852(this) && neighborState.method_11654(FACING) == facing
                && neighborState.method_11654(PART) == expected)) {
            return class_2246.field_10124.method_9564();
        }
        // Directions that lead out of the lane fall through to the default handling.
        return super.method_9559(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // In creative mode breaking any other part removes START without drops.
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != Part.START) {
            class_2338 start = startPos(state, pos);
            // START is cleared only if it is still this block, so breaking a part next to an
            // already missing START does not erase whatever now stands there.
            if (level.method_8320(start).method_27852(this)) {
                level.method_8652(start, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    /** A token starts a game; the bowling ball passes through to its own charge-and-release use. */
    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // The bowling ball gets a pass result, not the empty-hand fallback, so a click with the
        // ball does not also count as a plain click on the lane.
        if (stack.method_31574(ModItems.BOWLING_BALL)) {
            return Interact.item(class_1269.field_5811);
        }
        if (!stack.method_31574(ModItems.ARCADE_TOKEN)) {
            // Any item other than a token is handled like an empty hand, which leads to the
            // clicked path below.
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // The stack is not changed here; whatever the token does is left to BowlingManager.
            BowlingManager.insertToken(sp, startPos(state, pos));
        }
        return Interact.item(class_1269.field_5812);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // Every part sends the same START position, so the manager sees one lane no matter
            // which part was clicked.
            BowlingManager.clicked(sp, startPos(state, pos));
        }
        return class_1269.field_5812;
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only START gets a lane block entity, at the same position both manager calls use.
        return state.method_11654(PART) == Part.START ? new BowlingLaneBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING turns; the part offsets are relative to it, so the lane's layout follows.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Both properties are needed by every part, since startPos reads them from any cell.
        builder.method_11667(FACING, PART);
    }
}
