package com.example.arcade;

import java.util.Random;

/**
 * Block Stacker rules, run alike by the client and the server: a slider ping-pongs over the 7 columns, a
 * stop keeps the overlap with the row below, and rows get narrower and faster on the way to row 15.
 */
public final class StackerRules {
    private static final int COLS = 7;

    private StackerRules() {
    }

    /** Width of the slider on {@code row}: what was kept below, capped at 3, then 2 from row 5 and 1 from row 10. */
    public static int width(int row, int keptWidth) {
        return Math.min(keptWidth, row >= 10 ? 1 : row >= 5 ? 2 : 3);
    }

    /** Milliseconds per one-cell move: 230 on row 0 down to 55 on row 14. */
    public static float stepMs(int row) {
        return 230.0F - 12.5F * row;
    }

    /** The slider's starting step on {@code row} (non-negative), fixed by the game seed. */
    public static int phase0(long seed, int row) {
        return new Random(seed ^ (row + 1) * 0x9E3779B97F4A7C15L).nextInt(64);
    }

    /** Left column of a {@code width} slider on {@code row}, {@code tMs} after the row started. */
    public static int leftAt(long seed, int row, int width, long tMs) {
        int span = COLS - width;
        if (span <= 0) {
            return 0;
        }
        // stepMs(row) = (460 - 25 row) / 2, kept in integers so both sides agree exactly
        long step = phase0(seed, row) + Math.max(0L, tMs) * 2 / (460 - 25 * row);
        int p = (int) (step % (2L * span));
        return p <= span ? p : 2 * span - p;
    }

    /** The part of a stop at {@code left} that rests on the row below: {keptLeft, keptWidth}, width 0 when lost. */
    public static int[] overlap(int left, int w, int prevLeft, int prevW) {
        int from = Math.max(left, prevLeft);
        return new int[] {from, Math.max(0, Math.min(left + w, prevLeft + prevW) - from)};
    }

    /** Run score: 1000 per row plus a bonus under 1000 for speed (and for the major prize); 0 without rows. */
    public static int score(int rows, boolean major, long elapsedMs) {
        if (rows <= 0) {
            return 0;
        }
        long speedBonus = Math.max(0L, 749L - elapsedMs / 100L);
        return rows * 1000 + (int) speedBonus + (major ? 250 : 0);
    }
}
