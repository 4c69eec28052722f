/*
 * Runs a two-player falling-block match, keeping every per-player value in two-element arrays
 * indexed by side 0 or 1. The constructor gives both sides the same seeded seven-piece bag and
 * spawns their first pieces. input applies one player's shift, rotation or drop, and step applies
 * gravity, locks pieces that cannot fall and settles the result. Locking clears full rows, turns
 * them into garbage owed to the other side, and lets this side's own pending garbage rise when
 * nothing clears. encode packs the visible state into DuelBuf bytes.
 */
package com.example.duel;

import java.util.Random;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/** Versus falling blocks: clear lines to send garbage rows to the other side; topping out loses. */
public final class BlockBattle extends DuelMatch {
    /**
     * The board is 22 rows of 10 and its top 2 rows are hidden: encode skips them, and a filled
     * cell there after a lock ends that side. After 3600 ticks the match is decided by lines.
     */
    private static final int COLS = 10, ROWS = 22, HIDDEN = 2, TIME_LIMIT = 3600;
    /**
     * Garbage rows sent, indexed by rows cleared in one lock: a single sends 0, a double 1, a
     * triple 2 and four rows 4.
     */
    private static final int[] GARBAGE = {0, 0, 1, 2, 4};
    /** Rotation 0 of each piece (I O T S Z J L) in its box, and the box size. */
    private static final int[][] SHAPES = {
            {0, 1, 1, 1, 2, 1, 3, 1}, {1, 0, 2, 0, 1, 1, 2, 1}, {1, 0, 0, 1, 1, 1, 2, 1}, {1, 0, 2, 0, 0, 1, 1, 1},
            {0, 0, 1, 0, 1, 1, 2, 1}, {0, 0, 0, 1, 1, 1, 2, 1}, {2, 0, 0, 1, 1, 1, 2, 1}};
    private static final int[] BOX = {4, 0, 3, 3, 3, 3, 3};
    private static final int[][][] CELLS = new int[7][4][];

    static {
        // Builds rotations 1 to 3 by turning the one before, mapping (x, y) to (box-1-y, x). For T
        // in a 3-box, (1,0) (0,1) (1,1) (2,1) becomes (2,1) (1,0) (1,1) (1,2), which moves the nub
        // from the top to the right.
        for (int p = 0; p < 7; p++) {
            CELLS[p][0] = SHAPES[p];
            for (int r = 1; r < 4; r++) {
                int[] prev = CELLS[p][r - 1], cells = new int[8];
                for (int i = 0; i < 4; i++) {
                    // clockwise within the piece's box; O does not turn
                    cells[i * 2] = BOX[p] == 0 ? prev[i * 2] : BOX[p] - 1 - prev[i * 2 + 1];
                    cells[i * 2 + 1] = BOX[p] == 0 ? prev[i * 2 + 1] : prev[i * 2];
                }
                CELLS[p][r] = cells;
            }
        }
    }

    /**
     * Cells per side, with row 0 at the top: 0 is empty, 1 to 7 is a locked piece (its index plus
     * one) and 8 is garbage.
     */
    final int[][][] board = new int[2][ROWS][COLS];
    private final Random[] bags = new Random[2];
    private final int[][] queue = new int[2][7];
    private final int[] bagPos = {7, 7};
    private final Random holes;
    final int[] piece = new int[2], next = new int[2], rot = new int[2], px = new int[2], py = new int[2];
    private final int[] pending = new int[2], lines = new int[2], sent = new int[2], combo = new int[2], fall = new int[2];
    private final boolean[] dead = new boolean[2];
    private int result = RUNNING;
    private boolean timedOut;

    public BlockBattle(int id, class_5321<class_1937> dimension, class_2338 cabinet, long seed) {
        super(id, "block_battle", dimension, cabinet, seed);
        // The inverted seed keeps the hole columns apart from the piece sequence, and this one
        // generator serves both sides.
        this.holes = new Random(~seed);
        for (int s = 0; s < 2; s++) {
            // both sides get the same piece sequence
            bags[s] = new Random(seed);
            // next is filled first because spawn promotes next to the current piece and then draws
            // a new next.
            next[s] = draw(s);
            spawn(s);
        }
    }

