package com.example.arcade;

import java.util.Arrays;
import java.util.Random;

/**
 * Ball and pin physics on the bowling lane, one step per tick. Lane coordinates: {@code a} along the
 * lane from the back edge of the START cell (foul line at 1.0), {@code c} to the right. Seeded, so the
 * server's verdict and the client's replay of the same throw agree.
 */
public final class BowlingSim {
    /** A release: start offset, angle (rad), speed (blocks/s) and spin (hook, -1..1). */
    public record Throw(double startC, double angle, double speed, double spin) {
        /** Keeps the throw on the lane and within ±9°, 2.4..5.6 blocks/s and full spin. */
        public Throw clamp() {
            double max = StrictMath.toRadians(9.0);
            return new Throw(lim(startC, BALL_GUTTER - BALL_R), Math.max(-max, Math.min(max, angle)),
                    Math.max(2.4, Math.min(5.6, speed)), lim(spin, 1.0));
        }
    }

    /** Pin masks after the throw, whether the ball dropped in the gutter, first pin contact and length. */
    public record Result(int knocked, int standing, boolean gutter, int hitTick, int ticks) {}

    public static final double[] RACK_A = new double[10], RACK_C = new double[10];
    private static final double FOUL = 1.0, HEAD = 5.26, PIT = 6.02, BALL_GUTTER = 0.375, PIN_GUTTER = 0.395;
    private static final double BALL_R = 0.075, PIN_R = 0.05, LIE_R = 0.07, HOOK = 0.0009, KNOCK = 0.015;
    private static final int MAX_TICKS = 240, FRAME = 53, SUB = 4;

    static {
        int p = 0;
        for (int r = 0; r < 4; r++) {
            for (int k = 0; k <= r; k++, p++) {
                RACK_A[p] = HEAD + r * 0.18;
                RACK_C[p] = (k - r / 2.0) * 0.21;
            }
        }
    }

    private final Random rnd;
    private final double spin;
    public double ba, bc;
    public boolean ballGone, gutter;
    private double bva, bvc, roll;
    private final double[] pa = new double[10], pc = new double[10], pva = new double[10], pvc = new double[10];
    private final double[] lie = new double[10], wobble = new double[10];
    /** 0 up, 1 down on the deck, 2 down in a gutter, 3 gone (in the pit or not racked). */
    private final int[] state = new int[10];
    private int tick, hitTick = -1;
    private float[] frames;
    private int frameCount;

    public BowlingSim(int rack, Throw t, long seed, boolean record) {
        this.rnd = new Random(seed);
        this.spin = t.spin();
        ba = FOUL;
        bc = t.startC();
        double v = t.speed() / 20.0;
        bva = v * StrictMath.cos(t.angle());
        bvc = v * StrictMath.sin(t.angle());
        for (int p = 0; p < 10; p++) {
            pa[p] = RACK_A[p];
            pc[p] = RACK_C[p];
            state[p] = (rack & (1 << p)) != 0 ? 0 : 3;
        }
        if (record) {
            frames = new float[FRAME * 64];
            frame();
        }
    }

    /** Simulates the throw at the given rack until every pin has settled. */
    public static Result run(int rack, Throw t, long seed) {
        BowlingSim sim = new BowlingSim(rack, t, seed, false);
        while (!sim.settled() && sim.tick < MAX_TICKS) {
            sim.step();
        }
        int standing = 0;
        for (int p = 0; p < 10; p++) {
            standing |= sim.state[p] == 0 ? 1 << p : 0;
        }
        return new Result(rack & ~standing, standing & rack, sim.gutter, sim.hitTick, sim.tick);
    }

    /** Head pin down and the pins left standing are not one connected group. */
    public static boolean isSplit(int standingMask) {
        if ((standingMask & 1) != 0 || Integer.bitCount(standingMask) < 2) {
            return false;
        }
        int seen = Integer.lowestOneBit(standingMask), grown;
        do {
            grown = seen;
            for (int p = 0; p < 10; p++) {
                for (int q = 0; q < 10; q++) {
                    if ((seen & 1 << q) != 0 && (standingMask & 1 << p) != 0
                            && StrictMath.hypot(RACK_A[p] - RACK_A[q], RACK_C[p] - RACK_C[q]) < 0.25) {
                        seen |= 1 << p;
                    }
                }
            }
        } while (seen != grown);
        return seen != standingMask;
    }

    private static double lim(double v, double max) {
        return Math.max(-max, Math.min(max, v));
    }

    private boolean settled() {
        for (int p = 0; p < 10; p++) {
            if (pva[p] != 0.0 || pvc[p] != 0.0 || wobble[p] > 0.0) {
                return false;
            }
        }
        return ballGone;
    }

    // ── Stepping ──

