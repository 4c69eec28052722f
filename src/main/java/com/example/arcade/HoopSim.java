package com.example.arcade;

/**
 * Flight of one hoop-shot ball in cabinet-local blocks ({@code a} along the facing from the START
 * centre, {@code y} up from the cabinet base, {@code c} to the right), one step per tick. Runs on
 * server and client alike, so it uses StrictMath only.
 */
public final class HoopSim {
    private static final double R = 0.12, RING_A = 2.055, RING_Y = 1.9, RING_R = 0.26, TUBE = 0.02;
    private static final double BOARD_A = 2.375, WALL_C = 0.4375, GRAVITY = 0.03, DRAG = 0.99;
    private static final int SUB = 4, MAX_TICKS = 200;

    public double a, y, c;
    private double va, vy, vc;
    private final long phase;
    private int tick, restTicks;
    /** Per-step events, cleared at the start of each step. */
    public boolean evScore, evFirstFloor, evRim, evBoard, evNet, evFloor;
    public boolean touchedRim, touchedBoard, done, returned;
    private boolean scored, floored;

    /** Release point and velocity per tick; phase = ticks since the hoop started moving (negative before). */
    public HoopSim(float a, float y, float c, float va, float vy, float vc, long phase) {
        this.a = a;
        this.y = y;
        this.c = c;
        this.va = va;
        this.vy = vy;
        this.vc = vc;
        this.phase = phase;
    }

    /** Sideways offset of the moving ring, ticks after the move started. */
    public static double hoopOffset(double ticksSinceMoveStart) {
        return 0.15 * StrictMath.sin(ticksSinceMoveStart * StrictMath.PI / 30.0);
    }

    /** Floor height under a point (cabinet steps: START, RAMP, BACK), ground outside. */
    private static double floor(double a, double c) {
        if (Math.abs(c) > WALL_C || a < -0.5 || a > 2.5) {
            return 0.0;
        }
        return a < 0.5 ? 0.75 : a < 1.5 ? 0.8125 : 1.0;
    }

    public void step() {
        evScore = evFirstFloor = evRim = evBoard = evNet = evFloor = false;
        if (done) {
            return;
        }
        tick++;
        double ringC = phase + tick >= 0 ? hoopOffset(phase + tick) : 0.0;
        vy -= GRAVITY;
        va *= DRAG;
        vc *= DRAG;
        for (int i = 0; i < SUB; i++) {
            double oldY = y;
            a += va / SUB;
            y += vy / SUB;
            c += vc / SUB;
            walls();
            rim(ringC);
            double da = a - RING_A, dc = c - ringC;
            if (!scored && oldY >= RING_Y && y < RING_Y && vy < 0 && da * da + dc * dc < (RING_R - R) * (RING_R - R)) {
                scored = evScore = evNet = true;
                va *= 0.3;
                vc *= 0.3;
                vy *= 0.6;
            }
            landing();
        }
        boolean resting = y - R <= floor(a, c) + 0.01 && Math.abs(vy) < 0.02 && va * va + vc * vc < 1e-4;
        restTicks = resting ? restTicks + 1 : 0;
        if (a < -0.38 && floored && floor(a, c) > 0.0) {
            returned = true;
        }
        done = returned || restTicks > 10 || tick >= MAX_TICKS || y < -1.0 || floored && floor(a, c) == 0.0;
    }

    /** Side walls and the back (board, with the wall it hangs on). */
    private void walls() {
        boolean inside = a > -0.5 && a < 2.5;
        double top = a >= 1.5 ? 2.5 : 1.0;
        if (inside && y < top && Math.abs(c) > WALL_C - R && Math.abs(c) < WALL_C + R) {
            c = Math.signum(c) * (WALL_C - R);
            vc = -vc * 0.5;
        }
        if (a > BOARD_A - R && y > 1.0 && y < 3.0 && Math.abs(c) < 0.5 && va > 0) {
            a = BOARD_A - R;
            va = -va * 0.55;
            evBoard = touchedBoard = true;
        }
    }

    /** The ring is a thin torus: the ball bounces off the nearest point of it. */
    private void rim(double ringC) {
        double da = a - RING_A, dc = c - ringC, rho = StrictMath.sqrt(da * da + dc * dc);
        if (rho < 1e-9) {
            return;
        }
        double pa = RING_A + da / rho * RING_R, pc = ringC + dc / rho * RING_R;
        double na = a - pa, ny = y - RING_Y, nc = c - pc, d = StrictMath.sqrt(na * na + ny * ny + nc * nc);
        if (d >= R + TUBE || d < 1e-9) {
            return;
        }
        na /= d;
        ny /= d;
        nc /= d;
        a = pa + na * (R + TUBE);
        y = RING_Y + ny * (R + TUBE);
        c = pc + nc * (R + TUBE);
        double rel = va * na + vy * ny + vc * nc;
        if (rel < 0) {
            va -= 1.5 * rel * na;
            vy -= 1.5 * rel * ny;
            vc -= 1.5 * rel * nc;
            evRim = touchedRim = true;
        }
    }

    /** Floor contacts: bounce, then roll back down the sloped cabinet toward the player. */
    private void landing() {
        double f = floor(a, c);
        if (y - R >= f) {
            return;
        }
        if (y - R < f - 0.1 && f > 0.0 && va > 0) {
            a = (a >= 1.5 ? 1.5 : 0.5) - 1e-3;
            va = -va * 0.4;
            return;
        }
        y = f + R;
        if (vy < -0.03) {
            evFloor = true;
        }
        if (!floored) {
            floored = evFirstFloor = true;
        }
        vy = -vy * 0.45;
        va = va * 0.92 - (f > 0.0 ? 0.006 : 0.0);
        vc *= 0.9;
    }
}