    /** The 4 cells {x0,y0,...,x3,y3} of a piece (0..6) in a rotation (0..3), inside a 4×4 box. */
    public static int[] pieceCells(int piece, int rot) {
        // Masking wraps any rotation, so -1 reads as 3. The shared table array is returned, so
        // callers must not write into it.
        return CELLS[piece][rot & 3];
    }

    private int draw(int s) {
        // A used-up queue is refilled with 0 to 6 and Fisher-Yates shuffled, so each run of seven
        // draws holds every piece once.
        if (bagPos[s] == 7) {
            for (int i = 0; i < 7; i++) {
                queue[s][i] = i;
            }
            for (int i = 6; i > 0; i--) {
                int j = bags[s].nextInt(i + 1), t = queue[s][i];
                queue[s][i] = queue[s][j];
                queue[s][j] = t;
            }
            bagPos[s] = 0;
        }
        return queue[s][bagPos[s]++];
    }

    private void spawn(int s) {
        piece[s] = next[s];
        next[s] = draw(s);
        rot[s] = 0;
        // New pieces start at column 3, row 1, partly in the hidden rows; if that spot is taken
        // the side dies at once.
        px[s] = 3;
        py[s] = 1;
        fall[s] = 0;
        if (!fits(s, px[s], py[s], rot[s])) {
            dead[s] = true;
        }
    }

    private boolean fits(int s, int x, int y, int r) {
        int[] c = pieceCells(piece[s], r);
        for (int i = 0; i < 4; i++) {
            int cx = x + c[i * 2], cy = y + c[i * 2 + 1];
            if (cx < 0 || cx >= COLS || cy < 0 || cy >= ROWS || board[s][cy][cx] != 0) {
                return false;
            }
        }
        return true;
    }

    private int ghostY(int s) {
        int y = py[s];
        while (fits(s, px[s], y + 1, rot[s])) {
            y++;
        }
        return y;
    }

