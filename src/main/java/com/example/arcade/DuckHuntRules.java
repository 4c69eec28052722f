package com.example.arcade;

/** Duck Hunt wave timing and plausibility: 8 waves of two targets and three arrows. */
public final class DuckHuntRules {
    private static final int WAVES = 8;
    /** Two bats (150 each) with one arrow left: clean-wave bonus 100 + 50. */
    private static final long MAX_WAVE_POINTS = 450L;
    /** The second target flies 350 ms in, falls 900 ms after its hit, then 900 ms until the next wave. */
    private static final long MIN_WAVE_MS = 350L + 900L + 900L;

    private DuckHuntRules() {
    }

    /** How long wave {@code wave} (0-based) lasts before the targets escape. */
    public static long waveTimeMs(int wave) {
        return Math.max(4500L, 8000L - 500L * wave);
    }

    public static boolean plausible(int score, long elapsedMs) {
        return score % 50 == 0 && score <= MAX_WAVE_POINTS * Math.min(WAVES, elapsedMs / MIN_WAVE_MS + 1);
    }
}
