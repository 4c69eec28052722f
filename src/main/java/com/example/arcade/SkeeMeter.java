package com.example.arcade;

/**
 * The skee-ball throw meter: a needle sweeping up and down while the throw is held, and the per-ball
 * curve from needle to launch power. Server and HUD share these functions, so the HUD tells the truth.
 */
public final class SkeeMeter {
    /** One ball's meter: half-sweep time, curve exponent and the hold time after which the arm tires. */
    public record Spec(long halfMs, double gamma, long tireMs) {}

    private static final Spec DEFAULT = new Spec(900L, 1.0, 6000L);

    private SkeeMeter() {
    }

    /** The seed of ball {@code ballIndex} of a session (SplitMix64 of the pair). */
    public static long ballSeed(long sessionSeed, int ballIndex) {
        long z = sessionSeed + (ballIndex + 1) * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** The meter for a ball seed; seed 0 gives the plain default. */
    public static Spec spec(long ballSeed) {
        if (ballSeed == 0L) {
            return DEFAULT;
        }
        long bits = ballSeed >>> 1;
        return new Spec(700L + bits % 500L, 0.75 + (bits >>> 12) % 51L / 100.0, 5000L + (bits >>> 24) % 3000L);
    }

    /** Needle position 0..1 after holding for holdMs, bouncing between the ends. */
    public static double meter(Spec s, long holdMs) {
        long h = Math.max(0L, holdMs);
        double f = (double) (h % s.halfMs()) / s.halfMs();
        return halfSweep(s, h) % 2 == 0 ? f : 1.0 - f;
    }

    /** Index of the half sweep the needle is in. */
    public static int halfSweep(Spec s, long holdMs) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, holdMs) / s.halfMs());
    }

    /** Launch power for a needle value: the ball's curve, weakened by up to 15% once the arm tires. */
    public static double curve(Spec s, double meterValue, long holdMs) {
        double tired = holdMs > s.tireMs() ? Math.max(0.85, 1.0 - (holdMs - s.tireMs()) / 40000.0) : 1.0;
        return StrictMath.pow(Math.max(0.0, Math.min(1.0, meterValue)), s.gamma()) * tired;
    }

    public static float launchPower(Spec s, int holdMs) {
        return (float) curve(s, meter(s, holdMs), holdMs);
    }

    public static float launchAim(Spec s, float aim) {
        return (float) clampAim(aim);
    }

    public static double clampAim(double aim) {
        double max = SkeeBallSim.maxAim();
        return Math.max(-max, Math.min(max, aim));
    }

    /** The ring a ball thrown with this aim and power ends in. */
    public static String ringFor(double aim, double power) {
        SkeeBallSim sim = new SkeeBallSim((float) power, (float) aim);
        while (!sim.done()) {
            sim.step();
        }
        return sim.ring;
    }

    public static int ringColor(String ring) {
        return switch (ring) {
            case "pocket" -> 0xFFFF4FD8;
            case "bullseye" -> 0xFFFFD54F;
            case "40" -> 0xFF3EF0FF;
            case "30" -> 0xFF39FF6A;
            case "20" -> 0xFFFFB74D;
            case "10" -> 0xFF9B5CFF;
            default -> 0xFF8A93A8;
        };
    }
}
