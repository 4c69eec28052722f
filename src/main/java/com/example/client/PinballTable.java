/*
 * Runs a pinball game as a fixed-step simulation at 720 steps a second. advance splits elapsed
 * time into steps. Each step updates timers and flippers, moves every ball through walls, gates,
 * targets, slings, bumpers and flippers, then checks position triggers that feed the rule methods.
 * Input arrives through setFlipper, setPlunger and nudge, and results leave as public fields and
 * as Event records appended to events. A ball leaves play by capture into the portal or ramp,
 * riding a path for a fixed time, or by drain, which relaunches it under ball save or, once none
 * remain, queues bonus lines for countBonus before the next ball is served.
 */
package com.example.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Creeper pinball table: fixed-step ball physics in the 220×415 playfield and the game rules (lanes, ore
 * targets, orbits, portal locks, minecart ramp, multiball, jackpots, frenzy, extra ball, bonus, tilt, three balls).
 * Jackpots are never doubled and stay within what PinballRules accepts.
 */
@Environment(EnvType.CLIENT)
public final class PinballTable {
    /** What the screen reacts to. */
    public enum EventType {
        /**
         * Events are only appended by the table; whoever reads events must clear it.
         */
        BUMPER, SLING, FLIP, LANE, LANES_DONE, DROP, BANK, SPIN, ORBIT, RAMP, PORTAL, LOCK_LIT, LOCK, MULTIBALL,
        MULTIBALL_END, JACKPOT, SUPER_LIT, SUPER_JACKPOT, FRENZY_LIT, FRENZY, FRENZY_END, EXTRA_LIT, EXTRA_BALL,
        SHOOT_AGAIN, BEACON, COMBO, INLANE, OUTLANE, DRAIN, SAVED, TILT_WARN, TILT, BONUS_LINE, BALL_END, GAME_OVER,
        PLUNGE, SKILL, HIT, NUDGE, NEW_BALL, TRANSIT_OUT
    }

    /** One table event; value is the points scored, or the index/number the type names. */
    public record Event(EventType type, float x, float y, long value) {}

    /**
     * A bumper; id indexes bumperFlash.
     */
    public record Circle(int id, float x, float y, float r) {}

    /** A wall from (x0,y0) to (x1,y1); gates and drop targets block balls from one side only. */
    public record Segment(float x0, float y0, float x1, float y1) {}

    /** A ball; transit 1 = inside the portal, 2 = on the minecart ramp, transitT seconds along it. */
    public static final class Ball {
        /**
         * Engine units and units per second; y grows down the table.
         */
        public float x, y, vx, vy;
        public int transit;
        public float transitT;
        /**
         * Seconds spent nearly still, read by unstick.
         */
        private float still;

