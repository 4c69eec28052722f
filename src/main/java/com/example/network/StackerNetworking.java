/*
 * Runs the server side of a block-stacking arcade game over custom network payloads. A start
 * request is checked for a valid block and reach, a 750 ms per-player cooldown, another player's
 * run at the same spot, and payment. It then stores a Game in GAMES under the player's UUID, with
 * a random nonzero token and seed. The client must send Ready, then one Stop per row, and after
 * ten rows it must answer a decision before going on. Every client message is dropped unless its
 * token matches the stored Game and that Game is in the expected state. Runs end only through
 * end(), which removes the Game, pays, records and announces the outcome; forfeits, disconnects, a
 * new start and the tick timeouts all lead there.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TallMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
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
import net.minecraft.server.MinecraftServer;

/**
 * Stacker — server-authoritative block stacking.
 *
 * The client animates the tower and reports placement commands; the server
 * validates the armed run, the timestamp, the deterministic slider, and the
 * platform, then awards the outcome. Major wins require a Risk/Stop
 * decision before continuing up the tower.
 */
public final class StackerNetworking {

    /**
     * Status codes carried in BeginPayload.status; FREE replaces OK when the run costs nothing,
     * and every failure code is sent with a zero token and seed.
     */
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;

    /**
     * Per-row codes in ResultPayload: R_CONTINUE arms the next row, R_DECISION pauses after the
     * tenth row, R_MAJOR finishes the fifteenth, R_LOST means no overlap was left, and R_REJECT
     * means the stop did not match the armed row or state.
     */
    public static final int R_CONTINUE = 0, R_DECISION = 1, R_MAJOR = 2, R_LOST = 3, R_REJECT = 4;
    /**
     * Choices in DecisionPayload; handleDecision treats any other value like TAKE_TICKETS.
     */
    public static final int TAKE_TICKETS = 0, TAKE_PLUSH = 1, GO_MAJOR = 2;
    /**
     * Outcome codes for end() and EndPayload; a forfeit, disconnect or new start during a decision
     * is mapped to END_MINOR_TICKETS instead of END_FORFEIT, so reaching the decision keeps the
     * ticket prize.
     */
    public static final int END_LOST = 0, END_MINOR_TICKETS = 1, END_MINOR_PLUSH = 2, END_MAJOR = 3, END_FORFEIT = 4;

