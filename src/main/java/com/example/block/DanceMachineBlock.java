/*
 * Builds and maintains a four-cell machine. Placement checks the three extra cells, then fills
 * them with copies of the placed state that differ only in PART, so all four share one FACING.
 * Each part checks the neighbours that linked names for it, and becomes class_2246.field_10124's
 * default state when one stops matching, so losing one cell takes the chain down. padPos maps any
 * part back to the pad cell. That cell alone holds a DanceMachineBlockEntity and is the position
 * handed to DanceManager when the machine is used.
 */
package com.example.block;

import com.example.arcade.DanceManager;
import com.example.block.entity.DanceMachineBlockEntity;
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
import net.minecraft.class_2769;
import net.minecraft.class_3222;
import net.minecraft.class_3542;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;

/**
 * Dance Machine: a multi-block machine made of four linked parts. The pad
 * is the placed block; the base sits one block towards the facing side,
 * with the mid and top parts stacked above the base. Only the pad carries
 * the block entity.
 */
public class DanceMachineBlock extends class_2248 implements class_2343 {
    /** Height of the pad part in blocks. */
    public static final double PAD_HEIGHT = 0.1875;

    /**
     * Each constant's string is the value name PART stores, and the enum order is the order in
     * which placement walks the parts.
     */
    public enum Part implements class_3542 {
        PAD("pad"), BASE("base"), MID("mid"), TOP("top");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String method_15434() {
            return name;
        }
    }

    public static final MapCodec<DanceMachineBlock> CODEC = method_54094(DanceMachineBlock::new);
    public static final class_2754<class_2350> FACING = class_2383.field_11177;
    /**
     * PART and FACING together give a cell its role and orientation, and both must agree across
     * all four cells for the linked checks to pass.
     */
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /**
     * method_9541 takes sixteenths of a block, so a PAD_HEIGHT of 0.1875 becomes 0.1875 × 16 = 3
     * units high; this shape has no FACING variants.
     */
    private static final class_265 PAD_SHAPE = class_2248.method_9541(0, 0, 0, 16, PAD_HEIGHT * 16, 16);
    /**
     * Unrotated, the base is a full-width box 14 units deep plus a 14-wide, 12-high strip that
     * fills depth 14 to 16; ShapeCompat.rotateHorizontal supplies the variant for each FACING.
     */
    private static final Map<class_2350, class_265> BASE_SHAPE = ShapeCompat.rotateHorizontal(class_259.method_1084(
            class_2248.method_9541(0, 0, 0, 16, 16, 14),
            class_2248.method_9541(1, 0, 14, 15, 12, 16)));
    private static final Map<class_2350, class_265> MID_SHAPE = ShapeCompat.rotateHorizontal(
            class_2248.method_9541(0, 0, 0, 16, 16, 14));
    private static final Map<class_2350, class_265> TOP_SHAPE = ShapeCompat.rotateHorizontal(class_259.method_1084(
            class_2248.method_9541(0, 0, 0, 16, 13, 14),
            class_2248.method_9541(0, 13, 0, 16, 16, 16)));

