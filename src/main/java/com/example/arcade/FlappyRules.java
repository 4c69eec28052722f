package com.example.arcade;

/** Flappy Phantom pacing: scroll speed, pillar gaps and themes; one point per 92 px pillar passed. */
public final class FlappyRules {
    private static final float MIN_SPEED = 0.06F;
    private static final float MAX_SPEED = 0.1F;
    private static final float PILLAR_PITCH = 92.0F;

    private FlappyRules() {
    }

    /** Scroll speed in view px per ms at this score. */
    public static float speed(int score) {
        return Math.min(MAX_SPEED, MIN_SPEED + 0.0008F * score);
    }

    /** Height of the gap of pillar {@code pillarIndex}, in view px; narrows down to 34. */
    public static float gap(int pillarIndex) {
        return Math.max(34.0F, 46.0F - 0.25F * pillarIndex);
    }

    /** Scenery theme 0..3, changing every 10 pillars. */
    public static int theme(int pillarIndex) {
        return pillarIndex / 10 % 4;
    }

    public static boolean plausible(int score, long elapsedMs) {
        return score <= elapsedMs * MAX_SPEED / PILLAR_PITCH + 1;
    }
}
