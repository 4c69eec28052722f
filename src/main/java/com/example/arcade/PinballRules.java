package com.example.arcade;

/**
 * Pinball plausibility: at most 40 000 points a second (doubled once frenzy was reached), 500 000 a jackpot and
 * 1 500 000 for the super jackpot; jackpots (at most one a second) and the super jackpot need multiball.
 */
public final class PinballRules {
    private static final int MULTIBALL = 0x01;
    private static final int SUPER_JACKPOT = 0x02;
    private static final int FRENZY = 0x04;
    private static final double POINTS_PER_SECOND = 40_000;
    private static final double JACKPOT_POINTS = 500_000;
    private static final double SUPER_POINTS = 1_500_000;

    private PinballRules() {
    }

    public static boolean plausible(int score, int jackpots, int flags, long elapsedMs) {
        double seconds = elapsedMs / 1000.0;
        boolean multiball = (flags & MULTIBALL) != 0;
        boolean superJackpot = (flags & SUPER_JACKPOT) != 0;
        double max = seconds * POINTS_PER_SECOND * ((flags & FRENZY) != 0 ? 2 : 1)
                + jackpots * JACKPOT_POINTS + (superJackpot ? SUPER_POINTS : 0);
        return score >= 0 && jackpots >= 0 && (flags & ~0x0F) == 0
                && (multiball || jackpots == 0 && !superJackpot)
                && jackpots <= seconds && score <= max;
    }
}
