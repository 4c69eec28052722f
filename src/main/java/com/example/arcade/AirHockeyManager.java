/*
 * Runs server-side air-hockey matches, one per table, keyed by the table's dimension and position.
 * use() creates, joins or adjusts a match, and the tick hook added by register() moves each match
 * through its phases: 1 waits for a second player (a CPU fills in on timeout), 2 counts down, 3 is
 * live play, 4 pauses after a goal, and 5 shows the result until cleanup. MATCHES maps a table key
 * to its Match, and SEATS maps each seated player to that same key, so seating, leaving and ending
 * must update both together. A shared tick counter drives delayed sound tasks, and each live tick
 * steers the mallets, steps the simulation and streams puck state to nearby players.
 */
package com.example.arcade;

import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.network.AirHockeyNetworking;
import com.example.network.ArcadeNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Authoritative air-hockey matches: one match per table, first to 7 goals. */
public final class AirHockeyManager {
    private AirHockeyManager() {}

    /**
     * Draws the CPU's Gaussian aim noise and its per-approach shot value in moveMallets.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Passed only to sim.faceOff when the countdown ends.
     */
    private static final Random SIM_RANDOM = new Random();
    /**
     * Table key (from key()) to its match; a match stays here through phase 5 and is removed by
     * end(), leave() or the tick loop's missing-table cleanup.
     */
    private static final Map<String, Match> MATCHES = new HashMap<>();
    /**
     * Seated player UUID to the key of their table; use() checks it to keep a player at one table
     * at a time.
     */
    private static final Map<UUID, String> SEATS = new HashMap<>();
    /**
     * Delayed actions; each fires once the serverTicks counter reaches its due value, then is
     * dropped.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Squared against distance in broadcast, so only players within 40 blocks (1600 squared) get
     * state packets.
     */
    private static final double WATCH_RANGE = 40.0;

    /**
     * Counts server ticks across all dimensions; Task due times are measured against this counter,
     * not a level clock.
     */
    private static long serverTicks;