    private void lock(int s) {
        int[] c = pieceCells(piece[s], rot[s]);
        for (int i = 0; i < 4; i++) {
            board[s][py[s] + c[i * 2 + 1]][px[s] + c[i * 2]] = piece[s] + 1;
        }
        int cleared = 0;
        // Scans from the bottom. A full row is removed by shifting rows 0..y-1 down into 1..y and
        // putting an empty row on top; y++ re-checks the same index, which now holds the row from
        // above.
        for (int y = ROWS - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < COLS && full; x++) {
                full = board[s][y][x] != 0;
            }
            if (full) {
                System.arraycopy(board[s], 0, board[s], 1, y);
                board[s][0] = new int[COLS];
                cleared++;
                y++;
            }
        }
        if (cleared > 0) {
            lines[s] += cleared;
            combo[s]++;
            // Cleared rows first cancel this side's own pending garbage and only the rest crosses
            // over: four rows with 3 pending cancels 3 and sends 1.
            int garbage = GARBAGE[Math.min(cleared, 4)], cancel = Math.min(pending[s], garbage);
            pending[s] -= cancel;
            pending[1 - s] += garbage - cancel;
            sent[s] += garbage - cancel;
        } else {
            combo[s] = 0;
            // Pending garbage rises only after a lock that clears nothing.
            riseGarbage(s);
        }
        for (int y = 0; y < HIDDEN; y++) {
            for (int x = 0; x < COLS; x++) {
                dead[s] |= board[s][y][x] != 0;
            }
        }
        if (!dead[s]) {
            spawn(s);
        }
    }

    /** Pushes the pending garbage rows in from the bottom, one hole column per batch. */
    private void riseGarbage(int s) {
        int n = Math.min(pending[s], ROWS);
        if (n == 0) {
            return;
        }
        pending[s] = 0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < COLS; x++) {
                dead[s] |= board[s][y][x] != 0;
            }
        }
        System.arraycopy(board[s], n, board[s], 0, ROWS - n);
        int hole = holes.nextInt(COLS);
        for (int y = ROWS - n; y < ROWS; y++) {
            // Fresh row arrays are needed here, because the shift copied row references and the
            // bottom slots still share arrays with rows now higher up.
            board[s][y] = new int[COLS];
            for (int x = 0; x < COLS; x++) {
                board[s][y][x] = x == hole ? 0 : 8;
            }
        }
    }

    @Override
    public void input(int side, int action, int value) {
        if (dead[side] || result != RUNNING) {
            return;
        }
        switch (action) {
            case 2, 3 -> {
                int x = px[side] + (action == 2 ? -1 : 1);
                if (fits(side, x, py[side], rot[side])) {
                    px[side] = x;
                }
            }
            case 4, 5 -> {
                // Action 4 turns clockwise and 5 counter-clockwise (+3 mod 4). The column offsets
                // 0, -1, 1, -2, 2 are tried in that order and the first that fits is kept; if none
                // fits, nothing changes.
                int r = (rot[side] + (action == 4 ? 1 : 3)) & 3;
                for (int kick : new int[] {0, -1, 1, -2, 2}) {
                    if (fits(side, px[side] + kick, py[side], r)) {
                        px[side] += kick;
                        rot[side] = r;
                        break;
                    }
                }
            }
            case 6 -> {
                if (fits(side, px[side], py[side] + 1, rot[side])) {
                    py[side]++;
                    fall[side] = 0;
                }
            }
            case 7 -> {
                py[side] = ghostY(side);
                lock(side);
            }
            default -> {
            }
        }
    }

    @Override
    public void step() {
        ticks++;
        if (result != RUNNING) {
            return;
        }
        if (ticks >= TIME_LIMIT) {
            timedOut = true;
            result = byLines();
            return;
        }
        for (int s = 0; s < 2; s++) {
            // Gravity starts at 16 ticks per row and speeds up by one tick every 200 ticks, down
            // to 1; at tick 1000 a row falls every 11 ticks.
            if (!dead[s] && ++fall[s] >= DuelRules.bbGravityTicks(ticks)) {
                fall[s] = 0;
                if (fits(s, px[s], py[s] + 1, rot[s])) {
                    py[s]++;
                } else {
                    lock(s);
                }
            }
        }
        if (dead[0] || dead[1]) {
            // If both sides die on the same tick, lines decide; otherwise the survivor wins, so
            // dead[0] alone gives 1.
            result = dead[0] && dead[1] ? byLines() : (dead[0] ? 1 : 0);
        }
    }

    private int byLines() {
        // Lines dominate and rows sent break ties: 12 lines with 5 sent is 12005 and loses to 12
        // lines with 7 sent at 12007.
        int a = lines[0] * 1000 + sent[0], b = lines[1] * 1000 + sent[1];
        return a == b ? DRAW : (a > b ? 0 : 1);
    }

    @Override
    public int result() {
        return result;
    }

    @Override
    public boolean timedOut() {
        return timedOut;
    }

    @Override
    public int score(int side) {
        return lines[side];
    }

    @Override
    public byte[] encode() {
        DuelBuf buf = new DuelBuf().i(ticks);
        for (int s = 0; s < 2; s++) {
            // Per side: dead flag, piece, rotation, x and y plus 4 so a negative column fits an
            // unsigned byte, next, pending capped at 255, 16-bit lines and sent, combo, and ghost
            // row plus 4.
            buf.b(dead[s] ? 1 : 0).b(piece[s]).b(rot[s]).b(px[s] + 4).b(py[s] + 4).b(next[s]).b(Math.min(255, pending[s]))
                    .s(lines[s]).s(sent[s]).b(combo[s]).b(ghostY(s) + 4);
            // The 20 visible rows go out two cells per byte, with the left cell in the high
            // nibble; cell values up to 8 fit in 4 bits, giving 100 bytes per side.
            for (int y = HIDDEN; y < ROWS; y++) {
                for (int x = 0; x < COLS; x += 2) {
                    buf.b(board[s][y][x] << 4 | board[s][y][x + 1]);
                }
            }
        }
        return buf.bytes();
    }
}
