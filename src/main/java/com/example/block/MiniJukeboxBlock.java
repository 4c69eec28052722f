/*
 * Jukebox block whose playback state lives in MiniJukeboxBlockEntity, with this class routing
 * input to it. An item use inserts a disc; an empty hand ejects the disc, turns playback off when
 * sneaking, or steps to the next track. A change in redstone power, found by comparing against
 * POWERED, starts or stops playback. The block also reports comparator output from the entity and
 * runs separate client and server ticks.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.compat.CompatBlockEntity;
import com.example.compat.Interact;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_9062;
import net.minecraft.class_9793;

import org.jetbrains.annotations.Nullable;

/** Mini jukebox: a disc plays, an empty hand steps through the chiptune tracks (sneak: off, with a disc:
 *  eject), a redstone edge starts or stops the music; comparators read the song. */
public class MiniJukeboxBlock extends class_2248 implements class_2343 {

    public static final MapCodec<MiniJukeboxBlock> CODEC = method_54094(MiniJukeboxBlock::new);
    /**
     * Read and written elsewhere; this class only registers it with a default of false.
     */
    public static final class_2746 PLAYING = class_2746.method_11825("playing");
    /**
     * Registered here with false as its default; this class never sets it again.
     */
    public static final class_2746 HAS_RECORD = class_2746.method_11825("has_record");
    /** Last seen redstone input, for edge detection. */
    public static final class_2746 POWERED = class_2746.method_11825("powered");

    /**
     * A box ten pixels square and nine high, centred on the block.
     */
    private static final class_265 SHAPE = method_9541(3, 0, 3, 13, 9, 13);

    public MiniJukeboxBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(this.field_10647.method_11664()
                .method_11657(PLAYING, false).method_11657(HAS_RECORD, false).method_11657(POWERED, false));
    }

    @Override
    protected MapCodec<MiniJukeboxBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        // The power present at placement is recorded, so placing the block on an already powered
        // spot does not count as a rising edge at the next neighbour update.
        return method_9564().method_11657(POWERED, context.method_8045().method_49803(context.method_8037()));
    }

    /** A jukebox song goes in when no disc is loaded; anything else is an empty-hand use. */
    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // Falls through to the empty-hand use when there is no jukebox entity, a disc is already
        // loaded, or the stack has no jukebox song. Using a disc on a loaded box therefore ejects
        // the loaded one.
        if (!(level.method_8321(pos) instanceof MiniJukeboxBlockEntity be) || be.hasDisc()
                || class_9793.method_60753(level.method_30349(), stack).isEmpty()) {
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        if (!level.method_8608()) {
            // A one-item copy goes in before the held stack shrinks, so the entity never holds the
            // player's own stack.
            be.insertDisc(stack.method_46651(1));
            if (!player.method_56992()) {
                stack.method_7934(1);
            }
        }
        return Interact.item(class_1269.field_5812);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        if (!level.method_8608() && level.method_8321(pos) instanceof MiniJukeboxBlockEntity be) {
            // A loaded disc takes priority, so sneaking with a disc in still ejects it and does
            // not turn the box off.
            if (be.hasDisc()) {
                be.ejectDisc();
            } else if (player.method_5715()) {
                be.turnOff();
            } else {
                be.nextTrack();
            }
        }
        return class_1269.field_5812;
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 sourceBlock,
                               class_2338 sourcePos, boolean notify) {
        // Redstone is handled only on the server, so POWERED is never changed client-side.
        if (level.method_8608()) {
            return;
        }
        boolean powered = level.method_49803(pos);
        // Acting only when power differs from POWERED makes this edge-triggered, so repeated
        // updates under steady power do nothing.
        if (powered == state.method_11654(POWERED)) {
            return;
        }
        // With no block entity the edge is dropped, but POWERED is still updated below.
        if (level.method_8321(pos) instanceof MiniJukeboxBlockEntity be) {
            if (powered) {
                be.powerOn();
            } else {
                be.powerOff();
            }
        }
        // The update starts from the state now in the level, not the argument, so property changes
        // made after the state was passed in are not overwritten.
        level.method_8652(pos, level.method_8320(pos).method_11657(POWERED, powered), 3);
    }

    @Override
    protected boolean method_9498(class_2680 state) {
        // Enables comparator reading for every state; the value itself comes from the block
        // entity.
        return true;
    }

    @Override
    protected int method_9572(class_2680 state, class_1937 level, class_2338 pos) {
        // Output is 0 when the entity is missing.
        return level.method_8321(pos) instanceof MiniJukeboxBlockEntity be ? be.comparatorOutput() : 0;
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moved) {
        // Only a real block change, not a property update on this block, gives the entity a chance
        // to run its side effects before super removes it.
        if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof CompatBlockEntity be) {
            be.preRemoveSideEffects(pos, state);
        }
        super.method_9536(state, level, pos, newState, moved);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Every state gets an entity, unlike the multi-block machines where only one cell has one.
        return new MiniJukeboxBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // A ticker is returned only for the mini jukebox entity type, so the casts below hold.
        if (type != ModBlockEntities.MINI_JUKEBOX) return null;
        // The client and server get different tick methods; which one runs is chosen by the side
        // of the level.
        return level.method_8608() ? (l, p, s, be) -> MiniJukeboxBlockEntity.clientTick(l, p, s, (MiniJukeboxBlockEntity) be)
                : (l, p, s, be) -> MiniJukeboxBlockEntity.serverTick(l, p, s, (MiniJukeboxBlockEntity) be);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // The three properties are registered together, matching the defaults set in the
        // constructor.
        builder.method_11667(PLAYING, HAS_RECORD, POWERED);
    }
}
