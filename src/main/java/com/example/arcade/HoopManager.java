/*
 * Runs Hoop Shot rounds on the server. A token insert or click on a machine's start block creates
 * a Session keyed by the player's uuid, claims the machine in MACHINES, hands out session-tagged
 * balls and checks each throw before spawning a ball entity. Ball entities report back through
 * ballScored and ballMissed, which find their round via sessionOf and update score, streak,
 * machine display, nearby client effects and the player's HUD. Each end-of-server-tick call first
 * runs due delayed tasks, then advances every session through its active, buzzer and ending steps.
 * finish is the only code that removes sessions; it clears both maps, discards balls and either
 * pays out or just resets the display.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.entity.HoopBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.HoopNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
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
import net.minecraft.class_5321;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server-side round handling for Hoop Shot: a tick-driven state machine plus networked
 * feedback. This class decides when a round starts and ends, who may throw, and sends
 * effects to nearby clients and a small HUD state to the player.
 *
 * State machine per session:
 * <ul>
 *   <li><b>active</b> (30s): the hoop moves during the final seconds; the player is handed a
 *       new ball whenever they have none, with a throw cooldown and a check that they stand
 *       in front of the machine;</li>
 *   <li><b>buzzer</b>: throwing stops, balls already in flight may still score;</li>
 *   <li><b>ended</b>: remaining balls are discarded, the score is submitted to the local
 *       and global boards, tickets and jackpot are paid.</li>
 * </ul>
 * Only a ball carrying the session's id can score for a round; walking away or
 * disconnecting ends the round.
 */
public final class HoopManager {
    /**
     * Key of the long written into each ball stack's custom data by giveBall and read back by
     * validBall.
     */
    private static final String BALL_TAG = "hoop_session";

    /**
     * Mutable state of one player's round, created only by start and dropped by finish; tick and
     * the ball callbacks update it in place.
     */
    private static final class Session {
        final java.util.UUID player;
        final class_5321<class_1937> dimension;
        final class_2338 pos;
        final boolean free;
        /**
         * Random round id, never 0 because start draws again on 0; it is copied into every ball
         * stack and ball entity so a ball from another round never matches.
         */
        final long id;
        final long endTime;

        final long moveStart;
        int score;
        int streak;
        int baskets;
        int swishes;
        int throwsMade;
        /**
         * Wall-clock milliseconds rather than game ticks, used for the 500 ms throw cooldown; it
         * starts at 0, so the first throw is never blocked by it.
         */
        long lastThrowMs;
        boolean movingAnnounced;
        /**
         * Once set, throwBall refuses throws, refills stop, and tick only waits for balls still in
         * flight.
         */
        boolean buzzer;
        /**
         * Game time at which the buzzer phase ends even if balls are still in the air: 60 ticks
         * after the buzzer sounded.
         */
        long overtimeEnd;
        /**
         * Uuids of ball entities in flight: added by throwBall, removed by sessionOf when a ball
         * reports, pruned in the buzzer phase, and capped at 3 by throwBall.
         */
        final Set<java.util.UUID> balls = new HashSet<>();
        /**
         * Keeps the on-fire reward and its effect to once per round, even if the streak breaks and
         * reaches 5 again.
         */
        boolean onFireAwarded;

        Session(java.util.UUID player, class_5321<class_1937> dimension, class_2338 pos, boolean free,
                long id, long endTime) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.id = id;
            this.endTime = endTime;

