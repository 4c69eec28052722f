/*
 * Runs bowling games on the server. A player pays at an alley's start cell, or clicks it in
 * creative, and gets a ball tagged with a random session id. Each valid throw is simulated at once
 * by BowlingSim, and the result is held in the session until the roll animation has had time to
 * play. A handler on every server tick moves each session through the ready, rolling, result and
 * sweep phases, runs delayed sound tasks, and ends sessions when the player leaves, loses the ball
 * or stays idle. SESSIONS (by player) and MACHINES (by lane) are always changed together in start
 * and finish; finish pays tickets, submits scores and closes the lane scoreboard.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.StatsBookNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side bowling sessions: paying, throwing, scoring, rewards and the lane scoreboard.
 * The pin physics lives in {@link BowlingSim}.
 */
public final class BowlingManager {
    /**
     * Key of the long stored in the ball's custom data; giveBall writes the session id under it
     * and validBall compares it back.
     */
    private static final String BALL_TAG = "bowling_session";

    /** Delayed work run on the server tick. */
    private record Task(long due, class_5321<class_1937> dimension, Consumer<class_3218> action) {}

    /** One live alley session, server-side only. */
    private static final class Session {
        /**
         * Owning player's UUID and also the SESSIONS key, which is why finish removes the entry by
         * this field.
         */
        final UUID player;
        final class_5321<class_1937> dimension;
        final class_2338 pos; // START cell of the alley
        final boolean free;
        final long id; // matches the ball item's NBT session tag
        final BowlingScore score = new BowlingScore();
        /**
         * Bit i is cleared when pin i falls; throwBall and the result-hold phase compare against
         * 1023 (ten low bits set) to detect a full rack.
         */
        int rack = 1023; // pin bitmask, all ten standing
        /** 0 = READY (ball given), 1 = rolling anim, 2 = result shown, 3 = reset sweep. */
        int phase = 0;
        /**
         * World game time when the current phase began; tick compares now minus this with each
         * phase's duration.
         */
        long phaseTick;
        /**
         * Set only at creation and on each accepted throw; the ready phase ends the session once
         * 900 ticks pass without a throw.
         */
        long lastAction;
        BowlingSim.@Nullable Result pending; // held until applied when the anim ends
        /**
         * Captured at throw time and read by applyResult to tell a first ball of a rack (strike or
         * split calls) from a second ball (spare call).
         */
        boolean pendingFresh;
        boolean turkeyAwarded;
        boolean ballOut;
        /**
         * Game time when the ready phase first saw the player without any ball, or -1 while they
         * hold one; drives the 300-tick no-ball countdown.
         */
        long noBallSince = -1L;

