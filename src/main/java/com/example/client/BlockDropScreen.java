/*
 * A single falling-block game driven through ArcadeGameScreen's hooks: startGame primes the
 * preview, tickGame spawns a piece from the shuffled bag once the entry delay passes and drops it
 * one row every fallMs, and the key handlers move, turn or drop that same piece. lock writes the
 * piece into the board, clears and scores full rows, then ends the run if any cell remains in the
 * two hidden top rows. After a top-out, tickGame only waits 600 ms before calling finishRun. Piece
 * shapes come from BlockBattle.pieceCells as four x,y offset pairs.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.duel.BlockBattle;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * Block Drop: falling blocks in a 10 × 20 well, the pieces of Block Battle. Lines score
 * 40/100/300/1200 × level for 1-4 at once, a hard drop 2 a cell; every 10 lines is a level and a
 * faster fall. The run ends when the stack tops out.
 */
@Environment(EnvType.CLIENT)
public class BlockDropScreen extends ArcadeGameScreen {
    /**
     * Twenty visible rows sit under two hidden ones; a piece spawns at py 1, partly in the hidden
     * rows, and a lock that leaves any cell there tops out.
     */
    private static final int COLS = 10, ROWS = 22, HIDDEN = 2;
    /**
     * Indexed by the rows cleared in one lock (0..4), then multiplied by the level before those
     * lines count, so 4 lines at level 2 give 2400.
     */
    private static final int[] LINE_POINTS = {0, 40, 100, 300, 1200};
    /** Pause between a lock and the next piece. */
    private static final long ENTRY_MS = 150L;
    /**
     * Board cells hold piece + 1, so entry v here is the colour of board value v; value 0 is never
     * drawn because cell returns early.
     */
    private static final int[] PIECE_COLORS = {
            0xFF000000, 0xFF3EF0FF, 0xFFFFD54F, 0xFFB388FF, 0xFF39FF6A,
            0xFFFF5252, 0xFF4D7CFF, 0xFFFFA040, 0xFF6A6A7A
    };

    /**
     * Indexed board[y][x] with row 0 at the top; 0 is empty, otherwise the locked piece's index
     * plus one.
     */
    private final int[][] board = new int[ROWS][COLS];
    private final int[] bag = new int[7];
    /**
     * 7 means the bag is used up, so the first draw of a run shuffles a fresh bag.
     */
    private int bagPos = 7;
    /** The falling piece (0..6), or -1 between a lock and the next spawn. */
    private int piece = -1;
    /**
     * rot is a quarter-turn count in 0..3; px and py are the board position added to each cell
     * offset of the piece.
     */
    private int next = -1, rot, px, py;
    private int lines, pieces;
    /**
     * fallAtMs is the time of the next gravity step; spawnAtMs is when the next piece may appear.
     */
    private long fallAtMs, spawnAtMs;
    /**
     * Stays -1 while play goes on; otherwise holds the top-out time that tickGame counts 600 ms
     * from.
     */
    private long toppedOutMs = -1;
    private int cell = 7;

