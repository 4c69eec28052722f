package com.example.arcade;

/**
 * Pig Rush: four racers, three laps, 20 steps a second. Racer 0 is the player, 1-3 are seeded riders
 * (3 replays the record holder's inputs when there is a ghost). Distances are in road units along the
 * track ({@code z}, never wrapped) and road half-widths across ({@code x}); speeds are per step. The
 * client runs it live and the server replays the recorded inputs, so it is bit-exact: own PRNG, no
 * library maths.
 */
public final class RaceSim {
    public static final Track[] TRACKS = {Track.build(0, 100, 0.9), Track.build(1, 110, 0.85)};
    public static final int LAPS = 3, MAX_TICKS = 4800;
    private static final double CENT = 0.012, STEER = 0.055, RIDER_W = 0.15;

    public final Track track;
    public int tick;
    public final double[] z = new double[4], x = new double[4], v = new double[4], stamina = new double[4];
    /** Finish time in (fractional) ticks. */
    public final double[] finishTime = new double[4];
    public final boolean[] finished = new boolean[4], boosting = new boolean[4];
    /** Last obstacle hit (0 mud, 1 hay, 2 cactus, 3 bubble, 4 magma) and last pickup per racer. */
    public final int[] hitTick = new int[4], hitKind = new int[4], pickupTick = new int[4];
    private final int[][] taken;
    private final byte[] ghost;
    private final Rng rng;
    private final double[] top = {1.0, 1.0, 1.0, 1.0}, lane = new double[4], boostAt = new double[4];
    private final boolean[] aiBoost = new boolean[4];
    private final int[] careless = new int[4];
    private int finishTick = -1;
    private double lapStart, bestLap = Double.MAX_VALUE;

    public RaceSim(int track, long seed, byte[] ghost) {
        this.track = TRACKS[Math.max(0, Math.min(TRACKS.length - 1, track))];
        this.ghost = ghost == null ? new byte[0] : ghost;
        this.rng = new Rng(seed);
        this.taken = new int[4][this.track.pickups.length];
        double[][] grid = {{0.0, 0.0}, {-0.55, 1.0}, {0.55, 1.0}, {hasGhost() ? 0.0 : -0.55, 0.0}};
        for (int r = 0; r < 4; r++) {
            x[r] = grid[r][0];
            z[r] = grid[r][1];
            stamina[r] = 100.0;
            hitTick[r] = -1000;
            pickupTick[r] = -1000;
            java.util.Arrays.fill(taken[r], -100_000);
            if (r > 0 && !(r == 3 && hasGhost())) {
                top[r] = 0.9 + rng.next01() * 0.08;
                lane[r] = x[r];
                boostAt[r] = 50.0 + rng.next01() * 45.0;
            }
        }
    }

    public boolean hasGhost() {
        return ghost.length > 0;
    }

    // ── Stepping ──

    /** One step with the player's input: 1 left, 2 right, 4 boost. */
    public void step(int input) {
        for (int r = 0; r < 4; r++) {
            int in = r == 0 ? input : r == 3 && hasGhost() ? (tick < ghost.length ? ghost[tick] : 0) : ai(r);
            move(r, in & 7);
        }
        tick++;
    }

