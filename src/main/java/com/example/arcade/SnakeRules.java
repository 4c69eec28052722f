package com.example.arcade;

/** Snake pacing and plausibility: an apple is 10 points (a golden one 30), eaten at most once a step. */
public final class SnakeRules {
    private static final long START_MS = 150L;
    private static final long MIN_MS = 65L;
    private static final long SPEEDUP_MS = 2L;
    /** Apples that fit on the 20 × 15 board beside the 3-cell starting snake. */
    private static final long MAX_APPLES = 20 * 15 - 3;

    private SnakeRules() {
    }

    /** Nanoseconds per step once {@code applesEaten} apples are eaten: quicker with each apple, down to a floor. */
    public static long stepIntervalNanos(int applesEaten) {
        return Math.max(MIN_MS, START_MS - SPEEDUP_MS * applesEaten) * 1_000_000L;
    }

    public static boolean plausible(int score, long elapsedMs) {
        return score % 10 == 0 && score <= 30L * Math.min(MAX_APPLES, elapsedMs / MIN_MS + 1);
    }
}
