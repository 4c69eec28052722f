package com.example.arcade;

/** Minecart Rush plausibility: distance at top speed plus pickups earn at most 60 points a second. */
public final class RushRules {
    private static final long MAX_POINTS_PER_SECOND = 60L;

    private RushRules() {
    }

    public static boolean plausible(int score, long elapsedMs) {
        return score <= MAX_POINTS_PER_SECOND * (elapsedMs / 1000L + 1);
    }
}