        Ball(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** A flipper turning about (px,py); side +1 points right (left flipper), -1 left. */
    public static final class Flipper {
        public final float px, py, side;
        /**
         * Radians; UP is negative, so a raised flipper's tip sits above its pivot because y grows
         * downward.
         */
        public float angle = REST;
        public boolean held;
        /**
         * Keeps the flipper rising to UP after an early release, so a very short tap still makes a
         * full stroke.
         */
        private boolean latch;
        /**
         * Angular speed of the last move; hit uses it to give the ball the flipper's surface
         * velocity.
         */
        private float omega;

        Flipper(float px, float py, float side) {
            this.px = px;
            this.py = py;
            this.side = side;
        }

        public float tipX() {
            return px + side * (float) Math.cos(angle) * LEN;
        }

        public float tipY() {
            return py + (float) Math.sin(angle) * LEN;
        }

        /**
         * Moves toward UP while held or latched, and never when dead (tilted), at up to 30 rad/s;
         * it falls back to REST at up to 16 rad/s. Example: the 1.04 rad stroke at 30/720 rad per
         * step takes 25 steps, about 35 ms.
         */
        void move(boolean dead) {
            float target = (held || latch) && !dead ? UP : REST;
            float d = target - angle, max = (d < 0 ? 30f : 16f) * STEP;
            float next = Math.abs(d) <= max ? target : angle + Math.signum(d) * max;
            omega = (next - angle) / STEP;
            angle = next;
            if (angle == UP) latch = false;
        }
    }

    // ── Geometry ──
    static final float STEP = 1f / 720f, LEN = 33f, REST = 0.52f, UP = -0.52f;
    /**
     * R is the ball radius and G the downward acceleration per second squared; PLUNGER_Y is the
     * plunger lane floor and DRAIN_Y the line below which a ball drains.
     */
    private static final float R = 6f, G = 700f, MAX_SPEED = 1500f, PLUNGER_Y = 390f, DRAIN_Y = 404f;
    /** Plain walls: outer walls, the top arch, orbit and plunger lanes, pockets, lane guides, inlanes, slings' backs. */
    public static final List<Segment> WALLS = new ArrayList<>();
    /** Sling kicker faces, left and right. */
    public static final Segment[] SLINGS = {new Segment(44, 280, 60, 330), new Segment(158, 280, 142, 330)};
    /** One-way gates: the top of the plunger lane, and the foot of each orbit lane (they turn returning balls inward). */
    public static final Segment[] GATES = {new Segment(195, 134, 211, 120), new Segment(6, 252, 30, 272),
            new Segment(172, 272, 196, 252)};
    /**
     * Polylines walked by transitPath: the portal ends near the top centre at (101, 76), and the
     * ramp at (32, 306), above the left inlane.
     */
    private static final float[][] PORTAL_PATH = {{38, 184}, {38, 150}, {52, 116}, {76, 88}, {101, 76}};
    private static final float[][] RAMP_PATH = {{164, 186}, {164, 140}, {152, 104}, {128, 86}, {82, 86}, {56, 102},
            {36, 130}, {28, 170}, {28, 250}, {30, 286}, {32, 306}};

    static {
        // Four numbers per wall: x0, y0, x1, y1.
        float[] w = {6, 110, 6, 415, 211, 110, 211, 415, 195, 134, 195, 415, 28, 120, 28, 246, 174, 120, 174, 246,
                48, 166, 48, 205, 28, 150, 48, 166, 154, 166, 154, 205, 174, 150, 154, 166,
                59, 36, 59, 62, 87, 36, 87, 62, 115, 36, 115, 62, 143, 36, 143, 62,
                20, 280, 20, 336, 20, 336, 58, 349, 182, 280, 182, 336, 182, 336, 144, 349,
                44, 330, 44, 280, 60, 330, 44, 330, 158, 330, 158, 280, 142, 330, 158, 330};
        for (int i = 0; i < w.length; i += 4) WALLS.add(new Segment(w[i], w[i + 1], w[i + 2], w[i + 3]));
        // Twenty chords of a half circle centred on (108.5, 110) with radius 102.5, from (6, 110)
        // over the top at y 7.5 to (211, 110), joining the two side walls.
        for (int i = 0; i < 20; i++) {
            double a0 = Math.PI * i / 20, a1 = Math.PI * (i + 1) / 20;
            WALLS.add(new Segment((float) (108.5 - 102.5 * Math.cos(a0)), (float) (110 - 102.5 * Math.sin(a0)),
                    (float) (108.5 - 102.5 * Math.cos(a1)), (float) (110 - 102.5 * Math.sin(a1))));
        }
    }

    public final Circle[] bumpers = {new Circle(0, 75, 100, 11), new Circle(1, 127, 100, 11), new Circle(2, 101, 140, 11)};
    /** Ore drop targets at y 228, hit from below. */
    public final Segment[] drops = {new Segment(88, 228, 74, 228), new Segment(108, 228, 94, 228),
            new Segment(128, 228, 114, 228)};
    public final Flipper left = new Flipper(62, 356, 1), right = new Flipper(140, 356, -1);

    // ── State read by the screen ──
    public long score;
    public int jackpots;
    public boolean gameOver;
    public float time;
    public final List<Event> events = new ArrayList<>();
    public final List<Ball> balls = new ArrayList<>();
    public int ball = 1, extraBalls, extraAwarded;
    public boolean extraLit;
    public int bonusX = 1;
    public boolean bonusCounting;
    public int bonusShown;
    /** Bonus lines {kind 0 creepers,1 ores,2 ramps,3 orbits,4 spinner,5 TNT lanes,6 multiplier,7 total; count; value each; total}. */
    public final List<long[]> bonusLines = new ArrayList<>();
    public final boolean[] lanes = new boolean[3];
    public int skillLane;
    public float skillUntil;
    public boolean waitingPlunge;
    public int lockLit, locked;
    /** Jackpot lit at [0] the portal, [1] the minecart ramp. */
    public final boolean[] jackpotLit = new boolean[2];
    /**
     * Raised by 50,000 with each super jackpot, up to 300,000.
     */
    public long jackpotValue = 150_000;
    public boolean frenzyLit;
    public float frenzyUntil;
    /**
     * Bumper hits needed to light frenzy; it grows by 10 each time frenzy starts.
     */
    public int frenzyNeed = 20, creeperHits;
    public final boolean[] torches = new boolean[4];
    /** Shot flashes: left orbit, portal, ramp, right orbit. */
    public final float[] shotFlash = new float[4];
    public int combo;
    public float saveUntil;
    /**
     * Tilt meter: each nudge raises it by 1.1 and it drains 0.55 per second.
     */
    public float tilt;
    public boolean tilted;
    /**
     * Plunger pull from 0 to 1, rising 1 per second while held.
     */
    public float pull;
    public float spinAngle, spinVel;
    public final float[] slingFlash = new float[2];
    public final float[] bumperFlash = new float[3];
    public final boolean[] dropDown = new boolean[3];
    public final float[] dropFlash = new float[3];

    // ── Private rule state ──
    private boolean pulling, saveArmed, multi, superReady, frenzyOn, ballEnding;
    private boolean multiballReached, superReached, frenzyReached;
    /**
     * launches counts balls queued for the auto-launcher after a ball save.
     */
    private int launches, rampsTotal;
    /**
     * lastShot starts at -10 so the first shot can never count as a combo; lastHit throttles HIT
     * events.
     */
    private float launchAt, bankAt, ballEndAt, lastShot = -10, lastHit;
    private long frenzyScore;
    /** This ball's bonus counts: creepers, ores, ramps, orbits, spins, TNT lanes. */
    private final int[] counts = new int[6];
    /**
     * Points per counted item, index-aligned with counts.
     */
    private static final long[] BONUS_EACH = {100, 2_500, 5_000, 5_000, 100, 1_000};
    /**
     * Normal of the most recent contact found by hit, read straight after it for the sling kick.
     */
    private float hitNx, hitNy;

    /** A new game: ball 1 waits on the plunger. */
    public PinballTable() {
        serve();
    }

    // ── Input ──
    public void setFlipper(boolean leftSide, boolean down) {
        Flipper f = leftSide ? left : right;
        // FLIP and the latch fire only on the press edge, and not while tilted or after game over;
        // held follows the button either way.
        if (down && !f.held && !tilted && !gameOver) {
            f.latch = true;
            emit(EventType.FLIP, f.px, f.py, 0);
        }
        f.held = down;
    }

    public void setPlunger(boolean pullingNow) {
        // Only a release after a pull launches; every other call just records whether the plunger
        // is pulled. Launch speed is 700 + 360·pull, so a full one-second pull gives 1060 upward.
        if (pullingNow || !pulling || gameOver) {
            pulling = pullingNow && !gameOver;
            return;
        }
        pulling = false;
        float v = 700 + 360 * pull;
        emit(EventType.PLUNGE, 203, PLUNGER_Y, Math.round(pull * 200));
        // Every free ball low in the plunger lane is launched.
        for (Ball b : balls) {
            if (b.transit == 0 && b.x > 195 && b.y > 350) b.vy = -v;
        }
        // The first plunge after a serve opens a 4 s skill shot window and, once per serve, an 8 s
        // ball save.
        if (waitingPlunge) {
            waitingPlunge = false;
            skillUntil = time + 4;
            if (saveArmed) saveUntil = time + 8;
            saveArmed = false;
        }
        pull = 0;
    }

    /** Shoves the table: the balls jump up the table, and the tilt meter rises. */
    public void nudge() {
        if (tilted || gameOver) return;
        for (Ball b : balls) {
            if (b.transit == 0 && b.x < 195) b.vy -= 80;
        }
        tilt += 1.1f;
        emit(EventType.NUDGE, 101, 300, 0);
        // Three nudges in quick succession read 1.1, 2.2 (warning) and 3.3 (tilt); a tilt lasts
        // until countBonus ends the ball.
        if (tilt >= 3.2f) {
            tilted = true;
            emit(EventType.TILT, 101, 200, 0);
        } else if (tilt >= 2f) {
            emit(EventType.TILT_WARN, 101, 200, 0);
        }
    }

    /**
     * Bitmask of milestones reached: 1 multiball, 2 super jackpot, 4 frenzy, 8 an extra ball
     * awarded.
     */
    public int flags() {
        return (multiballReached ? 0x01 : 0) | (superReached ? 0x02 : 0) | (frenzyReached ? 0x04 : 0)
                | (extraAwarded > 0 ? 0x08 : 0);
    }

    public boolean frenzy() {
        return time < frenzyUntil;
    }

    public boolean superLit() {
        return superReady;
    }

    public boolean multiball() {
        return multi;
    }

    /** Where a ball in transit is, u 0..1 along the portal (1) or ramp (2) path. */
    public static float[] transitPath(int transit, float u) {
        // Walks the polyline by arc length, so equal steps in u cover equal distance. u is clamped
        // to 0..1, and the last segment catches any rounding, with its k capped at 1. Example: u 1
        // on the portal gives its end, (101, 76).
        float[][] p = transit == 1 ? PORTAL_PATH : RAMP_PATH;
        float total = 0;
        for (int i = 1; i < p.length; i++) total += dist(p[i - 1], p[i]);
        float want = Math.max(0, Math.min(1, u)) * total;
        for (int i = 1; i < p.length; i++) {
            float d = dist(p[i - 1], p[i]);
            if (want <= d || i == p.length - 1) {
                float k = Math.min(1, want / d);
                return new float[] {p[i - 1][0] + (p[i][0] - p[i - 1][0]) * k, p[i - 1][1] + (p[i][1] - p[i - 1][1]) * k};
            }
            want -= d;
        }
        return p[0].clone();
    }

    private static float dist(float[] a, float[] b) {
        return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    // ── Simulation ──
    /** Runs dt seconds (a multiple of 1/720 s) in fixed steps. */
    public void advance(float dt) {
        // dt is rounded to a whole number of steps; stepping stops as soon as the game ends.
        for (int n = Math.round(dt / STEP); n > 0 && !gameOver; n--) step();
    }

    private void step() {
        time += STEP;
        if (pulling) pull = Math.min(1, pull + STEP);
        // While a ball waits on the plunger, the skill lane cycles 0, 1, 2 every 0.6 s.
        if (waitingPlunge) skillLane = (int) (time / 0.6f) % 3;
        tilt = Math.max(0, tilt - 0.55f * STEP);
        decay(shotFlash);
        decay(slingFlash);
        decay(bumperFlash);
        decay(dropFlash);
        left.move(tilted);
        right.move(tilted);
        float before = spinAngle;
        spinAngle += spinVel * STEP;
        // Spin below 0.3 rad/s stops dead; otherwise it decays at 1.5 per second.
        spinVel = spinVel < 0.3f ? 0 : spinVel * (1 - 1.5f * STEP);
        // Scores each time the angle crosses a multiple of π, that is, every half turn.
        if ((int) (spinAngle / Math.PI) != (int) (before / Math.PI)) {
            counts[4]++;
            emit(EventType.SPIN, 17, 180, award(100));
        }
        if (spinAngle > 2 * Math.PI) spinAngle -= (float) (2 * Math.PI);
        // A completed drop bank stands back up 1.5 s later.
        if (bankAt > 0 && time >= bankAt) {
            bankAt = 0;
            Arrays.fill(dropDown, false);
        }
        if (frenzyOn && !frenzy()) {
            frenzyOn = false;
            emit(EventType.FRENZY_END, 101, 200, frenzyScore);
        }
        // Queued balls launch one at a time, at least 0.7 s apart, and only when the lower plunger
        // lane is empty.
        if (launches > 0 && time >= launchAt && balls.stream().noneMatch(b -> b.x > 195 && b.y > 300)) {
            launches--;
            launchAt = time + 0.7f;
            Ball b = new Ball(203, 380);
            b.vy = -920;
            balls.add(b);
            emit(EventType.PLUNGE, 203, PLUNGER_Y, 120);
        }
        // Iterates a copy because drain, capture and serve add or remove balls during the loop.
        for (Ball b : balls.toArray(new Ball[0])) {
            if (b.transit != 0) transit(b);
            else move(b);
        }
        // Ball-to-ball contacts are resolved after every ball has moved.
        for (int i = 0; i < balls.size(); i++) {
            for (int j = i + 1; j < balls.size(); j++) collide(balls.get(i), balls.get(j));
        }
        // countBonus runs once per expiry of ballEndAt and resets that timer itself.
        if (ballEnding && time >= ballEndAt) countBonus();
    }

    private static void decay(float[] a) {
        for (int i = 0; i < a.length; i++) a[i] = Math.max(0, a[i] - STEP);
    }

    /**
     * Portal trips take 0.9 s and ramp trips 1.0 s. The ball then appears at its path's end,
     * moving right and down out of the portal or straight down off the ramp. A negative transitT
     * delays the exit by that much.
     */
    private void transit(Ball b) {
        b.transitT += STEP;
        float len = b.transit == 1 ? 0.9f : 1.0f;
        if (b.transitT < len) return;
        float[] p = transitPath(b.transit, 1);
        b.x = p[0];
        b.y = p[1];
        b.vx = b.transit == 1 ? 90 : 0;
        b.vy = b.transit == 1 ? 60 : 160;
        emit(EventType.TRANSIT_OUT, b.x, b.y, b.transit);
        b.transit = 0;
    }

    /**
     * Velocity is updated before position, and damping removes 0.15 per second, with any speed
     * above MAX_SPEED scaled back to it. Contacts are tested in order: walls, gates, drop targets,
     * slings, bumpers, flippers, then the plunger floor, so later tests correct earlier ones.
     */
    private void move(Ball b) {
        float px = b.x, py = b.y;
        b.vy += G * STEP;
        float damp = 1 - 0.15f * STEP, sp = (float) Math.hypot(b.vx, b.vy);
        if (sp > MAX_SPEED) damp *= MAX_SPEED / sp;
        b.vx *= damp;
        b.vy *= damp;
        b.x += b.vx * STEP;
        b.y += b.vy * STEP;
        for (Segment s : WALLS) wall(b, s, 0.5f);
        for (Segment s : GATES) wall(b, s, 0.2f);
        for (int i = 0; i < 3; i++) {
            // Upright targets are solid only from below; while tilted they still block the ball
            // but never fall.
            if (!dropDown[i] && hit(b, drops[i], 0, 0, 0.4f, null, true) > 0 && !tilted) dropHit(i);
        }
        for (int i = 0; i < 2; i++) {
            float imp = hit(b, SLINGS[i], 0, 0, 0.5f, null, false);
            // A sling kicks only on an impact over 20, and at most once per 0.1 s flash; the kick
            // adds 330 along the contact normal.
            if (imp > 20 && slingFlash[i] <= 0 && !tilted) {
                b.vx += hitNx * 330;
                b.vy += hitNy * 330;
                slingFlash[i] = 0.1f;
                emit(EventType.SLING, b.x, b.y, award(100));
            }
        }
        for (Circle c : bumpers) bumper(b, c);
        for (Flipper f : new Flipper[] {left, right}) {
            // Each flipper is a tapered capsule: radius 6 at the pivot down to 3.8 at the tip,
            // plus the ball radius. Passing f lets hit add the flipper's surface velocity.
            hit(b, new Segment(f.px, f.py, f.tipX(), f.tipY()), 6f, 3.8f, 0.45f, f, false);
        }
        // The plunger floor sinks up to 16 units with pull, so a resting ball follows the plunger
        // tip back.
        if (b.x > 195 && b.y > PLUNGER_Y + pull * 16 - R) {
            b.y = PLUNGER_Y + pull * 16 - R;
            b.vy = Math.min(b.vy, 0);
        }
        // Triggers get the previous position so they can detect line crossings.
        triggers(b, px, py);
        unstick(b);
    }

    /** Ball search: a ball stuck still off the flippers and plunger for 5 s is kicked loose. */
    private void unstick(Ball b) {
        // Stillness is not counted while either flipper is held, so a ball cradled by the player
        // is left alone.
        boolean rest = Math.abs(b.vx) + Math.abs(b.vy) < 10 && b.x < 195 && !left.held && !right.held;
        b.still = rest ? b.still + STEP : 0;
        if (b.still > 5) {
            b.still = 0;
            // Kicks toward the centre: rightward from the left half, leftward from the right half.
            b.vx = b.x < 101 ? 120 : -120;
            b.vy = -300;
        }
    }

    /** A plain wall (e 0.5), or a one-way gate (e 0.2) that also soaks up most of the ball's speed. */
    private void wall(Ball b, Segment s, float e) {
        // Gates pass oneWay so balls on the open side are ignored; a gate hit faster than 60 keeps
        // only a quarter of its velocity.
        float imp = hit(b, s, 0, 0, e, null, e < 0.5f);
        if (imp > 60 && e < 0.5f) {
            b.vx *= 0.25f;
            b.vy *= 0.25f;
        }
        // HIT events are reserved for impacts over 250 and throttled to one per 0.05 s across all
        // balls.
        if (imp > 250 && time - lastHit > 0.05f) {
            lastHit = time;
            emit(EventType.HIT, b.x, b.y, 0);
        }
    }

    /**
     * Pushes the ball out of the segment (radius r0 at its start to r1 at its end) and bounces it off the surface,
     * moving with the flipper if one is given. Returns the impact speed, 0 when touching, -1 when apart.
     */
    private float hit(Ball b, Segment s, float r0, float r1, float e, Flipper f, boolean oneWay) {
        float dx = s.x1() - s.x0(), dy = s.y1() - s.y0(), len2 = dx * dx + dy * dy;
        // One-way segments ignore a ball on the negative side of the cross product. For the
        // plunger gate from (195,134) to (211,120), a ball in the lane at (203,200) gives -1168
        // and passes upward, while one at (203,110) gives 272 and is pushed back.
        if (oneWay && (b.x - s.x0()) * dy - (b.y - s.y0()) * dx < 0) return -1;
        float k = Math.max(0, Math.min(1, ((b.x - s.x0()) * dx + (b.y - s.y0()) * dy) / len2));
        float cx = s.x0() + dx * k, cy = s.y0() + dy * k, nx = b.x - cx, ny = b.y - cy;
        float rad = R + r0 + (r1 - r0) * k, d2 = nx * nx + ny * ny;
        // A centre lying exactly on the segment is skipped to avoid dividing by zero.
        if (d2 >= rad * rad || d2 < 1e-6f) return -1;
        float d = (float) Math.sqrt(d2);
        nx /= d;
        ny /= d;
        b.x = cx + nx * rad;
        b.y = cy + ny * rad;
        hitNx = nx;
        hitNy = ny;
        float svx = 0, svy = 0;
        if (f != null) {
            // The surface speed grows with distance along the flipper, omega·k·LEN, and points
            // perpendicular to it.
            float w = f.omega * k * LEN;
            svx = -f.side * (float) Math.sin(f.angle) * w;
            svy = (float) Math.cos(f.angle) * w;
        }
        // vn is the approach speed relative to that surface, and the reflection leaves e times it
        // going outward. Example: vn -100 with e 0.5 leaves +50 along the normal, and the method
        // returns 100.
        float vn = (b.vx - svx) * nx + (b.vy - svy) * ny;
        if (vn >= 0) return 0;
        b.vx -= (1 + e) * vn * nx;
        b.vy -= (1 + e) * vn * ny;
        return -vn;
    }

    /**
     * Pushes the ball out and reflects it with restitution 0.5. Unless tilted, or the flash is
     * still above 0.1 (set to 0.15, so within 0.05 s of the last kick), it adds 420 outward,
     * scores, and counts toward frenzy.
     */
    private void bumper(Ball b, Circle c) {
        float nx = b.x - c.x(), ny = b.y - c.y(), rad = R + c.r(), d2 = nx * nx + ny * ny;
        if (d2 >= rad * rad) return;
        float d = (float) Math.sqrt(d2);
        nx /= d;
        ny /= d;
        b.x = c.x() + nx * rad;
        b.y = c.y() + ny * rad;
        float vn = b.vx * nx + b.vy * ny;
        if (vn < 0) {
            b.vx -= 1.5f * vn * nx;
            b.vy -= 1.5f * vn * ny;
        }
        if (tilted || bumperFlash[c.id()] > 0.1f) return;
        b.vx += nx * 420;
        b.vy += ny * 420;
        bumperFlash[c.id()] = 0.15f;
        counts[0]++;
        emit(EventType.BUMPER, c.x(), c.y(), award(500));
        // Hits are not counted while frenzy is lit or running.
        if (!frenzyLit && !frenzyOn && ++creeperHits >= frenzyNeed) {
            frenzyLit = true;
            emit(EventType.FRENZY_LIT, c.x(), c.y(), 0);
        }
    }

    /**
     * Equal masses: each ball moves half the overlap. The impulse 0.95·vn leaves a relative normal
     * speed of -0.9·vn, a restitution of 0.9.
     */
    private static void collide(Ball a, Ball b) {
        if (a.transit != 0 || b.transit != 0) return;
        float nx = a.x - b.x, ny = a.y - b.y, d2 = nx * nx + ny * ny;
        if (d2 >= 4 * R * R || d2 < 1e-6f) return;
        float d = (float) Math.sqrt(d2), push = (2 * R - d) / 2;
        nx /= d;
        ny /= d;
        a.x += nx * push;
        a.y += ny * push;
        b.x -= nx * push;
        b.y -= ny * push;
        float vn = (a.vx - b.vx) * nx + (a.vy - b.vy) * ny;
        if (vn >= 0) return;
        float j = 0.95f * vn;
        a.vx -= j * nx;
        a.vy -= j * ny;
        b.vx += j * nx;
        b.vy += j * ny;
    }

    // ── Rules ──
    private void emit(EventType type, float x, float y, long value) {
        events.add(new Event(type, x, y, value));
    }

    /** Adds playfield points, doubled in frenzy; nothing scores while tilted. */
    private long award(long points) {
        // The return value is what the event reports, so events show 0 while tilted and doubled
        // points in frenzy.
        if (tilted) return 0;
        if (frenzy()) {
            points *= 2;
            frenzyScore += points;
        }
        score += points;
        return points;
    }

    private void triggers(Ball b, float px, float py) {
        // Drain and capture come before the tilt guard, so a tilted ball still drains and still
        // rides the portal and ramp.
        if (b.y > DRAIN_Y) {
            drain(b);
            return;
        }
        // Capture zones are the pocket mouths between y 172 and 192: x 28..48 for the portal,
        // 154..174 for the ramp.
        if (b.y < 192 && b.y > 172 && (b.x > 28 && b.x < 48 || b.x > 154 && b.x < 174)) {
            capture(b, b.x < 101 ? 1 : 2);
            return;
        }
        if (tilted) return;
        // Crossing y 49 downward between 59 and 143 picks a 28-unit lane: x 100 gives (100-59)/28
        // = 1.
        if (py < 49 && b.y >= 49 && b.x > 59 && b.x < 143) lane((int) ((b.x - 59) / 28));
        // Spinner in the left orbit at y 180. A crossing either way sets spin to |vy|/14, capped
        // at 60, and costs the ball 8% of vy; vy -700 gives 50 rad/s.
        if ((py - 180) * (b.y - 180) <= 0 && py != b.y && b.x < 28) {
            spinVel = Math.min(60, Math.abs(b.vy) / 14);
            b.vy *= 0.92f;
        }
        // An upward crossing of y 140 in the left orbit (x < 28) or the right orbit lane
        // (174..195) scores orbit 0 or 3.
        if (py > 140 && b.y <= 140 && (b.x < 28 || b.x > 174 && b.x < 195)) orbit(b.x < 28 ? 0 : 3);
        // A downward crossing of y 326: the outermost lanes are outlanes, the next ones inward are
        // inlanes.
        if (py < 326 && b.y >= 326) {
            if (b.x < 20 || b.x > 182 && b.x < 195) emit(EventType.OUTLANE, b.x, 326, award(5_000));
            else if (b.x < 44 || b.x > 158 && b.x < 182) emit(EventType.INLANE, b.x, 326, award(500));
        }
    }

    private void lane(int i) {
        float x = 73 + 28 * i;
        // Any lane hit during the skill window closes it; only the lane matching skillLane scores
        // the skill shot.
        if (skillUntil > time) {
            skillUntil = 0;
            if (i == skillLane) emit(EventType.SKILL, x, 49, award(25_000));
        }
        if (lanes[i]) return;
        lanes[i] = true;
        counts[5]++;
        emit(EventType.LANE, x, 49, award(2_000));
        // When all three are lit, they reset and the bonus multiplier rises by one, up to 6.
        if (lanes[0] && lanes[1] && lanes[2]) {
            Arrays.fill(lanes, false);
            bonusX = Math.min(6, bonusX + 1);
            emit(EventType.LANES_DONE, 101, 49, award(10_000));
        }
    }

    private void dropHit(int i) {
        dropDown[i] = true;
        dropFlash[i] = 0.25f;
        counts[1]++;
        emit(EventType.DROP, (drops[i].x0() + drops[i].x1()) / 2, 228, award(3_000));
        // Completing the bank lights one more lock, up to 2, unless multiball is running.
        if (!dropDown[0] || !dropDown[1] || !dropDown[2]) return;
        bankAt = time + 1.5f;
        emit(EventType.BANK, 101, 228, award(15_000));
        if (!multi && lockLit < 2) {
            lockLit++;
            emit(EventType.LOCK_LIT, 38, 172, 0);
        }
    }

    /** A major shot: flash, torch, combo and beacon. */
    private void shot(int i, float x, float y) {
        shotFlash[i] = 0.6f;
        if (tilted) return;
        // Major shots within 4 s of each other build a combo worth 5,000 per step, capped at 5
        // (25,000); a slower shot resets it. The flash shows even when tilted.
        if (time - lastShot < 4) {
            combo = Math.min(combo + 1, 5);
            emit(EventType.COMBO, x, y, award(5_000L * combo));
        } else {
            combo = 0;
        }
        lastShot = time;
        torches[i] = true;
        // Four torches, one per major shot; when all four are lit they reset for the beacon award.
        if (torches[0] && torches[1] && torches[2] && torches[3]) {
            Arrays.fill(torches, false);
            emit(EventType.BEACON, 101, 259, award(25_000));
        }
    }

    private void orbit(int i) {
        float x = i == 0 ? 17 : 185;
        counts[3]++;
        emit(EventType.ORBIT, x, 236, award(10_000));
        // Only the right orbit starts a lit frenzy: 20 s of doubled scoring, after which the next
        // frenzy needs 10 more bumper hits.
        if (i == 3 && frenzyLit) {
            frenzyLit = false;
            frenzyOn = frenzyReached = true;
            frenzyUntil = time + 20;
            frenzyScore = 0;
            creeperHits = 0;
            frenzyNeed += 10;
            emit(EventType.FRENZY, x, 236, 0);
        }
        shot(i, x, 236);
    }

    /**
     * The ball enters transit even when tilted; only the scoring is skipped.
     */
    private void capture(Ball b, int kind) {
        b.transit = kind;
        b.transitT = 0;
        b.vx = b.vy = 0;
        if (tilted) return;
        if (kind == 2) {
            counts[2]++;
            rampsTotal++;
            emit(EventType.RAMP, 164, 214, award(20_000));
            if (multi && jackpotLit[1]) jackpot(1, 164, 214);
            if (extraLit) {
                extraLit = false;
                extraBalls++;
                extraAwarded++;
                emit(EventType.EXTRA_BALL, 164, 214, 0);
            } else if (rampsTotal == 3 && extraAwarded == 0) {
                extraLit = true;
                emit(EventType.EXTRA_LIT, 164, 230, 0);
            }
        } else if (multi) {
            emit(EventType.PORTAL, 38, 172, award(15_000));
            if (superReady) {
                // A super jackpot is three times jackpotValue, added straight to score. Example:
                // 150,000 pays 450,000, relights both jackpots and raises the value to 200,000.
                long v = 3 * jackpotValue;
                score += v;
                jackpots++;
                superReady = false;
                superReached = jackpotLit[0] = jackpotLit[1] = true;
                jackpotValue = Math.min(300_000, jackpotValue + 50_000);
                emit(EventType.SUPER_JACKPOT, 38, 172, v);
            } else if (jackpotLit[0]) {
                jackpot(0, 38, 172);
            }
        } else if (lockLit > locked) {
            locked++;
            emit(EventType.LOCK, 38, 172, award(25_000));
            if (locked < 2) {
                balls.remove(b);
                serve();
            } else {
                locked = lockLit = 0;
                multi = multiballReached = jackpotLit[0] = jackpotLit[1] = true;
                saveUntil = time + 10;
                for (float t : new float[] {-0.4f, -0.8f}) {
                    Ball m = new Ball(b.x, b.y);
                    m.transit = 1;
                    m.transitT = t;
                    balls.add(m);
                }
                emit(EventType.MULTIBALL, 38, 172, 0);
            }
        } else {
            emit(EventType.PORTAL, 38, 172, award(15_000));
        }
        shot(kind, kind == 1 ? 38 : 164, 214);
    }

    private void jackpot(int k, float x, float y) {
        jackpotLit[k] = false;
        jackpots++;
        // Jackpots add straight to score, bypassing award.
        score += jackpotValue;
        emit(EventType.JACKPOT, x, y, jackpotValue);
        // Collecting the second lit jackpot lights the super jackpot.
        if (!jackpotLit[0] && !jackpotLit[1]) {
            superReady = true;
            emit(EventType.SUPER_LIT, 38, 172, 0);
        }
    }

    private void drain(Ball b) {
        balls.remove(b);
        // Ball save owes the ball back to the auto-launcher; outside multiball the save ends after
        // one use.
        if (saveUntil > time && !tilted) {
            launches++;
            if (!multi) saveUntil = time;
            emit(EventType.SAVED, b.x, DRAIN_Y, 0);
            return;
        }
        emit(EventType.DRAIN, b.x, DRAIN_Y, 0);
        // remaining counts balls on the table or in transit plus those queued to launch; multiball
        // ends at one or fewer, and the ball ends at zero.
        int remaining = balls.size() + launches;
        if (multi && remaining <= 1) {
            multi = superReady = jackpotLit[0] = jackpotLit[1] = false;
            emit(EventType.MULTIBALL_END, 101, 200, 0);
        }
        if (remaining > 0) return;
        if (frenzyOn) frenzyUntil = time;
        ballEnding = true;
        ballEndAt = time + 1;
        bonusShown = 0;
        bonusLines.clear();
        // A tilted ball gets no bonus: bonusLines stays empty and countBonus ends the ball after 1
        // s.
        if (tilted) return;
        long sum = 0;
        // Example: 10 bumper hits (1,000) and 2 ore drops (5,000) sum to 6,000; with bonusX 2 the
        // total line holds 12,000.
        for (int i = 0; i < 6; i++) {
            if (counts[i] == 0) continue;
            bonusLines.add(new long[] {i, counts[i], BONUS_EACH[i], counts[i] * BONUS_EACH[i]});
            sum += counts[i] * BONUS_EACH[i];
        }
        bonusLines.add(new long[] {6, bonusX, 0, 0});
        bonusLines.add(new long[] {7, 0, 0, sum * bonusX});
        bonusCounting = true;
        ballEndAt = time + 0.5f;
    }

    /** Shows the next bonus line, scores the total, then ends the ball. */
    private void countBonus() {
        // Each call reveals one line, 0.45 s apart and 1.2 s after the last; only the total line
        // adds to score.
        if (bonusShown < bonusLines.size()) {
            long[] line = bonusLines.get(bonusShown++);
            if (line[0] == 7) score += line[3];
            emit(EventType.BONUS_LINE, 101, 200, bonusShown - 1);
            ballEndAt = time + (bonusShown == bonusLines.size() ? 1.2f : 0.45f);
            return;
        }
        ballEnding = bonusCounting = false;
        emit(EventType.BALL_END, 101, 200, 0);
        // Per-ball state resets here, while lock progress, jackpot value, frenzy need and a lit
        // extra ball carry over.
        bonusX = 1;
        combo = 0;
        tilt = 0;
        tilted = false;
        Arrays.fill(counts, 0);
        Arrays.fill(lanes, false);
        // An extra ball replays the same ball number; otherwise the end of ball 3 ends the game.
        if (extraBalls > 0) {
            extraBalls--;
            emit(EventType.SHOOT_AGAIN, 101, 386, 0);
        } else if (ball >= 3) {
            gameOver = true;
            emit(EventType.GAME_OVER, 101, 200, score);
            return;
        } else {
            ball++;
            emit(EventType.NEW_BALL, 203, 384, ball);
        }
        serve();
    }

    private void serve() {
        // The new ball rests with its bottom on PLUNGER_Y, and serving arms both the skill shot
        // and the ball save.
        balls.add(new Ball(203, PLUNGER_Y - R));
        waitingPlunge = saveArmed = true;
    }
}
