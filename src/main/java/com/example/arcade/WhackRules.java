package com.example.arcade;

/** Mob Whack plausibility: one hit per spawned mob, spawns at least 380 ms apart over a 45 s run. */
public final class WhackRules {
    private static final long DURATION_MS = 45_000L;
    private static final long FIRST_SPAWN_MS = 600L;
    private static final long MIN_SPAWN_GAP_MS = 380L;
    /** A golden zombie (50) with the full streak bonus (25). */
    private static final long MAX_POINTS_PER_HIT = 75L;

    private WhackRules() {
    }

    public static boolean plausible(int score, long elapsedMs) {
        long t = Math.min(elapsedMs, DURATION_MS);
        long spawns = 1 + Math.max(0L, t - FIRST_SPAWN_MS) / MIN_SPAWN_GAP_MS;
        return score <= MAX_POINTS_PER_HIT * spawns;
    }
}
