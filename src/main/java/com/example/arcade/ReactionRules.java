package com.example.arcade;

/** Reaction Rush scoring: ten rounds, a failed round counts 1000 ms, the score is 1000 minus the average. */
public final class ReactionRules {
    private static final int ROUNDS = 10;
    /** The fastest reaction the screen accepts; quicker ones count as failed. */
    private static final long MIN_REACTION_MS = 100L;
    private static final long MIN_WAIT_MS = 900L;
    private static final long RESULT_MS = 750L;

    private ReactionRules() {
    }

    /** Score for an average reaction time; 0 when there is none or it is 1000 ms or slower. */
    public static int scoreFor(long avgMs) {
        return avgMs <= 0L ? 0 : (int) Math.max(0L, 1000L - avgMs);
    }

    public static boolean plausible(int score, long elapsedMs) {
        // Each clean round lifts the score by at most 1000 - 100 ms over 10 rounds, and takes wait + reaction.
        long cleanRounds = (score + 89) / 90;
        return score <= scoreFor(MIN_REACTION_MS)
                && elapsedMs >= ROUNDS * RESULT_MS + cleanRounds * (MIN_WAIT_MS + MIN_REACTION_MS);
    }
}