    /**
     * Must be called once at startup; without it no match ever advances past phase 1, no task
     * fires and no state is broadcast.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(AirHockeyManager::tick);
    }

    /**
     * Appends pos.method_10063() to the dimension's string form, so two tables at the same
     * position in different dimensions get different keys.
     */
    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        return dim + "@" + pos.method_10063();
    }

    /**
     * Returns null when level.method_8477(pos) is false or the block entity there is not an
     * air-hockey table; callers treat null as the table being gone.
     */
    @Nullable
    private static AirHockeyBlockEntity table(class_3218 level, class_2338 pos) {
        return level.method_8477(pos)
                && level.method_8321(pos) instanceof AirHockeyBlockEntity be ? be : null;
    }

    /**
     * Falls back to class_2350.field_11043 when the block at pos is no longer an AirHockeyBlock,
     * so a Match can still be built.
     */
    private static class_2350 facing(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof AirHockeyBlock
                ? state.method_11654(AirHockeyBlock.FACING) : class_2350.field_11043;
    }

    /**
     * The delay is added to serverTicks, and only the dimension key is stored; the level is looked
     * up again when the task runs.
     */
    private static void schedule(class_3218 level, int delayTicks, Consumer<class_3218> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.method_27983(), action));
    }

    /**
     * Side 0 is the red label in one colour, and any other value gets the blue label.
     */
    private static class_2561 sideName(int side) {
        return class_2561.method_43471(side == 0
                        ? "minigamesarcade.air_hockey.red"
                        : "minigamesarcade.air_hockey.blue")
                .method_27692(side == 0 ? class_124.field_1061 : class_124.field_1078);
    }

    /**
     * Appends the raw difficulty index to a translation key, so each index needs a matching
     * language entry.
     */
    private static class_2561 difficultyName(int d) {
        return class_2561.method_43471("minigamesarcade.air_hockey.difficulty." + d);
    }

    /**
     * Flattens the translated CPU label to a plain String, because syncSeats and the vs message
     * handle names as strings.
     */
    private static String cpuName(int d) {
        return class_2561.method_43469("minigamesarcade.air_hockey.cpu", difficultyName(d)).getString();
    }

    /** Table-local coordinates to world coordinates. */
    private static class_243 world(Match m, double x, double y, double z) {
        return AirHockeyBlock.toWorld(m.pos, m.facing, x, y, z);
    }

    /**
     * Plays at a point rather than at an entity; the null first argument means no player is
     * excluded from hearing it.
     */
    private static void sound(class_3218 level, class_243 at, class_3414 event,
                              float volume, float pitch) {
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, event, class_3419.field_15245,
                volume, pitch);
    }

    /**
     * Entry point when a player uses a table: it cycles difficulty, opens a match, joins one,
     * starts a CPU game or reports status. The side argument is only honoured when opening a new
     * match; a joiner always takes whichever side is free.
     */
    public static void use(class_3222 player, class_2338 master, int side, boolean sneaking) {
        class_3218 level = player.method_51469();
        AirHockeyBlockEntity be = table(level, master);
        if (be == null || !ArcadeNetworking.inReach(player, master)) {
            return;
        }
        // A leftover phase-5 match is ended here, so using a table that shows a result clears it
        // and then continues as if the table were idle.
        String key = key(level.method_27983(), master);
        Match m = MATCHES.get(key);
        if (m != null && m.phase == 5) {
            end(level, m, be);
            m = null;
        }
        UUID id = player.method_5667();
        // Sneak-use changes difficulty only on an idle table or for a seated player while still
        // waiting; && binds tighter than ||. Difficulty cannot change once a match is under way.
        if (sneaking && (m == null || m.phase == 1 && m.sideOf(id) >= 0)) {
            // Cycles through the AI table: from the last index it wraps to 0. The pitch on the
            // next line rises 0.2 per step, e.g. d = 2 gives 1.6.
            int d = ((m != null ? m.difficulty : be.difficulty()) + 1)
                    % ArcadeEconomy.AIRHOCKEY_AI.length;
            be.setDifficulty(d);
            if (m != null) {
                m.difficulty = d;
            }
            level.method_8396(null, master, class_3417.field_15015.comp_349(), class_3419.field_15245,
                    0.5F, 1.2F + d * 0.2F);
            player.method_7353(class_2561.method_43469("minigamesarcade.air_hockey.difficulty_set",
                    difficultyName(d)).method_27692(class_124.field_1075), true);
            return;
        }
        // Blocks a player seated at another table. A player seated at this table falls through to
        // the match logic below.
        String seat = SEATS.get(id);
        if (seat != null && !seat.equals(key)) {
            player.method_7353(class_2561.method_43471("minigamesarcade.air_hockey.finish_first")
                    .method_27692(class_124.field_1054), true);
            return;
        }
        // Opening a match: payment comes first, so a player who cannot pay leaves no Match behind.
        // The 160-tick waiting window then hands the match to the CPU in tick().
        if (m == null) {
            if (!pay(player)) {
                return;
            }
            m = new Match(level.method_27983(), master.method_10062(), facing(level, master));
            m.difficulty = be.difficulty();
            seat(m, side, player);
            m.phase = 1;
            // phaseEnd is measured in level.method_8510() units; tick() compares it with the same
            // clock.
            m.phaseEnd = level.method_8510() + 160L;
            MATCHES.put(key, m);
            syncSeats(be, m);
            level.method_8396(null, master, class_3417.field_14627,
                    class_3419.field_15245, 0.7F, 1.4F);
            player.method_43496(class_2561.method_43469("minigamesarcade.air_hockey.waiting",
                            sideName(side), 8, difficultyName(m.difficulty))
                    .method_27692(class_124.field_1060));
            return;
        }
        int mine = m.sideOf(id);
        // While waiting, the seated player using the table again starts against the CPU at once
        // instead of waiting out the timer.
        if (m.phase == 1) {
            if (mine >= 0) {
                startCpu(level, m, be);
                return;
            }
            // The free side is 1 if side 0 is occupied, otherwise 0, regardless of which end the
            // joiner clicked.
            int open = m.human(0) ? 1 : 0;
            if (!pay(player)) {
                return;
            }
            seat(m, open, player);
            // Tells the joiner when they were put at the opposite end from the one they used.
            if (open != side) {
                player.method_7353(class_2561.method_43469("minigamesarcade.air_hockey.other_end",
                                sideName(open))
                        .method_27692(class_124.field_1054), true);
            }
            startMatch(level, m, be);
            return;
        }
        // During countdown, play, pause or result, seated players see the score and anyone else is
        // told the table is busy.
        if (mine >= 0) {
            player.method_7353(class_2561.method_43469("minigamesarcade.air_hockey.score_hud",
                            m.score[0], m.score[1])
                    .method_27692(class_124.field_1065), true);
        } else {
            player.method_7353(class_2561.method_43471("minigamesarcade.air_hockey.busy")
                    .method_27692(class_124.field_1061), true);
        }
    }

    /**
     * Players for whom method_56992() is true skip payment. Others must pay 2 through payPlay, and
     * on failure the call returns false after showing the coin message.
     */
    private static boolean pay(class_3222 player) {
        boolean free = player.method_56992();
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            player.method_7353(class_2561.method_43469("minigamesarcade.coin.need", 2)
                    .method_27692(class_124.field_1061), true);
            return false;
        }
        return true;
    }

    /**
     * Fills one side's slot and records the seat in SEATS. paid is the inverse of free, and
     * refund() uses it to decide what to give back.
     */
    private static void seat(Match m, int side, class_3222 player) {
        boolean free = player.method_56992();
        m.players[side] = player.method_5667();
        m.names[side] = player.method_5477().getString();
        m.free[side] = free;
        m.paid[side] = !free;
        SEATS.put(player.method_5667(), key(m.dimension, m.pos));
        class_3218 level = player.method_51469();
        // Only paying players feed 4 into the jackpot saved data.
        if (!free) {
            ArcadeJackpotSavedData.get(level.method_8503()).add(4);
        }
        ArcadeProgress.onAirHockeyJoined(player, free);
        // The seat packet is sent only to clients that registered its type, so players without the
        // client mod still get a seat.
        if (ServerPlayNetworking.canSend(player, AirHockeyNetworking.SeatPayload.TYPE)) {
            ServerPlayNetworking.send(player, new AirHockeyNetworking.SeatPayload(m.pos, side));
        }
    }

    /**
     * Clears the SEATS entry and tells an online client it has no seat (side -1). m.players is
     * left intact, so refund() and finish() can still find the player afterwards.
     */
    private static void unseat(MinecraftServer server, Match m, int side) {
        UUID id = m.players[side];
        if (id == null) {
            return;
        }
        SEATS.remove(id);
        class_3222 p = server.method_3760().method_14602(id);
        if (p != null && ServerPlayNetworking.canSend(p, AirHockeyNetworking.SeatPayload.TYPE)) {
            ServerPlayNetworking.send(p, new AirHockeyNetworking.SeatPayload(m.pos, -1));
        }
    }

    /**
     * Builds the table's display names: the CPU side shows the CPU label, and empty seats send an
     * empty UUID string.
     */
    private static void syncSeats(AirHockeyBlockEntity be, Match m) {
        String a = m.cpuSide == 0 ? cpuName(m.difficulty) : m.names[0];
        String b = m.cpuSide == 1 ? cpuName(m.difficulty) : m.names[1];
        be.setMatch(m.phase, a, m.players[0] == null ? "" : m.players[0].toString(),
                b, m.players[1] == null ? "" : m.players[1].toString(), m.cpuSide, m.phaseEnd);
    }

    /**
     * The CPU takes the side opposite the seated human; this is the only place cpuSide is set.
     */
    private static void startCpu(class_3218 level, Match m, AirHockeyBlockEntity be) {
        m.cpuSide = m.human(0) ? 1 : 0;
        startMatch(level, m, be);
    }

    /**
     * Resets scores and mallets for phase 2, a 60-tick countdown that the tick loop plays out with
     * a beep every 20 ticks.
     */
    private static void startMatch(class_3218 level, Match m, AirHockeyBlockEntity be) {
        m.phase = 2;
        m.phaseEnd = level.method_8510() + 60L;
        m.score[0] = 0;
        m.score[1] = 0;
        m.sim.resetMallets();
        m.sim.serve(0);
        // Overrides the serve's pz so the puck sits on the centre line during the countdown, until
        // faceOff runs at the start of phase 3.
        m.sim.pz = 0.0;
        syncSeats(be, m);
        class_243 c = world(m, 0.0, 0.1, 0.0);
        for (int s = 0; s < 2; s++) {
            class_3222 p = m.human(s)
                    ? level.method_8503().method_3760().method_14602(m.players[s]) : null;
            if (p != null) {
                ArcadeProgress.award(p, "face_off", "played");
                class_2561 vs = m.vsCpu() ? class_2561.method_43470(cpuName(m.difficulty))
                        : class_2561.method_43470(m.names[1 - s]);
                p.method_43496(class_2561.method_43469("minigamesarcade.air_hockey.start",
                        sideName(s), vs, 7).method_27692(class_124.field_1075));
            }
        }
        sound(level, c, class_3417.field_14622.comp_349(), 1.0F, 1.0F);
    }

    /**
     * Runs after every server tick: it first fires due tasks, then advances every match.
     */
    private static void tick(MinecraftServer server) {
        serverTicks++;
        // Due tasks are gathered before any runs, so an action that calls schedule() adds to TASKS
        // without disturbing the iterator. A task whose dimension no longer exists is dropped
        // silently.
        if (!TASKS.isEmpty()) {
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
                class_3218 level = server.method_3847(t.dimension());
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (MATCHES.isEmpty()) {
            return;
        }
        // Iterates over a copy because end(), leave() and finish() can remove the current entry
        // from MATCHES mid-loop.
        for (Match m : MATCHES.values().toArray(new Match[0])) {
            class_3218 level = server.method_3847(m.dimension);
            AirHockeyBlockEntity be = level == null ? null : table(level, m.pos);
            // The table or its level is gone: phases 1 and 2 refund paying players, phases 3 to 5
            // keep the coins, and every seat is released before the match is dropped.
            if (level == null || be == null) {
                boolean started = m.phase == 3 || m.phase == 4;
                for (int s = 0; s < 2; s++) {
                    if (!started && m.phase != 5) {
                        refund(server, m, s);
                    }
                    unseat(server, m, s);
                }
                MATCHES.remove(key(m.dimension, m.pos));
                continue;
            }
            // Player checks are skipped in phase 5 so walking away after the final whistle does
            // not trigger a second finish. A false result means the match was already cancelled or
            // forfeited this tick.
            if (m.phase != 5 && !checkPlayers(server, level, m, be)) {
                continue;
            }
            long now = level.method_8510();
            switch (m.phase) {
                case 1 -> {
                    if (now >= m.phaseEnd) {
                        startCpu(level, m, be);
                    }
                }
                // During countdown the CPU mallet returns home (live false), and humans can
                // already move. left counts down to 0, e.g. 60, 40 and 20 beep, then at 0 play
                // begins.
                case 2 -> {
                    moveMallets(level, m, false);
                    long left = m.phaseEnd - now;
                    class_243 c = world(m, 0.0, 0.1, 0.0);
                    if (left > 0 && left % 20L == 0L) {
                        sound(level, c, class_3417.field_14622.comp_349(), 0.9F, 1.0F);
                    }
                    if (left <= 0L) {
                        m.phase = 3;
                        m.sim.faceOff(SIM_RANDOM);
                        be.setPhase(3, 0L);
                        sound(level, c, class_3417.field_14622.comp_349(), 1.0F, 2.0F);
                        sound(level, c, class_3417.field_14793.comp_349(), 0.8F, 1.5F);
                    }
                }
                case 3 -> play(server, level, m, be, now);
                // Pause after a goal: when it ends the puck is served toward nextServe, the side
                // that conceded, or side 0 if none is set yet.
                case 4 -> {
                    moveMallets(level, m, false);
                    if (now >= m.phaseEnd) {
                        m.sim.serve(m.nextServe < 0 ? 0 : m.nextServe);
                        m.stallTicks = 0;
                        m.phase = 3;
                        be.setPhase(3, 0L);
                        sound(level, world(m, m.sim.px, 0.1, m.sim.pz),
                                class_3417.field_15204.comp_349(), 0.8F, 1.0F);
                    }
                }
                case 5 -> {
                    if (now >= m.phaseEnd) {
                        end(level, m, be);
                    }
                }
                default -> {
                }
            }
            // The phase is read again after the switch, so a finish during play (now phase 5)
            // stops broadcasting on the same tick.
            if (m.phase == 2 || m.phase == 3 || m.phase == 4) {
                broadcast(level, m);
            }
        }
    }

    /**
     * Returns false on the first absent human after calling leave(), so the caller skips this
     * match for the rest of the tick. CPU sides are never checked.
     */
    private static boolean checkPlayers(MinecraftServer server, class_3218 level,
                                        Match m, AirHockeyBlockEntity be) {
        class_243 c = world(m, 0.0, 0.0, 0.0);
        // Compared squared: a human counts as gone once method_5707 to the table centre exceeds
        // 36.
        double leash = 6.0;
        for (int s = 0; s < 2; s++) {
            if (!m.human(s)) {
                continue;
            }
            class_3222 p = server.method_3760().method_14602(m.players[s]);
            // A player also counts as gone if they are offline, in another level, or method_7325()
            // is true for them.
            boolean gone = p == null || p.method_37908() != level || p.method_7325()
                    || p.method_5707(c) > leash * leash;
            if (gone) {
                if (p != null) {
                    p.method_43496(class_2561.method_43471("minigamesarcade.air_hockey.walked_away")
                            .method_27692(class_124.field_1054));
                }
                leave(server, level, m, be, s);
                return false;
            }
        }
        return true;
    }

    /** Removes a seated player from their match: cancels before play, forfeits during it. */
    public static boolean quit(class_3222 player) {
        String seat = SEATS.get(player.method_5667());
        if (seat == null) {
            return false;
        }
        Match m = MATCHES.get(seat);
        MinecraftServer server = player.method_37908().method_8503();
        class_3218 level = m == null ? null : server.method_3847(m.dimension);
        AirHockeyBlockEntity be = level == null ? null : table(level, m.pos);
        // Handles a stale seat whose match or table has vanished: it clears the seat and sends a
        // -1 seat packet at class_2338.field_10980, since no table position is known.
        if (m == null || be == null) {
            SEATS.remove(player.method_5667());
            if (ServerPlayNetworking.canSend(player, AirHockeyNetworking.SeatPayload.TYPE)) {
                ServerPlayNetworking.send(player,
                        new AirHockeyNetworking.SeatPayload(class_2338.field_10980, -1));
            }
            return true;
        }
        // The seat points at a match that no longer lists this player, so only the seat entry is
        // cleared.
        int side = m.sideOf(player.method_5667());
        if (side < 0) {
            SEATS.remove(player.method_5667());
            return true;
        }
        // In phase 5 the match is already decided, so quitting just clears the table early. In
        // other phases leave() cancels or forfeits.
        if (m.phase == 5) {
            end(level, m, be);
        } else {
            leave(server, level, m, be, side);
        }
        return true;
    }

    /**
     * Callers reach this only in phases 1 to 4: checkPlayers is skipped in phase 5, and quit()
     * routes phase 5 to end().
     */
    private static void leave(MinecraftServer server, class_3218 level, Match m,
                              AirHockeyBlockEntity be, int side) {
        // Before play starts the whole match is called off: both sides are refunded and unseated,
        // and the table returns to idle with its top scores.
        if (m.phase == 1 || m.phase == 2) {
            for (int s = 0; s < 2; s++) {
                refund(server, m, s);
                unseat(server, m, s);
            }
            MATCHES.remove(key(m.dimension, m.pos));
            be.idle(ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));
            return;
        }
        // From phase 3 or 4 the opponent, human or CPU, wins by forfeit; no shutout or leaderboard
        // entry is recorded.
        finish(server, level, m, be, 1 - side, true);
    }

    /**
     * paid is cleared before the player lookup, so a refund happens at most once per side. An
     * offline player loses it, because the flag is cleared without giving items.
     */
    private static void refund(MinecraftServer server, Match m, int side) {
        if (!m.paid[side] || m.players[side] == null) {
            return;
        }
        m.paid[side] = false;
        class_3222 p = server.method_3760().method_14602(m.players[side]);
        if (p != null) {
            ArcadeNetworking.giveItems(p, ArcadeEconomy.playItem(), 2);
            p.method_43496(class_2561.method_43469("minigamesarcade.air_hockey.refund", 2)
                    .method_27692(class_124.field_1080));
        }
    }

    /** The look ray projected onto the mallet plane, in table-local metres. */
    private static double @Nullable [] aim(class_3222 p, Match m) {
        // Intersects the eye ray with a horizontal plane 0.77 above the table block's y.
        class_243 eye = p.method_33571();
        class_243 look = p.method_5828(1.0F);
        double planeY = m.pos.method_10264() + 0.75 + 0.02;
        // Rejects looks that are level, upward or almost flat (y above -0.02), which would hit the
        // plane very far away or never.
        if (look.field_1351 > -0.02) {
            return null;
        }
        // Ray parameter where the look meets the plane, e.g. an eye 1.5 above the plane with look
        // y = -0.5 gives t = 3. t above 12 is rejected as too far.
        double t = (planeY - eye.field_1351) / look.field_1351;
        if (t < 0.0 || t > 12.0) {
            return null;
        }
        class_243 c = AirHockeyBlock.centre(m.pos, m.facing);
        double hx = eye.field_1352 + look.field_1352 * t - c.field_1352;
        double hz = eye.field_1350 + look.field_1350 * t - c.field_1350;
        class_2350 f = m.facing;
        class_2350 r = f.method_10170();
        // Returns local [x, z]: the horizontal hit offset from the table centre projected onto r
        // (f.method_10170()) and onto the facing f, via the method_10148 and method_10165
        // components.
        return new double[] {hx * r.method_10148() + hz * r.method_10165(),
                hx * f.method_10148() + hz * f.method_10165()};
    }

    /** Steer both mallets toward their targets; returns the scoring side, negative when no goal. */
    private static int moveMallets(class_3218 level, Match m, boolean live) {
        // Per-side speed caps passed to sim.step: humans get 0.45, and a CPU gets its difficulty's
        // maxSpeed.
        double[] max = new double[2];
        for (int s = 0; s < 2; s++) {
            if (m.human(s)) {
                class_3222 p = level.method_8503().method_3760().method_14602(m.players[s]);
                double[] a = p == null ? null : aim(p, m);
                if (a != null) {
                    m.tx[s] = a[0];
                    m.tz[s] = a[1];
                }
                // When aim() returns null or the player is offline, the previous target is kept,
                // so the mallet keeps heading to the last valid point.
                max[s] = 0.45;
                continue;
            }
            // Clamps the difficulty into the AI table's index range before lookup.
            AirHockeySim.AiParams ai = ArcadeEconomy.AIRHOCKEY_AI[
                    Math.max(0, Math.min(ArcadeEconomy.AIRHOCKEY_AI.length - 1, m.difficulty))];
            long now = level.method_8510();
            // The CPU only re-reads the puck after reactionTicks have passed since its last look;
            // between reads it plans from the old snapshot. seenAt starts at -1000, so the first
            // call reads at once.
            if (now - m.seenAt >= ai.reactionTicks()) {
                m.seenX = m.sim.px;
                m.seenZ = m.sim.pz;
                m.seenVX = m.sim.vx;
                m.seenVZ = m.sim.vz;
                m.seenAt = now;
                m.noise = RANDOM.nextGaussian() * ai.aimError();
                // A new shot value is drawn only when pz times sign(s) is zero or negative;
                // otherwise the previous shot value carries over.
                if (m.sim.pz * AirHockeySim.sign(s) <= 0.0) {
                    m.shot = RANDOM.nextDouble();
                }
            }
            double[] t;
            if (live) {
                t = AirHockeySim.aiTarget(s, ai, m.seenX, m.seenZ, m.seenVX, m.seenVZ,
                        m.sim.mx[s], m.sim.mz[s], m.noise, m.shot);
            } else {
                // Outside live play the CPU parks at (0, home(s)), its starting spot.
                t = new double[] {0.0, AirHockeySim.home(s)};
            }
            m.tx[s] = t[0];
            m.tz[s] = t[1];
            max[s] = ai.maxSpeed();
        }
        // Targets and caps for both sides go into a single step; the step reports the scoring
        // side, or a negative value when there is no goal.
        return m.sim.step(m.tx, m.tz, max, live);
    }

    private static void play(MinecraftServer server, class_3218 level, Match m,
                             AirHockeyBlockEntity be, long now) {
        // One live tick: step the physics, play contact sounds, then either handle a goal or run
        // the stall and time-limit checks.
        int scored = moveMallets(level, m, true);
        AirHockeySim sim = m.sim;
        class_243 at = world(m, sim.px, 0.05, sim.pz);
        // Contact sounds are throttled to one every 2 ticks, even when several hits fall within
        // that gap.
        if (sim.malletHits > 0 && now - m.lastHitSound >= 2L) {
            m.lastHitSound = now;
            // Hit strength as a 0 to 1 fraction of max puck speed: k = 0.5 gives volume 0.6 and
            // pitch 1.75, and particles appear only above 0.8.
            float k = (float) Math.min(1.0, sim.hitStrength / ArcadeEconomy.AIRHOCKEY_PHYSICS.maxPuckSpeed());
            sound(level, at, class_3417.field_15047.comp_349(),
                    0.35F + 0.5F * k, 1.6F + 0.3F * k);
            sound(level, at, class_3417.field_15204.comp_349(), 0.3F + 0.4F * k, 2.0F);
            if (k > 0.8F) {
                level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350,
                        4, 0.05, 0.02, 0.05, 0.1);
            }
        }
        if (sim.wallHits > 0 && now - m.lastWallSound >= 2L) {
            m.lastWallSound = now;
            sound(level, at, class_3417.field_15204.comp_349(), 0.45F, 1.3F);
        }
        // Returning on a goal skips the stall and timer checks for that tick.
        if (scored >= 0) {
            goal(server, level, m, be, scored, now);
            return;
        }
        // Anti-stall: a puck that never leaves one half is dealt to the other.
        int half = sim.pz < 0.0 ? 0 : 1;
        // stallSide starts at -1, so the first live tick only records the half. Any crossing of pz
        // = 0 resets the count.
        if (half == m.stallSide) {
            m.stallTicks++;
        } else {
            m.stallSide = half;
            m.stallTicks = 0;
        }
        // After 200 ticks in one half the puck is served to the other half, and both players are
        // told which side receives it.
        if (m.stallTicks >= 200) {
            m.stallTicks = 0;
            sim.serve(1 - half);
            sound(level, world(m, 0, 0.1, 0), class_3417.field_18310.comp_349(), 0.8F, 1.2F);
            message(server, m, class_2561.method_43469("minigamesarcade.air_hockey.stall",
                    sideName(1 - half)).method_27692(class_124.field_1054));
        }
        // After 20*60*8 = 9600 live ticks the leader wins outright. A tie switches to sudden
        // death, after which this branch is skipped and the next goal decides the match.
        if (++m.playTicks >= 20 * 60 * 8 && !m.suddenDeath) {
            if (m.score[0] != m.score[1]) {
                finish(server, level, m, be, m.score[0] > m.score[1] ? 0 : 1, false);
            } else {
                m.suddenDeath = true;
                be.setSuddenDeath(true);
                message(server, m, class_2561.method_43471("minigamesarcade.air_hockey.sudden_death")
                        .method_27692(class_124.field_1076));
            }
        }
    }

    /**
     * Sends the text to each online human as an action-bar message; a CPU side has no player and
     * is skipped.
     */
    private static void message(MinecraftServer server, Match m, class_2561 text) {
        for (int s = 0; s < 2; s++) {
            class_3222 p = m.human(s)
                    ? server.method_3760().method_14602(m.players[s]) : null;
            if (p != null) {
                p.method_7353(text, true);
            }
        }
    }

    /**
     * Credits the goal and sets the conceder to serve next. The fanfare plays now and again 6
     * ticks later at a higher pitch.
     */
    private static void goal(MinecraftServer server, class_3218 level, Match m,
                             AirHockeyBlockEntity be, int scorer, long now) {
        m.score[scorer]++;
        m.nextServe = 1 - scorer;
        int conceder = 1 - scorer;
        // Effects appear at the conceding side's goal mouth, 1.375 along local z in that side's
        // direction.
        class_243 mouth = world(m, 0, 0.15, AirHockeySim.sign(conceder) * 1.375);
        class_243 c = world(m, 0, 1.6, 0);
        sound(level, c, class_3417.field_18310.comp_349(), 1.2F, 0.75F);
        sound(level, c, class_3417.field_14624.comp_349(), 1.0F, 0.75F);
        schedule(level, 6, l -> {
            sound(l, c, class_3417.field_18310.comp_349(), 1.2F, 0.9F);
            sound(l, c, class_3417.field_14624.comp_349(), 1.0F, 0.9F);
        });
        sound(level, c, class_3417.field_17266.comp_349(), 0.35F, 1.2F);
        sound(level, mouth, class_3417.field_14917, 0.8F, 1.2F);
        level.method_14199(class_2398.field_11248, mouth.field_1352, mouth.field_1351, mouth.field_1350,
                30, 0.2, 0.1, 0.2, 0.08);
        level.method_14199(class_2398.field_29644, mouth.field_1352, mouth.field_1351, mouth.field_1350,
                16, 0.25, 0.05, 0.25, 0.05);
        // A goal wins at 7, or at any score once sudden death is on.
        boolean won = m.score[scorer] >= 7 || m.suddenDeath;
        be.goal(scorer, m.score[0], m.score[1], now, now + 30L);
        // Enters the 30-tick post-goal pause; a winning goal then overrides this via finish(),
        // which sets phase 5.
        m.phase = 4;
        m.phaseEnd = now + 30L;
        m.stallTicks = 0;
        class_2561 who = m.vsCpu() && scorer == m.cpuSide
                ? class_2561.method_43470(cpuName(m.difficulty)) : class_2561.method_43470(m.names[scorer]);
        message(server, m, class_2561.method_43469("minigamesarcade.air_hockey.goal",
                        who.method_27661().method_27692(scorer == 0 ? class_124.field_1061 : class_124.field_1078),
                        m.score[0], m.score[1])
                .method_27692(class_124.field_1065));
        if (won) {
            finish(server, level, m, be, scorer, false);
        }
    }

    /**
     * Settles the match: rewards and records for the winner, a message for the loser, then release
     * of both seats. The Match stays in MATCHES in phase 5 for 120 ticks so the table can show the
     * result before end() clears it.
     */
    private static void finish(MinecraftServer server, class_3218 level, Match m,
                               AirHockeyBlockEntity be, int winner, boolean forfeit) {
        long now = level.method_8510();
        m.phase = 5;
        m.phaseEnd = now + 120L;
        int loser = 1 - winner;
        // A shutout needs a real finish with at least 7 goals against 0, so a 1-0 sudden-death win
        // does not count.
        boolean shutout = !forfeit && m.score[loser] == 0 && m.score[winner] >= 7;
        // hardCpu holds for CPU matches at difficulty index 2 or above.
        boolean hardCpu = m.vsCpu() && m.difficulty >= 2;
        class_2561 title = class_2561.method_43471("minigamesarcade.game.air_hockey");
        for (int s = 0; s < 2; s++) {
            if (!m.human(s)) {
                continue;
            }
            class_3222 p = server.method_3760().method_14602(m.players[s]);
            if (p == null) {
                continue;
            }
            if (m.free[s]) {}
            boolean pays = true;
            int tickets = 0;
            int jackpot = 0;
            int wins = -1;
            if (s == winner) {
                tickets = pays ? ArcadeEconomy.airHockeyTickets(
                        m.vsCpu(), m.difficulty, shutout) : 0;
                if (tickets > 0) {
                    ArcadeNetworking.giveTickets(p, tickets);
                }
                // A shutout against a hard CPU claims the jackpot for players who are not free,
                // and triggers the top-tier bonus, told whether the player is free, for all
                // winners.
                if (hardCpu && shutout) {
                    if (!m.free[s]) {
                        jackpot = ArcadeNetworking.claimJackpot(p, "air_hockey",
                                "minigamesarcade.game.air_hockey");
                    }
                    GambaCompat.bonus(p, GambaCompat.Occasion.TOP_TIER, m.free[s], title);
                }
                // Only real wins go into progress and both leaderboards. The win count returned by
                // progress is what gets submitted as the score.
                if (!forfeit) {
                    wins = ArcadeProgress.onAirHockeyWon(p, shutout, hardCpu && shutout);
                    String name = p.method_5477().getString();
                    ArcadeGlobalScoresSavedData.get(server).submit("air_hockey", name, wins, level);
                    ArcadeScoresSavedData.get(level).submitBest(m.pos, "air_hockey", name, wins);
                }
                p.method_43496(class_2561.method_43469(forfeit ? "minigamesarcade.air_hockey.win_forfeit"
                                : "minigamesarcade.air_hockey.win",
                        m.score[s], m.score[1 - s], tickets).method_27692(class_124.field_1065));
                if (shutout) {
                    p.method_43496(class_2561.method_43469("minigamesarcade.air_hockey.shutout",
                            10).method_27692(class_124.field_1075));
                }
            } else {
                tickets = pays ? m.score[s] * 0 : 0;
                if (tickets > 0) {
                    ArcadeNetworking.giveTickets(p, tickets);
                }
                p.method_43496(class_2561.method_43469("minigamesarcade.air_hockey.lose",
                                m.score[s], m.score[1 - s])
                        .method_27692(class_124.field_1080));
            }
            ArcadeProgress.onAirHockeyFinished(p, tickets + jackpot);
        }
        // Seats are released now, so players can start elsewhere while the result is still shown
        // here.
        for (int s = 0; s < 2; s++) {
            unseat(server, m, s);
        }
        // The table shows the winner until m.phaseEnd, along with the refreshed top scores.
        be.finish(winner, m.phaseEnd,
                ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));
        class_243 c = world(m, 0, 1.8, 0);
        boolean humanWon = m.human(winner);
        // A human win plays a rising four-note jingle and a CPU win a falling three-note one.
        float[] notes = humanWon
                ? new float[] {1.0F, 1.26F, 1.5F, 2.0F}
                : new float[] {1.0F, 0.84F, 0.7F};
        for (int i = 0; i < notes.length; i++) {
            float pitch = notes[i];
            // Notes fire 3 ticks apart starting at 8, e.g. 8, 11, 14, 17. pitch is a fresh local
            // each pass, so every task keeps its own note.
            schedule(level, 8 + i * 3, l -> sound(l, c,
                    (humanWon ? class_3417.field_18311 : class_3417.field_14624).comp_349(), 0.9F, pitch));
        }
        if (humanWon) {
            level.method_14199(class_2398.field_11248, c.field_1352, c.field_1351, c.field_1350,
                    50, 0.6, 0.3, 0.6, 0.12);
            level.method_14199(class_2398.field_11220, c.field_1352, c.field_1351 - 0.6, c.field_1350,
                    shutout ? 80 : 30, 0.6, 0.3, 0.6, 0.3);
            sound(level, c, class_3417.field_15195, 0.8F, 1.0F);
        }
    }

    /**
     * Final cleanup: unseat is a no-op for sides already released, then the match is dropped and
     * the table idled.
     */
    private static void end(class_3218 level, Match m, AirHockeyBlockEntity be) {
        for (int s = 0; s < 2; s++) {
            unseat(level.method_8503(), m, s);
        }
        MATCHES.remove(key(m.dimension, m.pos));
        be.idle(ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));
    }

    /** Stream puck and mallet state to everyone close enough to render it. */
    private static void broadcast(class_3218 level, Match m) {
        AirHockeySim sim = m.sim;
        // The boolean is false only in phase 4, the post-goal pause. Positions are narrowed to
        // float: puck x, z, vx, vz, then each mallet's x and z.
        AirHockeyNetworking.StatePayload payload = new AirHockeyNetworking.StatePayload(
                m.pos, m.phase != 4,
                new float[] {(float) sim.px, (float) sim.pz,
                        (float) sim.vx, (float) sim.vz},
                new float[] {(float) sim.mx[0], (float) sim.mz[0],
                        (float) sim.mx[1], (float) sim.mz[1]});
        class_243 c = world(m, 0, 0, 0);
        // Checks every player in the level individually; only those within WATCH_RANGE of the
        // table centre whose client accepts the packet type get it.
        for (class_3222 p : level.method_18456()) {
            if (p.method_5707(c) < WATCH_RANGE * WATCH_RANGE
                    && ServerPlayNetworking.canSend(p, AirHockeyNetworking.StatePayload.TYPE)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }

    /**
     * due is in serverTicks units, and the action receives the level looked up again from
     * dimension when it fires.
     */
    private record Task(long due, class_5321<class_1937> dimension,
                        Consumer<class_3218> action) {}

    /**
     * Mutable per-table state; the slot arrays are indexed by side 0 and 1.
     */
    private static final class Match {
        final class_5321<class_1937> dimension;
        final class_2338 pos;
        final class_2350 facing;
        /**
         * A null slot means an empty seat or the CPU side; human() relies on this.
         */
        final UUID[] players = new UUID[2];
        final String[] names = {"", ""};
        /**
         * free copies the method_56992() flag at seating time, and paid marks a payment that
         * refund() may still return.
         */
        final boolean[] free = new boolean[2];
        final boolean[] paid = new boolean[2];
        /**
         * -1 means no CPU; startCpu sets it to the human's opposite side.
         */
        int cpuSide = -1;
        int difficulty;
        /**
         * Phase codes as in the tick switch, starting at 1 (waiting).
         */
        int phase = 1;
        long phaseEnd;
        final AirHockeySim sim = new AirHockeySim(ArcadeEconomy.AIRHOCKEY_PHYSICS);
        final int[] score = new int[2];
        final double[] tx = new double[2];
        final double[] tz = new double[2];

        // CPU perception, refreshed after the difficulty's reaction time.
        double seenX;
        double seenZ;
        double seenVX;
        double seenVZ;
        /**
         * Set far in the past so the CPU's first perception refresh happens on its first tick.
         */
        long seenAt = -1000L;
        double noise;
        double shot;

        /**
         * stallSide is the half the puck was last seen in (-1 before play); stallTicks counts
         * consecutive ticks there.
         */
        int stallSide = -1;
        int stallTicks;
        int playTicks;
        boolean suddenDeath;
        /**
         * -1 until the first goal, then the last conceder; tick() reads -1 as side 0.
         */
        int nextServe = -1;
        long lastWallSound;
        long lastHitSound;

        /**
         * Starts both mallet targets at their home spots so the first step does not pull them
         * toward the origin.
         */
        Match(class_5321<class_1937> dimension, class_2338 pos, class_2350 facing) {
            this.dimension = dimension;
            this.pos = pos;
            this.facing = facing;
            for (int s = 0; s < 2; s++) {
                tx[s] = 0.0;
                tz[s] = AirHockeySim.home(s);
            }
        }

        boolean human(int side) {
            return players[side] != null;
        }

        /**
         * Returns -1 for a player in neither seat; comparing against an empty (null) slot never
         * matches.
         */
        int sideOf(UUID id) {
            return id.equals(players[0]) ? 0 : id.equals(players[1]) ? 1 : -1;
        }

        boolean vsCpu() {
            return cpuSide >= 0;
        }
    }
}
