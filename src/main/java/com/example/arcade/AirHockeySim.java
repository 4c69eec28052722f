package com.example.arcade;

import java.util.Random;

/**
 * Air-hockey table physics in table-local blocks: x across (+ = right of the facing), z along the
 * facing; side 0 (red) defends z = -1.375, side 1 (blue) z = +1.375. Velocities are per tick.
 */
public final class AirHockeySim {
    /** CPU skill: ticks between looks at the puck, lateral aim noise and mallet speed cap per tick. */
    public record AiParams(int reactionTicks, double aimError, double maxSpeed) {}

    /** Table tuning: puck speed cap per tick, speed kept per tick, and speed kept off a rail. */
    public record Physics(double maxPuckSpeed, double friction, double wallBounce) {}

    private static final double HALF_W = 0.875, HALF_L = 1.375, MOUTH = 0.29, PUCK_R = 0.08, MALLET_R = 0.11;
    private static final int SUB = 4;

    private final Physics phys;
    public double px, pz, vx, vz;
    public final double[] mx = new double[2], mz = new double[2];
    /** Contacts and strongest mallet impact speed of the last step. */
    public int malletHits, wallHits;
    public double hitStrength;

    public AirHockeySim(Physics p) {
        this.phys = p;
        resetMallets();
    }

    public static double sign(int side) {
        return side == 0 ? -1.0 : 1.0;
    }

    /** Resting z of a side's mallet. */
    public static double home(int side) {
        return sign(side) * (HALF_L - 0.3);
    }

    public static double clampX(double x) {
        return Math.max(-(HALF_W - MALLET_R), Math.min(HALF_W - MALLET_R, x));
    }

    /** Keeps a mallet in its own half and off the end rail. */
    public static double clampZ(int side, double z) {
        double near = MALLET_R, far = HALF_L - MALLET_R;
        return side == 0 ? Math.max(-far, Math.min(-near, z)) : Math.max(near, Math.min(far, z));
    }

    public void resetMallets() {
        for (int s = 0; s < 2; s++) {
            mx[s] = 0.0;
            mz[s] = home(s);
        }
    }

    /** Puck at rest in the given side's half. */
    public void serve(int side) {
        px = 0.0;
        pz = sign(side) * 0.45;
        vx = 0.0;
        vz = 0.0;
    }

    /** The opening push from the centre spot toward a random end. */
    public void faceOff(Random r) {
        vx = (r.nextDouble() - 0.5) * 0.08;
        vz = (r.nextBoolean() ? 1.0 : -1.0) * (0.03 + r.nextDouble() * 0.02);
    }

    /** Moves the mallets toward their targets and, if live, the puck; returns the scoring side or -1. */
    public int step(double[] tx, double[] tz, double[] maxSpeed, boolean live) {
        malletHits = 0;
        wallHits = 0;
        hitStrength = 0.0;
        double[] mvx = new double[2], mvz = new double[2];
        for (int i = 0; i < SUB; i++) {
            for (int s = 0; s < 2; s++) {
                double dx = clampX(tx[s]) - mx[s], dz = clampZ(s, tz[s]) - mz[s];
                double d = Math.sqrt(dx * dx + dz * dz), max = maxSpeed[s] / SUB;
                if (d > max) {
                    dx *= max / d;
                    dz *= max / d;
                }
                mx[s] += dx;
                mz[s] += dz;
                mvx[s] = dx * SUB;
                mvz[s] = dz * SUB;
            }
            if (!live) {
                continue;
            }
            px += vx / SUB;
            pz += vz / SUB;
            if (Math.abs(px) > HALF_W - PUCK_R) {
                px = Math.signum(px) * (HALF_W - PUCK_R);
                vx = -vx * phys.wallBounce();
                wallHits++;
            }
            if (Math.abs(pz) > HALF_L - PUCK_R && Math.abs(px) > MOUTH - PUCK_R * 0.5) {
                pz = Math.signum(pz) * (HALF_L - PUCK_R);
                vz = -vz * phys.wallBounce();
                wallHits++;
            }
            if (Math.abs(pz) > HALF_L) {
                return pz < 0 ? 1 : 0;
            }
            for (int s = 0; s < 2; s++) {
                hit(s, mvx[s], mvz[s]);
            }
        }
        if (live) {
            vx *= phys.friction();
            vz *= phys.friction();
        }
        return -1;
    }

    /** Mallet s against the puck: push the puck out and bounce it off the moving mallet. */
    private void hit(int s, double mvx, double mvz) {
        double dx = px - mx[s], dz = pz - mz[s];
        double d = Math.sqrt(dx * dx + dz * dz), min = PUCK_R + MALLET_R;
        if (d >= min || d < 1e-9) {
            return;
        }
        double nx = dx / d, nz = dz / d;
        px = mx[s] + nx * min;
        pz = mz[s] + nz * min;
        double rel = (vx - mvx) * nx + (vz - mvz) * nz;
        if (rel < 0.0) {
            vx -= 1.9 * rel * nx;
            vz -= 1.9 * rel * nz;
            hitStrength = Math.max(hitStrength, -rel);
            malletHits++;
        }
        double v = Math.sqrt(vx * vx + vz * vz), cap = phys.maxPuckSpeed();
        if (v > cap) {
            vx *= cap / v;
            vz *= cap / v;
        }
    }

    /** Puck position after dtTicks of rail-bouncing motion, for drawing between samples. */
    public static double[] predict(double px, double pz, double vx, double vz, double dtTicks) {
        return new double[] {fold(px + vx * dtTicks, HALF_W - PUCK_R), fold(pz + vz * dtTicks, HALF_L - PUCK_R)};
    }

    /** Reflects v back into [-lim, lim] as many times as it ran past the rails. */
    private static double fold(double v, double lim) {
        double u = ((v + lim) % (4 * lim) + 4 * lim) % (4 * lim);
        return (u > 2 * lim ? 4 * lim - u : u) - lim;
    }

    /**
     * Where a CPU mallet heads: it strikes a slow puck in its own half (straight at the goal, or a
     * bank shot off a rail when {@code shot} is high) and otherwise guards the line to its goal.
     */
    public static double[] aiTarget(int side, AiParams ai, double seenX, double seenZ, double seenVX, double seenVZ,
                                    double malletX, double malletZ, double noise, double shot) {
        double sg = sign(side);
        double[] p = predict(seenX, seenZ, seenVX, seenVZ, Math.min(8, ai.reactionTicks()));
        double speed = Math.sqrt(seenVX * seenVX + seenVZ * seenVZ);
        double x, z;
        if (p[1] * sg > 0.0 && (speed < 0.06 || seenVZ * sg < 0.0)) {
            double aimX = shot < 0.6 ? 0.0 : (shot < 0.8 ? 2 : -2) * HALF_W;
            double dx = aimX - p[0], dz = -sg * HALF_L - p[1];
            double d = Math.sqrt(dx * dx + dz * dz);
            dx /= d;
            dz /= d;
            boolean behind = (p[0] - malletX) * dx + (p[1] - malletZ) * dz > 0.0;
            double reach = behind ? -0.1 : PUCK_R + MALLET_R + 0.05;
            x = p[0] - dx * reach + noise;
            z = p[1] - dz * reach;
        } else {
            z = sg * (HALF_L - 0.25);
            x = seenX * 0.5;
            if (seenVZ * sg > 1e-4) {
                double t = Math.min(40.0, (z - seenZ) / seenVZ);
                x = predict(seenX, seenZ, seenVX, seenVZ, t)[0];
            }
            x += noise;
        }
        return new double[] {clampX(x), clampZ(side, z)};
    }
}