            // The hoop starts moving 200 ticks before the end: a 600-tick round started at game
            // time 1000 has endTime 1600 and moveStart 1400.
            this.moveStart = endTime - 200L;
        }
    }

    /**
     * A delayed action run by tick once serverTicks reaches due; it holds the dimension key rather
     * than a level, so the action gets the level looked up at run time, or is dropped if that
     * level is gone.
     */
    private record Task(long due, class_5321<class_1937> dimension,
                        Consumer<class_3218> action) {}

    private static final SecureRandom IDS = new SecureRandom();
    /**
     * At most one round per player; insertToken, clicked and start rely on this lookup to refuse a
     * second round.
     */
    private static final Map<java.util.UUID, Session> SESSIONS = new HashMap<>();
    /** machine key ("dim@blockpos") -> player uuid. */
    private static final Map<String, java.util.UUID> MACHINES = new HashMap<>();
    /**
     * Pending delayed actions; schedule appends and tick drains the ones that are due.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Counts this class's end-of-tick calls, separate from world game time; it sets task due times
     * and paces the ball refill every 10 ticks.
     */
    private static long serverTicks;

    private HoopManager() {}

    /**
     * Combines the dimension's string form with the position's long form, so the same block
     * coordinates in two dimensions give different keys.
     */
    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        return dim + "@" + pos.method_10063();
    }

    /**
     * Hooks tick into the end of every server tick and ends a disconnecting player's round without
     * payout.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(HoopManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.field_14140.method_5667());
            if (s != null) {
                finish(server, handler.field_14140, s, false);
            }
        });
    }

    /**
     * True only for the START part of a HoopShotBlock; it gates every entry point, and tick uses
     * it to notice a broken or replaced machine.
     */
    public static boolean isStart(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof HoopShotBlock
                && state.method_11654(HoopShotBlock.PART) == HoopShotBlock.Part.START;
    }

    /**
     * Falls back to a fixed direction when the block is no longer a HoopShotBlock, so hoopPos
     * still gives a position after the machine is gone.
     */
    private static class_2350 facing(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof HoopShotBlock ? state.method_11654(HoopShotBlock.FACING) : class_2350.field_11043;
    }

    /**
     * Runs the action only when the level check on pos passes and the block entity there is a
     * HoopMachineBlockEntity; otherwise nothing happens.
     */
    private static void machine(class_3218 level, class_2338 pos, Consumer<HoopMachineBlockEntity> action) {
        if (level.method_8477(pos) && level.method_8321(pos) instanceof HoopMachineBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * Delay counts from the current serverTicks: scheduled at serverTicks 500 with delay 3, the
     * task has due 503 and runs on the tick that raises the counter to 503.
     */
    private static void schedule(class_3218 level, int delayTicks, Consumer<class_3218> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.method_27983(), action));
    }

    /** World position of the hoop ring. */
    private static class_243 hoopPos(class_3218 level, class_2338 pos) {
        // The ring offsets are in the machine's local frame and converted by
        // HoopBallEntity.toWorld, so the ring position follows the block's facing.
        return HoopBallEntity.toWorld(pos, facing(level, pos), 2.0549999999999997, 1.9, 0.0);
    }

    /**
     * Sends to players in this level whose squared distance to the block centre is under 48
     * squared (2304), and only if their client accepts the payload type.
     */
    private static void fx(class_3218 level, class_2338 pos, int kind, int points, int extra) {
        HoopNetworking.FxPayload payload = new HoopNetworking.FxPayload(pos, kind, points, extra);
        class_243 center = class_243.method_24953(pos);
        for (class_3222 player : level.method_18456()) {
            if (player.method_5707(center) < 48.0 * 48.0 && ServerPlayNetworking.canSend(player, HoopNetworking.FxPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * The Session holds no tickets or rank, so callers pass them: 0 and -1 while a round runs,
     * real values only from the payout path of finish.
     */
    private static void sendState(class_3222 player, Session s, boolean active, int tickets, int rank) {
        if (ServerPlayNetworking.canSend(player, HoopNetworking.StatePayload.TYPE)) {
            ServerPlayNetworking.send(player, new HoopNetworking.StatePayload(s.pos, active, s.score, s.baskets,
                    s.throwsMade, tickets, rank));
        }
    }

    /** A ball stack is valid only if it carries the id of the player's current round. */
    public static boolean validBall(class_3222 player, class_1799 stack) {
        // Without a running round no stack is valid; otherwise the stored long must equal the
        // round id exactly.
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            return false;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data != null && data.method_57461().method_10537(BALL_TAG) == s.id;
    }

    /**
     * Matches any arcade basketball, tagged or not, in every inventory slot and in the stack held
     * through field_7512, so a ball picked up outside the slots still blocks a duplicate refill.
     */
    private static boolean hasBall(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(ModItems.ARCADE_BASKETBALL)) {
                return true;
            }
        }
        return player.field_7512.method_34255().method_31574(ModItems.ARCADE_BASKETBALL);
    }

    /**
     * Each new stack carries the round id under BALL_TAG; it goes straight into an empty main
     * hand, otherwise through ArcadeNetworking.giveStack.
     */
    private static void giveBall(class_3222 player, Session s) {
        class_1799 ball = new class_1799(ModItems.ARCADE_BASKETBALL);
        class_2487 tag = new class_2487();
        tag.method_10544(BALL_TAG, s.id);
        ball.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        if (player.method_6047().method_7960()) {
            player.method_6122(class_1268.field_5808, ball);
        } else {
            ArcadeNetworking.giveStack(player, ball);
        }
    }

    /**
     * Clears every arcade basketball regardless of its tag, including the one held through
     * field_7512, so stale balls from earlier rounds go too.
     */
    private static void removeBalls(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(ModItems.ARCADE_BASKETBALL)) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
        if (player.field_7512.method_34255().method_31574(ModItems.ARCADE_BASKETBALL)) {
            player.field_7512.method_34254(class_1799.field_8037);
        }
        player.method_6021();
    }

    // --- Start -------------------------------------------------------------------------------

    public static void insertToken(class_3222 player, class_2338 pos) {
        // Checks run in this order so coins are taken last: valid start block in reach, no round
        // of the player's own, machine not claimed, then payment.
        class_3218 level = player.method_51469();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session current = SESSIONS.get(player.method_5667());
        if (current != null) {
            if (!current.pos.equals(pos)) {
                // Using the same machine again while its round runs is ignored silently; only a
                // different machine gets the message.
                player.method_7353(class_2561.method_43471("minigamesarcade.hoop.finish_first").method_27692(class_124.field_1054), true);
            }
            return;
        }
        java.util.UUID owner = MACHINES.get(key(level.method_27983(), pos));
        if (owner != null) {
            player.method_7353(class_2561.method_43471("minigamesarcade.hoop.busy").method_27692(class_124.field_1061), true);
            return;
        }
        // When method_56992 reports true the round is free: no coins are charged, nothing is added
        // to the jackpot, and quitting refunds nothing.
        boolean free = player.method_56992();
        // payPlay is asked for 2, the same cost quoted in the coin.need message; if it returns
        // false, no round starts.
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            player.method_7353(class_2561.method_43469("minigamesarcade.coin.need", 2).method_27692(class_124.field_1061), true);
            return;
        }
        start(player, pos, free);
    }

    /**
     * Same gates as insertToken, but a free player starts at once, while everyone else only gets
     * the insert prompt (2 coins, 30 seconds).
     */
    public static void clicked(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.method_5667());
        boolean busy = MACHINES.containsKey(key(level.method_27983(), pos));
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.method_7353(class_2561.method_43471("minigamesarcade.hoop.finish_first").method_27692(class_124.field_1054), true);
            }
            return;
        }
        // When no session claims the machine but its block entity still shows an active round,
        // that display is finished with its own score and zero tickets so it does not stay stuck.
        if (!busy) {
            machine(level, pos, be -> {
                if (be.active()) { // self-heal stale displays
                    be.finish(be.score(), 0, be.top());
                }
            });
        }
        if (busy) {
            player.method_7353(class_2561.method_43471("minigamesarcade.hoop.busy").method_27692(class_124.field_1061), true);
        } else if (player.method_56992()) {
            start(player, pos, true);
        } else {
            player.method_7353(class_2561.method_43469("minigamesarcade.hoop.insert",
                    2, 30), true);
        }
    }

    /**
     * Sets up all round state before any effect is sent: a non-zero id, an end 600 ticks of game
     * time ahead, the session and machine claim, jackpot feed, progress, display, first ball, then
     * sounds and HUD.
     */
    private static void start(class_3222 player, class_2338 pos, boolean free) {
        class_3218 level = player.method_51469();
        long id;
        do {
            id = IDS.nextLong();
        } while (id == 0L);
        long end = level.method_8510() + 600L;
        Session s = new Session(player.method_5667(), level.method_27983(), pos.method_10062(), free, id, end);
        SESSIONS.put(player.method_5667(), s);
        MACHINES.put(key(level.method_27983(), pos), player.method_5667());

        if (!free) {
            // Paid rounds add 4 to the jackpot; quit takes the same 4 back when it refunds an
            // unplayed round.
            ArcadeJackpotSavedData.get(level.method_8503()).add(4);
        }
        ArcadeProgress.onHoopStarted(player, free);
        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "hoop_shot");
        // The block entity gets the end and move-start game times, so it can follow the countdown
        // from those values without per-tick updates from here.
        machine(level, pos, be -> be.start(player.method_5477().getString(), s.endTime, s.moveStart, top));
        giveBall(player, s);

        class_243 hoop = hoopPos(level, pos);
        level.method_8396(null, pos, class_3417.field_14627, class_3419.field_15245, 0.7F, 1.4F);
        // Two delayed sounds at the hoop: i = 0 plays after 3 ticks, i = 1 after 7.
        for (int i = 0; i < 2; i++) {
            schedule(level, 3 + i * 4, l -> l.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                    class_3417.field_14989.comp_349(), class_3419.field_15245, 1.0F, 2.0F));
        }
        fx(level, pos, 3, 0, 0);
        sendState(player, s, true, 0, -1);
        player.method_7353(class_2561.method_43469("minigamesarcade.hoop.started", 30)
                .method_27692(class_124.field_1060), true);
    }

    // --- Throwing ----------------------------------------------------------------------------

    public static void throwBall(class_3222 player, int chargeTicks) {
        // Only the no-round case tells the player; every later rejection returns silently, except
        // standing in the wrong place.
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            player.method_7353(class_2561.method_43471("minigamesarcade.hoop.no_round").method_27692(class_124.field_1080), true);
            return;
        }
        class_3218 level = player.method_51469();
        // Checking game time here blocks throws in the tick where time runs out, before tick has
        // set the buzzer flag.
        if (!level.method_27983().equals(s.dimension) || !isStart(level, s.pos) || s.buzzer
                || level.method_8510() >= s.endTime) {
            return;
        }
        // Below 3 ticks of charge nothing is spent: no cooldown, no throw count.
        if (chargeTicks < 3) {
            return; // accidental quick clicks never consume a shot
        }
        long now = System.currentTimeMillis();
        // A throw needs 500 ms since the last one, fewer than 3 balls in flight, and fewer than 90
        // throws this round.
        if (now - s.lastThrowMs < 500L || s.balls.size() >= 3 || s.throwsMade >= 90) {
            return;
        }
        // Drift safety: the shot must come from standing in front of the machine.
        class_2350 forward = facing(level, s.pos);
        class_2350 right = forward.method_10170();
        class_243 origin = class_243.method_24955(s.pos);
        class_243 rel = player.method_19538().method_1020(origin);
        double along = rel.field_1352 * forward.method_10148() + rel.field_1350 * forward.method_10165();
        double across = rel.field_1352 * right.method_10148() + rel.field_1350 * right.method_10165();
        if (along > 0.45 || along < -4.0 || Math.abs(across) > 1.5 || Math.abs(rel.field_1351) > 1.6) {
            player.method_7353(class_2561.method_43471("minigamesarcade.hoop.stand_front").method_27692(class_124.field_1054), true);
            return;
        }

        // Charge reaches full at 24 ticks and speed runs from 0.2 to 0.58: 12 ticks gives charge
        // 0.5 and speed 0.2 + 0.38 * 0.5 = 0.39.
        double charge = Math.min(1.0, chargeTicks / 24.0);
        double speed = 0.2 + 0.37999999999999995 * charge;
        class_243 look = player.method_5720();
        // The ball starts 0.35 ahead of the eyes along the look vector and 0.12 lower, expressed
        // relative to the machine origin.
        class_243 from = player.method_33571().method_1019(look.method_1021(0.35)).method_1031(0.0, -0.12, 0.0).method_1020(origin);
        class_243 velocity = look.method_1021(speed);
        // Position and velocity are turned into the machine's local frame (along, up, across), the
        // same frame hoopPos uses, so the ball's motion does not depend on which way the machine
        // faces.
        Vector3f localPos = new Vector3f((float) (from.field_1352 * forward.method_10148() + from.field_1350 * forward.method_10165()),
                (float) from.field_1351, (float) (from.field_1352 * right.method_10148() + from.field_1350 * right.method_10165()));
        Vector3f localVel = new Vector3f((float) (velocity.field_1352 * forward.method_10148() + velocity.field_1350 * forward.method_10165()),
                (float) velocity.field_1351, (float) (velocity.field_1352 * right.method_10148() + velocity.field_1350 * right.method_10165()));

        // Ticks since the hoop began moving, negative before that: with 300 ticks left, game time
        // is endTime - 300 and moveStart is endTime - 200, so phase is -100.
        long phase = level.method_8510() - s.moveStart;
        int ticksLeft = (int) (s.endTime - level.method_8510());
        // The last argument marks an on-fire streak of 5 or more at throw time.
        HoopBallEntity ball = new HoopBallEntity(level, player, s.pos, forward, localPos, localVel, phase, s.streak >= 5);
        ball.sessionId = s.id;
        ball.thrownTicksLeft = ticksLeft;
        // Balls thrown with 200 ticks or fewer left count double in ballScored.
        ball.multiplier = ticksLeft <= 200 ? 2 : 1;
        level.method_8649(ball);
        // Recording the entity uuid enforces the in-flight cap and lets sessionOf accept this
        // ball's single report.
        s.balls.add(ball.method_5667());
        s.throwsMade++;
        // The cooldown restarts only after a throw is actually made, so rejected attempts never
        // delay the next one.
        s.lastThrowMs = now;
        level.method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(), class_3417.field_14873,
                class_3419.field_15248, 0.5F, 0.6F + (float) charge * 0.4F);
    }

    @Nullable
    private static Session sessionOf(HoopBallEntity ball) {
        if (ball.method_24921() instanceof class_3222 player) {
            Session s = SESSIONS.get(player.method_5667());
            if (s != null && s.id == ball.sessionId && s.balls.remove(ball.method_5667())
                    && s.pos.equals(ball.machine())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Points are 3 for a swish (neither rim nor board touched) and 2 otherwise, times the
     * multiplier (at least 1): a swish in the last 200 ticks scores 6, an early rim-in 2.
     */
    public static void ballScored(HoopBallEntity ball, HoopSim sim) {
        Session s = sessionOf(ball);
        if (s == null || !(ball.method_24921() instanceof class_3222 player)) {
            return;
        }
        // The level is looked up again from the session's dimension through the server; if it is
        // gone the score is not counted.
        class_3218 level = player.method_51469().method_8503().method_3847(s.dimension);
        if (level == null) {
            return;
        }
        boolean swish = !sim.touchedRim && !sim.touchedBoard;
        int points = (swish ? 3 : 2) * Math.max(1, ball.multiplier);
        s.score += points;
        s.streak++;
        s.baskets++;
        if (swish) {
            s.swishes++;
            ArcadeProgress.onHoopSwish(player);
        }
        // The on-fire reward and its effect fire once, when the streak first reaches 5.
        boolean onFire = s.streak >= 5;
        if (onFire && !s.onFireAwarded) {
            s.onFireAwarded = true;
            ArcadeProgress.onHoopOnFire(player);
            fx(level, s.pos, 7, 0, s.streak);
        }
        // A buzzer beater is a basket thrown with 1 to 20 ticks left on the clock.
        if (ball.thrownTicksLeft > 0 && ball.thrownTicksLeft <= 20) {
            ArcadeProgress.onHoopBuzzerBeater(player);
            player.method_43496(class_2561.method_43471("minigamesarcade.hoop.buzzer_beater").method_27692(class_124.field_1065));
        }

        class_243 hoop = hoopPos(level, s.pos);
        level.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350, class_3417.field_14983, class_3419.field_15245, 0.9F, 1.7F);
        level.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350, class_3417.field_14628, class_3419.field_15245, 0.7F, 0.8F);
        float pitch = swish ? 2.0F : 1.5F;
        // A third sound 3 ticks later, pitched higher for a swish.
        schedule(level, 3, l -> l.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                (swish ? class_3417.field_14725 : class_3417.field_14793).comp_349(),
                class_3419.field_15245, 0.9F, pitch));
        level.method_14199(swish ? class_2398.field_11248 : class_2398.field_11205,
                hoop.field_1352, hoop.field_1351 - 0.2, hoop.field_1350, swish ? 12 : 8, 0.15, 0.1, 0.15, 0.04);
        if (onFire) {
            level.method_14199(class_2398.field_11240, hoop.field_1352, hoop.field_1351, hoop.field_1350, 10, 0.2, 0.05, 0.2, 0.02);
        }
        // Display, nearby clients and the HUD all get the new score and streak.
        machine(level, s.pos, be -> be.update(s.score, s.streak));
        fx(level, s.pos, swish ? 0 : 1, points, s.streak);
        sendState(player, s, true, 0, -1);

        class_2561 type = class_2561.method_43471(swish ? "minigamesarcade.hoop.swish" : "minigamesarcade.hoop.basket");
        player.method_7353(class_2561.method_43469("minigamesarcade.hoop.hud", type, points, s.score)
                .method_27692(swish ? class_124.field_1065 : class_124.field_1060), true);
    }

    /**
     * A miss breaks the streak and shows 0 on the machine; score is unchanged.
     */
    public static void ballMissed(HoopBallEntity ball) {
        Session s = sessionOf(ball);
        if (s == null || !(ball.method_24921() instanceof class_3222 player)) {
            return;
        }
        s.streak = 0;
        class_3218 level = player.method_37908().method_8503().method_3847(s.dimension);
        if (level != null) {
            machine(level, s.pos, be -> be.update(s.score, 0));
            fx(level, s.pos, 2, 0, 0);
        }
    }

    // --- Phases, ends, reconciliation ---------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // Counted first, so tasks due this tick and the every-10-tick refill both see the new
        // value.
        serverTicks++;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any runs, so an action that calls
            // schedule appends to TASKS without disturbing the iterator.
            List<Task> due = new ArrayList<>();
            for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.due() <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                class_3218 level = server.method_3847(t.dimension());
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates a copy because finish removes entries from SESSIONS during the loop.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            class_3222 player = server.method_3760().method_14602(s.player);
            class_3218 level = server.method_3847(s.dimension);
            // The owner offline, the level missing or the start block gone ends the round without
            // payout; finish accepts a null player.
            if (player == null || level == null || !isStart(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }

            // Counted as away: being in another dimension, method_7325 reporting true, or being
            // more than 8 blocks from the block centre (squared distance 64). This ends the round
            // with payout.
            boolean away = !player.method_37908().method_27983().equals(s.dimension)
                    || player.method_7325()
                    || player.method_5707(class_243.method_24953(s.pos)) > 64.0;
            if (away) {
                player.method_43496(class_2561.method_43471("minigamesarcade.hoop.walked_away").method_27692(class_124.field_1054));
                finish(server, player, s, true);
                continue;
            }

            long left = s.endTime - level.method_8510();
            class_243 hoop = hoopPos(level, s.pos);
            if (!s.buzzer) {
                // Announced once, on the first tick with 200 ticks or fewer left.
                if (!s.movingAnnounced && left <= 200L) {
                    s.movingAnnounced = true;
                    fx(level, s.pos, 4, 0, 0);
                    level.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                            class_3417.field_14622.comp_349(), class_3419.field_15245, 1.0F, 1.5F);
                    player.method_7353(class_2561.method_43469("minigamesarcade.hoop.moving",
                            2).method_27692(class_124.field_1076), true);
                }

                // Within the last 100 ticks a tick sound plays every 20: at 100, 80, 60, 40 and 20
                // left.
                if (left > 0 && left <= 100 && left % 20 == 0) {
                    level.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                            class_3417.field_15204.comp_349(), class_3419.field_15245, 0.8F, 1.6F);
                }

                // Every 10 server ticks a player without any basketball gets a new one, so a
                // thrown ball is replaced within 10 ticks.
                if (left > 0 && serverTicks % 10 == 0 && !hasBall(player)) {
                    giveBall(player, s);
                }
                // At zero the buzzer phase begins: inventory balls are removed, overtime ends 60
                // ticks later, and the buzzer sounds twice, 6 ticks apart.
                if (left <= 0) {
                    s.buzzer = true;
                    s.overtimeEnd = level.method_8510() + 60L;
                    removeBalls(player);
                    level.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                            class_3417.field_18310.comp_349(), class_3419.field_15245, 1.4F, 0.6F);
                    schedule(level, 6, l -> l.method_43128(null, hoop.field_1352, hoop.field_1351, hoop.field_1350,
                            class_3417.field_18310.comp_349(), class_3419.field_15245, 1.4F, 0.6F));
                    fx(level, s.pos, 5, s.score, 0);
                }
            } else {
                // Drops uuids whose entity is no longer found in the level or is flagged removed.
                s.balls.removeIf(id -> {
                    class_1297 e = level.method_14190(id);
                    return !(e instanceof HoopBallEntity b) || b.method_31481();
                });
                // Ends with payout as soon as nothing is in flight, or when overtime runs out.
                if (s.balls.isEmpty() || level.method_8510() >= s.overtimeEnd) {
                    finish(server, player, s, true);
                }
            }
        }
    }

    /**
     * Removing the session and machine claim first frees the machine at once and makes sessionOf
     * reject any later report from this round's balls.
     */
    private static void finish(MinecraftServer server, @Nullable class_3222 player, Session s, boolean payOut) {
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        class_3218 level = server.method_3847(s.dimension);
        if (level != null) {
            for (java.util.UUID id : s.balls) {
                class_1297 ball = level.method_14190(id);
                if (ball != null) {
                    ball.method_31472();
                }
            }
            // Discards every arcade basketball item entity within 24 blocks of the machine,
            // whoever dropped it.
            for (class_1542 drop : level.method_8390(class_1542.class, new class_238(s.pos).method_1014(24.0),
                    d -> d.method_6983().method_31574(ModItems.ARCADE_BASKETBALL))) {
                drop.method_31472();
            }
        }
        s.balls.clear();
        if (player != null) {
            removeBalls(player);
        }

        // Payout needs an online player, a payout request and a loaded level; any other case only
        // resets the display and HUD.
        if (player != null && payOut && level != null) {
            String name = player.method_5477().getString();
            if (s.free) {
            }
            // Tickets depend only on the score, so free rounds earn them too.
            int tickets = ArcadeEconomy.hoopTickets(s.score);
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            int jackpot = 0;
            // A jackpot is claimed only for a paid round with a positive score at the jackpot
            // tier; the bonus below also applies to free rounds.
            if (s.score > 0 && !s.free && ArcadeEconomy.hoopJackpotTier(s.score)) {
                jackpot = ArcadeNetworking.claimJackpot(player, "hoop_shot", "minigamesarcade.game.hoop_shot");
            }
            if (s.score > 0 && ArcadeEconomy.hoopJackpotTier(s.score)) {
                GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
                        class_2561.method_43471("minigamesarcade.game.hoop_shot"));
            }

            // A score of 0 is never submitted to either board and gives rank -1.
            int rank = s.score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "hoop_shot", name, s.score) : -1;
            if (s.score > 0) {
                ArcadeGlobalScoresSavedData.get(server).submit("hoop_shot", name, s.score, level);
            }

            // The top list is read after submit, so the display includes this round's score.
            machine(level, s.pos, be -> be.finish(s.score, tickets,
                    ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
            fx(level, s.pos, 6, s.score, tickets);
            jingle(level, hoopPos(level, s.pos), tickets);
            sendState(player, s, false, tickets, rank);

            player.method_43496(class_2561.method_43469("minigamesarcade.hoop.final",
                    s.score, s.baskets, s.throwsMade, s.swishes, tickets)
                    .method_27692(tickets > 0 ? class_124.field_1065 : class_124.field_1080));
            // Rank 0 is the top place on this machine's board.
            if (rank == 0) {
                player.method_43496(class_2561.method_43471("minigamesarcade.hoop.high_score").method_27692(class_124.field_1075));
            }
            // Progress receives tickets and jackpot together; jackpot stays 0 when none was
            // claimed.
            ArcadeProgress.onHoopFinished(player, s.score, tickets + jackpot);
        } else {
            // Without payout the machine still leaves its active state, with the score kept and
            // zero tickets.
            if (level != null) {
                machine(level, s.pos, be -> be.finish(s.score, 0,
                        ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
            }
            if (player != null) {
                sendState(player, s, false, 0, -1);
            }
        }
    }

    /** Voluntary quit. Paid rounds without a throw are refunded; rounds with throws are paid out. */
    public static boolean quit(class_3222 player) {
        // Returns false when there is no round. A paid round with no throws gets 2 coins back and
        // the jackpot loses the 4 it gained; any round with a throw ends with payout.
        Session s = SESSIONS.get(player.method_5667());
        if (s == null) {
            return false;
        }
        boolean started = s.throwsMade > 0;
        if (!started && !s.free) {
            ArcadeSessions.refund(player, 2);
            ArcadeJackpotSavedData.get(player.method_37908().method_8503()).add(-4);
        }
        finish(player.method_37908().method_8503(), player, s, started);
        return true;
    }

    /** Staggered pitched notes: rising for rounds that earned tickets, falling otherwise. */
    private static void jingle(class_3218 level, class_243 at, int tickets) {
        // Notes start 12 ticks after the call and are 3 ticks apart: a win plays at 12, 15, 18 and
        // 21, a loss at 12, 15 and 18.
        float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
        float[] lose = {1.0F, 0.84F, 0.7F};
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            final float note = notes[i];
            schedule(level, 12 + i * 3, l -> l.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                    tickets > 0 ? class_3417.field_18311.comp_349() : class_3417.field_14624.comp_349(),
                    class_3419.field_15245, 0.8F, note));
        }
        // 18 or more tickets always means the win scale, so this extra sound plays at 12 + 4 * 3 =
        // 24 ticks, just after the last note.
        if (tickets >= 18) {
            schedule(level, 12 + notes.length * 3, l -> l.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                    class_3417.field_14709, class_3419.field_15245, 0.8F, 1.2F));
        }
    }

}
