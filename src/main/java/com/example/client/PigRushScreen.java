/*
 * Runs a two-track racing minigame for the cabinet at `pos`. A menu sends a start request, and the
 * server's started reply seeds a local RaceSim. After a three-second countdown the sim is stepped
 * in 50 ms ticks, and each tick's key bits are recorded. When the player's racer finishes, the
 * recorded bytes are sent in a submit payload, and the server's result payload switches to the
 * result view. Leaving the screen, pressing Escape twice, moving away or the block changing sends
 * an abort instead. Each frame calls update() first, then draws either the menu or a
 * scanline-projected road with depth-sorted sprites on a 320x180 canvas scaled to the window.
 * `phase` gates input, networking and drawing throughout.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;
import com.example.block.RaceCabinetBlock;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.RenderPipelines;
import com.example.network.RaceNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_315;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/** Pig Rush racing screen. Simulates at a fixed 20 TPS (50 ms steps) with
 *  render interpolation, sends the recorded inputs to the server on finish,
 *  and draws the road in pseudo-3D projection. */
@Environment(EnvType.CLIENT)
public class PigRushScreen extends CompatScreen {

    /**
     * Sprite sheet read by sprite(); every tile is a 32x32 cell of this texture.
     */
    private static final class_2960 SPRITES =
            class_2960.method_60655("minigamesarcade", "textures/gui/pig_rush_sprites.png");
    /**
     * The sheet is 8 columns by 4 rows of 32 px tiles, giving 256x128. All drawing below uses the
     * VW x VH virtual canvas, not window pixels.
     */
    private static final int TEX_W = 256, TEX_H = 128, VW = 320, VH = 180;
    /**
     * Horizon row on the virtual canvas; road scanlines start here and the sky fills everything
     * above.
     */
    private static final int HZ = 70;
    /**
     * A point at depth z is scaled by FOCAL/z, so z = 2 gives 70 px per world unit. Ground at
     * depth z lands CAM_H*FOCAL/z below the horizon. ROAD_R turns road-relative lateral positions
     * into world units. The camera sits CAM_BACK behind the player.
     */
    private static final double FOCAL = 140, CAM_H = 1.0, ROAD_R = 1.36, CAM_BACK = 1.6;
    /**
     * Depth cutoff in world units. Scanlines and sprites farther than this are skipped or drawn as
     * plain grass.
     */
    private static final int DRAW = 72;
    private static final double CURVE_K = 0.0075;
    /**
     * Indexed by racer slot. The opponent loop uses slots 1 to 3, so index 0 is never read there.
     */
    private static final int[] OPP_TINT = {0xFFFFFFFF, 0xFFFFB8C8, 0xFFC8A078, 0xFFB0E8B0};
    /**
     * Alpha 0x99 makes the ghost racer in slot 3 translucent.
     */
    private static final int GHOST_TINT = 0x99E0F0FF;
    /**
     * Indexed by place minus one, clamped to 3, so fourth place and lower share the last colour.
     */
    private static final int[] PLACE_COLOR = {0xFFFFD54F, 0xFFCFD8DC, 0xFFE0915A, 0xFFB0B0C0};

    /**
     * Normal flow is MENU, STARTING, COUNTDOWN, RACE, SUBMITTING, RESULT. A refused start drops
     * back to MENU, and running out of ticks jumps straight from RACE to RESULT.
     */
    @Environment(EnvType.CLIENT)
    private enum Phase { MENU, STARTING, COUNTDOWN, RACE, SUBMITTING, RESULT }

    /**
     * Set only in the constructor. Every payload sent carries it, and incoming started and result
     * payloads are ignored unless their pos equals it.
     */
    private final class_2338 pos;
    private int cost;
    private List<List<ScoreEntry>> laps;
    private List<String> recordNames;
    /**
     * Per-track record times; a value above 0 means a record exists for that track index.
     */
    private int[] recordCs;

    private Phase phase = Phase.MENU;
    private int track;
    private RaceSim sim;
    /**
     * Run id from the started reply; it stays 0 until the first successful start, so abortRun
     * sends nothing before that.
     */
    private long token;
    /**
     * Comes from the server's start status, unlike freePlay(), which only decides the menu's cost
     * line.
     */
    private boolean free;
    private String ghostName = "";
    /**
     * One byte per recorded race tick, using bit 1 for left, 2 for right and 4 for boost. The
     * array is sized to the same MAX_TICKS cap that stops stepping.
     */
    private byte[] inputs = new byte[RaceSim.MAX_TICKS];
    private int inputCount;
    private long countdownStart, lastMs;
    /**
     * Milliseconds not yet simulated. It also drives render interpolation as acc/50, the fraction
     * of the way into the next step.
     */
    private double acc;
    /**
     * Positions of the four racers before the latest step; slot 0 is the player. drawRace blends
     * these with the current values.
     */
    private final double[] prevZ = new double[4], prevX = new double[4];
    /**
     * Horizontal sky scroll, accumulated from curvature times speed each step; bgPrev holds the
     * value before the step for interpolation.
     */
    private double bgX, bgPrev;
    /**
     * lastCountBeep makes each countdown number sound once. lastLapSeen starts at 1 so the first
     * lap change triggers the lap sound.
     */
    private int lastCountBeep = -1, lastLapSeen = 1;
    private boolean lastBoosting;
    /**
     * Time of the last Escape press during a run; a second press within 2000 ms of it aborts and
     * closes.
     */
    private long escArmMs = -10000;
    /**
     * Set once a submit or abort has been sent, so neither is sent twice for the same run.
     */
    private boolean submitted;
    // Held state of the steering and boost keys.
    private boolean keyLeft, keyRight, keyBoost;
    /**
     * Server result for the run. On timeout a locally built placeholder is stored here instead.
     */
    private RaceNetworking.ResultPayload result;
    /**
     * Message line for the menu: a start error, the "starting" text, or empty to show the hint.
     */
    private String status = "";
    /**
     * Last accepted start request time, used to drop starts within 500 ms of each other.
     */
    private long lastStartMs = -10000;

