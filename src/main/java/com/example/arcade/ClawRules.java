package com.example.arcade;

/** Claw machine rules: where a drop can be in the time it took, and how likely a grab holds. */
public final class ClawRules {
    /** The claw starts at (50, 30) and moves 31.04 units a second on each axis. */
    private static final float START_X = 50.0F;
    private static final float START_Z = 30.0F;
    private static final float SPEED = 31.04F;
    /** 15 s of steering, then the auto drop, plus latency. */
    private static final long MAX_MS = 20_000L;
    /** Beyond this distance the claw misses (stocked prizes are 11 units apart). */
    private static final float RADIUS = 9.0F;

    private ClawRules() {
    }

    public static boolean plausible(float dropX, float dropZ, long elapsedMs) {
        float reach = SPEED * elapsedMs / 1000.0F + 1.0F;
        return dropX >= 0.0F && dropX <= 100.0F && dropZ >= 0.0F && dropZ <= 60.0F
                && Math.abs(dropX - START_X) <= reach && Math.abs(dropZ - START_Z) <= reach
                && elapsedMs >= 0L && elapsedMs <= MAX_MS;
    }

    /** Chance the claw grabs a prize {@code dist} units away: {@code base × grip} dead on, 0 at the claw's radius. */
    public static float grabChance(float dist, float grip, float base) {
        if (!(dist < RADIUS)) {
            return 0.0F;
        }
        float off = dist / RADIUS;
        return base * Math.min(1.0F, grip) * (1.0F - off * off);
    }
}
