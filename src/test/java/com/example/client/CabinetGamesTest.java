/*
 * Plays the cabinet's games through one shared TestGame, in the order the Order annotations fix,
 * because each test builds on what the earlier ones left behind. start writes a level.dat holding
 * a chosen seed before the game is created, then places a cabinet and hands out tokens. play
 * drives each run one tick at a time with a Move callback, then checks the payout, the jackpot,
 * any bonus, and both score boards. Test 6 has to stay below the daily target, so that test 7 is
 * the first run to beat it, and test 8 then empties the jackpot.
 */
package com.example.client;

import static com.example.TestGame.TICKET;
import static com.example.TestGame.TOKEN;
import static com.example.TestGame.click;
import static com.example.TestGame.get;
import static com.example.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.ArcadeCabinetBlockEntity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * From the console, in real time: tokens bought at the change machine, then the cabinet's Snake, Reaction Rush,
 * Mob Whack, Duck Hunt and Creeper Defuse each played to a paid score, today's daily challenge (the world's seed
 * puts it on Creeper Defuse) and the jackpot (Creeper Defuse's top tier). The player reads the screen's state
 * through reflection where it is only drawn (targets, wires, the snake). About three minutes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CabinetGamesTest {
    /**
     * The cabinet's position, which must match the place and use commands below.
     */
    private static final class_2338 CABINET = new class_2338(0, -60, 2);
    @TempDir
    static Path dir;
    /**
     * Created in start and closed in stop; every test reuses this one world.
     */
    private static TestGame g;

    /** A seed whose daily challenge today is Creeper Defuse at its second tier, as ArcadeDailySavedData draws it. */
    private static long defuseDailySeed() {
        // The day is counted in UTC epoch days.
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // Counts seeds up from 0 with no upper bound, so the loop returns only when a seed fits.
        for (long seed = 0; ; seed++) {
            long h = day * 0x9E3779B97F4A7C15L ^ seed;
            h ^= h >>> 33;
            h *= 0xff51afd7ed558ccdL;
            h ^= h >>> 33;
            // The game is picked at index h mod 10 of cabinetGames(), and the second condition
            // requires (h >>> 20) mod 4 to be nonzero.
            if (ArcadeGame.cabinetGames()[(int) Math.floorMod(h, 10L)] == ArcadeGame.CREEPER_DEFUSE
                    && Math.floorMod(h >>> 20, 4L) != 0L) {
                return seed;
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The level.dat holds only the seed and is written before TestGame starts; the daily
        // checks in tests 7 and 8 rely on the world using this seed.
        class_2487 level = new class_2487();
        level.method_10544("seed", defuseDailySeed());
        Files.createDirectories(dir.resolve("world"));
        class_2507.writeCompressed(level, dir.resolve("world/level.dat"));
        g = new TestGame(dir);
        // Eight tokens are given, and the change machine test adds more.
        g.run("give minigamesarcade:arcade_token 8", "give minigamesarcade:arcade_cabinet",
                "place minigamesarcade:arcade_cabinet 0 -60 2 north");
    }

    @AfterAll
    static void stop() {
        g.close();
    }

    // ── Reading the game ──

    private static MinecraftServer server() {
        return class_310.method_1551().method_1576();
    }

    /**
     * Finds the first declared method with a matching name and argument count, and makes it
     * accessible so private methods can be invoked. Inherited methods are not searched, and if
     * overloads share the same count, the one picked depends on reflection order. Throws
     * NoSuchMethodException when nothing matches.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String state() throws Exception {
        return get(screen(), "state").toString();
    }

    /** Clicks a point of the game field. */
    private static void clickField(double fx, double fy) throws Exception {
        // Field coordinates are shifted by the screen's gx0 and gy0 to get window coordinates for
        // the click.
        g.run("click " + ((int) get(screen(), "gx0") + fx) + " " + ((int) get(screen(), "gy0") + fy));
    }

    /** Opens the cabinet and picks a game from its menu; returns what the menu showed. */
    private static String open(String button, Class<?> screen) {
        // The returned menu text carries the daily challenge line that test 7 reads.
        String out = g.run("use 0 -60 2", "tick", "screen");
        g.run(click(out, button), "tick");
        // Fails right away if the click opened a different screen class.
        assertEquals(screen, screen().getClass());
        return out;
    }

    /** Plays one tick at a time (the move first) until the run is over and paid, then checks tickets and board. */
    private static int play(ArcadeGame game, int bonus, String start, Move move) throws Exception {
        // Tickets are counted before the start input, so everything paid by this run shows up in
        // the difference.
        int tickets = g.count(TICKET);
        // The literal "click" means start with a click at the field's centre; any other string is
        // run as a command.
        if (start.equals("click")) {
            clickField((int) get(screen(), "fw") / 2, (int) get(screen(), "fh") / 2);
        } else {
            g.run(start);
        }
        // Gives the start a few ticks to take effect before the game must be PLAYING.
        g.run("tick 3");
        assertEquals("PLAYING", state());
        // Caps the run at 1200 ticks, and the move comes before each tick.
        for (int t = 0; t < 1200 && state().equals("PLAYING"); t++) {
            move.at(get(screen(), "score"));
            g.run("tick");
        }
        // Extra ticks let the payout and jackpot reach the screen and the inventory.
        g.run("tick 5");
        int score = get(screen(), "score");
        int payout = get(screen(), "payout");
        int jackpot = get(screen(), "jackpotWon");
        assertEquals(game.payoutFor(score), payout, "score " + score);
        assertTrue(payout > 0, "score " + score);
        // The expected total, for example in test 7: the tickets held before, plus the payout,
        // plus a jackpot of 0, plus the bonus of 5.
        assertEquals(tickets + payout + jackpot + bonus, g.count(TICKET));
        // Each run here is the game's best so far: #1 on the saved board and on the cabinet the client sees.
        ScoreEntry best = new ScoreEntry("Player", score);
        // Index 0 works only because each run is the best score on this game so far.
        assertEquals(best, ArcadeScoresSavedData.get(server().method_30002()).top(CABINET, game.id()).get(0));
        assertEquals(best, ((ArcadeCabinetBlockEntity) class_310.method_1551().field_1687.method_8321(CABINET)).top(game).get(0));
        return score;
    }

    /** What the player does before a tick, seeing the score. */
    private interface Move {
        void at(int score) throws Exception;
    }

    // ── Jobs ──

    @Test
    @Order(1)
    void changeMachineTurnsEmeraldsIntoTokens() {
        int tokens = g.count(TOKEN);
        String out = g.run("give emerald 5", "give minigamesarcade:change_machine",
                "place minigamesarcade:change_machine 2 -60 2 north", "use 2 -60 2", "tick", "screen");
        assertTrue(out.contains("[widget] 183 141 60 16 4\n"), out);
        // Together the two clicks turn all 5 emeralds into 20 tokens.
        out = g.run("click 213 149", "tick 4", "click 278 149", "tick 4", "screen", "esc");
        assertTrue(out.contains("You got 4 tokens!") && out.contains("All (inactive)"), out);
        assertEquals(tokens + 20, g.count(TOKEN));
        assertEquals(0, g.count("minecraft:emerald"));
    }

    @Test
    @Order(2)
    void snakeEatsApplesToAPaidScore() throws Exception {
        open("Snake", SnakeScreen.class);
        // Steers toward apples only below a score of 100; after that the snake keeps going until
        // it crashes and the run ends.
        play(ArcadeGame.SNAKE, 0, "key right", s -> {
            if (s < 100) steerSnake();
        });
        g.run("esc");
    }

    /** Heads for the apple along a shortest free path; turns only once the last turn is taken. */
    private static void steerSnake() throws Exception {
        Object s = screen();
        // Waits while a turn is still queued, so presses don't pile up ahead of the snake.
        if (!((ArrayDeque<?>) get(s, "inputQueue")).isEmpty()) return;
        boolean[] occupied = get(s, "occupied");
        int head = (Integer) ((ArrayDeque<?>) get(s, "snake")).peekFirst();
        int apple = get(s, "apple");
        // One entry per cell of the 20 by 15 grid, indexed as y * 20 + x; a value of -1 means the
        // cell is unvisited.
        int[] from = new int[300];
        java.util.Arrays.fill(from, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(head));
        from[head] = head;
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        // A breadth-first search that stops as soon as the apple is reached, so the path found is
        // a shortest one.
        while (!queue.isEmpty() && from[apple] < 0) {
            int c = queue.poll();
            for (int[] d : dirs) {
                int x = c % 20 + d[0], y = c / 20 + d[1], n = y * 20 + x;
                if (x >= 0 && y >= 0 && x < 20 && y < 15 && !occupied[n] && from[n] < 0) {
                    from[n] = c;
                    queue.add(n);
                }
            }
        }
        // When there is no free path, nothing is pressed this tick.
        if (from[apple] < 0) return;
        int next = apple;
        while (from[next] != head) next = from[next];
        int dx = next % 20 - head % 20, dy = next / 20 - head / 20;
        // Presses a key only when that step differs from the current direction.
        if (dx != (int) get(s, "dirX") || dy != (int) get(s, "dirY")) {
            g.run("key " + (dx < 0 ? "left" : dx > 0 ? "right" : dy < 0 ? "up" : "down"));
        }
    }

    @Test
    @Order(3)
    void reactionRushRoundsAnsweredInAThirdOfASecond() throws Exception {
        open("Reaction", ReactionRushScreen.class);
        int[] seen = {0};
        play(ArcadeGame.REACTION_RUSH, 0, "click", s -> {
            Object r = screen();
            // Counts consecutive ticks in the GO phase and resets to 0 in any other phase, so each
            // prompt is answered once, on its eighth tick.
            seen[0] = get(r, "phase").toString().equals("GO") ? seen[0] + 1 : 0;
            if (seen[0] == 8) {
                if (get(r, "kind").toString().equals("LIGHT")) g.run("key space");
                else clickField((float) get(r, "tx"), (float) get(r, "ty"));
            }
        });
        g.run("esc");
    }

    @Test
    @Order(4)
    void mobWhackHitsMobsButNotVillagers() throws Exception {
        open("Mob Whack", MobWhackScreen.class);
        play(ArcadeGame.MOB_WHACK, 0, "click", s -> {
            Object w = screen();
            Object[] holes = get(w, "holes");
            long now = ArcadeFrame.now();
            // Stops whacking at a score of 300 so the run can end; it skips villagers, holes
            // already hit, and mobs risen less than halfway.
            for (int i = 0; i < 9 && s < 300; i++) {
                Object p = holes[i];
                if ((boolean) get(p, "active") && (long) get(p, "hitAt") < 0 && !get(p, "mob").toString().equals("VILLAGER")
                        && (float) call(w, "height", p, now) >= 0.5F) {
                    clickField((float) call(w, "holeCx", i), (float) call(w, "holeCy", i));
                    // At most one click per tick.
                    return;
                }
            }
        });
        g.run("esc");
    }

    @Test
    @Order(5)
    void duckHuntShotsDownTargetsThenLetsTheRestEscape() throws Exception {
        open("Duck Hunt", DuckHuntScreen.class);
        play(ArcadeGame.DUCK_HUNT, 0, "click", s -> {
            Object d = screen();
            // Does nothing between waves or when no arrows are left.
            if ((long) get(d, "waveEndMs") >= 0 || (int) get(d, "arrows") <= 0) return;
            float ground = (float) call(d, "groundY");
            for (Object t : (List<?>) get(d, "targets")) {
                if (!(boolean) get(t, "done") && (long) get(t, "hitMs") < 0 && (long) get(t, "spawnMs") <= ArcadeFrame.now()
                        && (float) get(t, "y") < ground - 4) {
                    // At 800 or more, it clicks just above the ground, away from the targets, so
                    // arrows are used up without hits.
                    if (s < 800) clickField((float) get(t, "x"), (float) get(t, "y"));
                    else clickField(5, ground - 2);
                    return;
                }
            }
        });
        g.run("esc");
    }

    /** Cuts the wire the clue names (or, to lose a life, the next one), once cuts count. */
    private static void defuse(boolean right) throws Exception {
        Object d = screen();
        // Acts only in the FUSE phase, and only once 260 ms have passed since it began.
        if (!get(d, "phase").toString().equals("FUSE") || ArcadeFrame.now() - (long) get(d, "phaseStartMs") < 260) {
            return;
        }
        List<Integer> wires = get(d, "wires");
        int color = get(d, "clueColor");
        int i = switch (get(d, "clue").toString()) {
            case "POSITION" -> (int) get(d, "cluePos");
            case "LAST_OF" -> wires.lastIndexOf(color);
            // ODD picks the wire whose colour appears only once.
            case "ODD" -> wires.indexOf(wires.stream().filter(w -> Collections.frequency(wires, w) == 1).findFirst().get());
            default -> wires.indexOf(color);        // COLOR, FIRST_OF, and LED (it blinks on that colour's wire)
        };
        // Wire keys start at 1; a wrong cut takes the next wire, wrapping around to the first.
        g.run("key " + ((right ? i : (i + 1) % wires.size()) + 1));
    }

    @Test
    @Order(6)
    void creeperDefuseBombsDefusedUntilTheLivesRunOut() throws Exception {
        open("Defuse", CreeperDefuseScreen.class);
        // Cuts correctly only below 500, and the next line requires the final score to stay under
        // the daily target, leaving the challenge unbeaten for test 7.
        int score = play(ArcadeGame.CREEPER_DEFUSE, 0, "key space", s -> defuse(s < 500));
        assertTrue(score < ArcadeDailySavedData.challenge(server()).target(), "score " + score);
        g.run("esc");
    }

    @Test
    @Order(7)
    void dailyChallengeBeatenPaysItsBonus() throws Exception {
        ArcadeDailySavedData.Challenge challenge = ArcadeDailySavedData.challenge(server());
        assertEquals(ArcadeGame.CREEPER_DEFUSE, challenge.game());
        String out = open("Defuse", CreeperDefuseScreen.class);
        assertTrue(out.contains("Daily: Defuse, score " + challenge.target() + " for +5 tickets"), out);
        // The 5 passed here is the daily bonus added on top of the payout in play's ticket check.
        play(ArcadeGame.CREEPER_DEFUSE, 5, "key space", s -> defuse(s < challenge.target()));
        assertTrue(g.log().contains("Daily challenge beaten! +5 tickets (streak: 1 days)"));
        ArcadeDailySavedData.Status status = ArcadeDailySavedData.get(server()).status(server(),
                server().method_3760().method_14571().get(0).method_5667());
        assertTrue(status.done() && status.streak() == 1);
        g.run("esc");
    }

    @Test
    @Order(8)
    void topTierClaimsTheJackpot() throws Exception {
        ArcadeJackpotSavedData pot = ArcadeJackpotSavedData.get(server());
        int before = pot.pot();
        open("Defuse", CreeperDefuseScreen.class);
        // Plays correctly until the top tier's minimum score is reached, which is the tier that
        // claims the jackpot.
        int top = ArcadeGame.CREEPER_DEFUSE.topTier().minScore();
        play(ArcadeGame.CREEPER_DEFUSE, 0, "key space", s -> defuse(s < top));
        // The jackpot paid out is the pot from before the run plus 2 added by this run, and the
        // pot then stands at 100.
        assertEquals(before + 2, (int) get(screen(), "jackpotWon"));
        assertEquals(100, pot.pot());
        assertTrue(g.log().contains("Player won the jackpot: " + (before + 2) + " tickets on Creeper Defuse!"));
        g.run("esc");
    }
}