        /**
         * phaseTick and lastAction both start at creation time, so the phase and idle timers count
         * from session start.
         */
        Session(UUID player, class_5321<class_1937> dimension, class_2338 pos, boolean free, long id,
                long now) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.id = id;
            this.phaseTick = now;
            this.lastAction = now;
        }
    }

    /**
     * Source of both session ids and simulation seeds.
     */
    private static final SecureRandom IDS = new SecureRandom();
    /**
     * Player UUID to live session, so a player can have at most one session at a time.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** dimension@packed pos → player occupying that lane. */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    /** Yaw at charge start per player, consumed by the throw. */
    private static final Map<UUID, Float> CHARGE_YAW = new HashMap<>();
    /**
     * Pending delayed actions. Each holds a due count of serverTicks and a dimension key, and the
     * level is looked up again when the task fires.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Counts END_SERVER_TICK events. Unlike level time it is shared by all dimensions, so Task due
     * times are measured in it.
     */
    private static long serverTicks;

    private BowlingManager() {}

    /**
     * MACHINES key built from the dimension key's string form and the position packed into a long;
     * start and finish must build it the same way.
     */
    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        return dim + "@" + pos.method_10063();
    }

    /**
     * Each call registers the handlers and appends the stats row again, so this must run once at
     * init.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BowlingManager::tick);
        // On disconnect the pending charge yaw is dropped, and any session ends with payOut false,
        // so leaving the server forfeits tickets and score submission.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            CHARGE_YAW.remove(handler.field_14140.method_5667());
            Session s = SESSIONS.get(handler.field_14140.method_5667());
            if (s != null) {
                finish(server, handler.field_14140, s, false);
            }
        });
        // Appends a bowling row to the shared EXTRA_ROWS list that StatsBookNetworking reads.
        StatsBookNetworking.EXTRA_ROWS.add(new StatsBookNetworking.Row("bowling", "minigamesarcade.game.bowling", 5, 0,
                -1, -1, -1, -1));
    }

    /** Whether pos is the START part of a bowling alley. */
    public static boolean isStart(class_1937 level, class_2338 pos) {
        // True only when the block at pos is an alley block whose PART property is START; a
        // removed or replaced block makes sessions on it end.
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof BowlingAlleyBlock
                && state.method_11654(BowlingAlleyBlock.PART) == BowlingAlleyBlock.Part.START;
    }

    /** Lane facing, or north when the alley block is gone. */
    private static class_2350 facing(class_1937 level, class_2338 pos) {
        // Falls back to north so lane geometry still resolves after the alley block is removed
        // mid-session.
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof BowlingAlleyBlock
                ? state.method_11654(BowlingAlleyBlock.FACING) : class_2350.field_11043;
    }

    /**
     * Runs the action only when the level reports the position via method_8477 and holds a
     * BowlingLaneBlockEntity; otherwise the update is skipped silently.
     */
    private static void machine(class_3218 level, class_2338 pos, Consumer<BowlingLaneBlockEntity> action) {
        if (level.method_8477(pos)
                && level.method_8321(pos) instanceof BowlingLaneBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * A task with delay d scheduled at count N fires in the first tick pass where serverTicks has
     * reached N+d. It never fires in the same pass that scheduled it, so a delay of 0 means next
     * tick.
     */
    private static void schedule(class_3218 level, int delayTicks, Consumer<class_3218> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.method_27983(), action));
    }

    /**
     * Lane-relative point to world space, from the center of the start block: "a" along the lane
     * (shifted back by half a block), "y" up, "c" to the right of the lane heading.
     */
    public static class_243 toWorld(class_2338 start, class_2350 f, double a, double y, double c) {
        // Example: for a lane whose facing steps z by -1 and x by 0, a = 1.5 gives along = 1.0, so
        // the point sits one block from the start center toward the pins, offset sideways by c
        // along right's x step.
        class_2350 right = f.method_10170();
        class_243 o = class_243.method_24955(start);
        double along = a - 0.5;
        return new class_243(o.field_1352 + f.method_10148() * along + right.method_10148() * c,
                o.field_1351 + y,
                o.field_1350 + f.method_10165() * along + right.method_10165() * c);
    }

    /**
     * Skipped when the client can't receive StatePayload. The strike count always comes from the
     * session's score, while score, tickets and rank are passed by the caller.
     */
    private static void sendState(class_3222 player, Session s, boolean active, int score,
            int tickets, int rank) {
        if (ServerPlayNetworking.canSend(player, BowlingNetworking.StatePayload.TYPE)) {
            ServerPlayNetworking.send(player,
                    new BowlingNetworking.StatePayload(s.pos, active, score, s.score.strikes(),
                            tickets, rank));
        }
    }

    /**
     * True only when the player has a session and the stack's custom data holds BALL_TAG equal to
     * its id. A ball from an earlier session carries another id and fails, and an untagged ball
     * reads as 0, which start never uses.
     */
    public static boolean validBall(class_3222 player, class_1799 stack) {
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            return false;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data != null && data.method_57461().method_10537(BALL_TAG) == s.id;
    }

    /**
     * Any bowling ball counts regardless of its session tag; every inventory slot is scanned.
     */
    private static boolean hasBall(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(ModItems.BOWLING_BALL)) {
                return true;
            }
        }
        // Also checks the stack on the cursor of the open menu, so a ball being moved in a screen
        // isn't treated as lost.
        return player.field_7512.method_34255().method_31574(ModItems.BOWLING_BALL);
    }

    /**
     * Builds a new ball carrying the session id. It goes into the main hand when that hand is
     * empty, otherwise through ArcadeNetworking.giveStack.
     */
    private static void giveBall(class_3222 player, Session s) {
        class_1799 ball = new class_1799(ModItems.BOWLING_BALL);
        class_2487 tag = new class_2487();
        tag.method_10544(BALL_TAG, s.id);
        ball.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        if (player.method_6047().method_7960()) {
            player.method_6122(class_1268.field_5808, ball);
        } else {
            ArcadeNetworking.giveStack(player, ball);
        }
        s.ballOut = true;
    }

    /** Clears every bowling ball from the inventory and the cursor, and stops any item use. */
    private static void removeBalls(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(ModItems.BOWLING_BALL)) {
                // Clears any bowling ball, tagged for this session or not.
                inv.method_5447(i, class_1799.field_8037);
            }
        }
        if (player.field_7512.method_34255().method_31574(ModItems.BOWLING_BALL)) {
            player.field_7512.method_34254(class_1799.field_8037);
        }
        // Stops the item use in progress so a charge can't continue into a throw after the session
        // ended.
        player.method_6021();
    }

    /**
     * Records the yaw when charging begins; throwBall removes it, so each recorded yaw serves at
     * most one throw.
     */
    public static void beginCharge(class_3222 player) {
        CHARGE_YAW.put(player.method_5667(), player.method_36454());
    }

    /** Token inserted at a START cell: checks occupancy, takes payment, then starts a session. */
    public static void insertToken(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        // Silently ignores positions that aren't a START cell or are out of the player's reach.
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        // A player already in a session is only warned when inserting at another lane; inserting
        // at their own lane does nothing and costs nothing.
        Session current = SESSIONS.get(player.method_5667());
        if (current != null) {
            if (!current.pos.equals(pos)) {
                player.method_7353(class_2561.method_43471("minigamesarcade.bowling.finish_first")
                        .method_27692(class_124.field_1054), true);
            }
            return;
        }
        // The lane is held by some session, so the insert is refused before any payment.
        if (MACHINES.containsKey(key(level.method_27983(), pos))) {
            player.method_7353(class_2561.method_43471("minigamesarcade.bowling.busy")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        boolean free = player.method_56992(); // creative
        // Paid play costs 2; payPlay returning false means the payment failed and no session
        // starts.
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            player.method_7353(class_2561.method_43469("minigamesarcade.coin.need", 2)
                    .method_27692(class_124.field_1061), true);
            return;
        }
        start(player, pos, free);
    }

    /** Click on a START cell: re-gives a lost ball, closes a stale scoreboard, or starts free play. */
    public static void clicked(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        // The busy flag is read before the branches so the close-out below and the busy warning
        // agree.
        Session own = SESSIONS.get(player.method_5667());
        boolean busy = MACHINES.containsKey(key(level.method_27983(), pos));
        // With an own session at this lane, a ready session whose player holds no ball gets a
        // fresh one; this is how a lost ball is recovered.
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.method_7353(class_2561.method_43471("minigamesarcade.bowling.finish_first")
                        .method_27692(class_124.field_1054), true);
            } else if (own.phase == 0 && !hasBall(player)) {
                giveBall(player, own);
            }
            return;
        }
        if (!busy) {
            // Unoccupied lane still showing a game: close it out.
            machine(level, pos, be -> {
                if (be.active()) {
                    be.finish(be.score().runningTotal(), 0,
                            ArcadeScoresSavedData.get(level).top(pos, "bowling"),
                            level.method_8510());
                }
            });
        }
        // An occupied lane only warns, creative players start a free game at once, and others are
        // told to insert a token costing 2.
        if (busy) {
            player.method_7353(class_2561.method_43471("minigamesarcade.bowling.busy")
                    .method_27692(class_124.field_1061), true);
        } else if (player.method_56992()) {
            start(player, pos, true);
        } else {
            player.method_7353(class_2561.method_43469("minigamesarcade.bowling.insert", 2), true);
        }
    }

    private static void start(class_3222 player, class_2338 pos, boolean free) {
        class_3218 level = player.method_51469();
        long id;
        // Loops until the id is nonzero.
        do {
            id = IDS.nextLong(); // 0 is what an untagged ball reads as
        } while (id == 0L);
        long now = level.method_8510();
        Session s = new Session(player.method_5667(), level.method_27983(), pos.method_10062(), free,
                id, now);
        // Both maps are filled before anything else, so the lane reads as busy and the player as
        // in a game for any later request.
        SESSIONS.put(player.method_5667(), s);
        MACHINES.put(key(level.method_27983(), pos), player.method_5667());
        // Paid games add 4 to the shared jackpot; quit takes the same 4 back when it refunds an
        // unstarted game.
        if (!free) {
            ArcadeJackpotSavedData.get(level.method_8503()).add(4);
        }
        ArcadeProgress.onBowlingStarted(player, free);
        // The lane's top scores go to the scoreboard together with the player's name and the start
        // time.
        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "bowling");
        machine(level, pos, be -> be.start(player.method_5477().getString(), top, now));
        giveBall(player, s);
        level.method_8396(null, pos, class_3417.field_14627, class_3419.field_15245,
                0.7F, 1.2F);
        // Second sound plays at the pin deck, 5.22 blocks along the lane.
        class_243 deck = toWorld(pos, facing(level, pos), 5.22, 0.5, 0.0);
        level.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350, class_3417.field_15134,
                class_3419.field_15245, 0.6F, 1.3F);
        // Initial HUD state: active, score 0, no tickets, rank -1.
        sendState(player, s, true, 0, 0, -1);
        player.method_7353(class_2561.method_43471("minigamesarcade.bowling.started")
                .method_27692(class_124.field_1060), true);
    }

    /**
     * Throw request: validates the session and the player's position, runs the sim and schedules
     * the sounds. Aim, spin and speed are computed on the server.
     */
    public static boolean throwBall(class_3222 player, int chargeTicks) {
        // The yaw is removed before any check, so even a rejected throw consumes it and the next
        // charge must record a new one.
        Float startYaw = CHARGE_YAW.remove(player.method_5667());
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            player.method_7353(class_2561.method_43471("minigamesarcade.bowling.no_game")
                    .method_27692(class_124.field_1080), true);
            return false;
        }
        class_3218 level = player.method_51469();
        // Ends the throw with no message when the player is in another dimension or the START cell
        // is gone.
        if (!level.method_27983().equals(s.dimension) || !isStart(level, s.pos)) {
            return false; // wrong dimension or the lane is gone
        }
        if (s.phase != 0 || s.score.over()) {
            return false; // not ready for a throw
        }
        if (chargeTicks < 4) {
            return false; // a tap isn't a throw
        }

        // Projects the player's offset from the start center onto the lane axes. The +0.5 undoes
        // toWorld's half-block shift, so a and c are in toWorld's coordinates; standing exactly at
        // the start center gives a = 0.5 and c = 0.
        class_2350 f = facing(level, s.pos);
        class_2350 right = f.method_10170();
        class_243 origin = class_243.method_24955(s.pos);
        class_243 rel = player.method_19538().method_1020(origin);
        double a = rel.field_1352 * f.method_10148() + rel.field_1350 * f.method_10165() + 0.5;
        double c = rel.field_1352 * right.method_10148() + rel.field_1350 * right.method_10165();
        // Accepted stance: a between -2.0 and 1.05 (the foul point below sits at a = 1.0), at most
        // 0.9 sideways, and within 1.5 blocks vertically.
        if (a > 1.05 || a < -2.0
                || Math.abs(c) > 0.9
                || Math.abs(rel.field_1351) > 1.5) {
            player.method_7353(class_2561.method_43471("minigamesarcade.bowling.stand_approach")
                    .method_27692(class_124.field_1054), true);
            return false;
        }

        // Aim is the yaw at charge start relative to the lane, clamped to ±9°; spin comes from
        // the yaw swing during the charge.
        float laneYaw = f.method_10144();
        // Without a recorded charge yaw the current yaw is the aim and the swing is 0, so such a
        // throw has no spin.
        float aimYaw = startYaw != null ? startYaw : player.method_36454();
        // Example: lane yaw 90 and aim yaw 95 give an aim of 5 degrees; an aim yaw of 110 gives
        // 20, which is clamped to 9.
        double aimDeg = class_3532.method_15350(class_3532.method_15393(aimYaw - laneYaw), -9.0, 9.0);
        double swing = startYaw == null ? 0.0
                : class_3532.method_15393(player.method_36454() - startYaw);
        // Spin is the swing divided by 30, so a 15-degree swing gives 0.5 and 30 degrees or more
        // saturates at ±1.
        double spin = class_3532.method_15350(swing / 30.0, -1.0, 1.0);
        // Charge saturates at 30 ticks and speed runs from 2.4 to 5.6; for example 15 ticks give
        // charge 0.5 and speed 4.0, and the minimum of 4 ticks gives about 2.83.
        double charge = Math.min(1.0, chargeTicks / 30.0);
        double speed = 2.4 + (5.6 - 2.4) * charge;

        // The lateral start is the player's own sideways offset c, and Throw.clamp limits the
        // combined throw before simulation.
        BowlingSim.Throw t = new BowlingSim.Throw(c, Math.toRadians(aimDeg), speed, spin).clamp();
        // A new seed each throw; the same seed and throw go to the sim and to the block entity's
        // roll.
        long seed = IDS.nextLong();
        // The outcome is decided here against the current rack and held in pending until the
        // rolling phase in tick calls applyResult.
        BowlingSim.Result res = BowlingSim.run(s.rack, t, seed);
        long now = level.method_8510();
        s.pending = res;
        // Fresh only when all ten pins stand and the score says the next ball starts a new rack.
        s.pendingFresh = s.rack == 1023 && s.score.freshRackNext();
        s.phase = 1;
        s.phaseTick = now;
        s.lastAction = now;
        s.ballOut = false;

        // The animation lasts at least 10 ticks; tick reads the length back with rollTicks, or
        // uses 40 when the block entity is missing.
        int ticks = Math.max(10, res.ticks());
        machine(level, s.pos, be -> be.roll(t, seed, ticks, now));

        // Release sounds now; pin hits are timed to the sim's hit tick.
        class_243 foul = toWorld(s.pos, f, 1.0, 0.2, t.startC());
        level.method_43128(null, foul.field_1352, foul.field_1351, foul.field_1350, class_3417.field_14574,
                class_3419.field_15245, 0.9F, 0.55F);
        level.method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                class_3417.field_14706, class_3419.field_15248, 0.4F, 0.6F);
        class_243 deck = toWorld(s.pos, f, 5.47, 0.3, 0.0);
        // A negative hitTick means no pin contact, so no hit sounds are scheduled.
        if (res.hitTick() >= 0) {
            // Only pins standing before the throw count; each raises the volumes, e.g. 10 pins
            // give 0.7 + 0.5 = 1.2 and 0.4 + 0.6 = 1.0.
            int knocked = Integer.bitCount(res.knocked() & s.rack);
            schedule(level, res.hitTick(), l -> {
                l.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350, class_3417.field_21872,
                        class_3419.field_15245, 0.7F + knocked * 0.05F, 0.9F);
                l.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350, class_3417.field_15215,
                        class_3419.field_15245, 0.4F + knocked * 0.06F, 1.1F);
            });
            if (knocked >= 5) { // big hit: extra crash two ticks later
                schedule(level, res.hitTick() + 2, l -> l.method_43128(null, deck.field_1352, deck.field_1351,
                        deck.field_1350, class_3417.field_21874, class_3419.field_15245, 0.8F, 0.7F));
            }
        }
        // The gutter sound plays 6 ticks later, 0.44 to the side the ball started on; a centered
        // start of 0 uses the positive side.
        if (res.gutter()) {
            class_243 mid = toWorld(s.pos, f, 2.5, 0.1,
                    Math.signum(t.startC() == 0.0 ? 1.0 : t.startC())
                            * 0.44);
            schedule(level, 6, l -> l.method_43128(null, mid.field_1352, mid.field_1351, mid.field_1350,
                    class_3417.field_14808, class_3419.field_15245, 0.7F, 0.5F));
        }
        return true;
    }

    /** The physics landed: credit the score and call the shot. */
    private static void applyResult(class_3218 level, class_3222 player, Session s) {
        // Pending is cleared before use, so a repeated call does nothing.
        BowlingSim.Result res = s.pending;
        s.pending = null;
        if (res == null) {
            return;
        }
        // Pins count only if they were in the rack before this roll; standingAfter masks the sim's
        // standing set the same way.
        int knocked = Integer.bitCount(res.knocked() & s.rack);
        int standingAfter = res.standing() & s.rack;
        boolean fresh = s.pendingFresh;

        // The roll is recorded first, so currentStrikeRun already includes it.
        s.score.roll(knocked);
        int call;
        int value = knocked;
        int run = s.score.currentStrikeRun();
        // Call codes for the scoreboard: 1 gutter, 2 spare, 3 to 5 strike tiers, 6 split, 7 miss,
        // 8 plain count. For strikes the value is the run, e.g. a third strike in a row gives call
        // 5 and value 3.
        if (fresh && knocked == 10) { // strike (3), double (4) or turkey and up (5)
            call = run >= 3 ? 5
                    : run == 2 ? 4 : 3;
            value = run;
            ArcadeProgress.onBowlingStrike(player, run);
        } else if (!fresh && standingAfter == 0 && knocked > 0) {
            call = 2; // spare
        } else if (knocked == 0) {
            call = res.gutter() ? 1 : 7; // gutter or miss
        } else if (fresh && BowlingSim.isSplit(standingAfter)) {
            call = 6; // split
            value = standingAfter;
        } else {
            call = 8;
        }

        long now = level.method_8510();
        // The rack keeps the pins left standing; the result-hold phase resets it to 1023 only when
        // the next ball starts a fresh rack.
        s.rack = standingAfter;
        s.phase = 2;
        s.phaseTick = now;
        int[] rolls = s.score.rolls();
        int finalCall = call;
        int finalValue = value;
        machine(level, s.pos, be -> be.result(rolls, standingAfter, finalCall, finalValue, now));

        class_2350 f = facing(level, s.pos);
        class_243 deck = toWorld(s.pos, f, 5.47, 0.5, 0.0);
        // Each call plays its own sound at the deck. Strikes schedule a rising run of notes 3
        // ticks apart (four notes and 30 particles for a run of three or more, otherwise three
        // notes and 16).
        switch (call) {
            case 1, 7 ->
                    level.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350,
                            class_3417.field_18310.comp_349(), class_3419.field_15245, 0.7F, 0.6F);
            case 6 -> level.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350,
                    class_3417.field_14624.comp_349(), class_3419.field_15245, 0.8F, 0.7F);
            case 2 -> {
                level.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350,
                        class_3417.field_14725.comp_349(), class_3419.field_15245, 0.9F, 1.6F);
                level.method_14199(class_2398.field_11211, deck.field_1352, deck.field_1351, deck.field_1350, 10, 0.3,
                        0.15, 0.3, 0.02);
            }
            case 3, 4, 5 -> {
                float[] notes = run >= 3 ? new float[] {1.0F, 1.26F, 1.5F, 2.0F}
                        : new float[] {1.0F, 1.5F, 2.0F};
                for (int i = 0; i < notes.length; i++) {
                    float p = notes[i];
                    schedule(level, i * 3, l -> l.method_43128(null, deck.field_1352, deck.field_1351,
                            deck.field_1350, class_3417.field_14793.comp_349(), class_3419.field_15245, 0.9F, p));
                }
                level.method_14199(class_2398.field_11248, deck.field_1352, deck.field_1351, deck.field_1350,
                        run >= 3 ? 30 : 16, 0.3, 0.2, 0.3, 0.06);
            }
            default -> {
            }
        }
        // The action-bar HUD and the client state both carry the running total after this roll.
        player.method_7353(class_2561.method_43469("minigamesarcade.bowling.hud",
                s.score.runningTotal()).method_27692(class_124.field_1075), true);
        sendState(player, s, true, s.score.runningTotal(), 0, -1);
    }

    private static void tick(MinecraftServer server) {
        // Incremented first, so tasks whose due count equals the new value run in this pass.
        serverTicks++;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any runs, so actions that schedule more
            // tasks don't change TASKS mid-iteration; those wait for a later tick.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // A task whose dimension is no longer loaded is dropped without running.
                class_3218 level = server.method_3847(t.dimension());
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish removes sessions from SESSIONS inside the loop.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            class_3222 player = server.method_3760().method_14602(s.player);
            class_3218 level = server.method_3847(s.dimension);
            if (player == null || level == null || !isStart(level, s.pos)) {
                finish(server, player, s, false); // player, world or lane gone: end without payout
                continue;
            }
            // Reference point at the start block's center (a = 0.5 cancels the half-block shift),
            // 0.9 up.
            class_243 approach = toWorld(s.pos, facing(level, s.pos),
                    0.5, 0.9, 0.0);
            // Away means another dimension, method_7325 true, or farther than 8 blocks (squared
            // distance over 64). Walking away still pays out.
            boolean away = !player.method_37908().method_27983().equals(s.dimension)
                    || player.method_7325()
                    || player.method_5707(approach)
                            > 64.0;
            if (away) {
                player.method_43496(class_2561.method_43471("minigamesarcade.bowling.walked_away")
                        .method_27692(class_124.field_1054));
                finish(server, player, s, true);
                continue;
            }
            long now = level.method_8510();
            switch (s.phase) {
                case 1 -> { // rolling: at the physics' duration the verdict lands
                    // Waits for the block entity's roll length before the verdict lands.
                    int ticks = level.method_8321(s.pos) instanceof BowlingLaneBlockEntity be
                            ? be.rollTicks() : 40;
                    if (now - s.phaseTick >= ticks) {
                        applyResult(level, player, s);
                    }
                }
                case 2 -> { // result hold ends: sweep (or close out the game)
                    // Holds the result for 26 ticks; a finished game then ends with payout,
                    // otherwise the sweep starts.
                    if (now - s.phaseTick >= 26L) {
                        if (s.score.over()) {
                            finish(server, player, s, true);
                        } else {
                            s.rack = s.score.freshRackNext() ? 1023 : s.rack;
                            s.phase = 3;
                            s.phaseTick = now;
                            int rack = s.rack;
                            machine(level, s.pos, be -> be.sweep(rack, now));
                            class_243 deck = toWorld(s.pos, facing(level, s.pos),
                                    5.52,
                                    0.6, 0.0);
                            level.method_43128(null, deck.field_1352, deck.field_1351, deck.field_1350,
                                    class_3417.field_15228, class_3419.field_15245, 0.5F, 1.2F);
                        }
                    }
                }
                case 3 -> { // sweep done: pins are reset, the ball is returned
                    // After an 18-tick sweep the session returns to ready, and a ball is given
                    // only if the player holds none, so no second ball appears.
                    if (now - s.phaseTick >= 18L) {
                        s.phase = 0;
                        s.phaseTick = now;
                        machine(level, s.pos, be -> be.ready(now));
                        class_243 ret = toWorld(s.pos, facing(level, s.pos),
                                0.5, 0.7, 1.0);
                        level.method_43128(null, ret.field_1352, ret.field_1351, ret.field_1350,
                                class_3417.field_14658, class_3419.field_15245, 0.6F, 0.7F);
                        if (!hasBall(player)) {
                            giveBall(player, s);
                        }
                    }
                }
                default -> { // ready between rolls: ball-recovery + idle handling
                    // Holding any ball resets the countdown. The first tick without one starts it,
                    // and after 300 ticks the session ends with payout.
                    if (hasBall(player)) {
                        s.noBallSince = -1L;
                    } else if (s.noBallSince < 0) {
                        s.noBallSince = now;
                    } else {
                        long gone = now - s.noBallSince;
                        if (gone >= 300L) {
                            player.method_43496(class_2561
                                    .method_43471("minigamesarcade.bowling.no_ball_quit")
                                    .method_27692(class_124.field_1054));
                            finish(server, player, s, true);
                            // Leaves the switch at once; the session is already finished, so the
                            // idle check below must not run.
                            break;
                        }
                        // Every 20 ticks shows the seconds left, e.g. 100 ticks gone gives (300 -
                        // 100) / 20 = 10.
                        if (gone % 20 == 0) {
                            player.method_7353(class_2561.method_43469(
                                    "minigamesarcade.bowling.no_ball", (300L - gone) / 20L)
                                    .method_27692(class_124.field_1054), true);
                        }
                    }
                    // Idle limit of 900 ticks since the start or the last throw, checked only
                    // while ready.
                    if (now - s.lastAction > 900L) {
                        player.method_43496(class_2561.method_43471("minigamesarcade.bowling.idle")
                                .method_27692(class_124.field_1054));
                        finish(server, player, s, true);
                    }
                }
            }
        }
    }

    /** End a session: clear balls, pay out, submit scores, update the scoreboard, jingle. */
    private static void finish(MinecraftServer server, @Nullable class_3222 player, Session s,
            boolean payOut) {
        // Map entries are dropped first, so the lane and player are free again whatever the later
        // steps do.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        class_3218 level = server.method_3847(s.dimension);
        if (level != null) { // remove dropped bowling balls near the lane
            // Every bowling ball item entity within 24 blocks of the start cell is discarded,
            // including ones near other lanes.
            for (class_1542 item : level.method_8390(class_1542.class,
                    new class_238(s.pos).method_1014(24.0),
                    e -> e.method_6983().method_31574(ModItems.BOWLING_BALL))) {
                item.method_31472();
            }
        }
        if (player != null) {
            removeBalls(player);
            CHARGE_YAW.remove(player.method_5667());
        }
        // A complete game reports total(), an unfinished one its running total.
        boolean complete = s.score.over();
        int score = complete ? s.score.total() : s.score.runningTotal();

        // The payout branch needs the player online and the level loaded.
        if (player != null && payOut && level != null) {
            String name = player.method_5477().getString();
            if (s.free) {
            }
            int tickets = ArcadeEconomy.bowlTickets(score);
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            // Perfect means a completed game scoring at least 300.
            boolean perfect = complete && score >= 300;
            int jackpot = 0;
            // Only paid games claim the jackpot; a free perfect game still gets the GambaCompat
            // bonus, which is told the game was free.
            if (perfect && !s.free) {
                jackpot = ArcadeNetworking.claimJackpot(player, "bowling",
                        "minigamesarcade.game.bowling");
            }
            if (perfect) {
                GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
                        class_2561.method_43471("minigamesarcade.game.bowling"));
            }
            // The lane rank is -1 for a zero score, since nothing is submitted; rank 0 later
            // triggers the high-score message.
            int rank = score > 0 ? ArcadeScoresSavedData.get(level)
                    .submit(s.pos, "bowling", name, score) : -1;
            if (score > 0) {
                ArcadeGlobalScoresSavedData.get(server)
                        .submit("bowling", name, score, level);
            }
            int strikes = s.score.strikes();
            if (strikes > 0) {
                ArcadePlayerBestsSavedData.get(server)
                        .record(name, "bowling.strikes", strikes);
            }
            // The scoreboard shows the final score, tickets and the lane top list after this
            // submission.
            machine(level, s.pos, be -> be.finish(score, tickets,
                    ArcadeScoresSavedData.get(level).top(s.pos, "bowling"), level.method_8510()));
            // The jingle plays 2 blocks along the lane and 2.5 up.
            class_243 at = toWorld(s.pos, facing(level, s.pos), 2.0, 2.5, 0.0);
            jingle(level, at, tickets, perfect);

            sendState(player, s, false, score, tickets, rank);
            player.method_43496(class_2561
                    .method_43469(complete ? "minigamesarcade.bowling.final"
                            : "minigamesarcade.bowling.final_partial", score, strikes, tickets)
                    .method_27692(tickets > 0 ? class_124.field_1065 : class_124.field_1080));
            if (rank == 0) {
                player.method_43496(class_2561.method_43471("minigamesarcade.bowling.high_score")
                        .method_27692(class_124.field_1075));
            }
            if (perfect) {
                server.method_3760().method_43514(class_2561
                        .method_43469("minigamesarcade.bowling.perfect_broadcast", name)
                        .method_27692(class_124.field_1076), false);
            }
            // Progress receives the tickets plus any jackpot claimed.
            ArcadeProgress.onBowlingFinished(player, score, complete, perfect, tickets + jackpot);
        } else {
            if (level != null) { // no payout: just close the scoreboard
                machine(level, s.pos, be -> be.finish(score, 0,
                        ArcadeScoresSavedData.get(level).top(s.pos, "bowling"), level.method_8510()));
            }
            if (player != null) {
                sendState(player, s, false, score, 0, -1);
            }
        }
    }

    /** The closing tune: descending without tickets, ascending with tickets. */
    private static void jingle(class_3218 level, class_243 at, int tickets, boolean perfect) {
        // Win notes rise and lose notes fall, 3 ticks apart from a 6-tick delay, e.g. a win plays
        // at 6, 9, 12 and 15. A closing sound follows at 18 when tickets reach 16 or the game is
        // perfect.
        float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
        float[] lose = {1.0F, 0.84F, 0.7F};
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            float p = notes[i];
            schedule(level, 6 + i * 3, l -> l.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                    tickets > 0 ? class_3417.field_18311.comp_349() : class_3417.field_14624.comp_349(),
                    class_3419.field_15245, 0.8F, p));
        }
        if (tickets >= 16 || perfect) {
            schedule(level, 6 + notes.length * 3, l -> l.method_43128(null, at.field_1352, at.field_1351,
                    at.field_1350,
                    perfect ? class_3417.field_15195
                            : class_3417.field_14709, class_3419.field_15245, 0.8F, 1.0F));
        }
    }

    /** Quits the player's session; refunds a paid game if nothing was rolled yet. */
    public static boolean quit(class_3222 player) {
        // Returns false when the player has no session.
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            return false;
        }
        // Started means a roll was recorded or the phase has left READY, so a ball still rolling
        // counts.
        boolean started = s.score.rollCount() > 0 || s.phase != 0;
        // An unstarted paid game refunds 2 and takes back the 4 that start added to the jackpot.
        if (!started && !s.free) {
            ArcadeSessions.refund(player, 2);
            ArcadeJackpotSavedData.get(player.method_37908().method_8503()).add(-4);
        }
        // Pays out only for a started game.
        finish(player.method_37908().method_8503(), player, s, started);
        return true;
    }

    /**
     * Start cell of the player's current session, or null when they have none.
     */
    public static @Nullable class_2338 laneOf(class_3222 player) {
        Session s = SESSIONS.get(player.method_5667());
        return s == null ? null : s.pos;
    }
}