    public PigRushScreen(RaceNetworking.OpenPayload open) {
        super(class_2561.method_43471("block.minigamesarcade.pig_rush"));
        this.pos = open.pos();
        // Copies cost and leaderboard data. `pos` is fixed above, so later onOpen calls refresh
        // data without changing the cabinet.
        onOpen(open);
    }

    public void onOpen(RaceNetworking.OpenPayload open) {
        cost = open.cost();
        laps = open.laps();
        recordNames = open.recordNames();
        recordCs = open.recordCs();
    }

    /**
     * True from the moment a start is requested until a result arrives or the run is abandoned.
     */
    public boolean busy() {
        return phase == Phase.STARTING || phase == Phase.COUNTDOWN
                || phase == Phase.RACE || phase == Phase.SUBMITTING;
    }

    /**
     * Prefixes every key with the pig_rush namespace and returns the translated plain string.
     */
    private static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.pig_rush." + key, args).getString();
    }

    private void sound(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    /**
     * Reads a flag on the local player. It only changes the menu text; the server reports whether
     * a run was actually free.
     */
    private boolean freePlay() {
        return field_22787.field_1724 != null && field_22787.field_1724.method_56992();
    }

    // ---- scaled virtual canvas ----
    private float scale() {
        // Largest factor that fits the canvas with an 8 px margin per side, never below 0.5. An
        // 854x480 window gives min(838/320, 464/180), about 2.58.
        return Math.max(0.5f, Math.min((field_22789 - 16) / (float) VW, (field_22790 - 16) / (float) VH));
    }

    private int vx0() {
        return (int) ((field_22789 - VW * scale()) / 2f);
    }

    private int vy0() {
        return (int) ((field_22790 - VH * scale()) / 2f);
    }

    protected void method_25426() {
        layout();
    }

    /**
     * Clears all widgets and rebuilds them for the current phase. It runs after every phase change
     * so buttons match; phases other than MENU and RESULT get no buttons.
     */
    private void layout() {
        method_37067();
        int cx = field_22789 / 2;
        int by = vy0() + (int) (VH * scale()) - 26;
        if (phase == Phase.MENU) {
            int bw = 120;
            // Index t is the track number, 0 for pig and 1 for strider. The two buttons sit 6 px
            // either side of the centre, and tt is a copy so the lambda captures a fixed value.
            for (int t = 0; t < 2; t++) {
                int tt = t;
                method_37063(new NeonButton(cx + (t == 0 ? -bw - 6 : 6), by, bw, 20,
                        class_2561.method_43470(tr(t == 0 ? "ride_pig" : "ride_strider")),
                        t == 0 ? 0xFFFF8FB8 : 0xFFFF6A1A,
                        () -> start(tt)));
            }
        } else if (phase == Phase.RESULT) {
            // Three 96 px buttons with 6 px gaps, with left edges at cx-150, cx-48 and cx+54.
            int bw = 96;
            method_37063(new NeonButton(cx - bw * 3 / 2 - 6, by, bw, 20,
                    class_2561.method_43470(tr("again")), 0xFF39FF6A, () -> start(track)));
            method_37063(new NeonButton(cx - bw / 2, by, bw, 20,
                    class_2561.method_43470(tr("menu")), 0xFF3EF0FF, () -> {
                        // Returning to the menu is purely local; no payload is sent.
                        phase = Phase.MENU;
                        layout();
                    }));
            method_37063(new NeonButton(cx + bw / 2 + 6, by, bw, 20,
                    class_2561.method_43470(tr("close")), 0xFFFF3EC8, this::method_25419));
        }
    }

    /**
     * Switches to STARTING before sending, because onStarted accepts a reply only in that phase.
     */
    private void start(int track) {
        long now = ArcadeFrame.now();
        if (now - lastStartMs < 500) return; // rate-limit double-clicks
        lastStartMs = now;
        this.track = track;
        phase = Phase.STARTING;
        status = tr("starting");
        result = null;
        layout();
        ClientPlayNetworking.send(new RaceNetworking.StartPayload(pos, track));
    }

    /** True when the start payload was for this screen. */
    public boolean onStarted(RaceNetworking.StartedPayload p) {
        // Rejects replies for other cabinets or arriving outside STARTING. Returning false leaves
        // the payload for whoever else handles it.
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            // Maps the refusal status to a message key; cost is passed as an argument to every
            // key.
            status = tr(switch (p.status()) {
                case RaceNetworking.START_NO_FUNDS -> "no_funds";
                case RaceNetworking.START_NOT_SEATED -> "not_seated";
                default -> "invalid";
            }, cost);
            layout();
            sound(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            return true;
        }
        // A successful start resets all per-run state, so nothing carries over from a previous
        // race. This includes the held-key flags, the recorded inputs and the submitted guard.
        token = p.token();
        free = p.status() == RaceNetworking.START_FREE;
        track = p.track();
        ghostName = p.ghostName();
        sim = new RaceSim(p.track(), p.seed(), p.ghost());
        inputs = new byte[RaceSim.MAX_TICKS];
        inputCount = 0;
        acc = 0;
        bgX = 0;
        bgPrev = 0;
        lastCountBeep = -1;
        lastLapSeen = 1;
        submitted = false;
        keyLeft = false;
        keyRight = false;
        keyBoost = false;
        // Copies the fresh sim's positions into prevZ/prevX, so the first frames interpolate from
        // the start grid.
        snapshot();
        countdownStart = ArcadeFrame.now();
        // Starting lastMs here makes the first update measure dt from the countdown start.
        lastMs = countdownStart;
        phase = Phase.COUNTDOWN;
        status = "";
        layout();
        return true;
    }

    public void onResult(RaceNetworking.ResultPayload r) {
        // Accepted only while SUBMITTING, so a result arriving after the timeout path or a return
        // to the menu is dropped. Place 1 and any place above 0 get different sounds; place 0 or
        // below is silent.
        if (!r.pos().equals(pos) || phase != Phase.SUBMITTING) return;
        result = r;
        phase = Phase.RESULT;
        if (r.place() == 1) sound(class_3417.field_14709, 1.2f, 0.6f);
        else if (r.place() > 0) sound(class_3417.field_18311.comp_349(), 1f, 0.6f);
        layout();
    }

    /**
     * Does nothing before any start (token 0) or once this run already sent a submit or abort.
     */
    private void abortRun() {
        if (token != 0 && !submitted) {
            ClientPlayNetworking.send(new RaceNetworking.AbortPayload(pos, token));
            submitted = true;
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Moving away from the cabinet, or the cabinet going away, aborts the run.
        if (field_22787 == null || field_22787.field_1724 == null || field_22787.field_1687 == null) return;
        // Runs the distance and block check only when field_6012 is a multiple of 10, not on every
        // call.
        if (field_22787.field_1724.field_6012 % 10 != 0) return;
        // Counts as gone only when method_8477(pos) holds and the block there is no longer a
        // RaceCabinetBlock.
        boolean gone = field_22787.field_1687.method_8477(pos)
                && !(field_22787.field_1687.method_8320(pos).method_26204() instanceof RaceCabinetBlock);
        double far = 12.0;
        // Compares squared distance from the block centre against 12 squared, which is 144.
        boolean away = field_22787.field_1724.method_5649(
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > far * far;
        if (gone || away) {
            abortRun();
            method_25419();
        }
    }

    @Override
    public void method_25432() {
        // Aborts only mid-run. In SUBMITTING the submit has already gone out and `submitted` is
        // set.
        if (phase == Phase.COUNTDOWN || phase == Phase.RACE) abortRun();
        super.method_25432();
    }

    // ---- fixed-timestep simulation ----

    private void snapshot() {
        for (int r = 0; r < 4; r++) { prevZ[r] = sim.z[r]; prevX[r] = sim.x[r]; }
        bgPrev = bgX;
    }

    private int input() {
        // Packs held keys into bits; left plus boost gives 1|4 = 5.
        return (keyLeft ? 1 : 0) | (keyRight ? 2 : 0) | (keyBoost ? 4 : 0);
    }

    /**
     * Called from extractRenderState, so the sim advances only while frames are being drawn.
     */
    private void update() {
        long now = ArcadeFrame.now();
        // Clamps the frame gap to 0..250 ms, so a backwards clock adds nothing and a long stall
        // adds at most 250 ms.
        long dt = Math.min(250, Math.max(0, now - lastMs));
        lastMs = now;
        if (phase == Phase.COUNTDOWN) {
            long since = now - countdownStart;
            // Counts 3, 2, 1, 0 as whole seconds pass; at 1500 ms n is 2. The countdown never
            // steps the sim.
            int n = 3 - (int) (since / 1000);
            if (n != lastCountBeep && n >= 0) {
                lastCountBeep = n;
                sound(n == 0 ? class_3417.field_14622.comp_349() : class_3417.field_15204.comp_349(),
                        n == 0 ? 2f : 1.2f, 0.6f);
                // Plays a second, track-specific sound alongside the GO beep.
                if (n == 0) sound(track == 1 ? class_3417.field_23201 : class_3417.field_14615, 1.3f, 0.5f);
            }
            if (since >= 3000) {
                phase = Phase.RACE;
                acc = 0;
            }
            return;
        }
        if (sim == null) return;
        // Stepping continues after the finish with input 0, so the other racers keep moving behind
        // the result panel. Only RACE records input and fires race events.
        if (phase == Phase.RACE || phase == Phase.SUBMITTING || phase == Phase.RESULT) {
            acc += dt;
            int steps = 0;
            // Consumes 50 ms per step, up to five steps per frame. With acc 0 and dt 130, two
            // steps run and 30 ms remain.
            while (acc >= 50 && steps < 5) {
                acc -= 50;
                steps++;
                // Stops at the tick cap; acc has already been reduced for this iteration.
                if (sim.tick >= RaceSim.MAX_TICKS) break;
                snapshot();
                int in = phase == Phase.RACE ? input() : 0;
                // Hit, pickup and position values before the step let raceEvents and the sky
                // scroll detect what this step changed.
                int hitBefore = sim.hitTick[0], pickBefore = sim.pickupTick[0];
                double z0 = sim.z[0];
                // Recorded before stepping, so inputs[i] is the input fed to the i-th race step.
                if (phase == Phase.RACE) inputs[inputCount++] = (byte) in;
                sim.step(in);
                bgX += sim.track.curveAt(z0) * sim.v[0] * 9.0;
                if (phase == Phase.RACE) raceEvents(hitBefore, pickBefore);
            }
            // Anything over 200 ms left after the five-step cap is discarded rather than carried
            // into later frames.
            if (acc > 200) acc = 0; // do not fast-forward recovery after a lag spike
            // Running out of ticks without finishing aborts the run and builds a local result with
            // no server round trip. Its place is not above 0 and sim.finished[0] is false, so
            // drawResult shows the dnf text.
            if (phase == Phase.RACE && sim.tick >= RaceSim.MAX_TICKS && !sim.finished[0]) {
                abortRun();
                phase = Phase.RESULT;
                result = new RaceNetworking.ResultPayload(pos, 0, 0, 0, 0, 0, -1, false, false);
                layout();
            }
        }
    }

    /**
     * Fires sounds for changes made by the step just taken and submits on finish; it is called
     * only in RACE.
     */
    private void raceEvents(int hitBefore, int pickBefore) {
        RaceSim s = sim;
        boolean strider = track == 1;
        // A changed hitTick means a new hit this step; hitKind selects the sound.
        if (s.hitTick[0] != hitBefore) {
            switch (s.hitKind[0]) {
                case 0 -> sound(class_3417.field_21074, 0.8f, 0.8f);
                case 1 -> sound(class_3417.field_15037, 0.7f, 0.9f);
                case 2 -> sound(class_3417.field_14750, 1f, 0.8f);
                case 3 -> sound(class_3417.field_14576, 0.8f, 1f);
                default -> sound(class_3417.field_23204, 1f, 0.8f);
            }
        }
        if (s.pickupTick[0] != pickBefore)
            sound(strider ? class_3417.field_23207 : class_3417.field_20614, 1.2f, 0.7f);
        // Plays only on the step where boosting turns on, not while it stays on.
        if (s.boosting[0] && !lastBoosting) sound(class_3417.field_14702, 1.4f, 0.35f);
        lastBoosting = s.boosting[0];
        int lap = s.lap(0);
        // The sound is pitched higher when the new lap is the final one, and it is skipped once
        // finished.
        if (lap != lastLapSeen && !s.finished[0]) {
            lastLapSeen = lap;
            sound(class_3417.field_14793.comp_349(), lap == RaceSim.LAPS ? 2f : 1.5f, 0.7f);
        }
        // Submits once with the inputs trimmed to inputCount. Setting SUBMITTING here means any
        // further steps in the same update loop use input 0 and are not recorded.
        if (s.finished[0] && !submitted) {
            submitted = true;
            phase = Phase.SUBMITTING;
            sound(class_3417.field_14622.comp_349(), 1f, 0.8f);
            ClientPlayNetworking.send(new RaceNetworking.SubmitPayload(pos, token,
                    Arrays.copyOf(inputs, inputCount)));
        }
    }

    // ---- input ----

    private static boolean isLeft(KeyEvent e, class_315 o) {
        // Matches the fixed keys A and Left, or whatever key the field_1913 mapping in the options
        // is bound to; isRight and isBoost follow the same pattern.
        return e.key() == GLFW.GLFW_KEY_A || e.key() == GLFW.GLFW_KEY_LEFT
                || o.field_1913.method_1417(e.key(), e.scancode());
    }

    private static boolean isRight(KeyEvent e, class_315 o) {
        return e.key() == GLFW.GLFW_KEY_D || e.key() == GLFW.GLFW_KEY_RIGHT
                || o.field_1849.method_1417(e.key(), e.scancode());
    }

    private static boolean isBoost(KeyEvent e, class_315 o) {
        return e.key() == GLFW.GLFW_KEY_W || e.key() == GLFW.GLFW_KEY_UP
                || o.field_1894.method_1417(e.key(), e.scancode());
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        class_315 o = field_22787.field_1690;
        int key = input.key();
        // During countdown or race, Escape is always consumed, so the default close never runs.
        // The first press arms, and a second within 2 s aborts and closes.
        if (phase == Phase.RACE || phase == Phase.COUNTDOWN) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                long ms = ArcadeFrame.now();
                if (ms - escArmMs < 2000) {
                    abortRun();
                    method_25419();
                } else {
                    escArmMs = ms;
                }
                return true;
            }
            // Steering keys are consumed mid-run; release clears them again.
            boolean used = false;
            // All three checks run, so one key bound to two roles sets both flags. Setting them
            // during the countdown lets keys already be held at GO.
            if (isLeft(input, o)) { keyLeft = true; used = true; }
            if (isRight(input, o)) { keyRight = true; used = true; }
            if (isBoost(input, o)) { keyBoost = true; used = true; }
            return used || super.keyPressed(input);
        }
        if (phase == Phase.MENU) {
            // In the menu, 1 or a left key starts the pig track, and 2 or a right key starts the
            // strider track.
            if (key == GLFW.GLFW_KEY_1 || isLeft(input, o)) { start(0); return true; }
            if (key == GLFW.GLFW_KEY_2 || isRight(input, o)) { start(1); return true; }
        }
        // On the result screen, Enter or Space retries the same track.
        if (phase == Phase.RESULT && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            start(track);
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        // Clears flags in every phase, so a release that arrives after a phase change cannot leave
        // a key stuck.
        class_315 o = field_22787.field_1690;
        boolean used = false;
        if (isLeft(input, o)) { keyLeft = false; used = true; }
        if (isRight(input, o)) { keyRight = false; used = true; }
        if (isBoost(input, o)) { keyBoost = false; used = true; }
        return used || super.keyReleased(input);
    }

    // ---- render ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fillGradient(0, 0, field_22789, field_22790, 0x90000000, 0xC0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Simulation is advanced before drawing so this frame shows the newest state.
        update();
        long ms = ArcadeFrame.now();
        float scale = scale();
        int x0 = vx0(), y0 = vy0();
        int w = (int) (VW * scale), h = (int) (VH * scale);
        g.fill(x0 - 4, y0 - 4, x0 + w + 4, y0 + h + 4, 0xFF07070D);
        // Accent strip along the top edge, coloured by track.
        g.fill(x0 - 2, y0 - 2, x0 + w + 2, y0 - 1, track == 1 ? 0xFFFF6A1A : 0xFFFF8FB8);

        // The scissor clips to the canvas. The pose maps virtual 320x180 coordinates onto the
        // window, so all draw code below uses canvas units.
        g.enableScissor(x0, y0, x0 + w, y0 + h);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(scale, scale);
        // Also falls back to the menu while sim is null, which is the case before the first
        // successful start.
        if (phase == Phase.MENU || phase == Phase.STARTING || sim == null)
            drawMenu(g, ms);
        else
            drawRace(g, ms);
        g.pose().popMatrix();
        g.disableScissor();
        // Widgets are drawn after the pose is popped, so they use window coordinates.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        g.fillGradient(0, 0, VW, VH, 0xFF2A1238, 0xFF0A0614);
        ArcadeFrame.neonTitle(g, field_22793, tr("title"), VW / 2f, 14, 1.6f, ms);
        for (int t = 0; t < 2; t++) {
            // Two cards 142 px wide at x 12 and 166; the right one ends at 308, inside the 320
            // canvas.
            int cx0 = t == 0 ? 12 : 166, cw = 142;
            int accent = t == 0 ? 0xFFFF8FB8 : 0xFFFF6A1A;
            g.fill(cx0, 30, cx0 + cw, 146, t == 0 ? 0xC0183018 : 0xC0301008);
            g.fill(cx0, 30, cx0 + cw, 31, accent);
            g.fill(cx0, 145, cx0 + cw, 146, accent);
            // Track preview: bobbing mount and its feed.
            int bob = (int) (Math.sin(ms / 200.0 + t) * 1.5);
            sprite(g, t == 0 ? 0 : 2, 0, cx0 + 4, 36 + bob, 32, 32, 0xFFFFFFFF);
            sprite(g, t == 0 ? 5 : 6, 1, cx0 + 38, 44, 16, 16, 0xFFFFFFFF);
            g.text(field_22793, tr(t == 0 ? "track_pig" : "track_strider"),
                    cx0 + 58, 38, accent, true);
            g.text(field_22793, tr(t == 0 ? "track_pig_desc" : "track_strider_desc"),
                    cx0 + 58, 50, 0xFFB8C0D0, false);
            // Records block.
            String rec = recordCs != null && recordCs[t] > 0
                    ? tr("record", clip(recordNames.get(t), 10), ArcadeEconomy.formatRaceTime(recordCs[t]))
                    : tr("no_record");
            g.text(field_22793, rec, cx0 + 6, 74, 0xFFFFD54F, true);
            g.text(field_22793, tr("best_laps"), cx0 + 6, 88, 0xFF3EF0FF, false);
            // A missing or short leaderboard gives an empty list; the loop then prints "---"
            // placeholders in grey.
            List<ScoreEntry> top = laps != null && t < laps.size() ? laps.get(t) : List.of();
            for (int i = 0; i < 5; i++) {
                String line = i < top.size()
                        ? (i + 1) + ". " + clip(top.get(i).name(), 10) + "  "
                        + ArcadeEconomy.formatRaceScore(top.get(i).score())
                        : (i + 1) + ". ---";
                g.text(field_22793, line, cx0 + 8, 99 + i * 9,
                        i < top.size() ? PLACE_COLOR[Math.min(3, i)] : 0xFF606878, false);
            }
        }
        String costLine = freePlay() ? tr("free")
                : tr("cost", cost, ClientArcadeState.wallet());
        g.centeredText(field_22793, costLine, VW / 2, 150, freePlay() ? ArcadeFrame.rainbow(ms, 0) : 0xFFE6ECFF);
        // Shows `status` when it is non-empty, otherwise the hint. The colour switches to orange
        // whenever there is a status.
        String line = phase == Phase.STARTING ? status : status.isEmpty() ? tr("menu_hint") : status;
        g.centeredText(field_22793, line, VW / 2, 22, status.isEmpty() ? 0xFF9098A8 : 0xFFFFB74D);
    }

    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    // ---- sprites: 8x4 grid of 32px tiles ----

    private void sprite(GuiGraphicsExtractor g, int col, int row, int x, int y, int w, int h, int tint) {
        // Skips empty sizes. floorMod wraps col into 0..7 and row into 0..3, so col 9 reads column
        // 1. The full 32x32 tile is stretched to w by h.
        if (w <= 0 || h <= 0) return;
        int c = Math.floorMod(col, 8), rw = Math.floorMod(row, 4);
        g.blit(RenderPipelines.GUI_TEXTURED, SPRITES, x, y, c * 32f, rw * 32f,
                w, h, 32, 32, TEX_W, TEX_H, tint);
    }

    /**
     * rel is depth ahead of the camera. lateral is in road-relative units multiplied by ROAD_R,
     * width and height are in world units, and lift raises the sprite. A tint of -1 is the int
     * 0xFFFFFFFF, so it draws untinted.
     */
    @Environment(EnvType.CLIENT)
    private record Drawn(double rel, int col, int row, double lateral, double width, double height, int tint, double lift) {}

    private void drawRace(GuiGraphicsExtractor g, long ms) {
        RaceSim s = sim;
        boolean strider = track == 1;
        // alpha is how far into the next step the frame is; acc 20 gives 0.4. The countdown uses 1
        // because no step has run since the snapshot.
        double alpha = phase == Phase.COUNTDOWN ? 1.0 : Math.max(0, Math.min(1, acc / 50.0));
        double pz = prevZ[0] + (s.z[0] - prevZ[0]) * alpha;
        double px = prevX[0] + (s.x[0] - prevX[0]) * alpha;
        // The camera follows 70% of the player's lateral world offset, so the player drifts across
        // the screen when steering.
        double camZ = pz - CAM_BACK;
        double camX = px * ROAD_R * 0.7;
        int shake = 0;
        // Shakes the view by ±2 px, alternating, for 8 ticks after a hit.
        if (s.tick - s.hitTick[0] < 8 && phase == Phase.RACE)
            shake = (s.tick + (int) (ms / 40)) % 2 == 0 ? 2 : -2;
        int cx = VW / 2 + shake;

        // Per-depth lateral road offsets for this camera position, read back by offsetAt for both
        // scanlines and sprites.
        double[] off = RaceSim.roadOffsets(s.track, camZ, DRAW, CURVE_K);
        double bg = bgPrev + (bgX - bgPrev) * alpha;

        // Parallax sky: two silhouette layers.
        int horizon = HZ;
        g.fillGradient(0, 0, VW, horizon,
                strider ? 0xFF1A0404 : 0xFF6FB8F0,
                strider ? 0xFF6A1A0A : 0xFFD8F0FF);
        // Layer 0 scrolls at 0.3 of the sky offset and layer 1 at 0.7, giving parallax.
        for (int layer = 0; layer < 2; layer++) {
            int col = strider ? (layer == 0 ? 0xFF3A0E0E : 0xFF5A1414)
                    : (layer == 0 ? 0xFF7FAF8F : 0xFF4E8A4E);
            double par = layer == 0 ? 0.3 : 0.7;
            int n = 12, span = 40;
            for (int i = 0; i < n; i++) {
                // Heights vary by index. For layer 0 at i = 1, (37 % 9) = 1, so the height is 10 +
                // 2 = 12.
                int h = (layer == 0 ? 10 : 6) + ((i * 37 + layer * 11) % 9) * (layer == 0 ? 2 : 1);
                // Wraps each block within 12 x 40 = 480 px, then shifts left by 40, so blocks
                // cover -40 to 440 and scroll in seamlessly.
                int bx = (int) Math.floorMod((long) (i * span - bg * par), (long) (n * span)) - span;
                g.fill(bx, horizon - h, bx + span + 2, horizon, col);
            }
        }
        if (!strider) g.fill(VW - 70, 12, VW - 58, 24, 0xFFFFF4B0);

        // Terrain: scanline projection with alternating bands; nothing above
        // the horizon is drawn.
        int grassA = strider ? 0xFF35313B : 0xFF5DBB3F;
        int grassB = strider ? 0xFF2B2830 : 0xFF52A836;
        int roadA = strider ? 0xFFFF7A1A : 0xFFB98A57;
        int roadB = strider ? 0xFFF0661A : 0xFFAD7F4E;
        int rumA = strider ? 0xFF8A2A10 : 0xFFE8E0C8;
        int rumB = strider ? 0xFF1A1414 : 0xFFB04030;
        int line = strider ? 0xFFFFD27A : 0xFFEDE3C3;
        double len = s.track.length;
        // Rows are two pixels tall, and the depth comes from the row's middle. Row 70 has dy = 1
        // and z = 140, beyond DRAW, so it is grass. Row 72 has z of about 46.7, so the road is
        // drawn from there.
        for (int y = HZ; y < VH; y += 2) {
            double dy = y + 1.0 - HZ;
            double z = FOCAL / dy;
            if (z > DRAW) {
                g.fill(0, y, VW, y + 2, grassB);
                continue;
            }
            double zAbs = camZ + z;
            // Stripes alternate every 3 world units of absolute depth, so they move toward the
            // camera as it advances.
            int band = (int) Math.floor(zAbs / 3.0);
            boolean alt = (band & 1) == 0;
            double o = RaceSim.offsetAt(off, z);
            double scale = FOCAL / z;
            // At z = 10 the scale is 14, so the road half-width is about 19 px. The centre shifts
            // by the road offset minus the camera's lateral position.
            double centre = cx + (o - camX) * scale;
            double half = ROAD_R * scale;
            // The rumble strip is drawn as a wider band first, and the road is painted over it,
            // leaving 12% of the half-width visible on each side.
            double rum = half * 0.12;
            g.fill(0, y, VW, y + 2, alt ? grassA : grassB);
            int l = (int) (centre - half - rum), r = (int) (centre + half + rum);
            g.fill(l, y, r, y + 2, alt ? rumA : rumB);
            // Checkered finish line at the start of each lap.
            double wz = s.track.wrap(zAbs);
            // Rows whose wrapped track position is under 1.6 units get eight checker cells instead
            // of road. The pattern shifts every 0.8 units of depth.
            boolean finish = wz < CAM_BACK * 1.0;
            if (finish) {
                int cells = 8;
                double cw = (half * 2) / cells;
                for (int k = 0; k < cells; k++) {
                    boolean black = ((k + (int) (wz / 0.8)) & 1) == 0;
                    g.fill((int) (centre - half + k * cw), y,
                            (int) (centre - half + (k + 1) * cw) + 1, y + 2,
                            black ? 0xFF101010 : 0xFFF0F0F0);
                }
            } else {
                int roadCol = alt ? roadA : roadB;
                // On the strider track, about one depth slice in five is brightened, and the
                // pattern drifts with time.
                if (strider && ((int) (zAbs * 0.7 + ms / 300.0)) % 5 == 0) roadCol = 0xFFFFA040; // heat shimmer
                g.fill((int) (centre - half), y, (int) (centre + half), y + 2, roadCol);
                // The centre line is drawn only on alternate bands, which makes it dashed.
                if (alt) {
                    int lw = Math.max(1, (int) (half * 0.03));
                    g.fill((int) centre - lw, y, (int) centre + lw, y + 2, line);
                }
            }
        }

        // Sprites. Decorations scroll at fixed world intervals.
        List<Drawn> list = new ArrayList<>();
        // Decorations come from 4-unit segments, from the camera's segment to 20 segments ahead.
        // Each segment index wraps by the curve array length, and the decoration sits at the
        // segment's midpoint.
        int seg0 = (int) Math.floor(camZ / 4);
        for (int k = seg0; k <= seg0 + (int) (DRAW / 4) + 1; k++) {
            int seg = Math.floorMod(k, s.track.curve.length);
            double rel = k * 4.0 + 2 - camZ;
            // Every third segment gets a roadside decoration, switching sides on each successive
            // one.
            if (seg % 3 == 0) {
                boolean left = (seg / 3) % 2 == 0;
                int dcol = strider ? (seg % 2 == 0 ? 2 : 3) : (seg % 2 == 0 ? 0 : 5);
                double dh = strider ? (dcol == 2 ? 1.7 : 1.3) : (dcol == 0 ? 1.5 : 0.6);
                list.add(new Drawn(rel, dcol, 2, left ? -2.0 : 2.0, dh, dh, -1, 0));
            }
            // Pig track only: a pair of small decorations at both road edges.
            if (!strider && seg % 3 == 1) {
                list.add(new Drawn(rel, 1, 2, -1.35, 0.6, 0.6, -1, 0));
                list.add(new Drawn(rel, 1, 2, 1.35, 0.6, 0.6, -1, 0));
            }
        }
        // Obstacle depth is wrapped, so items near the track start are seen from the end of the
        // lap. Anything within 0.3 or beyond DRAW is skipped.
        for (RaceSim.Obstacle ob : s.track.obstacles) {
            double rel = s.track.wrap(ob.z() - camZ);
            if (rel <= 0.3 || rel > DRAW) continue;
            // Width is the obstacle's full road-relative width times ROAD_R, plus 25%.
            double wdt = ob.halfW() * 2 * ROAD_R * 1.25;
            int col = ob.kind(), row = 1;
            double hgt = wdt;
            // Kind 2 is drawn twice as tall. Kind 3 switches tile and height by bubbleUp, and
            // grows to 0.8 of its width in the last 10 ticks of its 50-tick cycle.
            if (ob.kind() == 2) { row = 1; hgt = wdt * 2; }
            else if (ob.kind() == 3) {
                boolean up = RaceSim.Track.bubbleUp(ob, s.tick);
                int until = 50 - Math.floorMod(s.tick + ob.phase(), 50);
                col = up ? 3 : 7;
                hgt = up ? wdt * 1.8 : (until < 10 ? wdt * 0.8 : wdt * 0.5);
            }
            list.add(new Drawn(rel, col, row, ob.x(), wdt, hgt, -1, 0));
        }
        RaceSim.Pickup[] pickups = s.track.pickups;
        for (int k = 0; k < pickups.length; k++) {
            // Only pickups still available to racer 0 are drawn.
            if (!s.pickupAvailable(0, k)) continue;
            double rel = s.track.wrap(pickups[k].z() - camZ);
            if (rel <= 0.3 || rel > DRAW) continue;
            // Pickups float 0.10 to 0.20 units above the ground, bobbing over time.
            double lift = 0.15 + 0.05 * Math.sin(ms / 160.0 + k);
            list.add(new Drawn(rel, strider ? 6 : 5, 1, pickups[k].x(), 0.4, 0.4, -1, lift));
        }
        // The animation frame flips every 3 ticks. Adding r keeps neighbouring opponents out of
        // step.
        int frame = (s.tick / 3) & 1;
        for (int r = 1; r < 4; r++) {
            double oz = prevZ[r] + (s.z[r] - prevZ[r]) * alpha;
            double ox = prevX[r] + (s.x[r] - prevX[r]) * alpha;
            double rel = oz - camZ;
            // Opponent depth is a plain difference, not wrapped; racers behind the camera or
            // beyond DRAW are skipped.
            if (rel <= 0.4 || rel > DRAW) continue;
            int tint = r == 3 && s.hasGhost() ? GHOST_TINT : OPP_TINT[r];
            list.add(new Drawn(rel, (strider ? 2 : 0) + ((frame + r) & 1), 0, ox, 0.62, 0.62, tint, 0));
        }
        // Sorted far to near, so nearer sprites paint over farther ones.
        list.sort((p, q) -> Double.compare(q.rel(), p.rel()));
        for (Drawn d : list) {
            double z = d.rel();
            // Repeats the depth check because decoration entries were added without it. The first
            // segment can sit behind the camera.
            if (z <= 0.3 || z > DRAW) continue;
            double scale = FOCAL / z;
            double o = RaceSim.offsetAt(off, z);
            double sx = cx + (d.lateral() * ROAD_R + o - camX) * scale;
            // Sprites stand on the projected ground line for their depth, and lift raises them.
            double sy = HZ + CAM_H * scale - d.lift() * scale;
            int w = (int) (d.width() * scale), h = (int) (d.height() * scale);
            // Drops sprites under 1 px, over three times the canvas size, or whose base is above
            // the horizon.
            if (w < 1 || h < 1 || w > VW * 3 || h > VH * 3 || sy < HZ - 2) continue;
            // Anchored at bottom centre on the projected point.
            sprite(g, d.col(), d.row(), (int) (sx - w / 2.0), (int) (sy - h), w, h, d.tint());
        }

        // Player mount at a fixed screen depth.
        double pscale = FOCAL / CAM_BACK;
        int pw = (int) (0.62 * pscale);
        double psx = cx + (px * ROAD_R - camX) * pscale;
        // The mount bobs with the animation frame except while boosting.
        int psy = VH - 23 + (s.boosting[0] ? 0 : frame);
        // Flashes red every 80 ms for 8 ticks after a hit.
        boolean hurt = s.tick - s.hitTick[0] < 8 && (ms / 80) % 2 == 0;
        sprite(g, (strider ? 2 : 0) + frame, 0, (int) (psx - pw / 2.0), psy - pw,
                pw, pw, hurt ? 0xFFFF8080 : 0xFFFFFFFF);
        if (s.boosting[0]) {
            for (int i = 0; i < 4; i++) {
                int fx = (int) psx - 10 + i * 6 + (int) ((ms / 30 + i * 7) % 3);
                int fy = psy - 2 + (int) ((ms / 25 + i * 5) % 4);
                g.fill(fx, fy, fx + 3, fy + 3, strider ? 0xFF7CFFE0 : 0xFFFFA030);
            }
        }
        drawHud(g, ms);
    }

    private void drawHud(GuiGraphicsExtractor g, long ms) {
        RaceSim s = sim;
        boolean strider = track == 1;
        // Once finished and a result with a positive place is in, that place is shown; otherwise
        // the sim's live position.
        int place = s.finished[0] && result != null && result.place() > 0
                ? result.place() : s.position(0);
        // Top-left panel: laps + time.
        g.fill(4, 4, 74, 26, 0xA0000000);
        // The lap is clamped, so the number never exceeds the total after crossing the final line.
        g.text(field_22793, tr("lap", Math.min(RaceSim.LAPS, s.lap(0)), RaceSim.LAPS), 8, 7, 0xFFE6ECFF, true);
        // Shows zero during the countdown, the frozen finish time after finishing, and otherwise
        // the current tick, converted through RaceSim.cs.
        double t = phase == Phase.COUNTDOWN ? 0 : (s.finished[0] ? s.finishTime[0] : s.tick);
        g.text(field_22793, ArcadeEconomy.formatRaceTime(RaceSim.cs(t)), 8, 16, 0xFF3EF0FF, true);
        // Top-right: place, plus ghost info.
        String pl = tr("place." + place);
        ArcadeFrame.scaledText(g, field_22793, pl, VW - 26, 6, 1.6f, PLACE_COLOR[Math.min(3, place - 1)], true);
        if (s.hasGhost())
            g.text(field_22793, tr("ghost", clip(ghostName, 10)),
                    VW - 4 - field_22793.method_1727(tr("ghost", clip(ghostName, 10))), 24, 0xFFB0D8FF, true);
        // Bottom-left: stamina (boost + feed resource).
        g.fill(4, VH - 18, 104, VH - 4, 0xA0000000);
        sprite(g, strider ? 6 : 5, 1, 5, VH - 18, 14, 14, 0xFFFFFFFF);
        // Maps stamina/100 onto an 80 px bar, so 50 fills 40 px.
        int st = (int) (s.stamina[0] / 100.0 * 80.0);
        int stCol = s.boosting[0] ? ArcadeFrame.rainbow(ms, 0)
                : (s.stamina[0] < 20.0 ? 0xFFFF5252 : (strider ? 0xFF3EF0C8 : 0xFFFFA030));
        g.fill(21, VH - 13, 101, VH - 8, 0xFF202020);
        g.fill(21, VH - 13, 21 + st, VH - 8, stCol);
        // Bottom-right: speedometer.
        int spd = (int) Math.min(80.0, s.v[0] / (s.track.vmax * 1.4) * 80.0);
        g.fill(VW - 104, VH - 18, VW - 4, VH - 4, 0xA0000000);
        g.text(field_22793, tr("speed"), VW - 101, VH - 15, 0xFFB0B0C0, false);
        g.fill(VW - 70, VH - 13, VW - 8, VH - 8, 0xFF202020);
        // The bar turns red while the player's lateral position is beyond ±1.
        g.fill(VW - 70, VH - 13, VW - 70 + spd * 62 / 80, VH - 8,
                Math.abs(s.x[0]) > 1 ? 0xFFFF5252 : 0xFF7CFF4C);
        // Event banner.
        if (s.tick - s.hitTick[0] < 14 && phase == Phase.RACE) {
            String key = switch (s.hitKind[0]) {
                case 0 -> "hit_mud";
                case 1 -> "hit_hay";
                case 2 -> "hit_cactus";
                case 3 -> "hit_bubble";
                default -> "hit_magma";
            };
            ArcadeFrame.scaledText(g, field_22793, tr(key), VW / 2f, 40, 1.4f, 0xFFFF6040, true);
        } else if (s.tick - s.pickupTick[0] < 14 && phase == Phase.RACE) {
            ArcadeFrame.scaledText(g, field_22793, tr("refill"), VW / 2f, 40, 1.2f, 0xFF7CFF4C, true);
        } else if (phase == Phase.RACE && Math.abs(s.x[0]) > 1) {
            ArcadeFrame.scaledText(g, field_22793, tr(strider ? "off_lava" : "off_road"), VW / 2f, 40, 1.0f, 0xFFFFB74D, true);
        }
        if (phase == Phase.COUNTDOWN) {
            long since = ArcadeFrame.now() - countdownStart;
            // Uses the same digit formula as update, so the sound and the number agree.
            int n = 3 - (int) (since / 1000);
            String c = n <= 0 ? tr("go") : String.valueOf(n);
            ArcadeFrame.scaledText(g, field_22793, c, VW / 2f, 60, 3.0f, n <= 0 ? 0xFF39FF6A : 0xFFFFD54F, true);
            g.centeredText(field_22793, tr("controls"), VW / 2, 96, 0xFFE6ECFF);
        }
        // The hint appears only in RACE, even though Escape also arms during the countdown.
        if (phase == Phase.RACE && ms - escArmMs < 2000)
            g.centeredText(field_22793, tr("esc_again"), VW / 2, 30, 0xFFFFB74D);
        if (phase == Phase.SUBMITTING || phase == Phase.RESULT) drawResult(g, ms);
    }

    private void drawResult(GuiGraphicsExtractor g, long ms) {
        g.fill(VW / 2 - 100, 42, VW / 2 + 100, 140, 0xD0100818);
        g.fill(VW / 2 - 100, 42, VW / 2 + 100, 43, 0xFFFF3EC8);
        g.fill(VW / 2 - 100, 139, VW / 2 + 100, 140, 0xFF3EF0FF);
        RaceSim.Result local = sim.result();
        // While waiting for the server, shows the local sim's own place and times.
        if (phase == Phase.SUBMITTING || result == null) {
            ArcadeFrame.scaledText(g, field_22793, tr("finished", tr("place." + local.place())), VW / 2f, 52, 1.5f, 0xFFFFD54F, true);
            g.centeredText(field_22793, tr("time_line", ArcadeEconomy.formatRaceTime(local.timeCs()),
                    ArcadeEconomy.formatRaceTime(local.bestLapCs())), VW / 2, 76, 0xFFE6ECFF);
            g.centeredText(field_22793, tr("checking"), VW / 2, 100, 0xFF9098A8);
            return;
        }
        RaceNetworking.ResultPayload r = result;
        // A result with no positive place reads as rejected if the sim finished, else as not
        // finished.
        if (r.place() <= 0) {
            ArcadeFrame.scaledText(g, field_22793, tr(sim.finished[0] ? "rejected" : "dnf"),
                    VW / 2f, 60, 1.4f, 0xFFFF5252, true);
            return;
        }
        int pc = PLACE_COLOR[Math.min(3, r.place() - 1)];
        ArcadeFrame.scaledText(g, field_22793, tr("finished", tr("place." + r.place())), VW / 2f, 50, 1.6f,
                r.place() == 1 ? ArcadeFrame.rainbow(ms, 0) : pc, true);
        g.centeredText(field_22793, tr("time_line", ArcadeEconomy.formatRaceTime(r.timeCs()),
                ArcadeEconomy.formatRaceTime(r.bestLapCs())), VW / 2, 72, 0xFFE6ECFF);
        String tickets;
        // The free-run text replaces the ticket count only for a free run that paid no tickets.
        if (free && r.tickets() == 0) tickets = tr("free_run");
        else tickets = tr("tickets", r.tickets());
        g.centeredText(field_22793, tickets, VW / 2, 86,
                r.tickets() > 0 ? 0xFF39FF6A : 0xFFB0B0C0);
        // Optional lines stack 11 px apart from y = 100. The par hint appears only when none of
        // them was printed.
        int y = 100;
        if (r.underPar()) {
            g.centeredText(field_22793, tr("under_par", ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(track))),
                    VW / 2, y, 0xFFFFD54F);
            y += 11;
        }
        if (r.jackpot() > 0) {
            g.centeredText(field_22793, tr("jackpot", r.jackpot()), VW / 2, y,
                    ArcadeFrame.rainbow(ms, 0.2f));
            y += 11;
        }
        if (r.newRecord()) {
            g.centeredText(field_22793, tr("new_record"), VW / 2, y, 0xFF3EF0FF);
            y += 11;
        } else if (r.lapRank() == 0) {
            g.centeredText(field_22793, tr("best_lap_top"), VW / 2, y, 0xFF3EF0FF);
            y += 11;
        }
        if (y == 100) g.centeredText(field_22793, tr("par_hint",
                ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(track))), VW / 2, y, 0xFF9098A8);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
