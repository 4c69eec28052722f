package com.example.arcade;

import java.util.Random;

/**
 * Plinko ball physics on the 160 × 210 board, stepped 120 times a second. Only the seed drives chance and
 * only exact arithmetic is used, so the server's result and the client's replay land in the same cup.
 */
public final class PlinkoSim {
    /** Cup boundaries of the 13 cups; the 20× and 100× cups are slits, so aiming cannot farm them. */
    public static final double[] EDGES = {0, 32, 35, 47, 61, 73, 79, 81, 87, 99, 113, 125, 128, 160};
    /** Gold-rimmed cups: the ones paying 100× in {@code ArcadeEconomy.PLINKO_MULTIPLIERS}. */
    public static final int[] CUP_SLOTS = {6};

    private static final double DT = 1.0 / 120.0;
    private static final double GRAVITY = 1000.0;
    private static final double BALL_R = 3.0;
    private static final double PEG_R = 1.5;
    private static final double HALF_PEG_R = 6.0;
    private static final double WALL_L = 2.0;
    private static final double WALL_R = 158.0;
    private static final double CUP_TOP = 178.0;
    private static final double FLOOR = 204.0;
    private static final int MAX_STEPS = 120 * 30;

    public double x;
    public double y;
    public boolean done;
    public int pegHits;
    /** Last peg hit, {@code row * 12 + i}; -1 for none or a wall half-peg. */
    public int lastPeg = -1;
    public double lastPegX;
    public double lastPegY;
    /** The cup the ball fell into, 0..12 once done. */
    public int slot = -1;

    private double vx;
    private double vy;
    private int steps;
    private final Random random;

    public PlinkoSim(double x, long seed) {
        this.random = new Random(seed);
        this.x = Math.max(WALL_L + BALL_R, Math.min(WALL_R - BALL_R, x));
        this.y = 5.0;
        this.vx = (random.nextDouble() - 0.5) * 8.0;
    }

    /** Runs a fresh ball from {@code x} to its cup. */
    public static int resolve(double x, long seed) {
        PlinkoSim sim = new PlinkoSim(x, seed);
        while (!sim.done) {
            sim.step();
        }
        return sim.slot;
    }

    public static double pegY(int row) {
        return 24.0 + 12.0 * row;
    }

    /** 12 pegs on even rows, 11 on odd rows (which also have a half-peg on each wall). */
    public static int pegCount(int row) {
        return row % 2 == 0 ? 12 : 11;
    }

    public static double pegX(int row, int i) {
        return (row % 2 == 0 ? 14.0 : 20.0) + 12.0 * i;
    }

    /** Advances the ball by one 1/120 s step (two half-steps, so it cannot pass through a peg). */
    public void step() {
        if (done) {
            return;
        }
        for (int k = 0; k < 2 && !done; k++) {
            move(DT / 2);
        }
        if (++steps >= MAX_STEPS && !done) {
            land();
        }
    }

    private void move(double dt) {
        vy += GRAVITY * dt;
        x += vx * dt;
        y += vy * dt;
        if (slot >= 0) {
            // In a cup: fall straight to its floor.
            x = Math.max(EDGES[slot] + 1.0, Math.min(EDGES[slot + 1] - 1.0, x));
            vx *= 0.5;
            if (y >= FLOOR - BALL_R) {
                y = FLOOR - BALL_R;
                done = true;
            }
            return;
        }
        if (x < WALL_L + BALL_R) {
            x = WALL_L + BALL_R;
            vx = Math.abs(vx) * 0.5;
        } else if (x > WALL_R - BALL_R) {
            x = WALL_R - BALL_R;
            vx = -Math.abs(vx) * 0.5;
        }
        int near = (int) Math.round((y - 24.0) / 12.0);
        for (int row = Math.max(0, near - 1); row <= Math.min(12, near + 1); row++) {
            double py = pegY(row);
            for (int i = 0; i < pegCount(row); i++) {
                collide(pegX(row, i), py, PEG_R, row * 12 + i);
            }
            if (row % 2 == 1) {
                collide(0.0, py, HALF_PEG_R, -1);
                collide(160.0, py, HALF_PEG_R, -1);
            }
        }
        if (y >= CUP_TOP) {
            land();
        }
    }

    /** Bounces off a peg the ball overlaps, with a seeded sideways nudge so no two drops run alike. */
    private void collide(double px, double py, double r, int id) {
        double dx = x - px;
        double dy = y - py;
        double min = r + BALL_R;
        double d2 = dx * dx + dy * dy;
        if (d2 >= min * min) {
            return;
        }
        double d = StrictMath.sqrt(d2);
        double nx = d > 1e-9 ? dx / d : (random.nextBoolean() ? 1.0 : -1.0);
        double ny = d > 1e-9 ? dy / d : 0.0;
        x = px + nx * min;
        y = py + ny * min;
        double vn = vx * nx + vy * ny;
        if (vn >= 0) {
            return;
        }
        vx -= 1.25 * vn * nx;
        vy -= 1.25 * vn * ny;
        vx += (random.nextDouble() - 0.5) * 10.0;
        if (vn < -20.0) {
            pegHits++;
            lastPeg = id;
            lastPegX = px;
            lastPegY = py;
        }
    }

    private void land() {
        int s = 0;
        while (s < 12 && x >= EDGES[s + 1]) {
            s++;
        }
        slot = s;
        if (y >= FLOOR - BALL_R) {
            done = true;
        }
    }
}
