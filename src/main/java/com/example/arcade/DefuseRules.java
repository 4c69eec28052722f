package com.example.arcade;

/** Creeper Defuse bombs: more wires and shorter fuses as the run goes on, points for the fuse left. */
public final class DefuseRules {
    /** Cuts are ignored for 250 ms, then 900 ms pass before the next bomb. */
    private static final long MIN_BOMB_MS = 250L + 900L;

    private DefuseRules() {
    }

    /** Wires on bomb {@code bomb} (1-based): 3, one more every second bomb, up to the 7 number keys. */
    public static int wires(int bomb) {
        return Math.min(7, 3 + (bomb - 1) / 2);
    }

    public static long fuseMs(int bomb) {
        return Math.max(2500L, 6500L - 350L * (bomb - 1));
    }

    /** Points for defusing bomb {@code bomb} with {@code leftMs} of fuse to spare. */
    public static int pointsFor(int bomb, long leftMs) {
        return 50 + 10 * bomb + (int) (Math.max(0L, leftMs) / 40L);
    }

    public static boolean plausible(int score, long elapsedMs) {
        long bombs = elapsedMs / MIN_BOMB_MS + 1;
        long max = 0L;
        for (int b = 1; b <= bombs && max < score; b++) {
            max += pointsFor(b, fuseMs(b));
        }
        return score <= max;
    }
}
