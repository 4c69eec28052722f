package com.example.network;

import com.example.arcade.SkeeBallManager;
import com.example.compat.StreamCodecCompat;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Skee-ball traffic. The client sends a throw (lane, hold duration, aim) and a charge toggle;
 * the server sends lane state, hit effects and shooter animation phases to clients.
 */
public final class SkeeNetworking {

    private SkeeNetworking() {}

    // --- animation phases (AnimPayload.phase), sent to other players only -------------------
    public static final int ANIM_IDLE = 0;
    /**
     * Phase values travel as ints in AnimPayload; sender and receivers must share this numbering.
     */
    public static final int ANIM_CHARGE = 1;
    public static final int ANIM_THROW = 2;

    /** Broadcast a shooter's animation phase to everyone tracking them, except themselves. */
    public static void broadcastAnim(class_3222 player, int phase) {
        AnimPayload payload = new AnimPayload(player.method_5628(), phase);
        // The shooter is filtered out even if the tracking set includes them, so their own client
        // never gets AnimPayload from this method.
        for (class_3222 watching : PlayerLookup.tracking(player)) {
            if (watching != player) {
                ServerPlayNetworking.send(watching, payload);
            }
        }
    }

    /**
     * Throw request from a client: the lane block, how long the throw was held in milliseconds,
     * and the aim.
     */
    public record ThrowPayload(class_2338 lane, int holdMs, float aim) implements class_8710 {
        public static final class_8710.class_9154<ThrowPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("minigamesarcade", "skee_throw"));
        public static final class_9139<class_9129, ThrowPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, ThrowPayload::lane,
                class_9135.field_48550, ThrowPayload::holdMs,
                class_9135.field_48552, ThrowPayload::aim,
                ThrowPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Machine state for lane overlays: who's playing, thrown and resolved ball counts, the
     *  score, {@code inFlight} while a ball is still rolling, and the current ball's seed. */
    public record StatePayload(class_2338 lane, boolean active, int thrown, int resolved, int score,
            boolean inFlight, long ballSeed)
            implements class_8710 {
        public static final class_8710.class_9154<StatePayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("minigamesarcade", "skee_state"));
        /**
         * Seven fields in this exact wire order; the client must encode and decode them in the
         * same sequence.
         */
        public static final class_9139<class_9129, StatePayload> CODEC =
                StreamCodecCompat.composite(
                        class_2338.field_48404, StatePayload::lane,
                class_9135.field_48547, StatePayload::active,
                class_9135.field_48550, StatePayload::thrown,
                class_9135.field_48550, StatePayload::resolved,
                class_9135.field_48550, StatePayload::score,
                class_9135.field_48547, StatePayload::inFlight,
                class_9135.field_48551, StatePayload::ballSeed,
                StatePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** "Hit" FX: the points, which ring, the landing point and the tickets paid. */
    public record FxPayload(class_2338 lane, int points, String ring, float x, float z,
            int tickets) implements class_8710 {
        public static final class_8710.class_9154<FxPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("minigamesarcade", "skee_fx"));
        public static final class_9139<class_9129, FxPayload> CODEC = class_9139.method_58025(
                class_2338.field_48404, FxPayload::lane,
                class_9135.field_48550, FxPayload::points,
                class_9135.method_56364(16), FxPayload::ring,
                class_9135.field_48552, FxPayload::x,
                class_9135.field_48552, FxPayload::z,
                class_9135.field_48550, FxPayload::tickets,
                FxPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** "I'm charging a throw" toggle, sent client→server on charge start and on release. */
    public record ChargePayload(class_2338 lane, boolean charging) implements class_8710 {
        public static final class_8710.class_9154<ChargePayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("minigamesarcade", "skee_charge"));
        public static final class_9139<class_9129, ChargePayload> CODEC = class_9139.method_56435(
                class_2338.field_48404, ChargePayload::lane,
                class_9135.field_48547, ChargePayload::charging,
                ChargePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Sync a shooter's animation phase (charge / throw / idle) to clients tracking that
     *  entity. */
    public record AnimPayload(int entityId, int phase) implements class_8710 {
        public static final class_8710.class_9154<AnimPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("minigamesarcade", "skee_anim"));
        /**
         * entityId is read from the shooter in broadcastAnim; phase is one of the ANIM_*
         * constants.
         */
        public static final class_9139<class_9129, AnimPayload> CODEC = class_9139.method_56435(
                class_9135.field_48550, AnimPayload::entityId,
                class_9135.field_48550, AnimPayload::phase,
                AnimPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * C2S and S2C types are registered before the receivers that use them.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ThrowPayload.TYPE, ThrowPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChargePayload.TYPE, ChargePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(AnimPayload.TYPE, AnimPayload.CODEC);

        // Charge toggle from a client: show the charge pose to everyone tracking them, and drop
        // it on release. A "charging" packet is ignored unless the player is playing that lane;
        // dropping the charge is always allowed.
        ServerPlayNetworking.registerGlobalReceiver(ChargePayload.TYPE, (payload, context) -> {
            class_3222 sender = context.player();
            context.server().execute(() -> {
                // Release skips the lane check, so a player who has already left the lane can
                // still clear their charge pose.
                if (!payload.charging()) {
                    broadcastAnim(sender, ANIM_IDLE);
                } else if (SkeeBallManager.playing(sender, payload.lane())) {
                    broadcastAnim(sender, ANIM_CHARGE);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ThrowPayload.TYPE, (payload, context) -> {
            class_3222 sender = context.player();
            // This receiver makes no checks of its own. Lane, holdMs and aim reach
            // SkeeBallManager.throwBall exactly as the client sent them.
            context.server().execute(() -> SkeeBallManager.throwBall(
                    sender, payload.lane(), payload.holdMs(), payload.aim()));
        });
    }
}
