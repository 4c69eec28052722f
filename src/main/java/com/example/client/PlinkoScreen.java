/*
 * Runs the client side of a Plinko machine: it sends a drop request with an aim and ball count,
 * then replays each seed from the reply through a local PlinkoSim, so balls animate while the
 * server's slot and ticket values decide the payout. Each render call first runs update, which
 * advances timed sounds, ball stepping, camera, particles, the ticket odometer and auto-drop.
 * After that it draws the cabinet, board, history, side panels, buttons and the celebration
 * overlay. Every finished ball goes through land, which feeds session and round totals, history
 * and floaters, then checks for a near miss or celebrates.
 */
package com.example.client;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PlinkoSim;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.compat.RenderPipelines;
import com.example.network.PlinkoNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/** Plinko client: local replay of the server's seeded physics, smooth interpolation,
 *  and landing effects layered on top. */
@Environment(EnvType.CLIENT)
public class PlinkoScreen extends CompatScreen {

    /**
     * Simulation steps per second of real time; update turns frame time into whole PlinkoSim steps
     * at this rate and carries the fraction in Ball.acc.
     */
    private static final double STEPS_PER_SEC = 120.0;
    private static final long STAGGER_NS = 260_000_000L;      // delay between a burst's balls
    /**
     * Width of each side panel in pixels; the left panel sits SIDE_W + 18 px to the left of the
     * board.
     */
    private static final int SIDE_W = 112;
    /**
     * Number of recent results kept in the history strip, newest first.
     */
    private static final int HISTORY = 10;
    /**
     * Pause after the last ball of a round lands before auto mode sends the next drop.
     */
    private static final long AUTO_DELAY_MS = 750;
    /**
     * Big-win threshold: at or above it a landing celebrates and gets a larger floater and a
     * pulsing cup, and cups beside it count for near misses.
     */
    private static final int BIG_MULT = 20;
    /**
     * Semitone offsets of a pentatonic scale within one octave; pegHit walks them to raise the
     * tick pitch as the combo grows.
     */
    private static final int[] PENTA = {0, 2, 4, 7, 9};
    private static final int MAX_FLYING = 60;   // board animation budget; beyond this drops resolve instantly
    private static final int MAX_ON_BOARD = 90; // reject drops that would flood the board
    /**
     * Capacity of each ball's trail ring buffer; the limit passed to Ball.push must not exceed it.
     */
    private static final int TRAIL_MAX = 22;
    /**
     * Fixed capacity of the parallel spark arrays; spark() drops new sparks without notice once it
     * is full.
     */
    private static final int SPARK_CAP = 320;
    /**
     * Sprite sheet sampled by u offset: 0 and 8 for the ball sprites, 16 glow ring, 32 peg, 40
     * trail dot, 48 coin.
     */
    private static final class_2960 FX =
            class_2960.method_60655("minigamesarcade", "textures/gui/plinko_fx.png");
    private static final int FX_W = 64, FX_H = 16;

    /**
     * Machine position sent with every drop request.
     */
    private final class_2338 pos;
    /**
     * Aim in board units, kept within 8..152 by the key handlers and boardX.
     */
    private double dropX = 80.0;
    /**
     * Index into ArcadeEconomy.PLINKO_DROPS that picks how many balls a drop sends.
     */
    private int countIndex;
    /**
     * True from sending a drop until its result arrives; blocks further requests and is cleared by
     * update after 4 s without a reply.
     */
    private boolean waiting;
    private long waitSinceMs;
    /**
     * When on, update requests a new drop whenever the previous round has fully settled.
     */
    private boolean auto;

    // Simulation & effects.
    private final List<Ball> balls = new ArrayList<>();
    /**
     * Last hit time per peg, indexed row * 12 + column over 13 rows; zero means never hit, which
     * drawBoard treats as no flash.
     */
    private final long[] pegFlashMs = new long[13 * 12];
    private final int[] pegFlashColor = new int[13 * 12]; // combo color frozen at hit time
    /**
     * Last landing time per slot; drives the cup flash, the label bounce and how long landed balls
     * stay drawn.
     */
    private final long[] slotFlash = new long[13];
    private final List<Floater> floaters = new ArrayList<>();
    /**
     * Live sparks occupy indices 0..sparkCount-1 across these parallel arrays; an expired entry is
     * overwritten by the last one, so order is not kept.
     */
    private final float[] spX = new float[SPARK_CAP], spY = new float[SPARK_CAP];
    private final float[] spVx = new float[SPARK_CAP], spVy = new float[SPARK_CAP];
    private final int[] spColor = new int[SPARK_CAP];
    private final long[] spBorn = new long[SPARK_CAP];
    private final int[] spLife = new int[SPARK_CAP];
    private final byte[] spSize = new byte[SPARK_CAP];
    private int sparkCount;
    /**
     * Time of the last audible landing, used to thin out landing sounds that bunch together.
     */
    private long lastLandSound;
    /**
     * Screen-space confetti and coins, drawn outside the shake and board transforms.
     */
    private final List<Particle> screenFx = new ArrayList<>();
    /**
     * Recent results, newest first, capped at HISTORY.
     */
    private final Deque<Result> history = new ArrayDeque<>();
    /**
     * Sounds scheduled for later; update plays and removes each one once its time has passed.
     */
    private final List<Queued> queued = new ArrayList<>();
    /**
     * Each star is {x, y, parallax layer 1..3, twinkle phase}.
     */
    private final float[][] stars;
    private final Random fxRandom = new Random();
    /**
     * Throttles peg tick sounds across all balls together, not per ball.
     */
    private long lastTickSound;
    /**
     * Previous frame's nanoTime, or -1 before the first frame so that the first dt is zero.
     */
    private long lastNs = -1;
    /**
     * Balls still in flight at the end of the previous update; used to thin sparks, trails and
     * sounds when the board is crowded.
     */
    private int lastFlying;

    // Session & round state.
    private int sessionTickets;
    /**
     * Balls landed since this screen was created; shown with sessionTickets in the right panel.
     */
    private int sessionBalls;
    /**
     * Tickets won in the current round; reset only when a new result arrives while no balls are
     * pending.
     */
    private int roundTickets;
    /**
     * Balls of the current round not yet landed; onResult adds the result count and each landing
     * subtracts one, never going below zero.
     */
    private int roundPending;
    /**
     * Time the round's last ball landed; auto mode waits AUTO_DELAY_MS after it.
     */
    private long roundEndMs;
    /**
     * Status line in the right panel; messageBad picks red over green.
     */
    private String message = "";
    private boolean messageBad;

    /**
     * Start of the current banner; celebrate sets it, and for 2.5 s it also switches the cabinet
     * bulbs to party mode.
     */
    private long bannerMs;
    private String banner = "";
    /**
     * drawCelebration draws the big text in a rainbow when this equals the jackpot gold that
     * celebrate sets.
     */
    private int bannerColor = 0xFFFFD54F;
    private String bigText = "";
    private long flashMs;
    private int flashColor = 0xFFFFFF;
    /**
     * Shake start time, length and peak offset; the offset decays linearly to zero over the
     * length.
     */
    private long shakeMs;
    private long shakeLen = 1;
    private float shakeAmp;
    /**
     * Camera centre and zoom in board units; update eases them, and both drawBoard and boardX
     * apply them.
     */
    private float camX = 80, camY = 210, camZoom = 1f;
    /**
     * Ticket count on display, eased toward the real prize count; -1 makes the first update snap
     * straight to it.
     */
    private float shownTickets = -1;

    /** Fit-to-screen scale: the authored 160x210 board scales up to
     *  1.8x and down to 0.6x so it fills big screens and fits small ones. */
    private float scale = 1f;
    private int bx, by; // scaled board origin
    /**
     * Kept in PLINKO_DROPS order, so countIndex also picks which button gets the selection
     * outline.
     */
    private final List<NeonButton> countButtons = new ArrayList<>();
    private NeonButton autoButton;

    /**
     * One dropped ball: its local simulation, the server's slot, golden flag and ticket payout,
     * plus animation state; it starts moving only once nanoTime passes startNs.
     */
    @Environment(EnvType.CLIENT)
    private static final class Ball {
        final PlinkoSim sim;
        final int slot;
        final boolean golden;
        final int tickets;
        final long startNs;
        /**
         * Fractional simulation steps still owed; update adds dt * STEPS_PER_SEC and runs one step
         * per whole unit.
         */
        double acc;
        /**
         * Peg hit count already reported, so any change in sim.pegHits marks a new hit.
         */
        int lastHits;
        boolean landed;
        /**
         * Count of hits that each came within 280 ms of the previous one; drives hit colour and
         * tick pitch.
         */
        int combo;
        long lastHitMs;
        /**
         * Ring buffer of recent positions; tHead holds the newest sample and tSize how many are
         * valid.
         */
        final float[] tx = new float[TRAIL_MAX], ty = new float[TRAIL_MAX];
        int tHead, tSize;

