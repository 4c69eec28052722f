package com.example.client;

import static com.example.TestGame.TICKET;
import static com.example.TestGame.click;
import static com.example.TestGame.get;
import static com.example.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.arcade.StackerRules;
import com.example.duel.BlockBattle;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * From the launcher's console a player opens an arcade cabinet, picks Pearl Pong, Flappy Phantom, Block Stacker,
 * Block Drop or Minecart Rush on its menu and plays it in real time (the server weighs a score against the run's
 * length) with the keys its start hint names, to a game over whose score goes on the cabinet's board and is paid in
 * tickets. The player's eyes are the screen's state, read by reflection where {@code screen} can't show it.
 */
class CabinetActionGamesTest extends TestGame.Shared {
    private static final class_2338 CABINET = new class_2338(0, -60, 2);
    /** Tickets held when the game was picked. */
    private static int before;

    @BeforeAll
    static void start() {
        // Five tests share this game and cabinet, one token each.
        g.run("give minigamesarcade:arcade_token 5", "give minigamesarcade:arcade_cabinet",
                "place minigamesarcade:arcade_cabinet 0 -60 2 north");
    }

    @Test
    void pearlPongPlayedWithWAndSPaysTickets() throws Exception {
        ArcadeGameScreen s = start("Pong", "Space to serve, W/S to move");
        String held = "";
        while (s.state == ArcadeGameScreen.State.PLAYING) {
            // The CPU gets sloppy when it leads: let it take 6 points, then meet the ball up to the first tier.
            boolean play = (int) get(s, "aiPts") >= 6 && s.score < 300;
            // vx < 0 means the ball is heading for the player's paddle; otherwise wait at 70, the
            // middle of the 3.5..136.5 reach pongArrival folds into.
            float y = (float) get(s, "playerY"), arrival = (float) get(s, "vx") < 0 ? pongArrival(s) : 70;
            // While letting the CPU score, stand at the end opposite the ball (126 or 14).
            float aim = play || arrival == 70 ? arrival : arrival < 70 ? 126 : 14;
            // A 4 px dead band: inside it no key is held.
            String want = aim < y - 4 ? "w" : aim > y + 4 ? "s" : "";
            // Keys stay held, so only a change is sent: the old key is released before the new one
            // is pressed.
            if (!want.equals(held)) {
                if (!held.isEmpty()) g.run("key " + held + " up");
                if (!want.isEmpty()) g.run("key " + want + " down");
                held = want;
            }
            g.run("tick");
        }
        assertPaid(s);
    }

    @Test
    void flappyPhantomFlownWithSpacePaysTickets() throws Exception {
        ArcadeGameScreen s = start("Flappy", "Press Space to flap");
        g.run("key space");
        while (s.state == ArcadeGameScreen.State.PLAYING) {
            // Flap while below the middle of the next gap; past the first tier, let the phantom fall.
            double dist = (double) get(s, "dist");
            float target = 65;
            for (Object p : (List<?>) get(s, "pillars")) {
                // The next gap is the first pillar whose position 202 + 92 × index − dist, plus
                // 26, is still beyond 40.
                if (202 + (int) get(p, "index") * 92 - dist + 26 > 40) {
                    target = (float) get(p, "gapCenter");
                    break;
                }
            }
            // Flap only when more than 6 below the gap's centre, since screen y grows downward.
            if (s.score < 5 && (float) get(s, "y") > target + 6) g.run("key space");
            g.run("tick");
        }
        assertPaid(s);
    }