    public DanceMachineBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(PART, Part.PAD));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    /** Pad-layer cell of the machine the given state belongs to. */
    public static class_2338 padPos(class_2680 state, class_2338 pos) {
        // Inverse of partPos: steps down by the part's height above the base, then one cell
        // against FACING. With the pad at (10, 64, 10) and a FACING offset of (0, 0, -1), TOP sits
        // at (10, 66, 9); two down gives (10, 64, 9), and one step back gives (10, 64, 10).
        class_2350 back = state.method_11654(FACING).method_10153();
        return switch (state.method_11654(PART)) {
            case PAD -> pos;
            case BASE -> pos.method_10093(back);
            case MID -> pos.method_10074().method_10093(back);
            case TOP -> pos.method_10087(2).method_10093(back);
        };
    }

    /**
     * BASE is one cell towards FACING, and MID and TOP are one and two cells above BASE; placement
     * both checks and fills exactly these cells.
     */
    private static class_2338 partPos(class_2338 pad, class_2350 facing, Part part) {
        return switch (part) {
            case PAD -> pad;
            case BASE -> pad.method_10093(facing);
            case MID -> pad.method_10093(facing).method_10084();
            case TOP -> pad.method_10093(facing).method_10086(2);
        };
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        class_2350 facing = state.method_11654(FACING);
        return switch (state.method_11654(PART)) {
            case PAD -> PAD_SHAPE;
            case BASE -> BASE_SHAPE.get(facing);
            case MID -> MID_SHAPE.get(facing);
            case TOP -> TOP_SHAPE.get(facing);
        };
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // The same facing locates the cells here and is stored in the returned state, which
        // method_9567 reads back, so the cells checked are the cells later filled.
        class_2350 facing = context.method_8042();
        class_2338 pos = context.method_8037();
        class_1937 level = context.method_8045();
        // The pad cell is skipped. Each other cell must avoid method_31606, pass the method_8621()
        // check and hold a state whose method_26166 accepts this context, and the first failure
        // returns null before anything is written.
        for (Part part : Part.values()) {
            if (part == Part.PAD) {
                continue;
            }
            class_2338 target = partPos(pos, facing, part);
            if (level.method_31606(target) || !level.method_8621().method_11952(target)
                    || !level.method_8320(target).method_26166(context)) {
                return null;
            }
        }
        return method_9564()
                .method_11657(FACING, facing)
                .method_11657(PART, Part.PAD);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        class_2350 facing = state.method_11654(FACING);
        // Each extra part is the pad's state with only PART changed, so FACING matches what linked
        // expects; enum order writes BASE, MID, then TOP, each next to a cell already present.
        for (Part part : Part.values()) {
            if (part != Part.PAD) {
                level.method_8652(partPos(pos, facing, part), state.method_11657(PART, part), 3);
            }
        }
    }

    /** The part a given part expects next to it in the given direction, if any. */
    @Nullable
    private static Part linked(Part part, class_2350 facing, class_2350 dir) {
        // The link table is read from both sides: PAD sees BASE towards FACING, BASE sees PAD the
        // opposite way and MID above, MID sees BASE below and TOP above, and TOP sees MID below.
        return switch (part) {
            case PAD -> dir == facing ? Part.BASE : null;
            case BASE -> dir == facing.method_10153() ? Part.PAD
                    : dir == class_2350.field_11036 ? Part.MID : null;
            case MID -> dir == class_2350.field_11033 ? Part.BASE
                    : dir == class_2350.field_11036 ? Part.TOP : null;
            case TOP -> dir == class_2350.field_11033 ? Part.MID : null;
        };
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighbourState, class_1936 level,
                                     class_2338 pos, class_2338 neighbourPos) {
        level.method_8409();
        class_2350 facing = state.method_11654(FACING);
        Part expected = linked(state.method_11654(PART), facing, dir);
        if (expected != null) {
            // A link holds only when the neighbour is this block, shares FACING and has exactly
            // the expected part, so a cell of another machine facing elsewhere fails.
            boolean ok = neighbourState.method_27852(this)
                    && neighbourState.method_11654(FACING) == facing
                    && neighbourState.method_11654(PART) == expected;
            if (!ok) {
                return class_2246.field_10124.method_9564();
            }
        }
        return super.method_9559(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // In creative mode breaking any other part removes the pad without drops.
        if (!level.method_8608() && player.method_7337() && state.method_11654(PART) != Part.PAD) {
            // The pad is found through padPos and cleared only if it is still this block, using
            // flag 35, which is the 3 used at placement plus 32.
            class_2338 pad = padPos(state, pos);
            if (level.method_8320(pad).method_27852(this)) {
                level.method_8652(pad, class_2246.field_10124.method_9564(), 35);
            }
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        if (!level.method_8608() && player instanceof class_3222 serverPlayer) {
            // Whichever part was clicked, DanceManager receives the pad position. The call runs
            // only for a class_3222 when method_8608() is false, yet field_5812 is returned on
            // both sides.
            DanceManager.open(serverPlayer, padPos(state, pos));
        }
        return class_1269.field_5812;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only PAD gets a DanceMachineBlockEntity; every other part returns null.
        return state.method_11654(PART) == Part.PAD ? new DanceMachineBlockEntity(pos, state) : null;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation changes FACING only; PART stays, so each rotated cell keeps its role.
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

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        return true;
    }
}