    /**
     * Game.state values: WAIT_READY becomes PLAYING on Ready, PLAYING becomes DECISION after row
     * ten, and GO_MAJOR returns it to PLAYING.
     */
    private static final int WAIT_READY = 0, PLAYING = 1, DECISION = 2;
    /**
     * Source for tokens, seeds, plush picks and the major-win coin flips.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one active Game per player UUID; end() removes with remove(key, value), so ending an
     * older Game never drops a newer one stored under the same key.
     */
    private static final Map<UUID, Game> GAMES = new ConcurrentHashMap<>();
    /**
     * Millisecond time of each player's last successful start, used for the 750 ms cooldown and
     * cleared on disconnect.
     */
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    /**
     * Tells the client to open the game screen for the block at pos.
     */
    public record OpenPayload(class_2338 pos) implements class_8710 {
        /**
         * Every payload pairs a TYPE and a CODEC that register() binds; client and server must
         * agree on the id and on the field order.
         */
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("stacker_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56434(class_2338.field_48404, OpenPayload::pos, OpenPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client request to start a run at pos, handled by handleStart.
     */
    public record StartPayload(class_2338 pos) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("stacker_start"));
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_56434(class_2338.field_48404, StartPayload::pos, StartPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Reply to a start: token and seed are nonzero only with OK or FREE, and pot is the player's
     * current pot from ArcadeNetworking.
     */
    public record BeginPayload(class_2338 pos, int status, long token, long seed, int pot) implements class_8710 {
        public static final class_8710.class_9154<BeginPayload> TYPE = new class_8710.class_9154<>(id("stacker_begin"));
        public static final class_9139<class_9129, BeginPayload> CODEC = class_9139.method_56906(
                class_2338.field_48404, BeginPayload::pos,
                class_9135.field_48550, BeginPayload::status,
                class_9135.field_48551, BeginPayload::token,
                class_9135.field_48551, BeginPayload::seed,
                class_9135.field_48550, BeginPayload::pot,
                BeginPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client signal that its pre-roll can begin; only accepted while the Game is in WAIT_READY.
     */
    public record ReadyPayload(long token) implements class_8710 {
        public static final class_8710.class_9154<ReadyPayload> TYPE = new class_8710.class_9154<>(id("stacker_ready"));
        public static final class_9139<class_9129, ReadyPayload> CODEC = class_9139.method_56434(class_9135.field_48551, ReadyPayload::token, ReadyPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client stop for one row: row must equal the server's current row, t is the claimed
     * milliseconds since that row started, and left is the slider position the client saw, which
     * the server recomputes and only logs on mismatch.
     */
    public record StopPayload(long token, int row, int t, int left) implements class_8710 {
        public static final class_8710.class_9154<StopPayload> TYPE = new class_8710.class_9154<>(id("stacker_stop"));
        public static final class_9139<class_9129, StopPayload> CODEC = class_9139.method_56905(
                class_9135.field_48551, StopPayload::token,
                class_9135.field_48550, StopPayload::row,
                class_9135.field_48550, StopPayload::t,
                class_9135.field_48550, StopPayload::left,
                StopPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Server verdict on a stop: row is the row just placed, left is the server's slider position,
     * and keptLeft and keptWidth are the part overlapping the row below.
     */
    public record ResultPayload(long token, int row, int left, int keptLeft, int keptWidth,
                                int status, boolean perfect) implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE = new class_8710.class_9154<>(id("stacker_result"));
        /**
         * Hand-written codec; the reader consumes fields in exactly the order the writer emits
         * them, so both lambdas must change together.
         */
        public static final class_9139<class_9129, ResultPayload> CODEC = class_9139.method_56437(
                (class_9129 b, ResultPayload p) -> {
                    b.method_52974(p.token()); b.method_10804(p.row()); b.method_10804(p.left());
                    b.method_10804(p.keptLeft()); b.method_10804(p.keptWidth()); b.method_10804(p.status());
                    b.method_52964(p.perfect());
                },
                (class_9129 b) -> new ResultPayload(b.readLong(), b.method_10816(), b.method_10816(), b.method_10816(),
                        b.method_10816(), b.method_10816(), b.readBoolean()));
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client answer at the decision point, one of the TAKE_TICKETS, TAKE_PLUSH or GO_MAJOR codes.
     */
    public record DecisionPayload(long token, int choice) implements class_8710 {
        public static final class_8710.class_9154<DecisionPayload> TYPE = new class_8710.class_9154<>(id("stacker_decision"));
        public static final class_9139<class_9129, DecisionPayload> CODEC = class_9139.method_56435(
                class_9135.field_48551, DecisionPayload::token,
                class_9135.field_48550, DecisionPayload::choice,
                DecisionPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client request to abandon the run; during a decision it still pays the minor ticket prize.
     */
    public record ForfeitPayload(long token) implements class_8710 {
        public static final class_8710.class_9154<ForfeitPayload> TYPE = new class_8710.class_9154<>(id("stacker_forfeit"));
        public static final class_9139<class_9129, ForfeitPayload> CODEC = class_9139.method_56434(class_9135.field_48551, ForfeitPayload::token, ForfeitPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Final summary from end(): rows placed, score, rank, tickets and prize after the golden
     * multiplier, jackpot amount and count of perfect rows.
     */
    public record EndPayload(long token, int outcome, int rows, int score, int rank, int tickets,
                             class_1799 prize, int jackpot, int perfects) implements class_8710 {
        public static final class_8710.class_9154<EndPayload> TYPE = new class_8710.class_9154<>(id("stacker_end"));
        public static final class_9139<class_9129, EndPayload> CODEC = class_9139.method_56437(
                (class_9129 b, EndPayload p) -> {
                    b.method_52974(p.token()); b.method_10804(p.outcome()); b.method_10804(p.rows());
                    // rank is written plus one and decoded minus one, so the value passed in is
                    // restored; for example -1 travels as 0.
                    b.method_10804(p.score()); b.method_10804(p.rank() + 1); b.method_10804(p.tickets());
                    class_1799.field_49268.encode(b, p.prize()); b.method_10804(p.jackpot()); b.method_10804(p.perfects());
                },
                (class_9129 b) -> new EndPayload(b.readLong(), b.method_10816(), b.method_10816(), b.method_10816(),
                        b.method_10816() - 1, b.method_10816(), class_1799.field_49268.decode(b), b.method_10816(), b.method_10816()));
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Builds ids in the minigamesarcade namespace for the payload types.
     */
    private static class_2960 id(String path) { return class_2960.method_60655("minigamesarcade", path); }

    /**
     * Per-run server state; token identifies the run in every client message and seed drives
     * StackerRules.leftAt for the slider.
     */
    private static final class Game {
        final long token; final class_5321<class_1937> dimension; final class_2338 pos;
        final boolean cabinet, golden, free; final long seed; final long createdMs;
        /**
         * Kept position and width of each placed row, indexed 0 to 14; row r is overlapped against
         * row r-1.
         */
        final int[] lefts = new int[15]; final int[] widths = new int[15];
        /**
         * row is the index of the row being stacked, and once a row is placed it counts placed
         * rows; width starts at 3 and is reset by StackerRules.width when a row begins.
         */
        int state = WAIT_READY; int row; int width = 3;
        /**
         * rowStartMs is when the current row's slider starts, startMs is the first row's start and
         * the base for score time, and decisionSinceMs is the base for the decision timeout;
         * bonusPerfects counts perfect rows from the fifth on, and allPerfect turns false on the
         * first trimmed row.
         */
        long rowStartMs, startMs, decisionSinceMs; int perfects; int bonusPerfects; boolean allPerfect = true;
        Game(long token, class_5321<class_1937> dimension, class_2338 pos, boolean cabinet, boolean golden, boolean free, long seed, long now) {
            this.token = token; this.dimension = dimension; this.pos = pos; this.cabinet = cabinet;
            this.golden = golden; this.free = free; this.seed = seed; createdMs = now;
        }
    }

    /**
     * Call once during setup, so payload types are registered before receivers are bound and
     * before anything is sent.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ReadyPayload.TYPE, ReadyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StopPayload.TYPE, StopPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DecisionPayload.TYPE, DecisionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ForfeitPayload.TYPE, ForfeitPayload.CODEC);

        // Each receiver hands its work to the server with execute, so GAMES and world changes
        // happen on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (p, ctx) -> {
            class_3222 player = ctx.player();
            ctx.server().execute(() -> handleStart(player, p));
        });
        ServerPlayNetworking.registerGlobalReceiver(ReadyPayload.TYPE, (p, ctx) -> {
            // Arrival time is taken before the handoff, so queue delay on the server thread does
            // not count against the player's stop time.
            long now = System.currentTimeMillis(); class_3222 player = ctx.player();
            ctx.server().execute(() -> handleReady(player, p, now));
        });
        ServerPlayNetworking.registerGlobalReceiver(StopPayload.TYPE, (p, ctx) -> {
            long now = System.currentTimeMillis(); class_3222 player = ctx.player();
            ctx.server().execute(() -> handleStop(player, p, now));
        });
        ServerPlayNetworking.registerGlobalReceiver(DecisionPayload.TYPE, (p, ctx) -> {
            long now = System.currentTimeMillis(); class_3222 player = ctx.player();
            ctx.server().execute(() -> handleDecision(player, p, now));
        });
        ServerPlayNetworking.registerGlobalReceiver(ForfeitPayload.TYPE, (p, ctx) -> {
            class_3222 player = ctx.player();
            ctx.server().execute(() -> {
                Game g = GAMES.get(player.method_5667());
                // A forfeit only counts when its token matches the current run, so a leftover
                // forfeit from an older run cannot end a newer one.
                if (g != null && g.token == p.token()) end(player, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
            });
        });
        // On disconnect the run still ends through end() with prizes and records, but online is
        // false so no EndPayload is sent.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Game g = GAMES.get(handler.field_14140.method_5667());
            LAST_START.remove(handler.field_14140.method_5667());
            if (g != null) end(handler.field_14140, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, false);
        });
        ServerTickEvents.END_SERVER_TICK.register(StackerNetworking::tick);
    }

    /**
     * Plays a sound, refreshes the daily data, then tells the client to open the screen for
     * lowerPos after method_10062.
     */
    public static void openMachine(class_3222 player, class_2338 lowerPos) {
        player.method_37908().method_8396(null, lowerPos, class_3417.field_18311.comp_349(), class_3419.field_15245, 0.6f, 1.4f);
        ArcadeNetworking.sendDaily(player, false);
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.method_10062()));
    }

    /**
     * True only for the lower half of a stacker machine, so starts aimed at the upper half are
     * refused as INVALID.
     */
    private static boolean isMachine(class_3218 world, class_2338 pos) {
        class_2680 st = world.method_8320(pos);
        return st.method_26204() instanceof StackerMachineBlock
                && st.method_11654(TallMachineBlock.HALF) == class_2756.field_12607;
    }

    /**
     * Checks run in order: block and reach, cooldown, occupancy, then payment, and each failure
     * answers with its own status. The cooldown stamp is written only after payment, so a rejected
     * start does not reset the 750 ms window.
     */
    private static void handleStart(class_3222 player, StartPayload payload) {
        class_3218 world = player.method_51469();
        class_2338 pos = payload.pos().method_10062();
        int pot = ArcadeNetworking.currentPot(player);
        boolean cabinet = world.method_8477(pos) && ArcadeNetworking.isCabinet(world, pos);
        boolean machine = world.method_8477(pos) && isMachine(world, pos);
        if ((!cabinet && !machine) || !ArcadeNetworking.inReach(player, pos)) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, INVALID, 0L, 0L, pot));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.method_5667());
        // Example: a start at 10_000 ms after one at 9_400 ms gives 600, which is under 750, so it
        // is refused with COOLDOWN.
        if (last != null && now - last < 750L) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, COOLDOWN, 0L, 0L, pot));
            return;
        }
        // Scans every run: the spot is busy only when another player's Game has the same pos and
        // dimension; the player's own earlier run is ended just below instead.
        for (Map.Entry<UUID, Game> e : GAMES.entrySet()) {
            Game other = e.getValue();
            if (!e.getKey().equals(player.method_5667()) && other.pos.equals(pos) && other.dimension.equals(world.method_27983())) {
                ServerPlayNetworking.send(player, new BeginPayload(pos, BUSY, 0L, 0L, pot));
                return;
            }
        }
        Game previous = GAMES.get(player.method_5667());
        // An earlier run of this player ends before paying, with the same rule that a reached
        // decision keeps the tickets.
        if (previous != null) end(player, previous, previous.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
        boolean free = player.method_56992();
        // A run costs 1 through payPlay unless method_56992 made it free, in which case payment is
        // skipped.
        if (!free && !ArcadeNetworking.payPlay(player, 1)) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, NO_FUNDS, 0L, 0L, pot));
            return;
        }
        LAST_START.put(player.method_5667(), now);
        ArcadeNetworking.recordPaidRun(player, ArcadeGame.BLOCK_STACKER, free);
        // Zero is never used as a token, because zero is the token in every failed BeginPayload.
        long token; do { token = RANDOM.nextLong(); } while (token == 0L);
        // A golden cabinet doubles tickets and prize counts in end() and awards midas_touch
        // progress.
        boolean golden = world.method_8320(pos).method_26204() instanceof GoldenCabinetBlock;
        Game g = new Game(token, world.method_27983(), pos, cabinet, golden, free, RANDOM.nextLong(), now);
        GAMES.put(player.method_5667(), g);
        // A cabinet is marked busy for this game, while a machine block entity instead receives
        // the player's name and the seed.
        if (cabinet) ArcadeNetworking.withCabinet(world, pos, e -> e.setBusy(true, ArcadeGame.BLOCK_STACKER));
        else if (world.method_8321(pos) instanceof StackerMachineBlockEntity be)
            be.begin(player.method_5477().getString(), g.seed);
        world.method_8396(player, pos, class_3417.field_14627, class_3419.field_15245, 0.5f, 1.7f);
        // pot is read again after paying rather than reusing the value read at the top.
        ServerPlayNetworking.send(player, new BeginPayload(pos, free ? FREE : OK, token, g.seed, ArcadeNetworking.currentPot(player)));
    }

    private static void handleReady(class_3222 player, ReadyPayload p, long now) {
        Game g = GAMES.get(player.method_5667());
        // Repeated or late Ready messages are dropped, since the first one moves the state off
        // WAIT_READY.
        if (g == null || g.token != p.token() || g.state != WAIT_READY) return;
        g.state = PLAYING;
        // The first row's width comes from StackerRules.width(0, 3), matching the Game's starting
        // width of 3.
        g.row = 0; g.width = StackerRules.width(0, 3);
        g.rowStartMs = now + 900L; // server-owned pre-roll; no client control
        // The score clock starts after the 900 ms pre-roll, so the pre-roll is not counted in the
        // run time.
        g.startMs = g.rowStartMs;
        machineRow(player, g, 900);
    }

    /** Pushes the current row to the machine block entity when the game runs on a machine in the player's dimension. */
    private static void machineRow(class_3222 player, Game g, int delayMs) {
        if (g.cabinet || !player.method_37908().method_27983().equals(g.dimension)
                || !(player.method_37908().method_8321(g.pos) instanceof StackerMachineBlockEntity be)) return;
        // The row's start tick is the world time plus the delay in ticks at 50 ms each; 900 ms
        // gives 18 ticks and 450 ms gives 9.
        be.row(g.row, g.width, player.method_37908().method_8510() + delayMs / 50L);
    }

    private static void handleStop(class_3222 player, StopPayload p, long now) {
        Game g = GAMES.get(player.method_5667());
        // A wrong token, state or row rejects the stop; R_REJECT is sent only when the token
        // matches, so stops from a past run get no answer.
        if (g == null || g.token != p.token() || g.state != PLAYING || p.row() != g.row) {
            if (g != null && g.token == p.token())
                ServerPlayNetworking.send(player, new ResultPayload(p.token(), p.row(), 0, 0, 0, R_REJECT, false));
            return;
        }
        // The client's reported time is accepted only within a small window
        // around the server's own clock for this row.
        long serverT = now - g.rowStartMs;
        long lo = serverT - 110L, hi = serverT + 40L;
        // Clamps the claim into [serverT-110, serverT+40] and never below zero; with serverT 500,
        // a claim of 300 becomes 390, 600 becomes 540, and 450 stands.
        long t = Math.max(0L, Math.max(lo, Math.min(hi, p.t())));
        // The slider position is recomputed from seed, row, width and the clamped time, so the
        // client's left never decides the result.
        int left = StackerRules.leftAt(g.seed, g.row, g.width, t);
        if (left != p.left() || t != p.t())
            MiniGamesArcade.LOGGER.debug("Stacker stop corrected for {}: claimed t={} left={}, server window [{}, {}] -> t={} left={}",
                    player.method_5477().getString(), p.t(), p.left(), lo, hi, t, left);
        int keptLeft = left; int keptWidth = g.width; boolean perfect = false;
        if (g.row > 0) {
            // Row 0 has nothing below it and is kept whole; later rows keep only the overlap that
            // StackerRules.overlap returns as [left, width].
            int[] o = StackerRules.overlap(left, g.width, g.lefts[g.row - 1], g.widths[g.row - 1]);
            keptLeft = o[0]; keptWidth = o[1]; perfect = keptWidth == g.width;
            // A row is perfect when nothing is cut off; perfect rows at index 4 or higher also add
            // a bonus ticket.
            if (perfect) { g.perfects++; if (g.row + 1 >= 5) g.bonusPerfects++; } else g.allPerfect = false;
        }
        class_3218 world = player.method_51469();
        // No overlap loses the run before the row is stored, and the R_LOST result is sent ahead
        // of the summary.
        if (keptWidth <= 0) {
            ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row, left, keptLeft, 0, R_LOST, false));
            end(player, g, END_LOST, true);
            return;
        }
        // The kept part, not the full row, becomes the base for the next row's overlap and width.
        g.lefts[g.row] = keptLeft; g.widths[g.row] = keptWidth;
        if (!g.cabinet && world.method_8321(g.pos) instanceof StackerMachineBlockEntity be)
            be.place(g.row, keptLeft, keptWidth);
        // A trimmed row plays a different sound from a clean one, and pitch rises by 0.05 per row.
        world.method_8396(player, g.pos, keptWidth < g.width ? class_3417.field_15026 : class_3417.field_14574,
                class_3419.field_15245, 0.6f, 0.8f + g.row * 0.05f);
        // After this, row counts placed rows, so 15 means the tower is full and 10 means ten rows
        // stand.
        g.row++;
        int status;
        // Example: placing index 9 makes row 10 and pauses for a decision, while placing index 14
        // makes row 15 and ends as major; otherwise the next width comes from the kept width and
        // the slider restarts 450 ms later.
        if (g.row >= 15) status = R_MAJOR;
        else if (g.row == 10) { status = R_DECISION; g.state = DECISION; g.decisionSinceMs = now; }
        else { status = R_CONTINUE; g.width = StackerRules.width(g.row, keptWidth); g.rowStartMs = now + 450L; machineRow(player, g, 450); }
        // The reported row is row - 1, the one just placed, because row was already advanced.
        ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row - 1, left, keptLeft, keptWidth, status, perfect));
        // The major result is sent before end(), so the client gets the last row before the
        // summary.
        if (status == R_MAJOR) end(player, g, END_MAJOR, true);
    }

    private static void handleDecision(class_3222 player, DecisionPayload p, long now) {
        Game g = GAMES.get(player.method_5667());
        // Choices count only in DECISION, so any repeat after the first is ignored.
        if (g == null || g.token != p.token() || g.state != DECISION) return;
        switch (p.choice()) {
            case TAKE_TICKETS -> end(player, g, END_MINOR_TICKETS, true);
            case TAKE_PLUSH -> end(player, g, END_MINOR_PLUSH, true);
            case GO_MAJOR -> {
                // Going on derives row 10's width from row 9's kept width, with the same 450 ms
                // lead-in as any continue.
                g.state = PLAYING; g.width = StackerRules.width(g.row, g.widths[g.row - 1]);
                g.rowStartMs = now + 450L; machineRow(player, g, 450);
                player.method_37908().method_8396(player, g.pos, class_3417.field_14622.comp_349(), class_3419.field_15245, 0.7f, 1.6f);
            }
            // Unknown choice codes fall back to taking the tickets.
            default -> end(player, g, END_MINOR_TICKETS, true);
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, and not at all while no runs exist.
        if (server.method_3780() % 20 != 0 || GAMES.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copied list of entries, because end() removes entries from GAMES during
        // the loop.
        for (Iterator<Map.Entry<UUID, Game>> it = new ArrayList<>(GAMES.entrySet()).iterator(); it.hasNext();) {
            Map.Entry<UUID, Game> e = it.next(); Game g = e.getValue();
            class_3222 player = server.method_3760().method_14602(e.getKey());
            // When the player cannot be found, the Game is dropped without end(), so there is no
            // payout or record.
            if (player == null) { GAMES.remove(e.getKey(), g); continue; }
            // Timeouts: over 60 s in a decision pays the minor tickets, over 60 s on one row
            // forfeits, and over 15 s without Ready forfeits.
            if (g.state == DECISION && now - g.decisionSinceMs > 60_000L) end(player, g, END_MINOR_TICKETS, true);
            else if (g.state == PLAYING && now - g.rowStartMs > 60_000L) end(player, g, END_FORFEIT, true);
            else if (g.state == WAIT_READY && now - g.createdMs > 15_000L) end(player, g, END_FORFEIT, true);
        }
    }

    /** Random plushie from the rare or common price range; any plushie if none fits. */
    private static class_1799 plush(boolean rare, int count) {
        List<class_2248> pool = new ArrayList<>();
        for (class_2248 b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            // Rare takes prices of 90 or more and common takes 79 or less, so plushies priced 80
            // to 89 are never picked while either pool has entries.
            if (rare ? price >= 90 : price <= 79) pool.add(b);
        }
        if (pool.isEmpty()) pool.addAll(ModBlocks.PLUSHIES);
        // With no plushies registered at all, a stack of class_1802.field_8477 is returned
        // instead.
        if (pool.isEmpty()) return new class_1799(class_1802.field_8477, count);
        return new class_1799(pool.get(RANDOM.nextInt(pool.size())), count);
    }

    private static void end(class_3222 player, Game g, int outcome, boolean online) {
        // remove(key, g) succeeds only for the first caller holding this exact Game, so a run pays
        // and reports once even if a timeout, forfeit and disconnect all reach here.
        if (!GAMES.remove(player.method_5667(), g)) return;
        long now = System.currentTimeMillis();
        int rows = g.row; boolean major = outcome == END_MAJOR; boolean minor = outcome == END_MINOR_TICKETS || outcome == END_MINOR_PLUSH;
        // A run ended before Ready scores zero; otherwise the score uses rows, the major flag and
        // the time since the first row began.
        int score = g.state == WAIT_READY ? 0 : StackerRules.score(rows, major, now - g.startMs);
        boolean pays = true;
        int mult = g.golden ? 2 : 1;
        int tickets = 0; class_1799 prize = class_1799.field_8037; int jackpot = 0;
        if (pays) {
            // Example: a golden cabinet with 3 bonus perfects and END_MINOR_TICKETS gives (3 + 40)
            // * 2 = 86 tickets; a normal major with 6 bonus perfects gives 256 tickets, plus
            // either a rare plush or two of a fixed item at even odds.
            tickets += g.bonusPerfects * 1;
            if (outcome == END_MINOR_TICKETS) tickets += 40;
            else if (outcome == END_MINOR_PLUSH) prize = plush(false, mult);
            else if (major) { tickets += 250; prize = RANDOM.nextDouble() < 0.5 ? plush(true, mult) : new class_1799(class_1802.field_8477, 2 * mult); }
            // The multiplier covers all tickets including perfect bonuses, while prize counts were
            // already multiplied when they were built.
            tickets *= mult;
            if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
            if (!prize.method_7960()) ArcadeNetworking.giveStack(player, prize.method_7972());
            // Only paid major wins can draw the jackpot, at a 25% chance.
            if (major && !g.free && RANDOM.nextDouble() < 0.25)
                jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.BLOCK_STACKER);
        }
        // Major and minor wins notify GambaCompat, each with a different occasion.
        if (major || minor) GambaCompat.bonus(player, major ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, g.free, class_2561.method_43471(ArcadeGame.BLOCK_STACKER.titleKey()));
        if (g.golden) ArcadeProgress.award(player, "midas_touch", "played");
        // rank comes from finishExternalRun and goes into EndPayload.
        int rank = ArcadeNetworking.finishExternalRun(player, g.pos, ArcadeGame.BLOCK_STACKER, score, tickets, jackpot, g.free);
        // A full all-perfect tower is reported only when all 15 rows stand and every row after the
        // first was perfect.
        ArcadeProgress.onStackerFinished(player, rows, major, g.allPerfect && rows >= 15);
        MinecraftServer server = player.method_37908().method_8503();
        // The world is looked up by the run's dimension, not the player's current one, so the
        // cabinet or machine is released even after the player moves.
        class_3218 world = server.method_3847(g.dimension);
        if (world != null) {
            // A cabinet is freed, while a machine gets an outcome in which forfeits count as lost.
            if (g.cabinet) ArcadeNetworking.withCabinet(world, g.pos, e -> e.setBusy(false, null));
            else if (world.method_8477(g.pos) && world.method_8321(g.pos) instanceof StackerMachineBlockEntity be)
                be.finish(major ? StackerMachineBlockEntity.OUTCOME_MAJOR : minor ? StackerMachineBlockEntity.OUTCOME_MINOR : StackerMachineBlockEntity.OUTCOME_LOST);
            // Effects are centred above the block.
            double x = g.pos.method_10263() + 0.5, y = g.pos.method_10264() + 1.6, z = g.pos.method_10260() + 0.5;
            if (major) {
                world.method_14199(class_2398.field_11248, x, y + 0.6, z, 60, 0.3, 0.4, 0.3, 0.15);
                world.method_14199(class_2398.field_11220, x, y, z, 50, 0.4, 0.6, 0.4, 0.35);
                world.method_8396(null, g.pos, class_3417.field_15188, class_3419.field_15245, 1.2f, 1.0f);
                world.method_8396(null, g.pos, class_3417.field_14800, class_3419.field_15245, 1.0f, 1.0f);
                // A major win is announced to all players with the player's name.
                server.method_3760().method_43514(class_2561.method_43469("minigamesarcade.stacker.major_broadcast",
                        class_2561.method_43470(player.method_5477().getString()).method_27692(class_124.field_1075)).method_27692(class_124.field_1065), false);
            } else if (minor) {
                world.method_14199(class_2398.field_11211, x, y, z, 16, 0.4, 0.4, 0.4, 0.0);
                world.method_8396(null, g.pos, class_3417.field_14709, class_3419.field_15245, 0.7f, 1.3f);
            } else if (outcome == END_LOST) world.method_8396(null, g.pos, class_3417.field_18310.comp_349(), class_3419.field_15245, 0.6f, 0.7f);
        }
        // No EndPayload is sent on disconnect or when the client cannot receive this type.
        if (online && ServerPlayNetworking.canSend(player, EndPayload.TYPE))
            ServerPlayNetworking.send(player, new EndPayload(g.token, outcome, rows, score, rank, tickets, prize, jackpot, g.perfects));
    }

    /**
     * Not instantiable; every member is static.
     */
    private StackerNetworking() {}
}
