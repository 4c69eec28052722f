/*
 * Registers the live duel payloads with Fabric: four sent by the server (start, state, end,
 * notice) and three sent by clients (challenge, input, leave). Each client handler reads the
 * sending player and hands the work to DuelManager through server.execute, so DuelManager runs on
 * the server thread. Every payload is a record whose TYPE carries a minigamesarcade id and whose
 * CODEC writes its fields in the listed order and rebuilds the record through its constructor.
 */
package com.example.network;

import com.example.compat.StreamCodecCompat;
import com.example.duel.DuelManager;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Payloads of the live two-player duels. */
public final class DuelNetworking {
    private DuelNetworking() {
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    /**
     * Must run before any of these payloads is sent or received, since Fabric looks the codec up
     * by payload type.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NoticePayload.TYPE, NoticePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChallengePayload.TYPE, ChallengePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InputPayload.TYPE, InputPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LeavePayload.TYPE, LeavePayload.CODEC);

        // The player is read in the packet handler and captured, and only the DuelManager call is
        // deferred to the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ChallengePayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DuelManager.challenge(player, payload.pos(), payload.game(), payload.target()));
        });
        ServerPlayNetworking.registerGlobalReceiver(InputPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DuelManager.input(player, payload.match(), payload.action(), payload.value()));
        });
        ServerPlayNetworking.registerGlobalReceiver(LeavePayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DuelManager.leave(player, payload.match()));
        });
    }

    /** A short status line for the challenger's lobby (or action bar). */
    public static void notice(class_3222 player, String key, String arg, boolean bad) {
        // Goes to this one player only.
        ServerPlayNetworking.send(player, new NoticePayload(key, arg, bad));
    }

    // ---------------- payloads ----------------

    public record StartPayload(int match, String game, int side, String name0, String name1, class_2338 pos) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("duel_start"));
        /**
         * Fields go out in declaration order; the game id is limited to 32 characters and each
         * player name to 64.
         */
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_58025(
                class_9135.field_48550, StartPayload::match, class_9135.method_56364(32), StartPayload::game,
                class_9135.field_48550, StartPayload::side, class_9135.method_56364(64), StartPayload::name0,
                class_9135.method_56364(64), StartPayload::name1, class_2338.field_48404, StartPayload::pos, StartPayload::new);

        /**
         * Returns the shared TYPE, which the payload registry uses to pick this record's codec.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record StatePayload(int match, int countdown, byte[] data) implements class_8710 {
        public static final class_8710.class_9154<StatePayload> TYPE = new class_8710.class_9154<>(id("duel_state"));
        /**
         * The match id and countdown travel with data, which this layer does not interpret; the
         * byte array codec is capped at 8192 bytes.
         */
        public static final class_9139<class_9129, StatePayload> CODEC = class_9139.method_56436(
                class_9135.field_48550, StatePayload::match, class_9135.field_48550, StatePayload::countdown,
                class_9135.method_56895(8192), StatePayload::data, StatePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record EndPayload(int match, int winner, int reason, int payout, boolean tokens, int score0, int score1)
            implements class_8710 {
        public static final class_8710.class_9154<EndPayload> TYPE = new class_8710.class_9154<>(id("duel_end"));
        /**
         * Seven fields are chained through StreamCodecCompat.composite in the listed order, so
         * reordering the pairs here changes the wire format.
         */
        public static final class_9139<class_9129, EndPayload> CODEC = StreamCodecCompat.composite(
                class_9135.field_48550, EndPayload::match, class_9135.field_49675, EndPayload::winner,
                class_9135.field_48550, EndPayload::reason, class_9135.field_48550, EndPayload::payout,
                class_9135.field_48547, EndPayload::tokens, class_9135.field_48550, EndPayload::score0,
                class_9135.field_48550, EndPayload::score1, EndPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record NoticePayload(String key, String arg, boolean bad) implements class_8710 {
        public static final class_8710.class_9154<NoticePayload> TYPE = new class_8710.class_9154<>(id("duel_notice"));
        public static final class_9139<class_9129, NoticePayload> CODEC = class_9139.method_56436(
                class_9135.field_48554, NoticePayload::key, class_9135.field_48554, NoticePayload::arg,
                class_9135.field_48547, NoticePayload::bad, NoticePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record ChallengePayload(class_2338 pos, String game, UUID target) implements class_8710 {
        public static final class_8710.class_9154<ChallengePayload> TYPE = new class_8710.class_9154<>(id("duel_challenge"));
        /**
         * The cabinet position, a game id of at most 32 characters and the challenged player's
         * UUID.
         */
        public static final class_9139<class_9129, ChallengePayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, ChallengePayload::pos, class_9135.method_56364(32), ChallengePayload::game,
                class_4844.field_48453, ChallengePayload::target, ChallengePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record InputPayload(int match, int action, int value) implements class_8710 {
        public static final class_8710.class_9154<InputPayload> TYPE = new class_8710.class_9154<>(id("duel_input"));
        /**
         * action and value are forwarded unchanged to DuelManager.input together with the match
         * id.
         */
        public static final class_9139<class_9129, InputPayload> CODEC = class_9139.method_56436(
                class_9135.field_48550, InputPayload::match, class_9135.field_48550, InputPayload::action,
                class_9135.field_48550, InputPayload::value, InputPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record LeavePayload(int match) implements class_8710 {
        public static final class_8710.class_9154<LeavePayload> TYPE = new class_8710.class_9154<>(id("duel_leave"));
        /**
         * A single-field codec that carries only the match id.
         */
        public static final class_9139<class_9129, LeavePayload> CODEC = class_9139.method_56434(
                class_9135.field_48550, LeavePayload::match, LeavePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
