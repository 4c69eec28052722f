/*
 * Runs the server half of a pinball round: open() stores a Session for the player and sends the
 * board, handleStart() charges the entry and issues a random token, and handleSubmit() uses up
 * that token, checks the reported score against elapsed time, then pays tickets, records scores
 * and sends the result. The SESSIONS map, keyed by player UUID, is the only state these steps
 * share. A start is therefore refused until open() has stored a session for that exact machine and
 * dimension, and a submit is ignored unless it carries the token of the latest start. The five
 * payload records define the wire formats that register() installs.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.PinballRules;
import com.example.arcade.ScoreEntry;
import com.example.block.PinballMachineBlock;
import com.example.compat.StreamCodecCompat;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the pinball machine. Entries are paid up front, a finished
 * game must present the token issued at its start, and tickets are awarded
 * server side after the reported score has been checked for plausibility.
 */
public final class PinballNetworking {
    /**
     * Builds payload ids, all in the minigamesarcade namespace.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    /** Entry accepted. */
    public static final int START_OK = 0;

    /** Entry accepted without payment. */
    public static final int START_FREE = 1;

    /** Could not pay for the entry. */
    public static final int START_NO_FUNDS = 2;

    /** The machine is not where the player says it is, too far away, or started too soon. */
    public static final int START_INVALID = 3;

    /**
     * Holds only static members and is never instantiated.
     */
    private PinballNetworking() {
    }