        Ball(PlinkoSim sim, int slot, boolean golden, int tickets, long startNs) {
            this.sim = sim;
            this.slot = slot;
            this.golden = golden;
            this.tickets = tickets;
            this.startNs = startNs;
        }

        /**
         * The head moves before the write, so tHead always holds the newest point; tSize grows by
         * one up to max, and update lowers max to 6 when over 20 balls are flying, so older points
         * stop being drawn.
         */
        void push(float x, float y, int max) {
            tHead = (tHead + 1) % TRAIL_MAX;
            tx[tHead] = x;
            ty[tHead] = y;
            tSize = Math.min(max, tSize + 1);
        }
    }

    /**
     * Rising, fading label in board coordinates, removed 1.4 s after born.
     */
    @Environment(EnvType.CLIENT)
    private record Floater(float x, float y, String text, int color, long born, float scale) {}

    /**
     * One history entry; ms drives the pop-in of the newest cell.
     */
    @Environment(EnvType.CLIENT)
    private record Result(int mult, int tickets, boolean golden, long ms) {}

    /**
     * A sound to play once ArcadeFrame.now() reaches at.
     */
    @Environment(EnvType.CLIENT)
    private record Queued(long at, class_3414 sound, float pitch, float volume) {}

    /**
     * Screen-space celebration particle: confetti drifts with a sine sway, while coins fall faster
     * and are drawn squashed by rotation so they seem to spin.
     */
    @Environment(EnvType.CLIENT)
    private static final class Particle {
        final int kind; // 1 confetti stripe, 2 coin
        float x, y, vx, vy, rot, vr;
        final int color;
        final long born;
        final long life;
        final float size;