    public BlockDropScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.BLOCK_DROP);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // cell fits the 20 visible rows into the field with some margin: a big field gives (176 -
        // 10) / 20 = 8 px, a small one (150 - 10) / 20 = 7 px.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 240 : 200;
        fh = big ? 176 : 150;
        cell = (fh - 10) / 20;
    }

    @Override
    protected String startHintKey() { return "minigamesarcade.block_drop.start"; }

    @Override
    protected String hudCenter(long now) {
        return class_2561.method_43469("minigamesarcade.block_drop.hud", lines, level()).getString();
    }

    @Override
    protected String overDetail() {
        return class_2561.method_43469("minigamesarcade.block_drop.detail", lines, level(), pieces).getString();
    }

    @Override
    protected void resetGame() {
        for (int[] row : board) Arrays.fill(row, 0);
        bagPos = 7;
        piece = next = -1;
        lines = pieces = 0;
        toppedOutMs = -1;
    }

    @Override
    protected void startGame(long now) {
        // next is filled here so that the first spawn moves it into piece and draws a new preview;
        // spawnAtMs = now makes that spawn happen on the first tick.
        resetGame();
        next = draw();
        spawnAtMs = now;
    }

    /**
     * Level 1 covers 0..9 lines, level 2 starts at 10. fallMs gives 875 - 75 × level ms, so 800 ms
     * at level 1, reaching its 50 ms floor at level 11.
     */
    private int level() { return 1 + lines / 10; }

    /** Time of one row's fall at the current level. */
    private long fallMs() { return Math.max(50L, 875L - 75L * level()); }

    // ---- Pieces ------------------------------------------------------------------------------------

    /** Next piece from a shuffled bag of all seven. */
    private int draw() {
        if (bagPos == 7) {
            for (int i = 0; i < 7; i++) bag[i] = i;
            // A Fisher–Yates shuffle, so every run of seven draws returns each piece exactly once.
            for (int i = 6; i > 0; i--) {
                int j = random.nextInt(i + 1), t = bag[i];
                bag[i] = bag[j];
                bag[j] = t;
            }
            bagPos = 0;
        }
        return bag[bagPos++];
    }

    /**
     * Checks the current piece field at the given spot and rotation, so callers must have piece ≥
     * 0; any cell off the board or on a filled cell fails.
     */
    private boolean fits(int x, int y, int r) {
        int[] c = BlockBattle.pieceCells(piece, r);
        for (int i = 0; i < 4; i++) {
            int cx = x + c[i * 2], cy = y + c[i * 2 + 1];
            if (cx < 0 || cx >= COLS || cy < 0 || cy >= ROWS || board[cy][cx] != 0) return false;
        }
        return true;
    }

    /**
     * Steps down from py while the next row still fits; the result is where a hard drop would
     * land.
     */
    private int ghostY() {
        int y = py;
        while (fits(px, y + 1, rot)) y++;
        return y;
    }

    // ---- Input -------------------------------------------------------------------------------------

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        // Handled keys return true; any other key returns false so the base screen can use it.
        // Turn(3) is three quarter turns, one the other way.
        switch (event.key()) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> shift(-1);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> shift(1);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> softDrop();
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_X -> turn(1);
            case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_Q -> turn(3);
            case GLFW.GLFW_KEY_SPACE -> hardDrop();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * False in the entry gap after a lock and after a top-out, so input then does nothing.
     */
    private boolean live() { return piece >= 0 && toppedOutMs < 0; }

    private void shift(int dx) {
        if (live() && fits(px + dx, py, rot)) {
            px += dx;
            playSound(class_3417.field_15204, 1.6f, 0.2f);
        }
    }

    private void turn(int quarter) {
        if (!live()) return;
        // The & 3 wraps the turn count, so 3 + 1 gives 0 and 0 + 3 gives 3.
        int r = (rot + quarter) & 3;
        // Tries the new rotation in place, then one and two columns left and right; the first fit
        // wins, and if none fits the turn is dropped.
        for (int kick : new int[]{0, -1, 1, -2, 2}) {
            if (fits(px + kick, py, r)) {
                px += kick;
                rot = r;
                playSound(class_3417.field_18311, 1.4f, 0.25f);
                return;
            }
        }
    }

    private void softDrop() {
        if (live() && fits(px, py + 1, rot)) {
            py++;
            // Restarting the gravity timer stops a timed fall from landing right after the manual
            // step.
            fallAtMs = ArcadeFrame.now() + fallMs();
        }
    }

    private void hardDrop() {
        if (!live()) return;
        // A piece at py 3 whose landing row is 15 drops 12 cells for 24 points.
        int cells = ghostY() - py;
        py += cells;
        score += 2 * cells;
        // Locks at once instead of waiting for the next gravity step.
        lock(ArcadeFrame.now());
    }

    // ---- Game --------------------------------------------------------------------------------------

    @Override
    protected void tickGame(long now) {
        if (toppedOutMs >= 0) {
            if (now - toppedOutMs > 600) finishRun();
            return;
        }
        if (piece < 0) {
            // Holds the ENTRY_MS gap that lock set before the next piece appears.
            if (now < spawnAtMs) return;
            spawn(now);
        }
        // The piece ≥ 0 check is needed because spawn can top out and clear piece again.
        if (piece >= 0 && now >= fallAtMs) {
            fallAtMs = now + fallMs();
            // Gravity: move down one row, or lock where it rests if the row below is blocked.
            if (fits(px, py + 1, rot)) py++;
            else lock(now);
        }
    }

    private void spawn(long now) {
        piece = next;
        next = draw();
        rot = 0;
        px = 3;
        py = 1;
        fallAtMs = now + fallMs();
        // A spawn spot already blocked ends the run straight away.
        if (!fits(px, py, rot)) topOut(now);
    }

    /** Sets the piece into the well, clears full lines and schedules the next piece. */
    private void lock(long now) {
        int[] c = BlockBattle.pieceCells(piece, rot);
        // Stores piece + 1 so the stored value never reads as empty.
        for (int i = 0; i < 4; i++) board[py + c[i * 2 + 1]][px + c[i * 2]] = piece + 1;
        pieces++;
        piece = -1;
        // Set before clearing, so the entry delay counts from the lock itself.
        spawnAtMs = now + ENTRY_MS;
        int cleared = 0;
        float rowY = 0;
        // Scans from the bottom; after a clear, y++ re-checks the same index, which now holds the
        // row that was above it.
        for (int y = ROWS - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < COLS && full; x++) full = board[y][x] != 0;
            if (!full) continue;
            // y - cleared gives the row's index before this lock's clears: with rows 21 and 20
            // full, the second is found at 21 with cleared 1, giving 20. rowY is that row's screen
            // centre.
            rowY = top() + (y - cleared - HIDDEN + 0.5f) * cell;
            for (int x = 0; x < COLS; x++) {
                burst(left() + (x + 0.5f) * cell, rowY, 2, PIECE_COLORS[board[y][x]], 0.05f, 350);
            }
            // Shifts the row references 0..y-1 down by one. board[0] then shares its array with
            // board[1], so it needs a fresh array.
            System.arraycopy(board, 0, board, 1, y);
            board[0] = new int[COLS];
            cleared++;
            y++;
        }
        if (cleared > 0) {
            // Taken before lines grows, so the score uses the old level and a level-up is caught:
            // 9 lines plus a 4-line clear scores 1200 × 1 and raises the level to 2.
            int level = level();
            lines += cleared;
            addScore(LINE_POINTS[cleared] * level, left() + COLS * cell / 2f, rowY, cleared == 4 ? 0xFFFFD54F : 0xFF3EF0FF);
            playSound(class_3417.field_14725, 1.0f + 0.2f * cleared, 0.6f);
            if (cleared == 4) {
                playUi(class_3417.field_14709, 1.2f, 0.5f);
                flash(0x3EF0FF, 200, 90);
                shake(200, 2.0f);
            }
            if (level() > level) {
                floatText(fw / 2f, fh * 0.3f, class_2561.method_43469("minigamesarcade.block_drop.level_up", level()).getString(),
                        0xFFFFD54F, 1.2f);
                queueSound(150, class_3417.field_14793, 1.5f, 0.6f);
            }
        } else {
            playUi(class_3417.field_14574, 1.0f, 0.4f);
        }
        // Checked after clearing, so a clear that brings the stack below the hidden rows keeps the
        // run alive.
        for (int y = 0; y < HIDDEN; y++) {
            for (int x = 0; x < COLS; x++) {
                if (board[y][x] != 0) {
                    topOut(now);
                    return;
                }
            }
        }
    }

    private void topOut(long now) {
        toppedOutMs = now;
        // With piece at -1, live is false and drawField stops drawing the falling piece.
        piece = -1;
        playUi(class_3417.field_15026, 0.8f, 0.8f);
        playSound(class_3417.field_14624, 0.6f, 0.8f);
        shake(300, 3.0f);
        flash(0xFF5252, 200, 100);
    }

    // ---- Render ------------------------------------------------------------------------------------

    /** Field-local left and top of the well. */
    private int left() { return (fw - COLS * cell) / 2 - 24; }

    /**
     * Centres the visible rows vertically: a big field gives (176 - 160) / 2 = 8.
     */
    private int top() { return (fh - (ROWS - HIDDEN) * cell) / 2; }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        int bw = COLS * cell, bh = (ROWS - HIDDEN) * cell;
        // The field-local well position from left and top, moved by the field origin gx0, gy0.
        int x0 = gx0 + left(), y0 = gy0 + top();
        g.fillGradient(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF060A18, 0xFF120826);
        g.fill(x0, y0, x0 + bw, y0 + bh, 0xFF06060C);
        for (int x = 1; x < COLS; x++) g.fill(x0 + x * cell, y0, x0 + x * cell + 1, y0 + bh, 0x0CFFFFFF);
        g.outline(x0 - 1, y0 - 1, bw + 2, bh + 2, ArcadeFrame.withAlpha(game.accent(), 0xB0));

        // The stack greys out both during the 600 ms top-out wait and on the game-over screen.
        boolean dim = toppedOutMs >= 0 || state == State.OVER;
        // Only rows from HIDDEN down are drawn, so the hidden rows never show.
        for (int y = HIDDEN; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) cell(g, x0 + x * cell, y0 + (y - HIDDEN) * cell, cell, board[y][x], dim);
        }
        if (live()) {
            int[] c = BlockBattle.pieceCells(piece, rot);
            // The landing outline is drawn first so the real piece covers it where they overlap;
            // cells still above the visible rows are skipped.
            int ghost = ghostY();
            for (int i = 0; i < 4; i++) {
                int gy = ghost + c[i * 2 + 1] - HIDDEN;
                if (gy >= 0) g.outline(x0 + (px + c[i * 2]) * cell, y0 + gy * cell, cell, cell,
                        ArcadeFrame.withAlpha(PIECE_COLORS[piece + 1], 0x70));
            }
            for (int i = 0; i < 4; i++) {
                int cy = py + c[i * 2 + 1] - HIDDEN;
                if (cy >= 0) cell(g, x0 + (px + c[i * 2]) * cell, y0 + cy * cell, cell, piece + 1, false);
            }
        }

        // Next piece, beside the well.
        int sx = x0 + bw + 10;
        g.text(field_22793, class_2561.method_43471("minigamesarcade.block_drop.next").getString(), sx, y0 + 2, 0xFF8A93A8, true);
        g.outline(sx, y0 + 12, 4 * cell + 4, 3 * cell + 4, 0x60FFFFFF);
        // next is -1 before a run starts, so the preview box stays empty.
        if (next >= 0) {
            int[] nc = BlockBattle.pieceCells(next, 0);
            for (int i = 0; i < 4; i++) cell(g, sx + 2 + nc[i * 2] * cell, y0 + 14 + nc[i * 2 + 1] * cell, cell, next + 1, false);
        }
    }

    /** One bevelled cell of colour index {@code v}; 0 is empty. */
    private void cell(GuiGraphicsExtractor g, int x, int y, int size, int v, boolean dim) {
        if (v == 0) return;
        int col = PIECE_COLORS[v];
        // The darker full square, the colour square one pixel smaller, and then a light top edge
        // leave a dark right and bottom rim, which gives the bevel.
        if (dim) col = ArcadeFrame.lerpColor(col, 0xFF202028, 0.6f);
        g.fill(x, y, x + size, y + size, ArcadeFrame.lerpColor(col, 0xFF000000, 0.35f));
        g.fill(x, y, x + size - 1, y + size - 1, col);
        g.fill(x, y, x + size - 1, y + 1, ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.4f));
    }
}