    @Test
    void blockStackerStackedToTheMinorPrizePaysTickets() throws Exception {
        StackerScreen s = start("Stacker", null);
        g.run("key space", "tick 2");
        // Stop each row right over the row below (the slider's place follows from the run's seed and clock).
        while (!state(s).equals("DECISION")) {
            int row = (int) get(s, "row"), w = (int) get(s, "rowWidth");
            long t = System.currentTimeMillis() - (long) get(s, "rowStartMs");
            // Row 0 aims at left 2; each later row aims at the left the row below stopped at.
            int target = row == 0 ? 2 : ((int[]) get(s, "lefts"))[row - 1];
            // Row 0: 230 ms; row 1: 217 ms, by integer division.
            long step = (460 - 25 * row) / 2;
            // Only with 25 ms of the interval left, so the stop lands on the left computed here;
            // stopped keeps one press per row.
            if (state(s).equals("PLAYING") && !(boolean) get(s, "stopped") && t >= 0 && t % step < step - 25
                    && StackerRules.leftAt((long) get(s, "seed"), row, w, t) == target) {
                g.run("key space");
            }
            // The run must reach the decision screen, never end before it.
            assertTrue(!state(s).equals("SUMMARY") && !state(s).equals("RESOLVING"), g.log());
            g.run("tick");
        }
        // Take the 40-ticket minor prize rather than play on.
        g.run(click(g.run("screen"), "Take 40 tickets"), "tick");
        String out = "";
        // Up to 40 ticks for the "+N tickets" line to show.
        for (int t = 0; t < 40 && !out.contains("+"); t++) out = g.run("tick", "screen");
        Matcher won = Pattern.compile("\\+(\\d+) tickets").matcher(out), score = Pattern.compile("Score (\\d+)").matcher(out);
        assertTrue(won.find() && Integer.parseInt(won.group(1)) >= 40 && score.find(), out);
        // At least the amount won: a jackpot or daily bonus can add more.
        assertTrue(g.count(TICKET) - before >= Integer.parseInt(won.group(1)), g.log());
        assertOnBoard(ArcadeGame.BLOCK_STACKER, Integer.parseInt(score.group(1)));
    }

    @Test
    void blockDropPlayedToATopOutPaysTickets() throws Exception {
        ArcadeGameScreen s = start("Block Drop", "Space: A/D move, W turn, Space drop");
        while (s.state == ArcadeGameScreen.State.PLAYING) {
            // No piece, or a top-out under way: nothing to steer.
            if ((int) get(s, "piece") >= 0 && (long) get(s, "toppedOutMs") < 0) {
                // Stack well up to the first tier, then drop everything in the middle until it tops out.
                if (s.score < 1000) place(s);
                else g.run("key space");
            }
            g.run("tick");
        }
        assertPaid(s);
    }

    @Test
    void minecartRushRiddenToACrashPaysTickets() throws Exception {
        ArcadeGameScreen s = start("Minecart", "Space to start, W/S to switch rails");
        while (s.state == ArcadeGameScreen.State.PLAYING) {
            // Dodge up to the first tier, then ride straight on into a block.
            if (s.score < 330) steer(s);
            g.run("tick");
        }
        assertPaid(s);
    }

    // ── The cabinet ──

    /**
     * Opens the cabinet, clicks the game's button where {@code screen} shows it and, for a game whose start hint
     * (blinking) names its keys, pays for a run with Space.
     */
    @SuppressWarnings("unchecked")
    private static <T extends class_437> T start(String button, String hint) throws Exception {
        // Close up to three screens left open by the previous test.
        for (int i = 0; i < 3 && screen() != null; i++) g.run("esc", "tick");
        g.run(click(g.run("use 0 -60 2", "tick 2", "screen"), button), "tick");
        T screen = (T) screen();
        before = g.count(TICKET);
        if (screen instanceof ArcadeGameScreen s) {
            // The hint blinks, so poll up to 20 ticks for a frame that shows it.
            String out = g.tickUntil(hint, 20, "screen");
            assertTrue(out.contains(hint), out);
            g.run("key space");
            // Up to 20 ticks for the state to reach PLAYING.
            for (int t = 0; t < 20 && s.state != ArcadeGameScreen.State.PLAYING; t++) g.run("tick");
            assertEquals(ArcadeGameScreen.State.PLAYING, s.state, g.log());
        }
        return screen;
    }

    /** The game is over, the server accepted and paid the score, and the cabinet's board holds it. */
    private static void assertPaid(ArcadeGameScreen s) {
        // The expected payout, from the final score.
        int payout = s.game.payoutFor(s.score);
        String out = g.tickUntil("You won", 40, "screen");
        assertEquals(ArcadeGameScreen.State.OVER, s.state);
        assertTrue(payout > 0 && out.contains("You won " + payout + " tickets!"), "score " + s.score + "\n" + out);
        assertTrue(g.count(TICKET) - before >= payout, g.log());
        assertOnBoard(s.game, s.score);
    }

    private static void assertOnBoard(ArcadeGame game, int score) {
        List<ScoreEntry> board = ArcadeScoresSavedData.get(class_310.method_1551().method_1576().method_30002())
                .top(CABINET, game.id());
        assertTrue(board.contains(new ScoreEntry("Player", score)), board.toString());
    }

    private static String state(StackerScreen s) throws ReflectiveOperationException {
        return ((Enum<?>) get(s, "state")).name();
    }

    // ── The player's play ──