    /** Open the machine screen. */
    public record OpenPayload(class_2338 pos, int best, List<ScoreEntry> top, int pot) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("pinball_open"));
        /**
         * Field order here is the wire order: position, best score, the board through BOARD_CODEC,
         * then the jackpot pot. The client must read them in the same order.
         */
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56905(
                class_2338.field_48404, OpenPayload::pos,
                class_9135.field_48550, OpenPayload::best,
                BOARD_CODEC, OpenPayload::top,
                class_9135.field_48550, OpenPayload::pot,
                OpenPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Ask to start a game. */
    public record StartPayload(class_2338 pos) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("pinball_start"));
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_56434(
                class_2338.field_48404, StartPayload::pos,
                StartPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The decision. A token travels with an accepted start so the finished game
     * can prove which run it is reporting.
     */
    public record StartedPayload(class_2338 pos, int status, long token) implements class_8710 {
        public static final class_8710.class_9154<StartedPayload> TYPE = new class_8710.class_9154<>(id("pinball_started"));
        /**
         * The token goes through the long codec, so all 64 random bits reach the client; every
         * refused start sends 0 here.
         */
        public static final class_9139<class_9129, StartedPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, StartedPayload::pos,
                class_9135.field_48550, StartedPayload::status,
                class_9135.field_48551, StartedPayload::token,
                StartedPayload::new
        );

        /**
         * A paid start and a free start both count as accepted; START_NO_FUNDS and START_INVALID
         * do not.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The finished game. The client reports what it observed — score, jackpots
     * and flags — and the server decides whether that report is possible given
     * how long the run actually took.
     */
    public record SubmitPayload(class_2338 pos, long token, int score, int jackpots, int flags)
            implements class_8710 {
        public static final class_8710.class_9154<SubmitPayload> TYPE = new class_8710.class_9154<>(id("pinball_submit"));
        /**
         * Only the position and token are matched against the session; score, jackpots and flags
         * are judged later by PinballRules.plausible in handleSubmit.
         */
        public static final class_9139<class_9129, SubmitPayload> CODEC = class_9139.method_56906(
                class_2338.field_48404, SubmitPayload::pos,
                class_9135.field_48551, SubmitPayload::token,
                class_9135.field_48550, SubmitPayload::score,
                class_9135.field_48550, SubmitPayload::jackpots,
                class_9135.field_48550, SubmitPayload::flags,
                SubmitPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** What the submitted score was worth. */
    public record ResultPayload(class_2338 pos, boolean accepted, int tickets, int best, List<ScoreEntry> top,
                                int rank, int jackpot) implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE = new class_8710.class_9154<>(id("pinball_result"));
        /**
         * rank is -1 when nothing was added to the machine board, and jackpot is 0 unless a claim
         * paid out, matching what handleSubmit and rejected() fill in.
         */
        public static final class_9139<class_9129, ResultPayload> CODEC = StreamCodecCompat.composite(
                class_2338.field_48404, ResultPayload::pos,
                class_9135.field_48547, ResultPayload::accepted,
                class_9135.field_48550, ResultPayload::tickets,
                class_9135.field_48550, ResultPayload::best,
                BOARD_CODEC, ResultPayload::top,
                class_9135.field_48550, ResultPayload::rank,
                class_9135.field_48550, ResultPayload::jackpot,
                ResultPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * One shared SecureRandom issues every start token, so a client cannot work out a token from
     * earlier ones it has seen.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * List codec built from ScoreEntry.STREAM_CODEC with ArcadeScoresSavedData.MAX_ENTRIES as its
     * limit; top() sends that same saved board, so the board has to stay within this limit.
     */
    private static final class_9139<class_9129, List<ScoreEntry>> BOARD_CODEC =
            ScoreEntry.STREAM_CODEC.method_56433(class_9135.method_58000(ArcadeScoresSavedData.MAX_ENTRIES))
                    .method_56430();

    /** Most recent round per player. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Must run once during mod setup. It registers three server-to-client and two client-to-server
     * formats, then the receivers, which move each request onto the server with execute before the
     * world or the session map is touched.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleSubmit(player, payload));
        });

        // Dropping the session on disconnect means a rejoined player must open the machine again
        // before any start is accepted, and the start cooldown is forgotten along with it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SESSIONS.remove(handler.field_14140.method_5667()));
    }

    /** @return this player's score on the global pinball board, or 0 */
    private static int personalBest(class_3222 player) {
        // Scans the global pinball board and matches by display name string, not UUID. The first
        // matching entry wins, and a player whose name changed no longer finds an older entry.
        for (ScoreEntry entry : ArcadeGlobalScoresSavedData.get(
                player.method_37908().method_8503()).top("pinball")) {
            if (entry.name().equals(player.method_5477().getString())) {
                return entry.score();
            }
        }
        return 0;
    }

    /** Open the machine and snapshot what it is currently worth. */
    public static void open(class_3222 player, class_2338 pos) {
        Session previous = SESSIONS.get(player.method_5667());
        Session session = new Session(player.method_37908().method_27983(), pos.method_10062());
        // Carrying lastStartMs over means that closing and reopening the machine does not reset
        // the 750 ms start cooldown. Any pending token is dropped, because a new Session starts
        // with token 0.
        session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
        SESSIONS.put(player.method_5667(), session);

        player.method_37908().method_8396(null, pos, class_3417.field_18311.comp_349(), class_3419.field_15245, 0.5f, 1.6f);

        // Sends the personal best, this machine's board and the current pot, all read at the
        // moment of opening.
        ServerPlayNetworking.send(player, new OpenPayload(
                pos.method_10062(), personalBest(player), top(player, pos),
                ArcadeJackpotSavedData.get(player.method_37908().method_8503()).pot()));
    }

    private static List<ScoreEntry> top(class_3222 player, class_2338 pos) {
        // List.copyOf gives the payload an unmodifiable list instead of handing over the saved
        // data's list.
        return List.copyOf(ArcadeScoresSavedData.get(player.method_51469())
                .top(pos, "pinball"));
    }

    /** A rejected submission, with the standing columns still filled in. */
    private static ResultPayload rejected(class_3222 player, class_2338 pos) {
        // accepted is false, with no tickets, rank -1 and jackpot 0, but best and top hold real
        // values so the client can still show the standings.
        return new ResultPayload(pos, false, 0, personalBest(player), top(player, pos), -1, 0);
    }

    private static boolean valid(class_3222 player, @Nullable Session session, class_2338 pos) {
        class_3218 level = player.method_51469();
        // Every condition must hold: a session exists, the request names the machine stored by
        // open() in the player's current dimension, the position passes method_8477, the block
        // there is still a PinballMachineBlock, and the player is in reach. A null session fails
        // first, before any of its fields are read.
        return session != null
                && session.pos.equals(pos)
                && session.dimension.equals(level.method_27983())
                && level.method_8477(pos)
                && level.method_8320(pos).method_26204() instanceof PinballMachineBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    private static void handleStart(class_3222 player, StartPayload payload) {
        Session session = SESSIONS.get(player.method_5667());
        // An invalid request gets START_INVALID with token 0 and leaves the session untouched.
        if (!valid(player, session, payload.pos())) {
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        long now = System.currentTimeMillis();
        // Starts from the same player are held at least 750 ms apart.
        if (now - session.lastStartMs < 750L) {
            // For example, an accepted start at 10000 ms followed by a request at 10600 ms gives
            // 600 < 750, so the request is refused. Only accepted starts move lastStartMs, so
            // refused attempts do not push the wait further out.
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }

        // free comes from method_56992 on the player; a free start skips payment and adds nothing
        // to the pot.
        boolean free = player.method_56992();
        // Payment comes after the validity and cooldown checks, so a refused start never costs an
        // item. Each round takes one play item.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 1)) {
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_NO_FUNDS, 0));
            return;
        }

        // Zero marks a session with no active round, so it is never issued.
        long token;
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);

        // The session changes only after payment has succeeded. A new token replaces any earlier
        // unsubmitted one, and that older round can then no longer be submitted.
        session.token = token;
        session.startMs = now;
        session.free = free;
        session.lastStartMs = now;

        if (!free) {
            // Each paid start adds 2 to the shared jackpot pot.
            ArcadeJackpotSavedData.get(player.method_37908().method_8503()).add(2);
        }

        ArcadeProgress.onPinballStarted(player, free);

        player.method_37908().method_8396(null, payload.pos(), class_3417.field_14627, class_3419.field_15245, 0.5f, 1.4f);
        // Only this reply carries the token, and the client has to send it back in SubmitPayload.
        ServerPlayNetworking.send(player, new StartedPayload(payload.pos(),
                free ? START_FREE : START_OK, token));
    }

    private static void handleSubmit(class_3222 player, SubmitPayload payload) {
        Session session = SESSIONS.get(player.method_5667());
        class_2338 pos = payload.pos();
        // A round is used exactly once, hit or miss — resubmitting must not be
        // a way to try again for a better number.
        if (session == null || session.token == 0L || payload.token() != session.token) {
            // A missing session or a token mismatch gets no reply at all, unlike the invalid and
            // implausible cases below, which send rejected().
            return;
        }
        // Because the token is cleared before the checks below, even a rejected submission ends
        // the round.
        session.token = 0L;

        if (!valid(player, session, pos)) {
            ServerPlayNetworking.send(player, rejected(player, pos));
            return;
        }

        // Plausibility check: reject a score the elapsed play time could not
        // have produced, before crediting anything.
        long elapsed = System.currentTimeMillis() - session.startMs;
        int score = payload.score();
        int flags = payload.flags();
        // elapsed is server wall-clock time from the accepted start to the handling of this
        // submit, so it also includes network delay.
        if (!PinballRules.plausible(score, payload.jackpots(), flags, elapsed)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible pinball score {} ({} jackpots, flags {}) from {} after {} ms",
                    score, payload.jackpots(), flags, player.method_5477().getString(), elapsed);
            ServerPlayNetworking.send(player, rejected(player, pos));
            return;
        }

        // The ticket count follows from the score through ArcadeEconomy.pinballTickets. A score
        // worth 0 tickets pays nothing and plays no sound; 25 tickets or more choose a different
        // sound.
        int tickets = ArcadeEconomy.pinballTickets(score);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
            player.method_37908().method_8396(null, pos,
                    tickets >= 25 ? class_3417.field_14709 : class_3417.field_14627,
                    class_3419.field_15245, 0.6f, 1.2f);
        }

        String name = player.method_5477().getString();
        // Only a positive score is recorded, on both the machine board and the global board; for 0
        // or less, rank stays -1.
        int rank = score > 0 ? ArcadeScoresSavedData.get(player.method_51469())
                .submit(pos, "pinball", name, score) : -1;
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(player.method_37908().method_8503())
                    .submit("pinball", name, score, player.method_37908());
        }

        // Reaching the lowest score of the highest ticket tier counts as a top-tier run.
        boolean topTier = score >= ArcadeEconomy.PINBALL_TIERS.get(ArcadeEconomy.PINBALL_TIERS.size() - 1).minScore();
        int jackpot = 0;
        // A top-tier run on a free start never claims the jackpot, so jackpot stays 0 for it.
        if (topTier && !session.free) {
            jackpot = ArcadeNetworking.claimJackpot(player, "pinball",
                    "minigamesarcade.gamba.source.pinball");
        }

        if (topTier) {
            // The occasion is JACKPOT only when the claim actually paid more than 0; otherwise it
            // is TOP_TIER.
            GambaCompat.bonus(player,
                    jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    session.free, class_2561.method_43471("minigamesarcade.gamba.source.pinball"));
        }

        // Progress receives tickets plus any jackpot as the run's total payout.
        ArcadeProgress.onPinballFinished(player, score, payload.jackpots(), flags, tickets + jackpot);

        // best is the higher of this score and the global board entry, so the reply never shows a
        // best lower than the score just played.
        ServerPlayNetworking.send(player, new ResultPayload(pos, true, tickets,
                Math.max(score, personalBest(player)), top(player, pos), rank,
                jackpot));
    }

    /** What a started round is waiting on. */
    private static final class Session {
        /**
         * dimension and pos are fixed when open() creates the session, tying it to one machine.
         */
        final class_5321<class_1937> dimension;
        final class_2338 pos;
        /**
         * token is 0 when no round is waiting. startMs is the accepted start time that elapsed is
         * measured from, free records whether that round was unpaid, and lastStartMs drives the
         * cooldown and survives a reopen.
         */
        long token;
        long startMs;
        boolean free;
        long lastStartMs;

        Session(class_5321<class_1937> dimension, class_2338 pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }
}
