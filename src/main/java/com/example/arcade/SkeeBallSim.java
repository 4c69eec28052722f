package com.example.arcade;

/**
 * One skee-ball roll in lane-local blocks from the START centre ({@code a} along the lane, {@code c}
 * to the right, {@code y} up): down the deck, up the jump ramp, through the air and into a target hole.
 */
public final class SkeeBallSim {
    /** ROLL on the deck or ramp, AIR after the jump, SINK into the hole, DONE once it dropped. */
    public enum Phase { ROLL, AIR, SINK, DONE }

    private static final double R = 0.09, DECK = 0.25, RAMP_A = 1.125, TARGET_A = 1.5;
    private static final double BASE = 0.375, WALL = 0.4375 - R, BOARD = 2.375 - R, G = 0.012;
    private static final int SUB = 4, MAX_TICKS = 300;
    /** A hole on the target in pixels (x across, z from the back). */
    private record Hole(String ring, int points, double x, double z, double r) {}

    /** Checked in order: the corner pockets and the bullseye, then the rings from the inside out. */
    private static final Hole[] HOLES = {
            new Hole("pocket", 100, 3, 4, 1.6), new Hole("pocket", 100, 13, 4, 1.6), new Hole("bullseye", 50, 8, 5, 1.4),
            new Hole("40", 40, 8, 9, 2.2), new Hole("30", 30, 8, 9, 3.6), new Hole("20", 20, 8, 9, 5.0),
            new Hole("10", 10, 8, 9, 6.6)};

    public double a = -0.2, c, y = DECK + R, va;
    private double vc, vy;
    public Phase phase = Phase.ROLL;
    public boolean evLaunch, evRail, evBack, evLand;
    public int points;
    public String ring = "miss";
    /** Hole position in pixels on the TARGET block (8, 8 for a miss). */
    public double holeX = 8.0, holeZ = 8.0;
    private int tick, sinkTicks;

    /** A roll with power 0..1 and aim in radians (+ = right). */
    public SkeeBallSim(float power, float aim) {
        double v = 0.063 + 0.061 * Math.max(0.0, Math.min(1.0, power));
        va = v * StrictMath.cos(aim);
        vc = v * StrictMath.sin(aim);
    }

    /** Largest aim either side, in radians (12°). */
    public static float maxAim() {
        return (float) StrictMath.toRadians(12.0);
    }

    public void clearEvents() {
        evLaunch = evRail = evBack = evLand = false;
    }

    public boolean done() {
        return phase == Phase.DONE;
    }

    private static double surface(double a) {
        return a < RAMP_A ? DECK : DECK + (Math.min(a, TARGET_A) - RAMP_A) * 0.5;
    }

    public void step() {
        if (phase == Phase.DONE) {
            return;
        }
        if (++tick >= MAX_TICKS) {
            phase = Phase.DONE;
            return;
        }
        if (phase == Phase.SINK) {
            double k = points > 0 ? 1.0 / (4 - Math.min(3, sinkTicks)) : 0.0;
            a += (2.5 - holeZ / 16 - a) * k;
            c += (holeX / 16 - 0.5 - c) * k;
            y -= 0.06;
            phase = ++sinkTicks >= 6 ? Phase.DONE : Phase.SINK;
            return;
        }
        if (phase == Phase.ROLL) {
            va = va * 0.997 - (a >= RAMP_A ? G * 0.4 : 0.0);
            vc *= 0.997;
        } else {
            vy -= G;
        }
        for (int i = 0; i < SUB && phase != Phase.SINK; i++) {
            a += va / SUB;
            c += vc / SUB;
            y = phase == Phase.ROLL ? surface(a) + R : y + vy / SUB;
            if (Math.abs(c) > WALL) {
                c = Math.signum(c) * WALL;
                vc = -vc * 0.6;
                evRail = true;
            }
            if (phase == Phase.ROLL && a >= TARGET_A) {
                phase = Phase.AIR;
                vy = va * 0.5;
                evLaunch = true;
            } else if (phase == Phase.ROLL && a < -0.2 && va < 0) {
                phase = Phase.DONE;
                return;
            }
            if (phase == Phase.AIR) {
                fly();
            }
        }
    }

    /** Back board, and the landing that picks the hole. */
    private void fly() {
        if (a > BOARD) {
            a = BOARD;
            va = -va * 0.45;
            evBack = true;
        }
        if (a < TARGET_A && y - R <= surface(a)) {
            phase = Phase.ROLL;
            va = Math.min(va, 0.0);
            vy = 0.0;
        } else if (a >= TARGET_A && y - R <= BASE) {
            y = BASE + R;
            evLand = true;
            phase = Phase.SINK;
            double x = (c + 0.5) * 16, z = (2.5 - a) * 16;
            holeX = x;
            holeZ = z;
            for (Hole h : HOLES) {
                if ((x - h.x()) * (x - h.x()) + (z - h.z()) * (z - h.z()) <= h.r() * h.r()) {
                    ring = h.ring();
                    points = h.points();
                    if (points >= 50) {
                        holeX = h.x();
                        holeZ = h.z();
                    }
                    return;
                }
            }
            holeX = 8.0;
            holeZ = 8.0;
        }
    }
}