    /** Where the ball will cross the player's paddle, off the walls. */
    private static float pongArrival(ArcadeGameScreen s) throws ReflectiveOperationException {
        float bx = (float) get(s, "bx"), by = (float) get(s, "by"), vx = (float) get(s, "vx"), vy = (float) get(s, "vy");
        // The ball's straight-line y at the paddle face (x 15.5), shifted so 3.5 maps to 0.
        float y = by + vy * (15.5f - bx) / vx - 3.5f, range = 133;
        // The double mod keeps m in 0..266 even for negative y.
        float m = ((y % (2 * range)) + 2 * range) % (2 * range);
        // Past 133 the ball has bounced once, so fold back: shifted y 200 gives m 200, then 266 −
        // 200 = 66, so 69.5.
        return 3.5f + (m > range ? 2 * range - m : m);
    }

    /** Turns and moves the falling piece to where it leaves the lowest, flattest stack, and hard-drops it. */
    private static void place(ArcadeGameScreen s) throws Exception {
        int[][] board = (int[][]) get(s, "board");
        int piece = (int) get(s, "piece"), py = (int) get(s, "py");
        double best = Double.NEGATIVE_INFINITY;
        // Unrotated at x 3 when no placement fits.
        int bestRot = 0, bestX = 3;
        for (int r = 0; r < 4; r++) {
            int[] c = BlockBattle.pieceCells(piece, r);
            // x starts at -3 so origins left of column 0 are tried; fits rejects cells off the
            // board.
            for (int x = -3; x < 10; x++) {
                if (!fits(board, c, x, py)) continue;
                int y = py;
                while (fits(board, c, x, y + 1)) y++;
                double v = value(board, c, x, y);
                if (v > best) {
                    best = v;
                    bestRot = r;
                    bestX = x;
                }
            }
        }
        for (int r = 0; r < bestRot; r++) g.run("key w");
        // At most 10 moves, so a blocked move can't loop forever.
        for (int n = 0; n < 10 && (int) get(s, "px") != bestX; n++) g.run((int) get(s, "px") < bestX ? "key d" : "key a");
        g.run("key space");
    }

    private static boolean fits(int[][] board, int[] c, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int cx = x + c[i * 2], cy = y + c[i * 2 + 1];
            if (cx < 0 || cx >= 10 || cy >= board.length || board[cy][cx] != 0) return false;
        }
        return true;
    }

    /** Full lines up; stack height, holes and bumpiness down. */
    private static double value(int[][] board, int[] c, int x, int y) {
        int[][] b = new int[board.length][];
        for (int i = 0; i < b.length; i++) b[i] = board[i].clone();
        // c holds four (dx, dy) pairs, flattened.
        for (int i = 0; i < 4; i++) b[y + c[i * 2 + 1]][x + c[i * 2]] = 1;
        int lines = 0, heights = 0, holes = 0, bump = 0, prev = -1;
        // Full rows count as cleared lines, but stay in the grid for the height terms.
        for (int[] row : b) lines += Arrays.stream(row).allMatch(v -> v != 0) ? 1 : 0;
        for (int col = 0; col < 10; col++) {
            int top = b.length;
            for (int row = 0; row < b.length; row++) {
                // top is the highest filled row; each empty cell below it is a hole.
                if (b[row][col] != 0) top = Math.min(top, row);
                else if (top < row) holes++;
            }
            int hgt = b.length - top;
            heights += hgt;
            bump += prev < 0 ? 0 : Math.abs(hgt - prev);
            prev = hgt;
        }
        return 0.76 * lines - 0.51 * heights - 0.36 * holes - 0.18 * bump;
    }

    /** Keeps the cart off the blocks of the next row ahead, on its emerald when it has one. */
    private static void steer(ArcadeGameScreen s) throws Exception {
        double dist = (double) get(s, "dist");
        int lane = (int) get(s, "lane");
        for (Object row : (List<?>) get(s, "rows")) {
            float at = (float) get(row, "at");
            // Rows more than 2.5 behind are already passed.
            if (at < dist - 2.5) continue;
            if (at < dist + 2.5) return;   // alongside a row: a switch could hit its blocks
            int blocked = (int) get(row, "blocked"), gem = (int) get(row, "emerald");
            // The emerald's lane first, else the current lane if free, else lane 1, else the
            // lowest free lane: blocked 0b011 gives lane 2.
            int target = gem >= 0 ? gem : (blocked >> lane & 1) == 0 ? lane : (blocked >> 1 & 1) == 0 ? 1
                    : Integer.numberOfTrailingZeros(~blocked);
            // One lane per tick: w lowers the lane index, s raises it.
            if (target != lane) g.run(target < lane ? "key w" : "key s");
            return;
        }
    }
}