        Particle(int kind, float x, float y, float vx, float vy, int color, long born, long life, float size) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.born = born;
            this.life = life;
            this.size = size;
        }
    }

    public PlinkoScreen(class_2338 pos) {
        super(class_2561.method_43471("block.minigamesarcade.plinko_machine"));
        this.pos = pos;
        // A fixed seed gives the same star field every time the screen opens; y spans -14..210 so
        // it also covers the launch strip above the board.
        Random r = new Random(9507264L);
        stars = new float[48][];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = new float[]{r.nextFloat() * 160, r.nextFloat() * 224 - 14, 1 + r.nextInt(3), r.nextFloat() * 6.28f};
        }
    }

    /**
     * Lays out the board and controls from the current screen size, recomputing scale, bx, by and
     * the buttons each time it runs.
     */
    @Override
    protected void method_25426() {
        // Fit to screen (down and up). Board renders at scale x intrinsic size.
        float byHeight = (this.field_22790 - 76) / 210f;
        float byWidth = (this.field_22789 - 272) / 160f;
        // Example at 854x480: byHeight = 404/210 ≈ 1.92 and byWidth = 582/160 ≈ 3.64, so the min
        // 1.92 clamps to 1.8, giving a 288x378 board at bx 283, by 50. The 272 px leaves room for
        // both side panels.
        scale = Math.max(0.6f, Math.min(1.8f, Math.min(byHeight, byWidth)));
        int bw = Math.round(160f * scale);
        int bh = Math.round(210f * scale);
        bx = this.field_22789 / 2 - bw / 2;
        by = Math.max(30, (this.field_22790 - bh - 26) / 2 + 12);

        // Cleared first so a repeated layout does not keep old buttons in the list that countIndex
        // indexes.
        countButtons.clear();
        int px = bx + bw + 16;
        for (int i = 0; i < ArcadeEconomy.PLINKO_DROPS.length; i++) {
            // Copied into a local that the lambda can capture.
            int idx = i;
            int n = ArcadeEconomy.PLINKO_DROPS[i];
            NeonButton b = method_37063(new NeonButton(px + i * 36, by + 56, 32, 16,
                    class_2561.method_43470("x" + n), 0xFF3EF0FF, () -> countIndex = idx));
            countButtons.add(b);
        }
        method_37063(new NeonButton(px, by + 78, 104, 18,
                class_2561.method_43471("minigamesarcade.plinko.drop"), 0xFFFFD54F, this::requestDrop));
        autoButton = method_37063(new NeonButton(px, by + 100, 104, 16,
                class_2561.method_43471("minigamesarcade.plinko.auto"), 0xFFFF3EC8, this::toggleAuto)
                .tag(() -> auto ? "ON" : "OFF"));
    }

    /**
     * Plays at once with the given pitch and volume; later queues the same call for update to
     * make, so delays are accurate to one frame.
     */
    private void play(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    private void later(long now, long delayMs, class_3414 sound, float pitch, float volume) {
        queued.add(new Queued(now + delayMs, sound, pitch, volume));
    }

    private int count() {
        return ArcadeEconomy.PLINKO_DROPS[countIndex];
    }

    /**
     * One token per ball, so a 3-ball drop costs 3.
     */
    private int cost() {
        return 1 * count();
    }

    /**
     * Free play skips the wallet check entirely.
     */
    private boolean canPay() {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= cost();
    }

    /**
     * Positions are in board units, velocities in units per second and life in ms; the drawn
     * square is size + 1 pixels wide.
     */
    private void spark(float x, float y, float vx, float vy, int color, long born, int life, int size) {
        if (sparkCount >= SPARK_CAP) return;
        int i = sparkCount++;
        spX[i] = x;
        spY[i] = y;
        spVx[i] = vx;
        spVy[i] = vy;
        spColor[i] = color;
        spBorn[i] = born;
        spLife[i] = life;
        spSize[i] = (byte) size;
    }

    /**
     * Counts every unlanded ball, including staggered ones whose start time has not yet come.
     */
    private int flyingCount() {
        int n = 0;
        for (Ball b : balls) if (!b.landed) n++;
        return n;
    }

    /**
     * Same test as flyingCount() > 0 but stops at the first flying ball.
     */
    private boolean anyFlying() {
        for (Ball b : balls) if (!b.landed) return true;
        return false;
    }

    /**
     * Clearing roundEndMs lets a freshly enabled auto mode drop without waiting out the settle
     * delay.
     */
    private void toggleAuto() {
        auto = !auto;
        roundEndMs = 0;
        message = "";
        play(class_3417.field_18311.comp_349(), auto ? 1.6f : 0.9f, 0.5f);
    }

    /**
     * Checks in order: a request already pending, funds, board capacity. Only a funds failure
     * turns auto off. When all pass it marks waiting and sends aim and count; balls appear only
     * when onResult handles the reply.
     */
    private void requestDrop() {
        long now = ArcadeFrame.now();
        if (waiting) return;
        if (!canPay()) {
            message = class_2561.method_43469("minigamesarcade.plinko.need_tokens", cost()).getString();
            messageBad = true;
            auto = false;
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            return;
        }
        // Counts balls in flight plus the new ones, so with 88 flying a 3-ball drop (91) is
        // refused.
        if (flyingCount() + count() > MAX_ON_BOARD) {
            message = class_2561.method_43471("minigamesarcade.plinko.board_full").getString();
            messageBad = true;
            return;
        }
        waiting = true;
        waitSinceMs = now;
        message = "";
        play(class_3417.field_15197, 0.7f, 0.5f);
        // The aim travels as twice its value rounded to an integer, which gives half-unit
        // resolution: dropX 80.3 becomes 161, and onResult reads it back as 80.5.
        int x2 = (int) Math.round(dropX * 2.0);
        ClientPlayNetworking.send(new PlinkoNetworking.DropPayload(pos, x2, count()));
    }

    /**
     * A non-OK status shows a message and stops auto. Otherwise each seed becomes a Ball whose
     * local simulation starts from the aim echoed in the reply, while slot, golden flag and
     * tickets come straight from the payload.
     */
    public void onResult(PlinkoNetworking.ResultPayload p) {
        waiting = false;
        if (p.status() != PlinkoNetworking.OK) {
            message = class_2561.method_43471(p.status() == PlinkoNetworking.NO_FUNDS
                    ? "minigamesarcade.plinko.no_tokens" : "minigamesarcade.plinko.rejected").getString();
            messageBad = true;
            auto = false;
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            return;
        }
        long ns = System.nanoTime();
        double x = p.x2() / 2.0;
        // Uses the shortest of the four parallel lists, so a payload with uneven lists never
        // indexes past any of them.
        int n = Math.min(p.seeds().size(), Math.min(p.slots().size(), Math.min(p.golden().size(), p.tickets().size())));
        // The round total resets only when nothing is pending; a result arriving mid-round adds to
        // the running total.
        if (roundPending <= 0) roundTickets = 0;
        // Balls start STAGGER_NS apart: a 3-ball burst starts 0, 0.26 and 0.52 s after the reply
        // arrives.
        for (int i = 0; i < n; i++) {
            balls.add(new Ball(new PlinkoSim(x, p.seeds().get(i)), p.slots().get(i),
                    p.golden().get(i) != 0, p.tickets().get(i), ns + i * STAGGER_NS));
        }
        roundPending += n;
        play(class_3417.field_15204.comp_349(), 1.6f, 0.6f);
        // Runs after the new balls are added, so a large burst resolves the overflow at once.
        enforceCap(ArcadeFrame.now());
    }

    /** Past the animation budget, the oldest flying balls resolve instantly. */
    private void enforceCap(long now) {
        int over = flyingCount() - MAX_FLYING;
        for (int i = 0; i < balls.size() && over > 0; i++) {
            Ball b = balls.get(i);
            if (b.landed) continue;
            while (!b.sim.done) b.sim.step();
            // Syncing lastHits and clearing the trail means no peg effects or stale trail appear
            // for a ball that skipped its animation.
            b.lastHits = b.sim.pegHits;
            b.landed = true;
            b.tSize = 0;
            land(b, now);
            over--;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == 256) {
            method_25419();
            return true;
        }
        if (key == 65 || key == 263) { // A or left arrow
            // Two units per press, clamped to the same 8..152 range as boardX.
            dropX = Math.max(8, dropX - 2);
            return true;
        }
        if (key == 68 || key == 262) { // D or right arrow
            dropX = Math.min(152, dropX + 2);
            return true;
        }
        if (key == 49 || key == 50 || key == 51) { // 1/2/3 balls
            // Keys 1..3 map to indices 0..2, clamped to the last option if there are fewer drop
            // choices.
            countIndex = Math.min(ArcadeEconomy.PLINKO_DROPS.length - 1, key - 49);
            play(class_3417.field_15204.comp_349(), 1.2f + countIndex * 0.2f, 0.5f);
            return true;
        }
        if (key == 82) { // R auto
            toggleAuto();
            return true;
        }
        if (key == 32 || key == 257 || key == 335) { // space / enter
            requestDrop();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Hit test in screen pixels against the unzoomed board rectangle, extended 20 px up to include
     * the launch strip.
     */
    private boolean overBoard(double mx, double my) {
        return mx >= bx && mx < bx + 160.0 * scale && my >= by - 20 && my < by + 210.0 * scale;
    }

    /** Mouse x to board-logical x through the current scale and camera zoom. */
    private double boardX(double mx) {
        // Inverts drawBoard's mapping local = camX + (x - camX) * camZoom. Example: scale 1.5, bx
        // 100 and mouse x 250 give local 100; with camX 82 and zoom 1.04 that is 18 / 1.04 + 82 ≈
        // 99.3.
        double local = (mx - bx) / scale;
        double x = (local - camX) / camZoom + camX;
        return Math.max(8, Math.min(152, x));
    }

    @Override
    public void method_16014(double mx, double my) {
        // Only the aim's x follows the pointer, and only while it is over the board; the call is
        // always passed on.
        if (overBoard(mx, my)) dropX = boardX(mx);
        super.method_16014(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click over the board aims and drops in one action; other clicks go to the
        // widgets.
        if (event.button() == 0 && overBoard(event.x(), event.y())) {
            dropX = boardX(event.x());
            requestDrop();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Tier colours for 100+, BIG_MULT+, 5+, 2+, exactly 1, and everything else; shared by cups,
     * history and the payout table.
     */
    private static int multColor(int mult) {
        return mult >= 100 ? 0xFFFFC107 : mult >= BIG_MULT ? 0xFFFF3EC8
                : mult >= 5 ? 0xFF9C6BFF : mult >= 2 ? 0xFF26E0C8 : mult == 1 ? 0xFF7FA0B8 : 0xFF3A4450;
    }

    private void shake(long now, long ms, float amp) {
        // A weaker shake cannot cut short a stronger one still running; an equal or stronger one,
        // or any shake after the current one ends, restarts it.
        if (now - shakeMs < shakeLen && amp < shakeAmp) return;
        shakeMs = now;
        shakeLen = ms;
        shakeAmp = amp;
    }

    /**
     * Per-frame driver, called from render before drawing, so balls move at real-time speed
     * whatever the frame rate. Order: timeout, due sounds, stepping and landing, camera, cleanup,
     * particles, odometer, auto-drop.
     */
    private void update(long now) {
        long ns = System.nanoTime();
        // dt is capped at 0.1 s, so a stalled frame advances a ball at most 12 steps and it slows
        // down rather than jumping.
        double dt = lastNs < 0 ? 0 : Math.min(0.1, (ns - lastNs) / 1e9);
        lastNs = ns;

        // With no reply within 4 s, clearing waiting lets the player drop again, and auto stops.
        if (waiting && now - waitSinceMs > 4000) {
            waiting = false;
            auto = false;
            message = class_2561.method_43471("minigamesarcade.coin.no_response").getString();
            messageBad = true;
        }

        // Iterates backward so that removing by index does not skip the next entry.
        for (int i = queued.size() - 1; i >= 0; i--) {
            Queued q = queued.get(i);
            if (now >= q.at()) {
                play(q.sound(), q.pitch(), q.volume());
                queued.remove(i);
            }
        }

        // Flight simulation with sub-tick interpolation.
        float focusX = 0, focusY = 0;
        int flying = 0;
        for (Ball b : balls) {
            // Staggered balls wait here until their start time.
            if (b.landed || ns < b.startNs) continue;
            b.acc += dt * STEPS_PER_SEC;
            // Stops at sim.done, so leftover acc never steps a finished simulation.
            while (b.acc >= 1.0 && !b.sim.done) {
                b.acc -= 1.0;
                b.sim.step();
                if (b.sim.pegHits != b.lastHits) {
                    b.lastHits = b.sim.pegHits;
                    // Passes last frame's flying count because this frame's is still being
                    // counted.
                    pegHit(b, now, lastFlying);
                }
            }
            // Trail length is 6 when over 20 balls flew last frame, otherwise 22 for golden balls
            // and 14 for normal ones.
            b.push((float) b.sim.x, (float) b.sim.y, lastFlying > 20 ? 6 : b.golden ? 22 : 14);
            // Golden balls shed a spark on about one frame in 3, or one in 9 when more than 12 are
            // flying.
            if (b.golden && fxRandom.nextInt(lastFlying > 12 ? 9 : 3) == 0) {
                spark((float) b.sim.x, (float) b.sim.y, (fxRandom.nextFloat() - 0.5f) * 20,
                        (fxRandom.nextFloat() - 0.8f) * 20, 0xFFFFE082, now, 400, 1);
            }
            if (b.sim.done) {
                b.landed = true;
                land(b, now);
            } else {
                focusX += (float) b.sim.x;
                focusY += (float) b.sim.y;
                flying++;
            }
        }
        lastFlying = flying;

        // Camera eases a quarter of the way toward the flying balls' centroid and zooms
        // in slightly while any are in flight, then settles home.
        float tx = flying > 0 ? 80 + (focusX / flying - 80) * 0.25f : 80;
        float ty = 210;
        float tz = flying > 0 ? 1.04f : 1f;
        // Easing that does not depend on frame rate: at 60 fps k ≈ 0.042, so about 4% of the gap
        // closes each frame.
        float k = (float) (1.0 - Math.exp(-dt * 2.6));
        camX += (tx - camX) * k;
        camY += (ty - camY) * k;
        camZoom += (tz - camZoom) * k;

        // A landed ball stays drawn until 900 ms after its slot last flashed, so another landing
        // in the same slot keeps it longer; the slot is clamped as in land.
        balls.removeIf(b -> b.landed && now - slotFlash[Math.max(0, Math.min(12, b.slot))] > 900);
        floaters.removeIf(f -> now - f.born() > 1400);

        // Particles.
        float fdt = (float) dt;
        // i advances only past survivors; an expired spark is replaced by the last one, and that
        // index is checked again.
        for (int i = 0; i < sparkCount; ) {
            if (now - spBorn[i] > spLife[i]) {
                int last = --sparkCount;
                spX[i] = spX[last];
                spY[i] = spY[last];
                spVx[i] = spVx[last];
                spVy[i] = spVy[last];
                spColor[i] = spColor[last];
                spBorn[i] = spBorn[last];
                spLife[i] = spLife[last];
                spSize[i] = spSize[last];
                continue;
            }
            // Gravity of 90 units/s², applied to velocity before the position moves.
            spVy[i] += 90f * fdt;
            spX[i] += spVx[i] * fdt;
            spY[i] += spVy[i] * fdt;
            i++;
        }
        for (Particle p : screenFx) {
            if (p.kind == 1) {
                // Confetti falls no faster than 70 px/s and sways with a sine phased by its size
                // value; coins fall under stronger gravity capped at 260.
                p.vy = Math.min(p.vy + 120 * fdt, 70);
                p.vx += (float) Math.sin((now - p.born) / 180.0 + p.size * 7) * 40 * fdt;
            } else {
                p.vy = Math.min(p.vy + 260 * fdt, 260);
            }
            p.x += p.vx * fdt;
            p.y += p.vy * fdt;
            p.rot += p.vr * fdt;
        }
        // Particles are also dropped once they fall 20 px below the screen.
        screenFx.removeIf(p -> now - p.born > p.life || p.y > this.field_22790 + 20);

        // Ticket counter eases toward the prize count, ticking like an odometer.
        float target = ClientArcadeState.prizes();
        // Snaps on the first frame or when the gap exceeds 5000, so a large jump does not scroll
        // for seconds.
        if (shownTickets < 0 || Math.abs(target - shownTickets) > 5000) {
            shownTickets = target;
        } else {
            // Closes about 10% of the gap per frame at 60 fps and snaps within half a ticket, so
            // rounding settles on the exact value.
            shownTickets += (target - shownTickets) * (float) (1.0 - Math.exp(-dt * 6.0));
            if (Math.abs(target - shownTickets) < 0.5f) shownTickets = target;
        }

        // Auto-drop once the whole round has settled.
        if (auto && !waiting && roundPending == 0 && !anyFlying()
                && now - roundEndMs > AUTO_DELAY_MS) {
            // When funds run out, auto switches itself off with its own message instead of
            // attempting a drop.
            if (canPay()) requestDrop();
            else {
                auto = false;
                message = class_2561.method_43471("minigamesarcade.plinko.auto_off").getString();
                messageBad = true;
            }
        }
    }

    /** Per-peg-hit micro-feedback: flash + spark on the peg, and a pentatonic tick that
     *  climbs with the combo; crowding thins the sparks and ticks. */
    private void pegHit(Ball b, long now, int flying) {
        // A hit within 280 ms of the ball's previous one extends the combo; otherwise the combo
        // restarts at 1.
        b.combo = now - b.lastHitMs < 280 ? b.combo + 1 : 1;
        b.lastHitMs = now;
        // Normal balls shift hue by 0.045 per combo step from 0.52; golden balls always flash
        // gold. The colour is stored per peg, so the flash keeps it while the combo moves on.
        int color = b.golden ? 0xFFFFE082 : ArcadeFrame.hsv((0.52f + b.combo * 0.045f) % 1f, 0.55f, 1.0f);
        int peg = b.sim.lastPeg;
        // lastPeg is range-checked because it indexes the fixed 156-entry flash arrays.
        if (peg >= 0 && peg < pegFlashMs.length) {
            pegFlashMs[peg] = now;
            pegFlashColor[peg] = color;
        }
        // Sparks per hit: 3 with up to 8 flying, 1 with up to 20, and beyond that one on about a
        // quarter of hits.
        int sparks = flying > 20 ? (fxRandom.nextInt(4) == 0 ? 1 : 0) : flying > 8 ? 1 : 3;
        for (int i = 0; i < sparks; i++) {
            spark((float) b.sim.lastPegX, (float) b.sim.lastPegY,
                    (fxRandom.nextFloat() - 0.5f) * 50, -fxRandom.nextFloat() * 40, color, now, 260 + fxRandom.nextInt(200), 1);
        }
        // Minimum gap between ticks grows with crowding: 30, 55 or 90 ms.
        long gap = flying > 12 ? 90 : flying > 4 ? 55 : 30;
        if (now - lastTickSound > gap) {
            lastTickSound = now;
            int n = Math.min(b.combo - 1, 21);
            // Climbs one octave per 5 combo steps. Example: combo 7 gives n = 6, semis = 12 + 2 =
            // 14 and pitch 0.6 * 2^(14/12) ≈ 1.35; from combo 10 (semis 21, ≈ 2.02) the pitch
            // stays at the 2.0 cap.
            int semis = 12 * (n / 5) + PENTA[n % 5];
            float pitch = Math.min(2.0f, 0.6f * (float) Math.pow(2.0, semis / 12.0));
            play(class_3417.field_14622.comp_349(), pitch, 0.22f);
            if (flying <= 4) {
                // Quiet shimmer so the final approach to the cups still builds.
                play(class_3417.field_15204.comp_349(), 1.7f, 0.1f);
            }
        }
    }

    /**
     * Resolves a finished ball from update or enforceCap. It updates session and round totals,
     * adds a floater and a history entry, and sprays sparks from the cup, then either checks for a
     * near miss or celebrates.
     */
    private void land(Ball b, long now) {
        int slot = b.slot; // trust the server; local replay is cosmetic
        // A mismatch is only logged; payout display and effects still follow the server slot.
        if (b.sim.slot != slot) {
            MiniGamesArcade.LOGGER.warn("Plinko replay desync: local slot {} vs server slot {}", b.sim.slot, slot);
        }
        slot = Math.max(0, Math.min(12, slot));
        slotFlash[slot] = now;
        int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[slot];
        // Cup centre in board units: the midpoint of the slot's two edges.
        float cx = (float) ((PlinkoSim.EDGES[slot] + PlinkoSim.EDGES[slot + 1]) / 2.0);

        sessionTickets += b.tickets;
        sessionBalls++;
        roundTickets += b.tickets;
        roundPending = Math.max(0, roundPending - 1);
        // The round ends when its last pending ball lands, and this time starts the auto-drop
        // delay.
        if (roundPending == 0) roundEndMs = now;

        String label = b.tickets > 0 ? "+" + b.tickets : "0";
        int color = mult >= 100 ? 0xFFFFD54F : mult >= BIG_MULT ? 0xFFFF3EC8
                : mult >= 2 ? 0xFF3EF0FF : mult == 1 ? 0xFFFFFFFF : 0xFF808080;
        floaters.add(new Floater(cx, 172, label, color, now, mult >= BIG_MULT ? 1.4f : 1f));
        history.addFirst(new Result(mult, b.tickets, b.golden, now));
        while (history.size() > HISTORY) history.removeLast();

        int cupColor = multColor(mult);
        boolean busy = lastFlying > 8;
        // Busy boards (over 8 flying last frame) get 3 or 1 sparks instead of 10 or 4; landings
        // that pay a multiplier get the larger count.
        int landSparks = busy ? (mult > 0 ? 3 : 1) : mult > 0 ? 10 : 4;
        for (int i = 0; i < landSparks; i++) {
            spark(cx, 200, (fxRandom.nextFloat() - 0.5f) * 60, -40 - fxRandom.nextFloat() * 70,
                    ArcadeFrame.lerpColor(cupColor, 0xFFFFFFFF, 0.4f), now, 500 + fxRandom.nextInt(300), 1);
        }

        // Landings below BIG_MULT within 25 ms (70 ms when busy) of the last audible one stay
        // silent; big multipliers get no sound here and take theirs from celebrate.
        boolean quietLand = mult < BIG_MULT && now - lastLandSound < (busy ? 70 : 25);
        if (!quietLand) lastLandSound = now;

        if (!quietLand) {
            if (mult == 0) play(class_3417.field_14624.comp_349(), 0.5f, 0.5f);
            else if (mult < 5) play(class_3417.field_14622.comp_349(), 1.0f + mult * 0.2f, 0.6f);
            else if (mult < BIG_MULT) {
                play(class_3417.field_14725.comp_349(), 1.4f, 0.8f);
                later(now, 90, class_3417.field_14725.comp_349(), 1.8f, 0.6f);
            }
        }

        // Celebrates on a big multiplier or on 40 or more tickets; any other landing is checked
        // for a near miss.
        if (mult < BIG_MULT && b.tickets < 40) {
            if (nearMiss(slot, b.sim.x)) {
                shake(now, 380, 2.5f);
                floaters.add(new Floater(cx, 158,
                        class_2561.method_43471("minigamesarcade.plinko.near_miss").getString(), 0xFFFF8A65, now, 1.1f));
                play(class_3417.field_14624.comp_349(), 0.7f, 0.6f);
                later(now, 140, class_3417.field_14624.comp_349(), 0.55f, 0.6f);
            }
        } else {
            celebrate(mult, b.tickets, cx, now);
        }
        if (b.golden && b.tickets > 0) {
            play(class_3417.field_14725.comp_349(), 2.0f, 0.6f);
        }

        // The round summary appears only once every pending ball has landed, something was won,
        // and the current selection is more than one ball.
        if (roundPending == 0 && roundTickets > 0 && count() > 1) {
            message = class_2561.method_43469("minigamesarcade.plinko.round", roundTickets).getString();
            messageBad = false;
        }
    }

    /**
     * True when a low cup catches a ball within 7 units of an edge it shares with a BIG_MULT cup.
     * Example: if slot 4 is big and a ball lands in slot 3 with EDGES[4] - x < 7, it counts.
     * Expects slot in 0..12.
     */
    private boolean nearMiss(int slot, double x) {
        int[] mults = ArcadeEconomy.PLINKO_MULTIPLIERS;
        if (mults[slot] >= BIG_MULT) return false;
        if (slot > 0 && mults[slot - 1] >= BIG_MULT && x - PlinkoSim.EDGES[slot] < 7) return true;
        return slot < 12 && mults[slot + 1] >= BIG_MULT && PlinkoSim.EDGES[slot + 1] - x < 7;
    }

    /**
     * Jackpot means 100x or more; anything else shows as a big win, including a low multiplier
     * that paid 40+ tickets. Sets flash, banner and shake, plays a fanfare, and queues a rising
     * four-note jingle at 120, 230, 340 and 450 ms plus a run of light clicks.
     */
    private void celebrate(int mult, int tickets, float cx, long now) {
        boolean jackpot = mult >= 100;
        flashMs = now;
        flashColor = jackpot ? 0xFFE082 : 0xFFFFFF;
        bigText = mult + "x!";
        banner = class_2561.method_43471(jackpot ? "minigamesarcade.plinko.jackpot"
                : "minigamesarcade.plinko.big_win").getString();
        bannerColor = jackpot ? 0xFFFFD54F : 0xFFFF3EC8;
        bannerMs = now;
        shake(now, jackpot ? 700 : 450, jackpot ? 6f : 3.5f);

        play(class_3417.field_14793.comp_349(), jackpot ? 0.8f : 1.2f, 1.0f);
        play(class_3417.field_14709, jackpot ? 0.8f : 1.4f, 0.7f);
        if (jackpot) play(class_3417.field_15195, 1.0f, 0.6f);
        float[] jingle = {1.0f, 1.26f, 1.5f, 2.0f};
        for (int i = 0; i < jingle.length; i++) {
            later(now, 120 + i * 110, class_3417.field_18311.comp_349(), jingle[i], 0.55f);
        }
        for (int i = 0; i < (jackpot ? 14 : 7); i++) {
            later(now, 300 + i * 90, class_3417.field_14627, 1.2f + fxRandom.nextFloat() * 0.6f, 0.25f);
        }

        // Confetti keeps screenFx under 240 and coins under 300. Example: with 200 already live, a
        // big win adds min(70, 40) = 40 confetti, then min(28, 60) = 28 coins.
        int confetti = Math.max(0, Math.min(jackpot ? 150 : 70, 240 - screenFx.size()));
        for (int i = 0; i < confetti; i++) {
            // Confetti starts above the screen, up to 40% of its height, and its size field holds
            // a random 0..1 used only as a sway phase.
            Particle p = new Particle(1, fxRandom.nextFloat() * this.field_22789,
                    -10 - fxRandom.nextFloat() * this.field_22790 * 0.4f,
                    (fxRandom.nextFloat() - 0.5f) * 60, 20 + fxRandom.nextFloat() * 40,
                    ArcadeFrame.hsv(fxRandom.nextFloat(), 0.75f, 1.0f), now,
                    3200 + fxRandom.nextInt(1500), fxRandom.nextFloat());
            p.vr = (fxRandom.nextFloat() - 0.5f) * 12;
            screenFx.add(p);
        }
        int coins = Math.max(0, Math.min(jackpot ? 70 : 28, 300 - screenFx.size()));
        for (int i = 0; i < coins; i++) {
            Particle p = new Particle(2, fxRandom.nextFloat() * this.field_22789,
                    -20 - fxRandom.nextFloat() * this.field_22790 * 0.6f,
                    (fxRandom.nextFloat() - 0.5f) * 30, 30 + fxRandom.nextFloat() * 80, 0xFFFFD54F, now,
                    3000 + fxRandom.nextInt(1000), 3.5f + fxRandom.nextFloat() * 2.5f);
            p.vr = 4 + fxRandom.nextFloat() * 8;
            screenFx.add(p);
        }
        for (int i = 0; i < (jackpot ? 60 : 24); i++) {
            double a = fxRandom.nextDouble() * Math.PI * 2;
            double sp = 30 + fxRandom.nextDouble() * 90;
            // Sparks fan out in all directions at 30..120 units/s, with 60 extra upward.
            spark(cx, 178, (float) (Math.cos(a) * sp), (float) (Math.sin(a) * sp - 60),
                    ArcadeFrame.rainbow(now, i * 0.07f), now, 700 + fxRandom.nextInt(600), 2);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        update(now);

        int bw = Math.round(160f * scale);
        int bh = Math.round(210f * scale);
        g.fillGradient(0, 0, this.field_22789, this.field_22790, 0xD0050310, 0xE0100420);

        float sx = 0, sy = 0;
        // The shake offset decays linearly over shakeLen; x and y use sines of different periods
        // so the motion is not a straight line.
        if (now - shakeMs < shakeLen) {
            float k = 1f - (float) (now - shakeMs) / shakeLen;
            sx = (float) Math.sin(now / 17.0) * shakeAmp * k;
            sy = (float) Math.cos(now / 23.0) * shakeAmp * 0.6f * k;
        }
        g.pose().pushMatrix();
        g.pose().translate(sx, sy);

        drawCabinet(g, bw, bh, now);

        // The board scissors to the cabinet glass and renders at the fit scale plus the
        // eased camera zoom about (camX, camY); boardX inverts this mapping.
        g.enableScissor(bx, by - 14, bx + bw, by + bh);
        g.pose().pushMatrix();
        g.pose().translate(bx, by);
        g.pose().scale(scale, scale);
        g.pose().translate(camX, camY);
        g.pose().scale(camZoom, camZoom);
        g.pose().translate(-camX, -camY);
        drawBoard(g, now);
        g.pose().popMatrix();
        g.disableScissor();

        // History shakes with the board; the pop that follows ends the shake transform.
        drawHistory(g, bx, by + bh + 6, bw, now);
        g.pose().popMatrix();

        drawLeftPanel(g, bx - 18 - SIDE_W, by, now);
        drawRightPanel(g, bx + bw + 16, by, now);
        super.extractRenderState(g, mouseX, mouseY, a);

        // Drawn after the superclass call so the rainbow outline sits over the selected button.
        if (countIndex < countButtons.size()) {
            NeonButton sel = countButtons.get(countIndex);
            g.outline(sel.method_46426() - 2, sel.method_46427() - 2, sel.method_25368() + 4,
                    sel.method_25364() + 4, ArcadeFrame.rainbow(now, 0f));
        }
        // The auto outline blinks between full and dim alpha every 300 ms.
        if (auto && autoButton != null) {
            NeonButton ab = autoButton;
            g.outline(ab.method_46426() - 2, ab.method_46427() - 2, ab.method_25368() + 4,
                    ab.method_25364() + 4, ArcadeFrame.withAlpha(0xFFFF3EC8, (now / 300) % 2 == 0 ? 255 : 96));
        }

        drawCelebration(g, bw, bh, now);
    }

    /**
     * The frame extends 10 px past each side of the board, 32 px above for the title and runway,
     * and 26 px below for the history strip.
     */
    private void drawCabinet(GuiGraphicsExtractor g, int bw, int bh, long now) {
        int x0 = bx - 10, y0 = by - 32;
        int x1 = bx + bw + 10, y1 = by + bh + 26;

        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3,
                ArcadeFrame.withAlpha(0xFFFF3EC8, 48 + (int) (32 * Math.sin(now / 400.0))));
        g.fillGradient(x0, y0, x1, y1, 0xFFE0A526, 0xFF8A5A12);
        g.fillGradient(x0 + 3, y0 + 3, x1 - 3, y1 - 3, 0xFF1A0F33, 0xFF0B0718);
        g.outline(x0 + 3, y0 + 3, x1 - x0 - 6, y1 - y0 - 6, 0xFF5A3A0A);
        // Riveted corners.
        for (int[] c : new int[][]{{x0 + 1, y0 + 1}, {x1 - 3, y0 + 1}, {x0 + 1, y1 - 3}, {x1 - 3, y1 - 3}}) {
            g.fill(c[0], c[1], c[0] + 2, c[1] + 2, 0xFFFFF3C0);
        }

        // Gold bulb marquee, chasing like an arcade face (party mode on big wins).
        int per = 2 * ((x1 - x0) / 8) + 2 * ((y1 - y0) / 8);
        int i = 0;
        long phase = now / 110;
        // Party mode lasts 2.5 s from the start of a banner.
        boolean big = now - bannerMs < 2500;
        for (int x = x0 + 4; x < x1 - 2; x += 8, i++) {
            bulb(g, x, y0 + 1, i, phase, big, now);
            bulb(g, x, y1 - 2, per - i, phase, big, now);
        }
        for (int y = y0 + 9; y < y1 - 6; y += 8, i++) {
            bulb(g, x0 + 1, y, i, phase, big, now);
            bulb(g, x1 - 2, y, per - i, phase, big, now);
        }

        ArcadeFrame.neonTitle(g, this.field_22793, "PLINKO", bx + bw / 2f, by - 24, 1.25f, now);
    }

    /**
     * Normally every 4th bulb is lit, stepping every 110 ms; in party mode every 2nd bulb is lit
     * in rainbow colours. Unlit bulbs draw no halo.
     */
    private void bulb(GuiGraphicsExtractor g, int x, int y, int i, long phase, boolean party, long now) {
        boolean lit = party ? ((i + phase) % 2 == 0) : ((i + phase) % 4 == 0);
        int c = party ? ArcadeFrame.rainbow(now, i * 0.05f) : (i % 2 == 0 ? 0xFFFFE082 : 0xFFFF7AD9);
        g.fill(x - 1, y - 1, x + 2, y + 2, lit ? ArcadeFrame.withAlpha(c, 80) : 0);
        g.fill(x, y, x + 1, y + 1, lit ? c : 0xFF4A3A20);
    }

    /**
     * Draws in board units under the caller's scale and camera transform: backdrop and stars,
     * walls, runway, aim, pegs, cups, balls with trails, sparks, then floaters on top.
     */
    private void drawBoard(GuiGraphicsExtractor g, long now) {
        final int W = 160, H = 210;

        // Backdrop: gradient sky, soft glow and three parallax layers of twinkling stars.
        g.fillGradient(0, -14, W, H, 0xFF0B1300, 0xFF2A0B40);
        ArcadeFrame.disc(g, W / 2f, H * 0.45f, 70, 0x10FFC94D);
        ArcadeFrame.disc(g, W / 2f, H * 0.45f, 44, 0x10FF7AD9);
        for (float[] s : stars) {
            float layer = s[2];
            // Higher layers shift more with the camera and scroll down faster, giving parallax.
            float px = s[0] - (camX - W / 2f) * 0.12f * layer;
            // Offsetting by 14 before the modulo wraps stars within -14..210, the same range the
            // constructor uses.
            float py = (s[1] + 14 + now * 0.004f * layer) % (H + 14) - 14
                    - (camY - H / 2f) * 0.08f * layer;
            float tw = (float) Math.abs(Math.sin(now / 420.0 + s[3]));
            int al = (int) (30 + 90 * tw * layer / 3f);
            int c = layer >= 3 ? 0xFFE082 : layer >= 2 ? 0x80DEEA : 0xB39DDB;
            int ix = Math.round(px), iy = Math.round(py);
            g.fill(ix, iy, ix + 1, iy + 1, ArcadeFrame.withAlpha(c, al));
            if (layer >= 3 && tw > 0.8f) {
                g.fill(ix - 1, iy, ix + 2, iy + 1, ArcadeFrame.withAlpha(c, al / 2));
                g.fill(ix, iy - 1, ix + 1, iy + 2, ArcadeFrame.withAlpha(c, al / 2));
            }
        }

        // Side walls with chasing running lights.
        g.fill(0, -14, 2, H, 0xFF7A1E66);
        g.fill(W - 2, -14, W, H, 0xFF7A1E66);
        for (int y = -12; y < H; y += 8) {
            // One wall segment in five is lit, with the pattern stepping every 90 ms.
            boolean lit = ((y / 8) + now / 90) % 5 == 0;
            int c = lit ? 0xFFFF7AD9 : 0xFF4A1040;
            g.fill(0, y, 2, y + 3, c);
            g.fill(W - 2, y, W, y + 3, c);
        }

        // Gold launch runway.
        g.fillGradient(2, -14, W - 2, -9, 0xFFFFD54F, 0xFFB07A18);

        // Aim beam + hook; the beam hides while waiting and the hook dims when the wallet is short.
        int hx = (int) Math.round(dropX);
        g.fill(hx - 4, -9, hx + 5, -7, 0xFFFFE9A0);
        // The dashed beam scrolls every 40 ms and is hidden while a request is pending.
        if (!waiting) {
            int off = (int) ((now / 40) % 6);
            for (int y = off; y < 178; y += 6) {
                g.fill(hx, y, hx + 1, y + 3, 0x38FFFFFF);
            }
        }
        float bob = (float) Math.sin(now / 250.0) * 0.6f;
        float hy = 5 + bob;
        // The hook turns grey when the player cannot pay.
        ArcadeFrame.disc(g, (float) dropX, hy, 5.5f, canPay() ? 0x40FFE082 : 0x20FFFFFF);
        ArcadeFrame.disc(g, (float) dropX, hy, 3.5f, canPay() ? 0xFFE0E6EA : 0xFF707070);
        ArcadeFrame.disc(g, (float) dropX - 1.2f, hy - 1.2f, 1.0f, 0xFFFFFFFF);
        if (auto) {
            ArcadeFrame.scaledText(g, this.field_22793, "AUTO", (float) dropX, hy - 12, 0.5f,
                    ArcadeFrame.withAlpha(0xFF7AD9, (now / 250) % 2 == 0 ? 255 : 128), true);
        }

        // Gold half-pegs on each wall at every other row.
        for (int r = 1; r < 13; r += 2) {
            float py = (float) PlinkoSim.pegY(r);
            ArcadeFrame.disc(g, 0, py, 7, 0x30FFC94D);
            ArcadeFrame.disc(g, 0, py, 6, 0xFFB07A18);
            ArcadeFrame.disc(g, W, py, 7, 0x30FFC94D);
            ArcadeFrame.disc(g, W, py, 6, 0xFFB07A18);
            ArcadeFrame.disc(g, 1, py - 1, 3, 0xFFFFD54F);
            ArcadeFrame.disc(g, W - 1, py - 1, 3, 0xFFFFD54F);
        }

        // Pegs: warm shimmering core, flash ring on hit.
        for (int r = 0; r < 13; r++) {
            // Rows 0..12 draw pegCount(r) pegs each; the flash index r * 12 + i relies on no row
            // having more than 12.
            int py = (int) PlinkoSim.pegY(r);
            for (int i = 0; i < PlinkoSim.pegCount(r); i++) {
                int px = (int) PlinkoSim.pegX(r, i);
                int id = r * 12 + i;
                long fm = pegFlashMs[id];
                // Flash strength falls from 1 at the hit to 0 after 650 ms; fm == 0 means the peg
                // was never hit.
                float k = fm == 0 ? 0 : 1.0f - (now - fm) / 650f;
                // A clipped sine raised to the 12th power leaves brief glints, and the (r + i)
                // phase makes them sweep diagonally.
                float shimmer = (float) Math.pow(Math.max(0, Math.sin(now / 380.0 - (r + i) * 0.45)), 12) * 0.5f;
                int body = ArcadeFrame.lerpColor(0xFFD4A030, 0xFFFFF3C0, Math.max(shimmer, Math.max(0, k)));
                if (k > 0) {
                    int gc = pegFlashColor[id];
                    // The glow ring shrinks from 16 px at the hit to 6 px as the flash fades.
                    int gs = 6 + Math.round(10 * k);
                    g.blit(RenderPipelines.GUI_TEXTURED, FX, px - gs / 2, py - gs / 2, 16f, 0f, gs, gs, 16, 16, FX_W, FX_H,
                            ArcadeFrame.withAlpha(gc & 0xFFFFFF, (int) (170 * k)));
                    body = ArcadeFrame.lerpColor(body, gc, k * 0.5f);
                }
                g.blit(RenderPipelines.GUI_TEXTURED, FX, px - 4, py - 4, 32f, 0f, 8, 8, 8, 8, FX_W, FX_H, body | 0xFF000000);
            }
        }

        // Landing cups with multiplier labels.
        drawCups(g, now);

        // Balls: motion trail, glow halo and sprite.
        long ns = System.nanoTime();
        for (Ball b : balls) {
            if (ns < b.startNs) continue;
            // Landed balls draw no trail; only their sprite remains until update removes them.
            int n = b.landed ? 0 : b.tSize;
            int tc = b.golden ? 0xFFD54F : 0x80DEEA;
            for (int i = 1; i < n; i += 2) { // every 2nd sample
                int idx = (b.tHead - i + TRAIL_MAX) % TRAIL_MAX;
                // f falls from newest to oldest sample, shrinking dots from about 6.6 to 2.5 px
                // and fading alpha by f squared.
                float f = 1.0f - (float) i / n;
                float d = 7f * (0.35f + 0.6f * f);
                g.pose().pushMatrix();
                g.pose().translate(b.tx[idx], b.ty[idx]);
                g.pose().scale(d / 8f, d / 8f);
                g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4, 40f, 0f, 8, 8, 8, 8, FX_W, FX_H,
                        ArcadeFrame.withAlpha(tc, (int) (150 * f * f)));
                g.pose().popMatrix();
            }
            g.pose().pushMatrix();
            g.pose().translate((float) b.sim.x, (float) b.sim.y);
            g.blit(RenderPipelines.GUI_TEXTURED, FX, -6, -6, 16f, 0f, 12, 12, 16, 16, FX_W, FX_H,
                    ArcadeFrame.withAlpha(tc, 96));
            g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4, b.golden ? 8f : 0f, 0f, 8, 8, 8, 8, FX_W, FX_H, 0xFFFFFFFF);
            g.pose().popMatrix();
        }

        for (int i = 0; i < sparkCount; i++) {
            // Alpha fades linearly over each spark's life; a size of 1 draws a 2-px square.
            float life = 1.0f - (float) (now - spBorn[i]) / spLife[i];
            int sz = spSize[i] + 1;
            int x = Math.round(spX[i]);
            int y = Math.round(spY[i]);
            g.fill(x, y, x + sz, y + sz,
                    ArcadeFrame.withAlpha(spColor[i] & 0xFFFFFF, (int) (255 * Math.max(0, life))));
        }

        for (Floater f : floaters) {
            // t runs 0..1 over 1.4 s: scale pops from 0.6 to 1.2 in the first 12% and settles to
            // 1.0 by t ≈ 0.45, while the text rises 26 units and alpha falls as 1 - t².
            float t = (now - f.born()) / 1400f;
            float pop = t < 0.12f ? 0.6f + (t / 0.12f) * 0.6f : 1.2f - Math.min(0.2f, (t - 0.12f) * 0.6f);
            ArcadeFrame.scaledText(g, this.field_22793, f.text(), f.x(), f.y() - t * 26,
                    f.scale() * 0.8f * pop, ArcadeFrame.withAlpha(f.color() & 0xFFFFFF, (int) (255 * (1f - t * t))), true);
        }
    }

    /** Neon tube cups with a fluid surface line and pulsing glow on big multipliers. */
    private void drawCups(GuiGraphicsExtractor g, long now) {
        // Cups fill y 178..210 between adjacent EDGES; each gets a gradient body brightened by its
        // landing flash, a glowing lip if big, and a floor line, then dividers and labels are
        // drawn over them.
        int top = 178;
        int floor = 204;
        int H = 210;
        for (int s = 0; s < 13; s++) {
            int x0 = (int) Math.round(PlinkoSim.EDGES[s]);
            int x1 = (int) Math.round(PlinkoSim.EDGES[s + 1]);
            int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[s];
            int base = multColor(mult);
            float fl = Math.max(0, 1.0f - (now - slotFlash[s]) / 900f);
            float pulse = mult >= BIG_MULT ? 0.5f + 0.5f * (float) Math.sin(now / 260.0 + s) : 0;
            int bodyTop = ArcadeFrame.withAlpha(base & 0xFFFFFF, 80 + (int) (48 * pulse));
            int bodyBot = ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(base, 0xFF000000, 0.35f) & 0xFFFFFF, 224);
            if (fl > 0) bodyTop = ArcadeFrame.lerpColor(bodyTop, 0xFFFFFFFF, fl * 0.6f);
            g.fillGradient(x0, top, x1, H, bodyTop, bodyBot);

            if (mult >= BIG_MULT) {
                g.fill(x0, top - 3, x1, top, ArcadeFrame.withAlpha(base & 0xFFFFFF, (int) (48 + 80 * pulse)));
            }
            g.fill(x0, floor, x1, H, base);
            g.fill(x0, floor, x1, floor + 1, ArcadeFrame.lerpColor(base, 0xFFFFFFFF, 0.5f)); // fluid neon line
        }

        // Slim neon dividers between cups; gold around the special cups.
        for (int e = 1; e < PlinkoSim.EDGES.length - 1; e++) {
            int x = (int) Math.round(PlinkoSim.EDGES[e]);
            boolean cup = false;
            // An edge is gold when it is the left edge (c) or right edge (c + 1) of any CUP_SLOTS
            // cup.
            for (int c : PlinkoSim.CUP_SLOTS) cup |= (c == e || c + 1 == e);
            g.fill(x - 1, top, x + 1, H, cup ? 0xFFFFD54F : 0xFFB0BEC5);
            g.fill(x - 1, top, x, H, cup ? 0xFFFFF3C0 : 0xFFE0E6EA);
            ArcadeFrame.disc(g, x, top, 1.6f, cup ? 0xFFFFE082 : 0xFFCFD8DC);
        }

        for (int s = 0; s < 13; s++) cupLabel(g, s, now);
    }

    /** Auto-fit the multiplier inside a cup: horizontal "NNx" when the cup is wide
     *  enough, otherwise a vertical stack of digits followed by a small x,
     *  kept inside the glass above the floor line. */
    private void cupLabel(GuiGraphicsExtractor g, int s, long now) {
        // Horizontal labels scale to the inner width, at most 0.8. Example of the vertical case: a
        // 100x cup 6 units wide gets sc 0.72, lineH 5.76 and total 21.9, so the stack starts at y
        // ≈ 180.6.
        float x0 = (float) PlinkoSim.EDGES[s] + 1;
        float x1 = (float) PlinkoSim.EDGES[s + 1] - 1;
        float inner = x1 - x0;
        float cx = (x0 + x1) / 2;
        int top = 178;
        int floor = 204;
        int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[s];
        float fl = Math.max(0, 1.0f - (now - slotFlash[s]) / 900f);
        boolean jackpot = mult >= 100;
        boolean narrow = inner < 9;

        if (jackpot) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 220.0);
            ArcadeFrame.disc(g, cx, top - 1, 7 + 2 * pulse, ArcadeFrame.withAlpha(0xFFD54F, (int) (48 + 64 * pulse)));
            // Gold fill inside the jackpot cup.
            g.fillGradient(Math.round(x0), top + 1, Math.round(x1), floor, 0xFFFFE9A0, 0xFFE0A526);
            int sparkle = (int) ((now / 160) % 6);
            g.fill(Math.round(x0), top + 2 + sparkle * 4, Math.round(x0) + 1, top + 3 + sparkle * 4, 0xFFFFFFFF);
        }

        String digits = String.valueOf(mult);
        int color = jackpot ? 0xFF3A2400 : mult == 0 ? 0xFFB0BEC5 : 0xFFFFFFFF;
        // At landing the label is 1.35 times larger, easing back quadratically over 900 ms.
        float bounce = 1.0f + 0.35f * fl * fl; // label pops on landing

        if (!narrow) {
            String lbl = digits + "x";
            float sc = Math.min(0.8f, (inner - 0.5f) / Math.max(1, this.field_22793.method_1727(lbl) - 1)) * bounce;
            labelText(g, lbl, cx, floor - 9.5f, sc, color, !jackpot);
            return;
        }

        // Vertical stack: one glyph per row, then the small x.
        float sc = Math.min(0.72f, (inner - 0.3f) / 5f);
        float lineH = 8 * sc;
        int n = digits.length();
        float total = n * lineH + lineH * 0.8f;
        float y = top + 2 + Math.max(0, (floor - top - 3 - total) / 2f);
        for (int i = 0; i < n; i++) {
            labelText(g, digits.substring(i, i + 1), cx, y + i * lineH, sc * bounce, color, !jackpot);
        }
        labelText(g, "x", cx, y + n * lineH, sc * 0.8f * bounce, color, !jackpot);
    }

    /**
     * Centres s on cx at the given scale, with y as the top of the text.
     */
    private void labelText(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color, boolean shadow) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        g.text(this.field_22793, s, -this.field_22793.method_1727(s) / 2, 0, color, shadow);
        g.pose().popMatrix();
    }

    private void drawHistory(GuiGraphicsExtractor g, int x, int y, int w, long now) {
        // Cells are (w - 18) / HISTORY wide but at least 12, so a 288-px board gives 27-px cells.
        // The newest cell grows from 0.6 to full size over 250 ms, and unused cells draw as faint
        // placeholders.
        int cw = Math.max(12, (w - 18) / HISTORY);
        int ch = 14;
        int i = 0;
        for (Result r : history) {
            int cx = x + i * (cw + 2);
            float age = (now - r.ms()) / 250f;
            float pop = i == 0 && age < 1 ? 0.6f + 0.4f * age : 1f;
            int c = multColor(r.mult());
            g.pose().pushMatrix();
            g.pose().translate(cx + cw / 2f, y + ch / 2f);
            g.pose().scale(pop, pop);
            g.fillGradient(-cw / 2, -ch / 2, cw / 2, ch / 2, ArcadeFrame.lerpColor(c, 0xFFFFFFFF, 0.25f),
                    ArcadeFrame.lerpColor(c, 0xFF000000, 0.4f));
            g.outline(-cw / 2, -ch / 2, cw, ch, r.golden() ? 0xFFFFD54F : ArcadeFrame.withAlpha(0x000000, 192));
            g.pose().popMatrix();
            ArcadeFrame.scaledText(g, this.field_22793, r.mult() + "x", cx + cw / 2f, y + 4, 0.55f * pop,
                    r.mult() == 0 ? 0xFFB0BEC5 : 0xFFFFFFFF, false);
            i++;
        }
        for (; i < HISTORY; i++) {
            int cx = x + i * (cw + 2);
            g.fill(cx, y, cx + cw, y + ch, 0x30FFFFFF);
        }
    }

    /** Screen-space spectacle for wins: drawn outside the shake transform, so this layer
     *  stays steady over the board like a broadcast graphic. */
    private void drawCelebration(GuiGraphicsExtractor g, int bw, int bh, long now) {
        for (Particle p : screenFx) {
            float life = 1f - (float) (now - p.born) / p.life;
            // Alpha stays full for the first two thirds of life and fades over the last third.
            int al = (int) (255 * Math.min(1, life * 3));
            g.pose().pushMatrix();
            g.pose().translate(p.x, p.y);
            if (p.kind == 1) {
                g.pose().rotate(p.rot);
                g.fill(-2, -1, 2, 1, ArcadeFrame.withAlpha(p.color & 0xFFFFFF, al));
            } else {
                // Coin width follows |cos(rot)|, down to 15%, so it looks like it spins.
                float squash = Math.max(0.15f, Math.abs((float) Math.cos(p.rot)));
                g.pose().scale(squash * p.size / 4f, p.size / 4f);
                g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4, 48f, 0f, 8, 8, 8, 8, FX_W, FX_H,
                        ArcadeFrame.withAlpha(0xFFFFFF, al));
            }
            g.pose().popMatrix();
        }

        long ft = now - flashMs;
        // The full-screen flash starts at alpha 160 and fades over 320 ms.
        if (ft < 320) {
            g.fill(0, 0, this.field_22789, this.field_22790, ArcadeFrame.withAlpha(flashColor, (int) (160 * (1f - ft / 320f))));
        }

        long bt = now - bannerMs;
        if (bt < 2400 && !banner.isEmpty()) {
            float t = bt / 1000f;
            float s;
            if (t < 0.35f) {
                // At t = 0, u = -1 gives s = 0.2; at t = 0.35, u = 0 gives s = 4. The text then
                // eases to 3.4 over 0.3 s with a small wobble and fades over the last 500 ms
                // before 2.4 s.
                float u = t / 0.35f - 1f; // elastic pop up to about 4x
                s = 0.2f + 3.8f * (1f + 2.7f * u * u * u + 1.7f * u * u);
            } else {
                s = 4f - 0.6f * Math.min(1f, (t - 0.35f) / 0.3f) + 0.15f * (float) Math.sin(now / 70.0);
            }
            float fade = bt > 1900 ? 1f - (bt - 1900) / 500f : 1f;
            float cx = bx + bw / 2f;
            float cy = by + bh * 0.36f;
            int big = bannerColor == 0xFFFFD54F ? ArcadeFrame.rainbow(now, 0) : bannerColor;
            ArcadeFrame.scaledText(g, this.field_22793, bigText, cx, cy - 4 * s, s,
                    ArcadeFrame.withAlpha(big & 0xFFFFFF, (int) (255 * fade)), true);
            float bs = 1.6f + (float) Math.sin(now / 90.0) * 0.08f;
            ArcadeFrame.scaledText(g, this.field_22793, banner, cx, cy + 6 * s, bs,
                    ArcadeFrame.withAlpha(bannerColor & 0xFFFFFF, (int) (255 * fade)), true);
        }
    }

    /**
     * The payout table lists fixed tiers with 2·m beside each, for example 20x = 40, followed by
     * the golden-ball line and four control hints.
     */
    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        int w = SIDE_W, h = 150;
        g.fillGradient(x, y, x + w, y + h, 0xE0180F33, 0xE00B0718);
        g.outline(x, y, w, h, 0xFFB07A18);
        g.outline(x + 1, y + 1, w - 2, h - 2, ArcadeFrame.withAlpha(0xFFFF3EC8, 80));

        ArcadeFrame.glowText(g, this.field_22793, class_2561.method_43471("minigamesarcade.plinko.payouts").getString(),
                x + 6, y + 5, 0xFFFFD54F, 64);
        int yy = y + 18;
        for (int m : new int[]{100, 20, 5, 2, 1, 0}) {
            int c = multColor(m);
            g.fill(x + 6, yy - 1, x + 34, yy + 8, ArcadeFrame.withAlpha(c & 0xFFFFFF, 96));
            g.text(this.field_22793, m + "x", x + 8, yy, m >= 100 ? ArcadeFrame.rainbow(now, 0) : 0xFFFFFFFF);
            g.text(this.field_22793, "= " + (2 * m), x + 40, yy, 0xFFCFD8DC);
            ArcadeFrame.prizeIcon(g, x + 80, yy - 1, 9.0f);
            yy += 11;
        }
        yy += 4;
        g.text(this.field_22793, class_2561.method_43469("minigamesarcade.plinko.golden", 2).getString(),
                x + 6, yy, ArcadeFrame.withAlpha(0xFFD54F, 200 + (int) (55 * Math.sin(now / 200.0))));
        yy += 14;
        for (String k : new String[]{"controls1", "controls2", "controls3", "controls4"}) {
            g.text(this.field_22793, class_2561.method_43471("minigamesarcade.plinko." + k).getString(),
                    x + 6, yy, 0xFF90A4AE);
            yy += 10;
        }
    }

    /**
     * Shows the wallet, the eased ticket counter (rainbow while still climbing), the cost (red
     * when unaffordable) and session totals, then either the waiting line or the status message.
     */
    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        int w = SIDE_W;
        ArcadeFrame.drawWallet(g, this.field_22793, x, y, w - 8, ClientArcadeState.wallet(), ClientArcadeState.freePlay());

        g.fillGradient(x, y + 22, x + w - 8, y + 40, 0xF0201608, 0xF00C0804);
        g.outline(x, y + 22, w - 8, 18, ArcadeFrame.withAlpha(0xFFFFD54F, 192));
        ArcadeFrame.prizeIcon(g, x + 3, y + 23, 16.0f);
        int shown = Math.round(shownTickets);
        boolean rising = shown < ClientArcadeState.prizes();
        ArcadeFrame.glowText(g, this.field_22793, "x " + shown, x + 22, y + 27,
                rising ? ArcadeFrame.rainbow(now, 0.2f) : 0xFFFFD54F, 64);
        g.text(this.field_22793, class_2561.method_43471("minigamesarcade.plinko.balls").getString(), x, y + 45, 0xFFCFD8DC);

        g.text(this.field_22793, class_2561.method_43469("minigamesarcade.plinko.cost", cost()).getString(),
                x, y + 122, canPay() ? 0xFF80CBC4 : 0xFFEF5350);
        g.text(this.field_22793, class_2561.method_43469("minigamesarcade.plinko.session", sessionTickets, sessionBalls).getString(),
                x, y + 134, 0xFFFFD54F);

        int yy = y + 148;
        if (waiting) {
            // The trailing dots cycle through 0..3 every 250 ms.
            g.text(this.field_22793, class_2561.method_43471("minigamesarcade.coin.inserting").getString()
                    + ".".repeat((int) ((now / 250) % 4)), x, yy, 0xFF3EF0FF);
        } else if (!message.isEmpty()) {
            g.text(this.field_22793, message, x, yy, messageBad ? 0xFFEF5350 : 0xFF81C784);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
