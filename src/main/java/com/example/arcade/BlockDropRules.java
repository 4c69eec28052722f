package com.example.arcade;

/**
 * Block Drop plausibility. A run scores at most 300 × (1 + lines / 10) per cleared line and 2 per hard-dropped
 * cell (22 rows), places at most one piece per 150 ms, and each line takes 10 cells (2.5 pieces).
 */
public final class BlockDropRules {
    private static final long MIN_PIECE_MS = 150L;
    private static final double MAX_DROP_POINTS = 2 * 22;

    private BlockDropRules() {
    }

    public static boolean plausible(int score, long elapsedMs) {
        double pieces = elapsedMs / MIN_PIECE_MS + 1;
        double lines = Math.floor(pieces * 4 / 10);
        // sum over cleared lines i of 300 * (1 + i / 10) <= 300 L + 15 L^2
        return score <= 300 * lines + 15 * lines * lines + MAX_DROP_POINTS * pieces;
    }
}
