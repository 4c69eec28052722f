/*
 * A wall shelf whose four display slots live in PrizeShelfBlockEntity; the block works out which
 * slot a click means and whether it is a put or a take. Using it with an item fills an empty slot
 * with a single item. An occupied slot, or a missing entity, returns TRY_WITH_EMPTY_HAND so the
 * empty-hand use runs instead and hands the item back through ArcadeNetworking.giveStack. When the
 * block is replaced by another block, the entity's preRemoveSideEffects runs before super.
 */
package com.example.block.decor;

import com.example.block.WallPanelBlock;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.compat.CompatBlockEntity;
import com.example.compat.Interact;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_9062;

/** Prize shelf showing up to four items: two per board, on a lower and an upper board. Use with an item to
 *  put one on the spot under the cursor, with an empty hand to take it back; breaking drops them. */
public class PrizeShelfBlock extends WallPanelBlock implements class_2343 {

    public static final MapCodec<PrizeShelfBlock> CODEC = method_54094(PrizeShelfBlock::new);

    public PrizeShelfBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(0, 0, 7, 16, 16, 16));
    }

    @Override
    protected MapCodec<PrizeShelfBlock> method_53969() {
        return CODEC;
    }

    /** Slot under the hit point: 0/1 lower board, 2/3 upper board, left to right as the shelf's renderer lays them. */
    private static int slot(class_2680 state, class_2338 pos, class_3965 hit) {
        class_243 at = hit.method_17784();
        // across is the horizontal axis along the shelf face. Projecting the hit's offset from the
        // block centre onto it gives a signed position that is negative on one half of the shelf.
        class_2350 across = state.method_11654(field_11177).method_10170();
        // Example, with across stepping +1 in x: a hit 0.8 into the block gives x = 0.3, which is
        // slot 1, or slot 3 if the hit is at or above half height. A hit at 0.2 gives x = -0.3,
        // which is slot 0 or 2.
        double x = (at.field_1352 - pos.method_10263() - 0.5) * across.method_10148()
                + (at.field_1350 - pos.method_10260() - 0.5) * across.method_10165();
        // The boards split at half the block's height, and a hit exactly at 0.5 counts as the
        // upper board.
        boolean upper = at.field_1351 - pos.method_10264() >= 0.5;
        return (upper ? 2 : 0) + (x < 0.0 ? 0 : 1);
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        int slot = slot(state, pos, hit);
        // An occupied slot is never overwritten; the click is passed on so the empty-hand use can
        // take the item out instead.
        if (!(level.method_8321(pos) instanceof PrizeShelfBlockEntity shelf) || !shelf.get(slot).method_7960()) {
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        if (!level.method_8608()) {
            // The slot gets a single item from the held stack. One item is removed from the hand
            // unless player.method_56992() holds, and the rest of the stack stays in the hand.
            shelf.set(slot, stack.method_46651(1));
            if (!player.method_56992()) {
                stack.method_7934(1);
            }
        }
        return Interact.item(class_1269.field_5812);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        int slot = slot(state, pos, hit);
        // An empty slot, or a missing entity, gives the pass result, so an empty-hand click on a
        // bare spot does nothing.
        if (!(level.method_8321(pos) instanceof PrizeShelfBlockEntity shelf) || shelf.get(slot).method_7960()) {
            return class_1269.field_5811;
        }
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // The stack is handed over before the slot is cleared; clearing first would hand over
            // the empty stack instead.
            ArcadeNetworking.giveStack(sp, shelf.get(slot));
            shelf.set(slot, class_1799.field_8037);
        }
        return class_1269.field_5812;
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moved) {
        // This runs only when the block becomes a different block. It comes before super, while
        // the block entity can still be looked up at this position.
        if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof CompatBlockEntity be) {
            be.preRemoveSideEffects(pos, state);
        }
        super.method_9536(state, level, pos, newState, moved);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PrizeShelfBlockEntity(pos, state);
    }
}
