package com.example.arcade;

/** Pearl Pong plausibility: 2 per return, 100 per point, a win bonus of 300 + 50 per point of margin. */
public final class PongRules {
    /** A return crosses the table and back, at most 260 px/s over about 340 px. */
    private static final long MIN_RETURN_MS = 1000L;
    /** A point waits out the 900 ms serve, then the ball crosses half the table. */
    private static final long MIN_POINT_MS = 1200L;
    private static final int POINTS_TO_WIN = 7;
    private static final long MAX_WIN_BONUS = 300L + 50L * POINTS_TO_WIN;

    private PongRules() {
    }

    public static boolean plausible(int score, long elapsedMs) {
        long points = Math.min(POINTS_TO_WIN, elapsedMs / MIN_POINT_MS);
        long max = 2L * (elapsedMs / MIN_RETURN_MS + 1) + 100L * points + (points == POINTS_TO_WIN ? MAX_WIN_BONUS : 0L);
        return score <= max;
    }
}