    public void step() {
        tick++;
        if (!ballGone) {
            if (!gutter) {
                bvc += spin * HOOK * Math.max(0.0, Math.min(1.0, (ba - FOUL) / 4.0));
            }
            roll += StrictMath.hypot(bva, bvc) / BALL_R;
        }
        for (int i = 0; i < SUB; i++) {
            if (!ballGone) {
                ba += bva / SUB;
                bc += bvc / SUB;
                if (!gutter && Math.abs(bc) > BALL_GUTTER) {
                    gutter = true;
                    bc = Math.signum(bc) * 0.44;
                    bvc = 0.0;
                }
                ballGone = ba > PIT;
                for (int p = 0; p < 10 && !gutter && !ballGone; p++) {
                    if (state[p] < 2) {
                        ballHit(p);
                    }
                }
            }
            for (int p = 0; p < 10; p++) {
                if (state[p] == 1 || state[p] == 2) {
                    pa[p] += pva[p] / SUB;
                    pc[p] += pvc[p] / SUB;
                    if (state[p] == 1 && Math.abs(pc[p]) > PIN_GUTTER) {
                        state[p] = 2;
                        pvc[p] = 0.0;
                    }
                    if (pa[p] > PIT) {
                        state[p] = 3;
                    }
                }
            }
            for (int p = 0; p < 10; p++) {
                for (int q = 0; q < 10; q++) {
                    if (p != q && state[p] == 1 && state[q] < 2) {
                        pinHit(p, q);
                    }
                }
            }
        }
        for (int p = 0; p < 10; p++) {
            wobble[p] = wobble[p] < 0.02 ? 0.0 : wobble[p] * 0.85;
            pva[p] *= 0.88;
            pvc[p] *= 0.88;
            if (state[p] == 3 || StrictMath.hypot(pva[p], pvc[p]) < 0.002) {
                pva[p] = 0.0;
                pvc[p] = 0.0;
            }
        }
        if (frames != null) {
            frame();
        }
    }

    /** The ball meets pin p: the heavy ball barely slows, the pin flies off. */
    private void ballHit(int p) {
        double dx = pa[p] - ba, dy = pc[p] - bc, d = StrictMath.hypot(dx, dy);
        double reach = BALL_R + (state[p] == 0 ? PIN_R : LIE_R);
        if (d >= reach || d < 1e-9) {
            return;
        }
        double nx = dx / d, ny = dy / d;
        double rel = (bva - pva[p]) * nx + (bvc - pvc[p]) * ny;
        if (rel <= 0.0) {
            return;
        }
        if (hitTick < 0) {
            hitTick = tick;
        }
        double j = 1.6 * rel / (1.0 / 6.0 + 1.0 / 1.5);
        bva -= j / 6.0 * nx;
        bvc -= j / 6.0 * ny;
        pa[p] = ba + nx * reach;
        pc[p] = bc + ny * reach;
        push(p, nx, ny, j / 1.5);
    }

    /** A sliding pin p meets pin q (equal masses). */
    private void pinHit(int p, int q) {
        double dx = pa[q] - pa[p], dy = pc[q] - pc[p], d = StrictMath.hypot(dx, dy);
        double reach = LIE_R + (state[q] == 0 ? PIN_R : LIE_R);
        if (d >= reach || d < 1e-9) {
            return;
        }
        double nx = dx / d, ny = dy / d;
        double rel = (pva[p] - pva[q]) * nx + (pvc[p] - pvc[q]) * ny;
        if (rel <= 0.0) {
            return;
        }
        double j = 0.75 * rel;
        pva[p] -= j * nx;
        pvc[p] -= j * ny;
        pa[q] = pa[p] + nx * reach;
        pc[q] = pc[p] + ny * reach;
        push(q, nx, ny, j);
    }

    /** Gives pin p speed dv along (nx, ny), scattered a little; a standing pin falls or wobbles. */
    private void push(int p, double nx, double ny, double dv) {
        double turn = (rnd.nextDouble() - 0.5) * 0.5, cos = StrictMath.cos(turn), sin = StrictMath.sin(turn);
        double ux = nx * cos - ny * sin, uy = nx * sin + ny * cos;
        if (state[p] == 0) {
            double k = dv / KNOCK;
            if (k < 1.0 && rnd.nextDouble() >= k * k) {
                wobble[p] = Math.max(wobble[p], k);
                return;
            }
            state[p] = 1;
            lie[p] = StrictMath.atan2(uy, ux) + (rnd.nextDouble() - 0.5) * 0.6;
        }
        pva[p] += ux * dv;
        pvc[p] += uy * dv;
    }

    // ── Recording ──

    private void frame() {
        if ((frameCount + 1) * FRAME > frames.length) {
            frames = Arrays.copyOf(frames, frames.length * 2);
        }
        int o = frameCount++ * FRAME;
        frames[o] = (float) ba;
        frames[o + 1] = (float) bc;
        frames[o + 2] = ballGone ? -1.0F : (float) roll;
        for (int p = 0; p < 10; p++, o += 5) {
            frames[o + 3] = (float) pa[p];
            frames[o + 4] = (float) pc[p];
            frames[o + 5] = state[p];
            frames[o + 6] = (float) lie[p];
            frames[o + 7] = (float) wobble[p];
        }
    }

    /** Recorded frames, 53 floats each: ball a, c, roll (negative once gone), then a, c, state, lie, wobble per pin. */
    public float[] frames() {
        return frames == null ? new float[0] : Arrays.copyOf(frames, frameCount * FRAME);
    }

    public int frameCount() {
        return frameCount;
    }
}