    private void move(int r, int in) {
        double vmax = track.vmax * top[r];
        boosting[r] = (in & 4) != 0 && stamina[r] > 0.0;
        double target = vmax * (boosting[r] ? 1.4 : 1.0) * (Math.abs(x[r]) > 1.0 ? 0.55 : 1.0);
        v[r] += Math.max(-0.03, Math.min(0.012, target - v[r]));
        stamina[r] = boosting[r] ? Math.max(0.0, stamina[r] - 0.9) : Math.min(100.0, stamina[r] + 0.08);
        int steer = ((in & 2) != 0 ? 1 : 0) - ((in & 1) != 0 ? 1 : 0);
        double z0 = z[r];
        x[r] += steer * STEER * (0.5 + 0.5 * Math.min(1.0, v[r] / track.vmax)) - track.curveAt(z0) * v[r] * CENT;
        x[r] = Math.max(-1.8, Math.min(1.8, x[r]));
        z[r] += v[r];
        for (Obstacle o : track.obstacles) {
            if (passed(z0, z[r], o.z()) && Math.abs(x[r] - o.x()) < o.halfW() + RIDER_W && tick - hitTick[r] > 10
                    && (o.kind() != 3 || Track.bubbleUp(o, tick))) {
                hitTick[r] = tick;
                hitKind[r] = o.kind();
                v[r] *= o.kind() == 0 ? 0.6 : o.kind() == 2 ? 0.4 : 0.5;
                stamina[r] = Math.max(0.0, stamina[r] - (o.kind() == 2 || o.kind() == 3 ? 15.0 : 0.0));
                if (o.kind() == 1) {
                    x[r] += x[r] < o.x() ? -0.25 : 0.25;
                }
            }
        }
        for (int k = 0; k < track.pickups.length; k++) {
            Pickup p = track.pickups[k];
            if (pickupAvailable(r, k) && passed(z0, z[r], p.z()) && Math.abs(x[r] - p.x()) < 0.3) {
                taken[r][k] = tick;
                pickupTick[r] = tick;
                stamina[r] = Math.min(100.0, stamina[r] + 35.0);
            }
        }
        double len = track.length;
        int lap0 = (int) Math.floor(z0 / len), lap1 = (int) Math.floor(z[r] / len);
        if (lap1 > lap0 && lap1 <= LAPS && !finished[r]) {
            double t = tick + (lap1 * len - z0) / (z[r] - z0);
            if (r == 0) {
                bestLap = Math.min(bestLap, t - lapStart);
                lapStart = t;
            }
            if (lap1 == LAPS) {
                finished[r] = true;
                finishTime[r] = t;
                if (r == 0) {
                    finishTick = tick + 1;
                }
            }
        }
    }

    /** Whether a racer moving from z0 to z1 crossed point p of the lap (p + k·length). */
    private boolean passed(double z0, double z1, double p) {
        return Math.floor((z1 - p) / track.length) > Math.floor((z0 - p) / track.length);
    }

    /** A seeded rider: holds its line, dodges what it sees ahead unless careless, boosts on its own terms. */
    private int ai(int r) {
        if (rng.next01() < (1.0 - top[r]) * 0.02) {
            careless[r] = tick + 20;
        }
        if (tick % 80 == 0) {
            lane[r] = Math.max(-0.6, Math.min(0.6, lane[r] + (rng.next01() - 0.5) * 0.4));
        }
        double want = lane[r];
        for (Obstacle o : track.obstacles) {
            double ahead = track.wrap(o.z() - z[r]);
            if (tick >= careless[r] && ahead > 1.0 && ahead < 14.0 && Math.abs(want - o.x()) < o.halfW() + 0.35) {
                double side = o.x() > 0 ? -1.0 : 1.0;
                want = o.x() + side * (o.halfW() + 0.45);
            }
        }
        double drift = x[r] - track.curveAt(z[r]) * v[r] * CENT;
        int in = drift < want - 0.04 ? 2 : drift > want + 0.04 ? 1 : 0;
        if (stamina[r] > boostAt[r] && Math.abs(track.curveAt(z[r])) < 2) {
            aiBoost[r] = true;
        } else if (stamina[r] < 10.0) {
            aiBoost[r] = false;
        }
        return in | (aiBoost[r] ? 4 : 0);
    }

    // ── Standings ──

    /** Current lap, 1-based (LAPS + 1 once past the line for the last time). */
    public int lap(int r) {
        return 1 + (int) Math.floor(z[r] / track.length);
    }

    /** Race position 1..4: finishers by time, then by distance. */
    public int position(int r) {
        int ahead = 0;
        for (int o = 0; o < 4; o++) {
            if (o != r && (finished[o] ? !finished[r] || finishTime[o] < finishTime[r] || finishTime[o] == finishTime[r] && o < r
                    : !finished[r] && (z[o] > z[r] || z[o] == z[r] && o < r))) {
                ahead++;
            }
        }
        return ahead + 1;
    }

    public boolean pickupAvailable(int r, int k) {
        return tick - taken[r][k] >= 200;
    }

    /** The player's race as it stands. */
    public Result result() {
        boolean done = finished[0];
        return new Result(done, done ? finishTick : tick, position(0), cs(done ? finishTime[0] : tick),
                bestLap == Double.MAX_VALUE ? 0 : cs(bestLap));
    }

    /** Replays recorded inputs, stopping at the player's finish. */
    public static Result replay(int track, long seed, byte[] ghost, byte[] inputs) {
        RaceSim sim = new RaceSim(track, seed, ghost);
        for (int i = 0; i < inputs.length && i < MAX_TICKS && !sim.finished[0]; i++) {
            sim.step(inputs[i]);
        }
        return sim.result();
    }

    /** The player's race: whether finished, steps taken, place, time and best lap in centiseconds. */
    public record Result(boolean finished, int ticks, int place, int timeCs, int bestLapCs) {}

    /** Ticks to centiseconds. */
    public static int cs(double ticks) {
        return (int) Math.round(ticks * 5.0);
    }

    // ── Road drawing helpers ──

    /** Road-centre x at depths 0..draw ahead of camZ, bending with the curves. */
    public static double[] roadOffsets(Track t, double camZ, int draw, double curveK) {
        double[] off = new double[draw + 1];
        double dx = 0.0;
        for (int i = 1; i <= draw; i++) {
            dx += t.curveAt(camZ + i - 1) * curveK;
            off[i] = off[i - 1] + dx;
        }
        return off;
    }

    /** Road-centre offset at a fractional depth. */
    public static double offsetAt(double[] off, double z) {
        if (z <= 0.0) {
            return off[0];
        }
        int i = (int) z;
        return i >= off.length - 1 ? off[off.length - 1] : off[i] + (off[i + 1] - off[i]) * (z - i);
    }

    // ── Tracks ──

    /** Something to avoid: at z (0..length), x in half-widths, of half-width halfW; phase for bubbles. */
    public record Obstacle(double z, double x, double halfW, int kind, int phase) {}

    /** A stamina refill. */
    public record Pickup(double z, double x) {}

    /** A looping course: curve per 4-unit segment, obstacles and pickups. */
    public static final class Track {
        public final double length, vmax;
        public final double[] curve;
        public final Obstacle[] obstacles;
        public final Pickup[] pickups;

        private Track(double vmax, double[] curve, Obstacle[] obstacles, Pickup[] pickups) {
            this.length = curve.length * 4.0;
            this.vmax = vmax;
            this.curve = curve;
            this.obstacles = obstacles;
            this.pickups = pickups;
        }

        /** Lays out a course from a fixed seed: bends with eased ends, obstacles of the track's kinds, four refills. */
        static Track build(int id, int segments, double vmax) {
            Rng g = new Rng(0x5EED_0000L + id);
            double[] curve = new double[segments];
            int[] bends = id == 0 ? new int[] {0, 0, 1, -1, 2, -2, 3, -3} : new int[] {0, 2, -2, 3, -3, 4, -4};
            for (int s = 8; s < segments - 6; ) {
                int len = Math.min(6 + g.nextInt(10), segments - 6 - s);
                double k = bends[g.nextInt(bends.length)];
                for (int i = 0; i < len; i++) {
                    curve[s + i] = k * Math.min(1.0, Math.min(i + 1, len - i) / 3.0);
                }
                s += len;
            }
            double length = segments * 4.0;
            java.util.List<Obstacle> obstacles = new java.util.ArrayList<>();
            for (double oz = 40.0; oz < length - 30.0; oz += 18.0 + g.nextInt(14)) {
                int kind = id == 0 ? g.nextInt(3) : 3 + g.nextInt(2);
                obstacles.add(new Obstacle(oz, (g.next01() - 0.5) * 1.4, 0.18 + g.next01() * 0.12, kind, g.nextInt(50)));
            }
            Pickup[] pickups = new Pickup[4];
            for (int k = 0; k < 4; k++) {
                pickups[k] = new Pickup(length * (k + 0.5) / 4.0 + 9.0, (g.next01() - 0.5) * 1.2);
            }
            return new Track(vmax, curve, obstacles.toArray(new Obstacle[0]), pickups);
        }

        /** Position within one lap. */
        public double wrap(double z) {
            double w = z % length;
            return w < 0.0 ? w + length : w;
        }

        public double curveAt(double z) {
            return curve[Math.min(curve.length - 1, (int) (wrap(z) / 4.0))];
        }

        /** Lava bubbles are up for 20 of every 50 ticks. */
        public static boolean bubbleUp(Obstacle o, int tick) {
            return Math.floorMod(tick + o.phase(), 50) < 20;
        }
    }

    /** SplitMix64: the same numbers on every machine. */
    private static final class Rng {
        private long s;

        Rng(long seed) {
            s = seed;
        }

        long next() {
            long z = s += 0x9E3779B97F4A7C15L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        double next01() {
            return (next() >>> 11) * 0x1.0p-53;
        }

        int nextInt(int n) {
            return (int) ((next() >>> 33) % n);
        }
    }
}
