/*
 * Runs a client-side pinball game on one machine position. Key presses drive the flippers, plunger
 * and nudge of a PinballTable. On each frame extractRenderState calls update, which advances the
 * table in fixed substeps and turns the table's event list into sounds, sparks, floaters, screen
 * shake, lamp shows and queued DMD call-outs; the DMD, cabinet, playfield and side panels are then
 * drawn. A run moves IDLE → STARTING (a start payload is sent and onStarted must answer within
 * 4000 ms) → PLAY → SUBMITTING (score and token sent) → DONE (onResult). Replies whose pos differs
 * from this screen's are ignored, and onStarted only acts while the phase is STARTING.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.network.PinballNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * Pinball machine screen: runs the table simulation, composes the DMD and
 * draws the cabinet, playfield and side panels.
 */
@Environment(EnvType.CLIENT)
public class PinballScreen extends CompatScreen {

    /**
     * Width in GUI pixels of each side panel. It is also used for the panel placement beside the
     * table and for the divider rules.
     */
    private static final int SIDE_W = 108;
    /**
     * Default DMD tint and the tint of most status call-outs. drawTable swaps the DMD tint to
     * green only during a frenzy in PLAY.
     */
    private static final int AMBER = 0xFFFF9A2E;

    /**
     * Static, so every screen instance draws into the same dot matrix. composeDmd clears it at the
     * start of each frame, so nothing from an earlier frame or screen carries over.
     */
    private static final PinballDmd DMD = new PinballDmd();

    /**
     * IDLE and DONE accept a new start. STARTING waits for the server reply. PLAY runs physics and
     * input. SUBMITTING waits for the result after the score was sent.
     */
    private enum Phase { IDLE, STARTING, PLAY, SUBMITTING, DONE }

    /**
     * Compared with the pos of every incoming payload so replies meant for another machine are
     * dropped. It is also sent in the start and submit payloads.
     */
    private final class_2338 pos;
    /**
     * High score known when the screen opened. It is shown as max(best, resultBest), so a newer
     * best from a result wins.
     */
    private final int best;

    private Phase phase = Phase.IDLE;
    /**
     * Replaced by a fresh PinballTable on each accepted start, so no state from a previous run
     * survives.
     */
    private PinballTable table = new PinballTable();
    /**
     * Run token from the start reply, echoed back on submit and then zeroed.
     */
    private long token;
    /**
     * Time the start request went out. update returns to IDLE if no reply arrives within 4000 ms
     * of it.
     */
    private long startRequestMs;

    /**
     * -1 marks "no previous frame", so the first PLAY frame advances by dt 0 instead of by the
     * time spent waiting for the start reply.
     */
    private long lastNanos = -1;
    /**
     * Unconsumed simulation time in seconds, always less than one PinballTable.STEP after update
     * runs. It carries over to the next frame so slow and fast frame rates advance the table by
     * the same total.
     */
    private float acc;

    // Table origin on screen and the scale from the 220x415 engine space.
    private int tx, ty;
    /**
     * Placeholder only; method_25426 recomputes it from field_22790 before the first draw.
     */
    private float scale = 0.6f;

    // DMD window above the table.
    private int dmdW, dmdH;

    /** Floating score popups and particles (render-only). */
    private final List<Floater> floaters = new ArrayList<>();
    /**
     * A score popup. born drives its rise, pop-in and fade in drawTable, and scale multiplies the
     * pop size.
     */
    private record Floater(float x, float y, String text, int color, long born, float scale) {}

    /**
     * Live sparks, capped at 200 by sparks(); drawTable removes each one once its life has run
     * out.
     */
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * vx and vy are in engine units per second. life is 350 to 649 ms, chosen at random in
     * sparks().
     */
    private record Spark(float x, float y, float vx, float vy, int color, long born, long life) {}

    // Presentation: a priority call-out queue drives the DMD shows, a screen
    // shake decays over time, and the cabinet lamps run light shows.
    private final ArrayDeque<Callout> callouts = new ArrayDeque<>();
    /**
     * The call-out on the DMD now, or null. calloutMs is when it took over, and its age is
     * measured from there.
     */
    private Callout callout;
    private long calloutMs;
    /**
     * shakeLen starts at 1, and shake() never sets it below 1, so the divisions by shakeLen in
     * shake() and extractRenderState never divide by zero.
     */
    private long shakeMs, shakeLen = 1;
    private float shakeAmp;
    /**
     * Timestamp until which the cabinet and table lamps run the light show; see showing().
     */
    private long lightShowUntil;
    /**
     * Start of the 160 ms playfield flash. flashColor also colours the cabinet glow and rail lamps
     * while a light show runs.
     */
    private long flashMs;
    private int flashColor;
    // DMD call-out styles.
    private static final int CO_FLASH = 0, CO_ZOOM = 1, CO_WIPE = 2, CO_SCROLL = 3,
            CO_EXPLODE = 4, CO_PORTAL = 5, CO_JACKPOT = 6;
    /**
     * ms is the display time and priority decides take-over in say(). A priority of 9 or more also
     * keeps a call-out above the bonus count in composeDmd.
     */
    private record Callout(int style, String title, String sub, long ms, int priority, int tint) {}

    /**
     * Tracks the score the DMD last drew, so a change brightens the score for 90 ms.
     */
    private long lastScore = -1, scoreChangedMs;
    /**
     * Spinner events can arrive many per frame; this limits their sound to one per 45 ms.
     */
    private long lastSpinSound;
    /**
     * Number of bumper hits in a row, each within 700 ms of the previous one, capped at 14. It
     * raises the second bumper sound's pitch.
     */
    private int bumperChain;
    private long lastBumperMs;
    /**
     * Flipper angles from the previous frame, index 0 left and 1 right. drawFlipper uses them for
     * the motion ghosts.
     */
    private final float[] flipPrev = {0.52f, 0.52f};

    /** Per-ball position history for the motion trail, newest first. */
    private final Map<PinballTable.Ball, ArrayDeque<float[]>> trails = new IdentityHashMap<>();

    /**
     * Text for the overlay card. messageBad picks orange instead of rainbow text.
     */
    private String message = "";
    private boolean messageBad;

    /**
     * Score as submitted. It is kept as a long even though the payload gets a clamped int, and the
     * panel, attract page and result message show it.
     */
    private long resultScore;
    /**
     * -1 means no result has arrived for this run. The attract result page hides the ticket line
     * while it is negative.
     */
    private int resultTickets = -1;
    private int resultBest;
    /**
     * -1 means no leaderboard place. Only a rank of 0 or more, with an accepted result, shows the
     * new-high line and highlights the row on the left panel.
     */
    private int resultRank = -1;
    /**
     * Above 0, it selects the jackpot form of the result message and adds "+ JACKPOT" to the DMD
     * result page.
     */
    private int resultJackpot;
    private boolean resultAccepted;

    /**
     * Leaderboard entries, replaced by each result payload. The DMD shows up to four of them and
     * the left panel up to five.
     */
    private List<ScoreEntry> top;
    private int pot;

    /**
     * One slot per binding (letter, arrow, shift). A flipper stays up while any slot on its side
     * is held, so releasing one of two held keys does not drop it.
     */
    private final boolean[] leftKeys = new boolean[3];
    private final boolean[] rightKeys = new boolean[3];

    /**
     * resultBest starts at best so max(best, resultBest) is right before any result arrives.
     */
    public PinballScreen(class_2338 pos, int best, List<ScoreEntry> top, int pot) {
        super(class_2561.method_43471("block.minigamesarcade.pinball_machine"));
        this.pos = pos;
        this.best = best;
        this.resultBest = best;
        this.top = top;
        this.pot = pot;
    }

    /**
     * Sizes the table to field_22790: scale = clamp((field_22790 − 30) / 474, 0.35, 1). For a
     * field_22790 of 300 the scale is 270/474 ≈ 0.57, which gives tw = round(125.3) = 125 and th =
     * round(236.4) = 236.
     */
    @Override
    protected void method_25426() {
        // Fit the table to the window height.
        scale = Math.max(0.35f,
                Math.min(1f, (this.field_22790 - 30) / 474f));
        int tw = Math.round(220f * scale);
        int th = Math.round(415f * scale);
        // The DMD is 12 px wider than the table and a quarter of that high, at least 16. For tw
        // 125 that gives dmdW 137 and dmdH 34.
        dmdW = tw + 12;
        dmdH = Math.max(16, dmdW / 4);
        // Centres the table across field_22789. ty centres table plus DMD vertically but never
        // leaves less than dmdH + 16 above the table. With field_22790 300: (300 − 236 + 34 + 12)
        // / 2 = 55, and max(50, 55) = 55.
        tx = this.field_22789 / 2 - tw / 2;
        ty = Math.max(dmdH + 16,
                (this.field_22790 - th + dmdH + 12) / 2);
        PinballArt.ensure(table);
    }

    /**
     * Every sound on this screen goes through here, with the pitch argument before the volume.
     */
    private void play(class_3414 sound, float pitch, float volume) {
        this.field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    /**
     * Local pre-check only: free play, or a wallet of at least one. The server's answer in
     * onStarted still decides, and the overlay uses this to pick between the start prompt and the
     * coin warning.
     */
    private boolean canPlay() {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 1;
    }

    // ---- Flow ----

    private static String num(long v) {
        // Formats with grouping separators for the default locale, e.g. 1234567 becomes
        // "1,234,567" in English. The CO_JACKPOT call-out strips everything but digits to read the
        // number back.
        return String.format("%,d", v);
    }

    private static String tr(String key, Object... args) {
        // Resolves a translation key with its arguments to a plain String, for both the DMD and
        // the GUI text.
        return class_2561.method_43469(key, args).getString();
    }

    /**
     * Ignored unless IDLE or DONE, so repeated Space or Enter presses while a start is pending or
     * a run is live send nothing.
     */
    private void requestStart() {
        if (phase != Phase.IDLE && phase != Phase.DONE) return;
        if (!canPlay()) {
            message = tr("minigamesarcade.coin.need", 1);
            messageBad = true;
            play(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        // The phase must be STARTING before the payload goes out, because onStarted drops any
        // reply that arrives in another phase. startRequestMs starts the 4000 ms timeout checked
        // in update.
        phase = Phase.STARTING;
        startRequestMs = ArcadeFrame.now();
        message = "";
        play(class_3417.field_14627, 1.6f, 0.5f);
        ClientPlayNetworking.send(new PinballNetworking.StartPayload(pos));
    }

    /**
     * A reply that arrives after update's timeout has already reset the phase to IDLE is dropped
     * here, since the phase is no longer STARTING.
     */
    public void onStarted(PinballNetworking.StartedPayload payload) {
        if (!payload.pos().equals(pos) || phase != Phase.STARTING) return;
        if (!payload.ok()) {
            phase = Phase.IDLE;
            messageBad = true;
            // Status START_NO_FUNDS gives the coin-needed message; any other failing status gives
            // the invalid-coin message.
            message = tr(payload.status() == PinballNetworking.START_NO_FUNDS
                    ? "minigamesarcade.coin.need" : "minigamesarcade.coin.invalid", 1);
            play(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        // On success all per-run state is reset: a new table, the frame clock, effects, trails and
        // the call-out queue. resultTickets and resultRank go back to -1 so the DONE displays of
        // the previous run do not leak into this one.
        token = payload.token();
        table = new PinballTable();
        phase = Phase.PLAY;
        lastNanos = -1;
        acc = 0;
        floaters.clear();
        sparks.clear();
        trails.clear();
        callouts.clear();
        callout = null;
        resultTickets = -1;
        resultRank = -1;
        resultJackpot = 0;
        // Low priority 1, so any event call-out in the first moments of play replaces it at once.
        say(CO_WIPE, tr("minigamesarcade.pinball.ball", 1), "PULL THE PLUNGER", 1800, 1, AMBER);
        for (float n : new float[] {1f, 1.26f, 1.5f, 2f})
            play(class_3417.field_18311.comp_349(), n, 0.35f);
        play(class_3417.field_15057, 1.4f, 0.25f);
    }

    /**
     * Runs only from PLAY. Switching to SUBMITTING first stops update's physics and blocks a
     * second submit from the gameOver check or from method_25432.
     */
    private void submit() {
        if (phase != Phase.PLAY) return;
        phase = Phase.SUBMITTING;
        resultScore = table.score;
        // Scores beyond int range clamp.
        int sc = (int) Math.min(Integer.MAX_VALUE, table.score);
        ClientPlayNetworking.send(new PinballNetworking.SubmitPayload(pos, token, sc,
                table.jackpots, table.flags()));
        // Zeroing the token means method_25432 will not submit again for this run.
        token = 0;
    }

    /**
     * Checks only pos, not the phase, so a matching result moves the screen to DONE from any
     * phase. It then copies the server's tickets, best, rank, jackpot and leaderboard.
     */
    public void onResult(PinballNetworking.ResultPayload payload) {
        if (!payload.pos().equals(pos)) return;
        phase = Phase.DONE;
        resultAccepted = payload.accepted();
        resultTickets = payload.tickets();
        resultBest = payload.best();
        resultRank = payload.rank();
        resultJackpot = payload.jackpot();
        top = payload.top();
        // A rejected run gets only the warning message, with no fanfare or light show.
        if (!resultAccepted) {
            message = tr("minigamesarcade.pinball.rejected");
            messageBad = true;
            return;
        }
        message = resultJackpot > 0
                ? tr("minigamesarcade.pinball.result_jackpot", num(resultScore),
                resultTickets, resultJackpot)
                : tr("minigamesarcade.pinball.result", num(resultScore), resultTickets);
        messageBad = false;
        // The rising five-note arpeggio plays only when tickets were won.
        if (resultTickets > 0) {
            for (float n : new float[] {1f, 1.26f, 1.5f, 2f, 2f})
                play(class_3417.field_14622.comp_349(), n, 0.4f);
        }
        // Rank 0, the top leaderboard place, or any jackpot payout adds a sound and a 2.5 s
        // cabinet light show.
        if (resultRank == 0 || resultJackpot > 0) {
            play(class_3417.field_15195, 1f, 0.6f);
            lightShowUntil = ArcadeFrame.now() + 2500;
        }
    }

    @Override
    public void method_25432() {
        // Leaving mid-run still submits the score.
        if (phase == Phase.PLAY && token != 0) submit();
        // The submit above runs before the parent's close handling.
        super.method_25432();
    }

    // ---- Input ----

    private static int leftIndex(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_A:
                return 0;
            case GLFW.GLFW_KEY_LEFT:
                return 1;
            case GLFW.GLFW_KEY_LEFT_SHIFT:
                return 2;
            default:
                return -1;
        }
    }

    private static int rightIndex(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_D:
                return 0;
            case GLFW.GLFW_KEY_RIGHT:
                return 1;
            case GLFW.GLFW_KEY_RIGHT_SHIFT:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * True while any of the three bindings of one side is still held.
     */
    private static boolean any(boolean[] a) {
        return a[0] || a[1] || a[2];
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen in every phase; if a run is live, method_25432 then submits it.
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        int li = leftIndex(key), ri = rightIndex(key);
        // During PLAY every key is consumed here, even unbound ones, so the parent screen never
        // sees them. Flipper keys record their slot before raising the flipper so keyReleased can
        // tell whether another binding still holds it.
        if (phase == Phase.PLAY) {
            if (li >= 0) {
                leftKeys[li] = true;
                table.setFlipper(true, true);
                return true;
            }
            if (ri >= 0) {
                rightKeys[ri] = true;
                table.setFlipper(false, true);
                return true;
            }
            if (key == GLFW.GLFW_KEY_SPACE) {
                table.setPlunger(true);
                return true;
            }
            // W / up-arrow nudges; other keys are swallowed while playing.
            if (key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP) table.nudge();
            return true;
        }
        // Outside PLAY, Space, Enter and keypad Enter all request a start; other keys go to the
        // parent.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER) {
            requestStart();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Not gated on the phase, so releases always reach the table. The flipper drops only when
        // no binding on its side remains held: with A and Left both down, releasing A leaves
        // leftKeys[1] true and the left flipper stays up.
        int key = event.key();
        int li = leftIndex(key), ri = rightIndex(key);
        if (li >= 0) {
            leftKeys[li] = false;
            table.setFlipper(true, any(leftKeys));
            return true;
        }
        if (ri >= 0) {
            rightKeys[ri] = false;
            table.setFlipper(false, any(rightKeys));
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            table.setPlunger(false);
            return true;
        }
        return super.keyReleased(event);
    }

    // ---- Physics pump (frame-rate independent via fixed 1/720 s substeps) ----

    private void update(long now) {
        // Physics timing uses System.nanoTime, while `now` (ArcadeFrame.now, in ms) drives the
        // timeout and all effect timings.
        long nanos = System.nanoTime();
        // No start reply within 4000 ms: give up and go back to IDLE with a warning.
        if (phase == Phase.STARTING && now - startRequestMs > 4000) {
            phase = Phase.IDLE;
            message = tr("minigamesarcade.coin.no_response");
            messageBad = true;
        }
        if (phase == Phase.PLAY) {
            // A stalled frame advances at most 0.05 s. With the 1/720 s step, a 16.7 ms frame
            // yields 12 steps and leaves about 0 s in acc; a 200 ms hitch is cut to 0.05 s, which
            // is 36 steps.
            float dt = lastNanos < 0 ? 0 : Math.min(0.05f, (nanos - lastNanos) / 1_000_000_000f);
            acc += dt;
            int steps = (int) (acc / PinballTable.STEP);
            if (steps > 0) {
                acc -= steps * PinballTable.STEP;
                // One advance call covers a whole number of steps; the fractional rest stays in
                // acc for the next frame.
                table.advance(steps * PinballTable.STEP);
            }
            // Events are consumed after the physics step. The gameOver check comes after that, so
            // the GAME_OVER call-out and sound are queued before the phase turns to SUBMITTING.
            handleEvents(now);
            if (table.gameOver) submit();
        }
        // Updated every frame, even outside PLAY; onStarted's reset to -1 is what keeps the wait
        // before a run out of the first dt.
        lastNanos = nanos;
    }

    /**
     * Keeps at most 24 popups; the oldest is dropped first.
     */
    private void floater(float x, float y, String text, int color, float s) {
        floaters.add(new Floater(x, y, text, color, ArcadeFrame.now(), s));
        if (floaters.size() > 24) floaters.remove(0);
    }

    /**
     * Emits n sparks in random directions at 0.4 to 1.2 times the given speed, then trims the list
     * to 200 by dropping the oldest.
     */
    private void sparks(float x, float y, int n, int color, float speed) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < n; i++) {
            double a = Math.random() * Math.PI * 2;
            float sp = speed * (0.4f + (float) Math.random() * 0.8f);
            sparks.add(new Spark(x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                    color, now, 350 + (long) (Math.random() * 300)));
        }
        while (sparks.size() > 200) sparks.remove(0);
    }

    /** Shake decays linearly; a weaker impulse never cuts a stronger one
     *  that is still running. */
    private void shake(long now, long ms, float amp) {
        // Example: a jackpot shake of amplitude 6 over 650 ms is 325 ms in, so 3 remains. A new
        // 2.2 impulse is ignored, while a 4.0 impulse restarts the shake at full strength.
        if (now - shakeMs < shakeLen) {
            float left = shakeAmp * (1f - (now - shakeMs) / (float) shakeLen);
            if (amp < left) return;
        }
        shakeMs = now;
        shakeLen = Math.max(1, ms);
        shakeAmp = amp;
    }

    /** Extends the cabinet light show and fires a playfield flash. */
    private void lights(long now, long ms, int flash) {
        // max keeps a longer show that is already running alive; the flash, by contrast, always
        // restarts with the newest colour.
        lightShowUntil = Math.max(lightShowUntil, now + ms);
        flashMs = now;
        flashColor = flash;
    }

    /** Queue a DMD call-out. A higher priority, or an expired current
     *  call-out, takes over at once; otherwise it waits in a queue of up
     *  to four. */
    private void say(int style, String title, String sub, long ms, int priority, int tint) {
        // Take-over needs a strictly higher priority. A JACKPOT (7) cuts in over an ORBIT (0) at
        // once, while a second ORBIT during the first queues behind it; when the queue already
        // holds four, the new call-out is dropped.
        var c = new Callout(style, title, sub, ms, priority, tint);
        long now = ArcadeFrame.now();
        if (callout == null || priority > callout.priority()
                || now - calloutMs > callout.ms()) {
            callout = c;
            calloutMs = now;
        } else if (callouts.size() < 4) {
            callouts.addLast(c);
        }
    }

    /**
     * Drains the events the table produced in this frame's advance; the list is cleared at the end
     * so each event is handled exactly once.
     */
    private void handleEvents(long now) {
        PinballTable t = table;
        for (PinballTable.Event e : t.events) {
            String plus = "+" + num(e.value());
            switch (e.type()) {
                case BUMPER -> {
                    // Hits 300 ms apart raise the chain 0, 1, 2 and so on, while a gap of 700 ms
                    // or more resets it to 0. The second sound's pitch is 1.2 + 0.06 × chain,
                    // capped at 2, so a chain of 14 (2.04) plays at 2.0.
                    bumperChain = now - lastBumperMs < 700 ? Math.min(bumperChain + 1, 14) : 0;
                    lastBumperMs = now;
                    boolean frenzy = t.frenzy();
                    // Pitch climbs with quick bumper chains.
                    play(class_3417.field_14708.comp_349(), 1.3f + (float) Math.random() * 0.2f, 0.35f);
                    play(class_3417.field_14622.comp_349(),
                            Math.min(2f, 1.2f + bumperChain * 0.06f), 0.22f);
                    if (frenzy) {
                        play(class_3417.field_15152.comp_349(), 1.6f + (float) Math.random() * 0.3f, 0.18f);
                        sparks(e.x(), e.y(), 14, 0xFFFF5A3A, 130);
                        shake(now, 160, 2.2f);
                    } else {
                        shake(now, 90, 1.0f);
                    }
                    sparks(e.x(), e.y(), 10, 0xFF7CFF5A, 90);
                    sparks(e.x(), e.y(), 4, 0xFFFFFFFF, 130);
                    floater(e.x(), e.y() - 16, plus, frenzy ? 0xFFFF7043 : 0xFF7CFF5A, 0.75f);
                }
                case SLING -> {
                    play(class_3417.field_15204.comp_349(), 1.2f, 0.4f);
                    play(class_3417.field_15148, 1.4f, 0.25f);
                    sparks(e.x(), e.y(), 6, 0xFFFF4F9A, 80);
                }
                case FLIP -> {
                    play(class_3417.field_15134, 1.9f, 0.13f);
                    play(class_3417.field_15047.comp_349(), 1.4f, 0.12f);
                }
                case LANE -> {
                    // Pitch follows the lane's x: x 59 gives 1.0 and x 143 gives 1.6, so lanes
                    // further right sound higher.
                    play(class_3417.field_18311.comp_349(),
                            1.0f + (e.x() - 59) / 84f * 0.6f, 0.4f);
                    sparks(e.x(), e.y(), 8, 0xFFFF5252, 60);
                    floater(e.x(), e.y() + 14, plus, 0xFFFF5252, 0.7f);
                }
                case LANES_DONE -> {
                    play(class_3417.field_15152.comp_349(), 1.3f, 0.35f);
                    say(CO_EXPLODE, "TNT!", tr("minigamesarcade.pinball.tnt", t.bonusX),
                            1700, 3, 0xFFFF6A3A);
                    // The burst centres on (101, 49), the middle TNT lane lamp that drawTable
                    // draws at 73 + 28 and y 49.
                    sparks(101, 49, 40, 0xFFFF7043, 160);
                    shake(now, 320, 3f);
                    lights(now, 700, 0xFFFF5A3A);
                }
                case DROP -> {
                    play(class_3417.field_15026, 1.2f, 0.5f);
                    // Pitch follows the target's x: x 75 gives 1.0 and x 126 gives 1.5.
                    play(class_3417.field_14776.comp_349(), 1f + (e.x() - 75) / 51f * 0.5f, 0.35f);
                    sparks(e.x(), e.y(), 12, 0xFF4DD0E1, 70);
                    floater(e.x(), e.y() + 12, plus, 0xFF4DD0E1, 0.7f);
                }
                case BANK -> {
                    play(class_3417.field_14709, 1.6f, 0.4f);
                    say(CO_WIPE, "ORES MINED!", plus, 1400, 2, 0xFF7FF3FF);
                    sparks(101, 230, 30, 0xFF80DEEA, 120);
                    shake(now, 200, 2f);
                }
                case SPIN -> {
                    // Many spins can arrive per frame, so the click plays at most once per 45 ms.
                    if (now - lastSpinSound > 45) {
                        lastSpinSound = now;
                        play(class_3417.field_15204.comp_349(), 1.9f, 0.22f);
                    }
                }
                case ORBIT -> {
                    play(class_3417.field_14725.comp_349(), 1.2f, 0.35f);
                    play(class_3417.field_14725.comp_349(), 1.6f, 0.3f);
                    floater(e.x(), e.y(), plus, 0xFF3EF0FF, 0.8f);
                    say(CO_SCROLL, "ORBIT", plus, 1000, 0, AMBER);
                }
                case RAMP -> {
                    play(class_3417.field_24063, 1.2f, 0.5f);
                    for (float n : new float[] {1f, 1.26f, 1.5f})
                        play(class_3417.field_14776.comp_349(), n, 0.3f);
                    floater(e.x(), e.y(), plus, 0xFFFFCC80, 0.8f);
                    say(CO_SCROLL, "MINECART RAMP", plus, 1100, 0, AMBER);
                }
                case PORTAL -> {
                    play(class_3417.field_14879, 0.7f, 0.35f);
                    sparks(e.x(), e.y(), 18, 0xFFB04DFF, 80);
                    floater(e.x(), e.y(), plus, 0xFFD58CFF, 0.8f);
                    say(CO_PORTAL, "NETHER PORTAL", plus, 1200, 0, 0xFFD58CFF);
                }
                case LOCK_LIT -> {
                    play(class_3417.field_23116, 1.2f, 0.45f);
                    say(CO_PORTAL, "LOCK IS LIT", "SHOOT THE PORTAL", 1800, 3, 0xFFD58CFF);
                }
                case LOCK -> {
                    play(class_3417.field_23118, 1f, 0.5f);
                    play(class_3417.field_14879, 0.6f, 0.35f);
                    // t.locked is read after the table handled the lock, so the first lock shows
                    // "BALL 1 LOCKED" with the extra hint.
                    say(CO_PORTAL, "BALL " + t.locked + " LOCKED",
                            t.locked == 1 ? "LOCK 1 MORE" : "", 1900, 4, 0xFFD58CFF);
                    sparks(e.x(), e.y(), 30, 0xFFB04DFF, 120);
                    shake(now, 250, 2.5f);
                }
                case MULTIBALL -> {
                    play(class_3417.field_14703, 1.2f, 0.6f);
                    for (float n : new float[] {1f, 1.26f, 1.5f, 1.68f, 2f})
                        play(class_3417.field_14725.comp_349(), n, 0.4f);
                    say(CO_PORTAL, "MULTIBALL!", "SHOOT PORTAL + RAMP", 2600, 6, 0xFFFFD54F);
                    shake(now, 450, 4.5f);
                    lights(now, 2200, 0xFFB04DFF);
                }
                case MULTIBALL_END -> {
                    // Shows the jackpot value held by the table when multiball ends.
                    say(CO_WIPE, "MULTIBALL OVER", "JACKPOT " + num(t.jackpotValue),
                            1500, 2, AMBER);
                }
                case JACKPOT -> {
                    play(class_3417.field_14671, 1.3f, 0.3f);
                    play(class_3417.field_14709, 1f, 0.5f);
                    play(class_3417.field_15188, 1f, 0.5f);
                    say(CO_JACKPOT, "JACKPOT", num(e.value()), 2400, 7, 0xFFFFD54F);
                    floater(e.x(), e.y() - 10, plus, 0xFFFFD54F, 1.2f);
                    sparks(e.x(), e.y(), 70, 0xFFFFD54F, 190);
                    sparks(e.x(), e.y(), 30, 0xFFB04DFF, 140);
                    shake(now, 650, 6f);
                    lights(now, 1800, 0xFFFFD54F);
                }
                case SUPER_LIT -> {
                    play(class_3417.field_14891, 1f, 0.6f);
                    say(CO_FLASH, "SUPER JACKPOT", "IS LIT: PORTAL!", 2000, 6, 0xFFFFD54F);
                }
                case SUPER_JACKPOT -> {
                    play(class_3417.field_15195, 1f, 0.7f);
                    play(class_3417.field_14671, 0.9f, 0.35f);
                    play(class_3417.field_14800, 1f, 0.6f);
                    // Priority 9 is the lowest that keeps a call-out above the bonus count in
                    // composeDmd; only TILT and GAME_OVER, at 10, rank higher.
                    say(CO_JACKPOT, "SUPER JACKPOT", num(e.value()), 3200, 9, 0xFFFFE082);
                    floater(e.x(), e.y() - 10, plus, 0xFFFFD54F, 1.5f);
                    sparks(e.x(), e.y(), 120, 0xFFFFD54F, 230);
                    sparks(101, 200, 60, 0xFFFFFFFF, 200);
                    shake(now, 900, 8f);
                    lights(now, 3000, 0xFFFFFFFF);
                }
                case FRENZY_LIT -> {
                    play(class_3417.field_15057, 1f, 0.4f);
                    say(CO_FLASH, "FRENZY IS LIT", "SHOOT RIGHT ORBIT", 1900, 4, 0xFF9CFF7A);
                }
                case FRENZY -> {
                    play(class_3417.field_15057, 0.8f, 0.6f);
                    play(class_3417.field_15152.comp_349(), 0.9f, 0.45f);
                    say(CO_EXPLODE, "CREEPER FRENZY", "2X SCORING!", 2400, 6, 0xFF9CFF7A);
                    sparks(e.x(), e.y(), 50, 0xFF7CFF5A, 180);
                    shake(now, 600, 5f);
                    lights(now, 1600, 0xFF7CFF5A);
                }
                case FRENZY_END -> {
                    say(CO_WIPE, "FRENZY TOTAL", num(e.value()), 1800, 3, 0xFF9CFF7A);
                }
                case EXTRA_LIT -> {
                    play(class_3417.field_14622.comp_349(), 1.5f, 0.5f);
                    say(CO_FLASH, "EXTRA BALL LIT", "SHOOT MINECART RAMP", 1900, 4, AMBER);
                }
                case EXTRA_BALL -> {
                    play(class_3417.field_14931, 1.2f, 0.4f);
                    say(CO_ZOOM, "EXTRA BALL", "", 2200, 7, 0xFFFFE0B0);
                    shake(now, 400, 4f);
                    lights(now, 1500, 0xFFFFFFFF);
                }
                case SHOOT_AGAIN -> {
                    say(CO_FLASH, "SHOOT AGAIN", "SAME PLAYER", 2000, 5, AMBER);
                    play(class_3417.field_14793.comp_349(), 1.5f, 0.5f);
                }
                case BEACON -> {
                    play(class_3417.field_14703, 1.6f, 0.5f);
                    say(CO_ZOOM, "BEACON LIT", plus, 1700, 4, 0xFF7FF3FF);
                    lights(now, 900, 0xFF7FF3FF);
                }
                case COMBO -> {
                    play(class_3417.field_14725.comp_349(),
                            Math.min(2f, 1.0f + t.combo * 0.15f), 0.45f);
                    // The call-out shows combo + 1 while the pitch uses combo, so a table combo of
                    // 1 reads "COMBO X2" and plays at pitch 1.15.
                    say(CO_SCROLL, "COMBO X" + (t.combo + 1), plus, 1100, 2, AMBER);
                    floater(e.x(), e.y(), "COMBO", ArcadeFrame.rainbow(now, 0), 0.9f);
                }
                case INLANE -> {
                    play(class_3417.field_15114.comp_349(), 1.6f, 0.25f);
                }
                case OUTLANE -> {
                    play(class_3417.field_18310.comp_349(), 0.8f, 0.4f);
                    floater(e.x(), e.y() - 10, plus, 0xFFFFB74D, 0.7f);
                }
                case DRAIN -> {
                    play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
                    play(class_3417.field_14576, 0.8f, 0.6f);
                    play(class_3417.field_19198, 1.2f, 0.25f);
                    // Sparks rise from y 401, inside the lava strip drawTable fills from 391 to
                    // 415.
                    sparks(e.x(), 401, 20, 0xFFFFB03A, 90);
                }
                case SAVED -> {
                    say(CO_WIPE, "BALL SAVED", "", 1300, 4, 0xFF9CFF7A);
                    play(class_3417.field_14725.comp_349(), 1.5f, 0.4f);
                }
                case TILT_WARN -> {
                    say(CO_FLASH, "DANGER", "ONE MORE = TILT", 1500, 8, 0xFFFF7A3A);
                    play(class_3417.field_18310.comp_349(), 1.2f, 0.5f);
                    // Sets the flash directly instead of calling lights(), so a tilt warning
                    // flashes the playfield without starting a cabinet light show.
                    flashMs = now;
                    flashColor = 0xFFFF3A2A;
                }
                case TILT -> {
                    say(CO_FLASH, "TILT", "", 3000, 10, 0xFFFF4A2A);
                    play(class_3417.field_14833, 0.6f, 0.4f);
                    shake(now, 500, 5f);
                }
                case BONUS_LINE -> {
                    long[] line = t.bonusLines.get((int) e.value());
                    boolean total = line[0] == 7;
                    play(total ? class_3417.field_14709 : class_3417.field_18311.comp_349(),
                            total ? 1.3f : 1.0f + 0.08f * e.value(), 0.35f);
                }
                case BALL_END -> {
                    play(class_3417.field_14624.comp_349(), 0.5f, 0.4f);
                }
                case GAME_OVER -> {
                    // Priority 10 and 4 s, so nothing can replace it and it stays above the bonus
                    // count.
                    say(CO_FLASH, tr("minigamesarcade.pinball.game_over"), num(e.value()), 4000, 10, AMBER);
                    play(class_3417.field_14624.comp_349(), 0.5f, 0.6f);
                }
                // Plunger sound pitch rises with the event value: a value of 100 plays at 1.7.
                case PLUNGE -> play(class_3417.field_15228, 1.2f + e.value() / 200f, 0.35f);
                case SKILL -> {
                    say(CO_ZOOM, tr("minigamesarcade.pinball.skill"), plus, 1800, 6, 0xFF9CFF7A);
                    play(class_3417.field_14793.comp_349(), 2f, 0.5f);
                    play(class_3417.field_14793.comp_349(), 1.5f, 0.4f);
                    sparks(e.x(), e.y(), 30, 0xFF39FF6A, 140);
                    shake(now, 250, 2.5f);
                    lights(now, 800, 0xFF7CFF5A);
                }
                case HIT -> play(class_3417.field_15047.comp_349(), 1.6f, 0.15f);
                case NUDGE -> {
                    play(class_3417.field_14808, 0.6f, 0.4f);
                    shake(now, 140, 2f);
                }
                case NEW_BALL -> {
                    say(CO_WIPE, tr("minigamesarcade.pinball.ball", e.value()),
                            "PULL THE PLUNGER", 1800, 5, AMBER);
                }
                case TRANSIT_OUT -> {
                    // Value 1 is the portal path, matching drawTable, where transit 1 is drawn
                    // with purple portal glow.
                    if (e.value() == 1) {
                        play(class_3417.field_14879, 1.3f, 0.25f);
                        sparks(e.x(), e.y(), 12, 0xFFD58CFF, 60);
                    } else {
                        play(class_3417.field_24063, 0.8f, 0.3f);
                    }
                }
                default -> {}
            }
        }
        t.events.clear();
    }

    // ---- DMD — composed 128x32 scenes ----

    /** A tiny creeper face built from pixels. */
    private static final String[] CREEPER_FACE = {
            "aaaaaaaa", "aaaaaaaa", "a..aa..a", "a..aa..a",
            "aaa..aaa", "aa....aa", "aa....aa", "aa.aa.aa",
    };

    /** A 3x3 ball icon. */
    private static final String[] BALL_ICON = {
            ".9.", "9f9", ".9.",
    };

    /**
     * Draws the CREEPER_FACE bitmap at the given scale; boost is passed on to sprite and is used
     * for the blinking fuse frames.
     */
    private void dmdCreeper(PinballDmd d, int x, int y, int scale, int boost) {
        d.sprite(CREEPER_FACE, x, y, scale, boost);
    }

    /**
     * Picks one scene per frame, in this order: the attract loop when not playing, the bonus
     * count, the current call-out, then the score layout.
     */
    private void composeDmd(long now) {
        PinballDmd d = DMD;
        d.clear();
        int w = PinballDmd.W, h = PinballDmd.H;

        // An expired call-out hands over to the next queued one.
        if (callout != null && now - calloutMs >= callout.ms()) {
            // pollFirst gives null on an empty queue, which falls through to the score layout.
            // Resetting calloutMs makes the next call-out's time count from now, not from when it
            // was queued.
            callout = callouts.pollFirst();
            calloutMs = now;
        }
        // Attract scenes show outside play; bonus counting rides over
        // lower-priority call-outs.
        boolean playing = phase == Phase.PLAY || phase == Phase.SUBMITTING;
        // Outside PLAY and SUBMITTING any queued call-outs are thrown away, so the attract loop is
        // never interrupted.
        if (!playing) {
            callout = null;
            callouts.clear();
            composeAttract(d, now, w, h);
            return;
        }
        PinballTable t = table;
        // While the bonus is counting, the call-out clock keeps running underneath, so a short
        // low-priority call-out can expire without being seen.
        if (t.bonusCounting && t.bonusShown > 0
                && (callout == null || callout.priority() < 9)) {
            composeBonus(d, t, w);
            return;
        }
        if (callout != null) {
            composeCallout(d, callout, now - calloutMs, now, w, h);
            return;
        }

        // Layout: score (size by digits), ball and multiplier, status, icons.
        if (t.score != lastScore) {
            lastScore = t.score;
            scoreChangedMs = now;
        }
        String s = num(t.score);
        // Score brightens briefly when it changes.
        int lvl = now - scoreChangedMs < 90 ? 15 : 13;
        // Size 2 when the score fits within w − 4; otherwise size 1, drawn three rows lower to
        // stay centred above the divider at row 17.
        if (PinballDmd.width(s, true, 2) <= w - 4) {
            d.center(s, w / 2, 1, true, 2, lvl);
        } else {
            d.center(s, w / 2, 4, true, 1, lvl);
        }
        d.rect(0, 17, w, 1, 3);
        d.text(tr("minigamesarcade.pinball.ball", t.ball), 1, 20, false, 1, 9);
        String bx = t.bonusX + "X";
        d.text(bx, w - PinballDmd.width(bx, false, 1) - 1, 20, false, 1, 9);

        // Shared 250 ms blink phase for the status line and the ball-save frame.
        boolean blink = now / 250 % 2 == 0;
        String status;
        // The first matching state wins. The frenzy countdown rounds up, so 7.2 s left shows
        // "FRENZY 8".
        if (t.tilted) status = blink ? "TILT" : "";
        else if (t.frenzy()) status = "FRENZY " + (int) Math.ceil(t.frenzyUntil - t.time);
        else if (t.superLit()) status = blink ? "SUPER JACKPOT" : "SHOOT PORTAL";
        else if (t.multiball()) status = blink ? "MULTIBALL" : "JP " + num(t.jackpotValue);
        else if (t.waitingPlunge || t.skillUntil > t.time) status = "SKILL SHOT";
        else if (t.lockLit > t.locked) status = blink ? "LOCK IS LIT" : "";
        else if (t.frenzyLit) status = blink ? "FRENZY IS LIT" : "";
        else if (t.extraLit) status = blink ? "EXTRA BALL LIT" : "";
        else status = "CREEPERS " + t.creeperHits + "/" + t.frenzyNeed;
        d.center(status, w / 2, 20, false, 1, 12);

        // Locked-ball and extra-ball icons along the bottom edge.
        for (int i = 0; i < t.locked; i++)
            d.sprite(BALL_ICON, 1 + i * 5, 28, 1, 0);
        for (int i = 0; i < Math.min(3, t.extraBalls); i++)
            d.sprite(BALL_ICON, w - 4 - i * 5, 28, 1, 0);

        // Blinking frame while ball save is active.
        if (t.saveUntil > t.time && blink) d.frame(0, 0, w, h, 6);
    }

    /** Idle attract: a rotating set of scenes — title, price, high score,
     *  top scores and the exploding creeper with the jackpot pot. A finished
     *  run's result takes over the even pages. */
    private void composeAttract(PinballDmd d, long now, int w, int h) {
        // Each page lasts 3000 ms and the five pages cycle. off slides a page in from the right
        // with quadratic easing: at age 0 it is w, at 150 ms (1 − 0.5)² × w = w/4, and from 300 ms
        // on it is 0.
        long cycle = 3000;
        int pages = 5;
        int page = (int) ((now / cycle) % pages);
        long age = now % cycle;
        // Scenes slide in fast (eased).
        int off = age < 300 ? (int) ((1f - age / 300f) * (1f - age / 300f) * w) : 0;

        // After a run with a score above 0, the result takes pages 0, 2 and 4; the high-score and
        // top-score pages (3 and 1) remain.
        if (phase == Phase.DONE && resultScore > 0 && page % 2 == 0) {
            d.center(tr("minigamesarcade.pinball.game_over"), w / 2 + off, 1, true, 1,
                    now / 300 % 2 == 0 ? 15 : 10);
            d.fit(num(resultScore), w / 2 + off, 10, w - 4, 14);
            if (resultTickets >= 0) {
                d.center(resultTickets + " TICKETS" + (resultJackpot > 0 ? " + JACKPOT" : ""),
                        w / 2 + off, 26, false, 1, 10);
            }
            return;
        }

        switch (page) {
            case 0 -> {
                // Title banner with bobbing creepers on both sides.
                int bob = (int) Math.round(Math.sin(now / 300.0) * 1.5);
                dmdCreeper(d, 3, 6 + bob, 2, now / 400 % 2 == 0 ? 3 : 0);
                dmdCreeper(d, w - 19, 6 - bob, 2, now / 400 % 2 == 0 ? 0 : 3);
                d.center("CREEPER", w / 2 + off, 3, true, 1, 15);
                d.center("PINBALL", w / 2 - off, 13, true, 1, 12);
                d.center("MULTIBALL - FRENZY", w / 2, 25, false, 1, 6);
            }
            case 1 -> {
                String top = tr(ClientArcadeState.freePlay()
                        ? "minigamesarcade.pinball.dmd_free" : "minigamesarcade.pinball.dmd_insert");
                d.fit(top, w / 2 + off, 3, w - 4, now / 400 % 2 == 0 ? 15 : 9);
                d.center("PRESS SPACE", w / 2, 19, false, 1, 12);
                d.center(tr("minigamesarcade.pinball.per_token", 3), w / 2, 26, false, 1, 7);
            }
            case 2 -> {
                d.center(tr("minigamesarcade.pinball.dmd_high"), w / 2 + off, 2, true, 1, 13);
                d.fit(num(Math.max(best, resultBest)), w / 2 + off, 12, w - 4, 15);
            }
            case 3 -> {
                // Only four rows fit in the dot matrix, so at most four entries are shown, with
                // names cut to 10 characters.
                d.center(tr("minigamesarcade.pinball.top5"), w / 2, 0, false, 1, 15);
                int y = 6;
                for (int i = 0; i < Math.min(4, this.top.size()); i++) {
                    var e = this.top.get(i);
                    String name = e.name().length() > 10 ? e.name().substring(0, 10) : e.name();
                    d.text((i + 1) + " " + name, 2 + off, y, false, 1, i == 0 ? 15 : 10);
                    String sc = num(e.score());
                    d.text(sc, w - 2 - PinballDmd.width(sc, false, 1) + off, y, false, 1, i == 0 ? 15 : 10);
                    y += 6;
                }
                if (this.top.isEmpty()) d.center("BE THE FIRST", w / 2, 14, true, 1, 12);
            }
            // Reached only by page 4. Within it the 1500 ms explosion runs twice per 3000 ms page.
            default -> {
                // A creeper swells and explodes; the jackpot pot sits in the corner.
                long a = age % 1500;
                // The creeper is drawn at scale 2 up to 900 ms and at 3 until 1000 ms. cx keeps
                // the 8-pixel face centred at either scale.
                int sc = a < 900 ? 2 : 3;
                int cx = w / 2 - 4 * sc;
                if (a < 1000) {
                    // After 500 ms the creeper flashes on alternate 100 ms slices, like a lit
                    // fuse.
                    dmdCreeper(d, cx, 16 - 4 * sc, sc, (a / 100 % 2 == 0 && a > 500) ? 5 : 0);
                } else {
                    // The ring radius grows about one dot per 18 ms, reaching 27 at 1499 ms.
                    // Brightness 15 − r/3 fades to 6 as it grows.
                    int r = (int) ((a - 1000) / 18);
                    for (int i = 0; i < 24; i++) {
                        double ang = i * Math.PI / 12;
                        d.dot(w / 2 + (int) (Math.cos(ang) * r),
                                16 + (int) (Math.sin(ang) * r * 0.6), 15 - r / 3);
                    }
                    d.center("BOOM!", w / 2, 12, true, 1, 15);
                }
                d.text("JACKPOT", 1, 1, false, 1, 8);
                d.text(pot > 0 ? num(pot) : "-", 1, 7, false, 1, 8);
            }
        }
    }

    /** End-of-ball bonus count: shows the latest counted line; kind 6 is the
     *  multiplier and kind 7 the total. */
    private void composeBonus(PinballDmd d, PinballTable t, int w) {
        // Shows only the newest counted line, clamped to the lines that exist. Each line holds
        // kind in [0]; [1] is the count, or the multiplier for kind 6; [2] is the value per item
        // and [3] the line's points.
        d.center("BONUS", w / 2, 0, false, 1, 12);
        int shown = Math.min(t.bonusShown, t.bonusLines.size());
        long[] line = t.bonusLines.get(shown - 1);
        String label = switch ((int) line[0]) {
            case 0 -> "CREEPERS";
            case 1 -> "ORES";
            case 2 -> "RAMPS";
            case 3 -> "ORBITS";
            case 4 -> "SPINNER";
            case 5 -> "TNT LANES";
            case 6 -> "BONUS X" + line[1];
            default -> "TOTAL BONUS";
        };
        if (line[0] == 7) {
            d.center(label, w / 2, 7, true, 1, 15);
            d.fit(num(line[3]), w / 2, 16, w - 4, 15);
        } else if (line[0] == 6) {
            d.center(label, w / 2, 8, true, 2, 15);
        } else {
            // A normal line reads, e.g., "4 RAMPS" and then "4 X 25,000 : 100,000".
            d.center(line[1] + " " + label, w / 2, 8, true, 1, 14);
            d.center(line[1] + " X " + num(line[2]) + " : " + num(line[3]),
                    w / 2, 20, false, 1, 11);
        }
    }

    private void composeCallout(PinballDmd d, Callout c, long age, long now, int w, int h) {
        String title = c.title(), sub = c.sub();
        // Most call-outs draw the subline at row 24; without one, the title drops to row 9 to sit
        // centred.
        boolean hasSub = !sub.isEmpty();
        // Title sits higher when a subline follows.
        int ty = hasSub ? 2 : 9;
        switch (c.style()) {
            case CO_FLASH -> {
                // Hard blink at first, solid after.
                if (age > 600 || age / 110 % 2 == 0) d.fit(title, w / 2, ty, w - 2, 15);
                if (hasSub && age > 250) d.center(sub, w / 2, 24, false, 1, 11);
            }
            case CO_ZOOM -> {
                // Radial burst behind, then the title blinks into focus.
                for (int i = 0; i < 20; i++) {
                    double ang = i * Math.PI / 10 + age / 700.0;
                    // Each dot's radius grows by about one dot per 7 ms and wraps at w/2, so the
                    // burst keeps streaming outward while the angle turns.
                    int r = (int) ((age / 7 + i * 9) % (w / 2));
                    d.dot(w / 2 + (int) (Math.cos(ang) * r), h / 2 + (int) (Math.sin(ang) * r * 0.4), 8);
                }
                if (age < 250) d.center(title, w / 2, ty + 3, false, 1, 15);
                else d.fit(title, w / 2, ty, w - 2, now / 90 % 2 == 0 ? 15 : 11);
                if (hasSub && age > 350) d.center(sub, w / 2, 24, false, 1, 11);
            }
            case CO_WIPE -> {
                d.fit(title, w / 2, ty, w - 2, 15);
                if (hasSub) d.center(sub, w / 2, 24, false, 1, 10);
                // The black cover's left edge sweeps right at w per 380 ms (at 190 ms half the
                // scene is shown), with a bright line marking the edge; from 380 ms on nothing is
                // covered.
                int edge = (int) Math.min(w, age * w / 380);
                if (edge < w) {
                    d.rect(edge, 0, w - edge, h, 0);
                    d.rect(edge, 0, 1, h, 15);
                }
            }
            case CO_SCROLL -> {
                // The title slides in from the right and the subline from the left, with the same
                // quadratic easing as the attract pages, over 300 ms.
                int off = age < 300 ? (int) ((1f - age / 300f) * (1f - age / 300f) * w) : 0;
                int used = PinballDmd.width(title, true, 2) <= w - 2 ? 2 : 1;
                d.center(title, w / 2 + off, ty, true, used, 15);
                if (hasSub) d.center(sub, w / 2 - off, 24, false, 1, 11);
            }
            case CO_EXPLODE -> {
                if (age < 700) {
                    // The creeper grows to scale 1, 2 and 3 at 0, 240 and 480 ms while flashing
                    // every 80 ms. From 700 to 1000 ms two rings burst outward, reaching radius
                    // 50, and only then does the text appear.
                    int sc = 1 + (int) (age / 240);
                    int boost = (age / 80 % 2 == 0) ? 5 : 0;
                    dmdCreeper(d, w / 2 - 4 * sc, h / 2 - 4 * sc, sc, boost);
                } else if (age < 1000) {
                    int r = (int) ((age - 700) / 6);
                    for (int i = 0; i < 32; i++) {
                        double ang = i * Math.PI / 16;
                        d.dot(w / 2 + (int) (Math.cos(ang) * r),
                                h / 2 + (int) (Math.sin(ang) * r * 0.5), 15);
                        d.dot(w / 2 + (int) (Math.cos(ang) * r * 0.6),
                                h / 2 + (int) (Math.sin(ang) * r * 0.3), 9);
                    }
                } else {
                    d.fit(title, w / 2, ty, w - 2, 15);
                    if (hasSub) d.center(sub, w / 2, 24, false, 1, 11);
                }
            }
            case CO_PORTAL -> {
                for (int i = 0; i < 40; i++) {
                    double ang = i * 0.7 + age / 160.0;
                    // Dot radius cycles through 0–40 and wraps, which together with the turning
                    // angle makes an inward-to-outward swirl, stretched wide and flattened to fit
                    // the wide display.
                    double r = (i * 3 + age / 30.0) % 40.0;
                    d.dot(w / 2 + (int) (Math.cos(ang) * r * 1.4),
                            h / 2 + (int) (Math.sin(ang) * r * 0.45), 3 + i % 4);
                }
                d.fit(title, w / 2, ty, w - 2, 15);
                if (hasSub && age > 200) d.center(sub, w / 2, 24, false, 1, 12);
            }
            default -> {
                // CO_JACKPOT: rotating rays, and the number counts up.
                for (int i = 0; i < 16; i++) {
                    double ang = i * Math.PI / 8 + age / 400.0;
                    for (int r = 6; r < 64; r += 3) {
                        if ((r / 3 + i + age / 60) % 4 == 0)
                            d.dot(w / 2 + (int) (Math.cos(ang) * r),
                                    h / 2 + (int) (Math.sin(ang) * r * 0.45), 5);
                    }
                }
                d.fit(title, w / 2, 1, w - 2, now / 100 % 2 == 0 ? 15 : 12);
                // sub holds a number formatted by num; stripping non-digits reads it back. Over
                // 900 ms the shown value counts up linearly: 250,000 reads 125,000 at 450 ms. A
                // sub with no digits, or one too long for a long, is shown unchanged.
                long v = 0;
                try { v = Long.parseLong(sub.replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) {}
                float u = Math.min(1f, age / 900f);
                String val = v > 0 ? num((long) (v * u)) : sub;
                d.center(val, w / 2, 20, true, 1, 15);
            }
        }
    }

    // ---- Rendering ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Each frame the simulation is stepped first, then drawn in layers: backdrop, shaken
        // cabinet and DMD, the clipped playfield, side panels, overlay card, and finally the
        // parent's own content.
        long now = ArcadeFrame.now();
        update(now);
        PinballArt.ensure(table);
        int tw = Math.round(220f * scale);
        int th = Math.round(415f * scale);

        // Backdrop
        g.fillGradient(0, 0, this.field_22789, this.field_22790, 0xD0050608, 0xE00A0C10);

        // The whole cabinet shakes on big hits.
        float sx = 0f, sy = 0f;
        // Shake fades linearly with k from 1 to 0 over shakeLen. x and y use different sine rates
        // (15 and 21 ms), so the motion wanders rather than moving along a line; y is at 70%
        // strength.
        if (now - shakeMs < shakeLen) {
            float k = 1f - (now - shakeMs) / (float) shakeLen;
            sx = (float) Math.sin(now / 15.0) * shakeAmp * k;
            sy = (float) Math.cos(now / 21.0) * shakeAmp * 0.7f * k;
        }

        // Cabinet and DMD, shaken in whole pixels.
        int dx = tx - 6, dy = ty - dmdH - 9;
        g.pose().pushMatrix();
        // The cabinet moves by rounded whole pixels, while the playfield below is shifted by the
        // fractional sx and sy.
        g.pose().translate(Math.round(sx), Math.round(sy));
        drawCabinet(g, tw, th, now);
        // Composed after update, so call-outs queued by this frame's events can already show.
        composeDmd(now);
        g.fill(dx - 3, dy - 3, dx + dmdW + 3, dy + dmdH + 3, 0xFF3A3F4A);
        g.fill(dx - 1, dy - 1, dx + dmdW + 1, dy + dmdH + 1, 0xFF050505);
        // The DMD glows green only during a frenzy in PLAY; otherwise it is amber.
        int tint = (table.frenzy() && phase == Phase.PLAY) ? 0xFF8CFF6A : AMBER;
        DMD.draw(g, dx, dy, dmdW, dmdH, tint, now);
        // Glass highlight along the top edge.
        g.fill(dx, dy, dx + dmdW, dy + 1, 0x18FFFFFF);
        g.pose().popMatrix();

        // Playfield, clipped to the table rect.
        g.enableScissor(tx, ty, tx + tw, ty + th);
        g.pose().pushMatrix();
        g.pose().translate(tx + sx, ty + sy);
        g.pose().scale(scale, scale);
        drawTable(g, now);
        g.pose().popMatrix();
        g.disableScissor();

        // Side panels: stats/top-5 and controls legend.
        drawLeftPanel(g, tx - 12 - SIDE_W, ty, now);
        drawRightPanel(g, tx + tw + 12, ty, now);

        drawOverlay(g, tw, th, now);
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    // ---- Table rendering (engine coordinates; caller applied the scale) ----

    /** A cabinet light show is running. */
    private boolean showing(long now) {
        // Compared against lightShowUntil, which lights() and onResult push forward.
        return now < lightShowUntil;
    }

    /** Cabinet frame with chaser lamps down both rails. */
    private void drawCabinet(GuiGraphicsExtractor g, int tw, int th, long now) {
        // The cabinet extends 9 px past the table on each side and from above the DMD to 5 px
        // below the table.
        int x0 = tx - 9, x1 = tx + tw + 9;
        int y0 = ty - dmdH - 14, y1 = ty + th + 5;
        boolean show = showing(now);
        if (show) {
            // Pulsing glow around the cabinet during a light show.
            g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2,
                    ArcadeFrame.withAlpha(flashColor & 0xFFFFFF,
                            80 + (int) (24 * Math.sin(now / 60.0))));
        } else {
            g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0x60000000);
        }
        g.fillGradient(x0, y0, x1, y1, 0xFF1C1F25, 0xFF101216);
        g.fillGradient(x0, ty - 4, x0 + 6, y1, 0xFFD5DCE0, 0xFF5B6770);
        g.fillGradient(x1 - 6, ty - 4, x1, y1, 0xFFD5DCE0, 0xFF5B6770);
        // Highlight and shadow strips along both rails.
        g.fill(x0 + 1, ty - 4, x0 + 2, y1, 0x90FFFFFF);
        g.fill(x1 - 5, ty - 4, x1 - 4, y1, 0x90FFFFFF);
        g.fill(x0 + 6, ty - 4, x0 + 7, y1, 0x80000000);
        g.fill(x1 - 7, ty - 4, x1 - 6, y1, 0x80000000);
        // Lamp rows — fast alternate blink during a show, slow chase otherwise.
        int n = 0;
        for (int y = ty + 4; y < y1 - 4; y += 14, n++) {
            // Lamps are spaced 14 px apart. During a show, alternate lamps swap every 80 ms in
            // flashColor; otherwise one lamp in eight is lit green and the lit one steps every 140
            // ms.
            boolean lit = show ? (now / 80 + n) % 2 == 0 : (n + now / 140) % 8 == 0;
            int c = lit ? (show ? flashColor : 0xFF7CFF5A) : 0xFF26302A;
            g.fill(x0 + 2, y, x0 + 4, y + 3, c);
            g.fill(x1 - 4, y, x1 - 2, y + 3, c);
        }
        g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF07080A);
        g.outline(x0 + 1, y0 + 1, x1 - x0 - 2, y1 - y0 - 2, 0x30FFFFFF);
    }

    /** Thick line segment as a rotated quad, drawn in quarter-px local space
     *  so fractional widths survive the integer fill. */
    private void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
                      float halfW, int color) {
        // Rotates local space onto the segment and fills a rect of length len and thickness
        // 2·halfW. At quarter scale the coordinates are multiplied by 4 before rounding, so halfW
        // 0.45 becomes ±2 quarter-pixels instead of rounding to 0. The length is at least one
        // quarter-pixel.
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().rotate((float) Math.atan2(y1 - y0, x1 - x0));
        g.pose().scale(0.25f, 0.25f); // to quarter-px
        g.fill(0, Math.round(-halfW * 4), Math.max(1, Math.round(len * 4)),
                Math.round(halfW * 4), color);
        g.pose().popMatrix();
    }

    // ---- Lamps ----

    private static int pulse(long now, long period, int lo, int hi) {
        // Sine wave between lo and hi over period ms: at now = period/4 it gives hi, and at
        // 3·period/4 it gives lo.
        double s = 0.5 + 0.5 * Math.sin(now * Math.PI * 2 / period);
        return lo + (int) ((hi - lo) * s);
    }

    /** A round lamp with glow; a blinking lamp drops to a dim glow on its
     *  off phase. Unlit lamps draw nothing. */
    private void lamp(GuiGraphicsExtractor g, float x, float y, float r, int rgb,
                      boolean lit, boolean blink, long now) {
        if (!lit) return;
        // Off phase of a blinking lamp, 180 ms per half: only a faint, smaller glow.
        if (blink && (now / 180) % 2 != 0) {
            PinballArt.glow(g, x, y, r * 1.6f, rgb, 0x30);
            return;
        }
        PinballArt.glow(g, x, y, r * 2.4f, rgb, 0x90);
        PinballArt.sprite(g, PinballArt.LAMP, x, y, r * 2, 0xFF000000 | rgb);
    }

    /** One shot arrow. A recent hit flashes it white and stops the blink;
     *  on the blink's off phase it shows dimmed. */
    private void arrow(GuiGraphicsExtractor g, float x, float y, int rgb,
                       boolean blink, float flash, long now) {
        if (flash > 0f) {
            // While the shot flash lasts, the arrow alternates white and its colour every 60 ms.
            rgb = (now / 60) % 2 == 0 ? 0xFFFFFF : rgb;
            blink = false;
        }
        if (blink && (now / 220) % 2 != 0) {
            PinballArt.sprite(g, PinballArt.ARROW, x, y - 2, 12,
                    ArcadeFrame.withAlpha(rgb, 0x60));
            return;
        }
        PinballArt.glow(g, x, y - 2, 13f, rgb, 0x80);
        PinballArt.sprite(g, PinballArt.ARROW, x, y - 2, 13, 0xFF000000 | rgb);
    }

    private void drawTable(GuiGraphicsExtractor g, long now) {
        PinballTable t = table;
        boolean show = showing(now);
        // Draw order sets layering: playfield art, lava and glows, lamps, arrows, plunger, slings,
        // targets, spinner, bumpers, flippers and balls; then the overlay art, balls in transit,
        // sparks, floaters, flash and TILT on top.
        PinballArt.drawPlayfield(g);

        // Pulsing lava strip along the bottom with rising embers.
        int lavaA = pulse(now, 1400, 0x10, 0x38);
        g.fill(0, 391, 220, 415, ArcadeFrame.withAlpha(0xFF8A00, lavaA));
        for (int i = 0; i < 4; i++) {
            // Four embers, phase-shifted by 777 ms each. Over 1800 ms each rises 6 units, swells
            // from 3 to 6 and fades out.
            long ph = (now + i * 777) % 1800;
            float bx = 30 + i * 47 + (float) Math.sin(i * 3.1) * 10;
            PinballArt.glow(g, bx, 405 - ph / 300f, 3f + ph / 600f,
                    0xFFC040, (int) (0xA0 * (1f - ph / 1800f)));
        }
        // Swirl around the portal, brighter when a shot there is lit.
        float sw = (now % 3000) / 3000f * 6.2832f;
        // The portal swirl brightens when a lock, the super jackpot or portal jackpot 0 is lit.
        int lockBoost = (t.lockLit > t.locked || t.superLit() || t.jackpotLit[0]) ? 0x60 : 0;
        for (int i = 0; i < 5; i++) {
            float a = sw + i * 1.2566f;
            PinballArt.glow(g, 38 + (float) Math.cos(a) * 5, 172 + (float) Math.sin(a) * 14,
                    7f, 0xB04DFF, 0x50 + lockBoost);
        }
        if (t.frenzy()) {
            g.fill(0, 0, 220, 415, ArcadeFrame.withAlpha(0x39FF6A, pulse(now, 500, 0x08, 0x22)));
        }

        boolean skill = t.waitingPlunge || t.skillUntil > t.time;
        // TNT lane lamps with their letters; the skill-shot lane blinks.
        for (int i = 0; i < 3; i++) {
            float cx = 73 + i * 28;
            // The three lamps sit at x 73, 101 and 129. During a light show they chase in thirds
            // every 90 ms even when unlit.
            boolean lit = t.lanes[i] || (show && (now / 90 + i) % 3 == 0);
            lamp(g, cx, 49, 4.2f, 0xFF3A2A, lit, false, now);
            // The skill-shot lane gets a blinking green lamp over the red one until that lane is
            // lit.
            if (skill && i == t.skillLane && !t.lanes[i])
                lamp(g, cx, 49, 4.2f, 0x39FF6A, true, true, now);
            ArcadeFrame.scaledText(g, this.field_22793, i == 1 ? "N" : "T", cx, 46, 0.5f,
                    lit ? 0xFF000000 : 0xFF7A3030, false);
        }
        for (int m = 0; m < 5; m++) {
            float cx = 61 + m * 20;
            // Lamps 2X to 6X light up to the current multiplier: a bonusX of 4 lights 2X, 3X and
            // 4X.
            boolean lit = t.bonusX >= m + 2 || (show && (now / 100 + m) % 2 == 0);
            lamp(g, cx, 290, 4.2f, 0xFFC940, lit, false, now);
            ArcadeFrame.scaledText(g, this.field_22793, (m + 2) + "X", cx, 287.5f, 0.55f,
                    lit ? 0xFF000000 : 0xFF6A5A40, false);
        }

        // Shot arrows show what each shot would award.
        boolean lockReady = t.lockLit > t.locked && !t.multiball();
        // Portal arrow colour, highest first: white for super jackpot, gold for jackpot, bright
        // purple for a ready lock, dim purple otherwise.
        int pCol = t.superLit() ? 0xFFFFFF : (t.jackpotLit[0] ? 0xFFD54F
                : (lockReady ? 0xB04DFF : 0x7A4DAA));
        int mCol = t.jackpotLit[1] ? 0xFFD54F : (t.extraLit ? 0xFFB74D : 0xA07040);
        int rCol = t.frenzyLit ? 0x39FF6A : 0x3EF0FF;
        boolean pOn = t.superLit() || t.jackpotLit[0] || lockReady || show;
        boolean mOn = t.jackpotLit[1] || t.extraLit || show;
        // Outer arrows stay lit until their torch is lit (torch 0 left, torch 3 right); the right
        // one also lights for a lit frenzy. A shot flash draws any arrow even when it is off.
        arrowIf(g, 17, 236, 0x3EF0FF, !t.torches[0] || show, true, t.shotFlash[0], now);
        arrowIf(g, 38, 214, pCol, pOn, true, t.shotFlash[1], now);
        arrowIf(g, 164, 214, mCol, mOn, true, t.shotFlash[2], now);
        arrowIf(g, 185, 236, rCol, t.frenzyLit || !t.torches[3] || show, true, t.shotFlash[3], now);
        // Torches flicker when lit.
        for (int i = 0; i < 4; i++) {
            float x = 79.5f + i * 15;
            if (t.torches[i] || show) {
                // Flicker is ±20% of size, with a per-torch phase so the four torches do not pulse
                // together.
                float fl = 1.0f + 0.2f * (float) Math.sin(now / 70.0 + i * 2);
                PinballArt.glow(g, x, 259, 6f * fl, 0xFFB03A, 0xB0);
                PinballArt.sprite(g, PinballArt.LAMP, x, 259, 4.5f * fl, 0xFFFFE082);
            }
        }
        // Lock lamps light once a lock is lit and keep blinking until that ball is actually
        // locked.
        lamp(g, 38, 230, 4.2f, 0xB04DFF, t.lockLit >= 1 || t.locked >= 1, t.locked < 1, now);
        lamp(g, 38, 242, 4.2f, 0xB04DFF, t.lockLit >= 2 || t.locked >= 2, t.locked < 2, now);
        lamp(g, 185, 254, 4.6f, 0x39FF6A, t.frenzyLit || t.frenzy(), t.frenzyLit, now);
        lamp(g, 164, 230, 4.2f, 0xFFB74D, t.extraLit || t.extraBalls > 0, t.extraLit, now);
        // Ball-save / shoot-again lamp; blinks in the last three seconds of save.
        boolean save = t.saveUntil > t.time && !t.tilted;
        // Lit during ball save or while an extra ball is banked; it blinks only in the last 3 s of
        // save.
        lamp(g, 101, 386, 5f, 0x39FF6A, save || t.extraBalls > 0,
                save && t.saveUntil - t.time < 3f, now);
        ArcadeFrame.scaledText(g, this.field_22793, t.extraBalls > 0 ? "SHOOT AGAIN" : "SAVE",
                101, 393, 0.45f, save || t.extraBalls > 0 ? 0xFF39FF6A : 0xFF1F3A26, false);

        // Plunger rod, glowing while pulled.
        float py = 390 + t.pull * 16;
        // The rod drops 16 units per unit of pull: a pull of 0.5 puts its head at 398. The glow
        // appears only above a pull of 0.05.
        g.fill(196, Math.round(py), 210, Math.round(py) + 4, 0xFFB0BEC5);
        g.fill(201, Math.round(py) + 4, 205, 415, 0xFF78909C);
        if (t.pull > 0.05f) {
            PinballArt.glow(g, 203, py, 6f + t.pull * 6, 0xFF5252, (int) (t.pull * 0xC0));
        }

        // Sling flashes: brief bright rule along each sling.
        for (int s = 0; s < 2; s++) {
            if (t.slingFlash[s] <= 0) continue;
            float x0 = s == 0 ? 44 : 158, x1 = s == 0 ? 60 : 142;
            // Alpha is slingFlash × 2000, capped at 255: a flash of 0.1 gives 200, and the glow
            // gets half of it.
            int al = (int) Math.min(255, t.slingFlash[s] * 2000);
            line(g, x0, 280, x1, 330, 2f, ArcadeFrame.withAlpha(0xFFFFFF, al));
            PinballArt.glow(g, (x0 + x1) / 2, 305, 16f, 0x9CFF7A, al / 2);
        }

        // Ore drop targets: dimmed when down, flashing on hit.
        for (int i = 0; i < 3; i++) {
            // Each target is centred between its x0 and x1; a downed one shows a fixed ore cell at
            // reduced alpha.
            float cx = (t.drops[i].x0() + t.drops[i].x1()) / 2f;
            if (t.dropDown[i]) {
                PinballArt.sprite(g, PinballArt.ORE, PinballArt.ORE[0] + 48, cx, 228, 12, 0x90FFFFFF);
            } else {
                // -1 is all bits set, the full white tint while the target flashes; standing
                // targets are otherwise drawn slightly dimmed.
                int boost = t.dropFlash[i] > 0 ? -1 : 0xFFE0E0E0;
                PinballArt.sprite(g, PinballArt.ORE, PinballArt.ORE[0] + i * 16, cx, 228, 15, boost);
            }
            if (t.dropFlash[i] > 0)
                PinballArt.glow(g, cx, 228, 14f, 0x80DEEA, (int) (t.dropFlash[i] * 600));
        }

        // The spinner: a vane foreshortened by its angle.
        float sc = (float) Math.cos(t.spinAngle);
        // The vane's half-height is |cos(angle)| × 3, never under 0.6. It is light on one face
        // (cos > 0) and darker on the other.
        float sh = Math.max(0.6f, Math.abs(sc) * 3);
        g.fill(9, Math.round(180 - sh), 25, Math.round(180 + sh),
                sc > 0 ? 0xFFCFD8DC : 0xFF78909C);
        g.fill(8, 179, 26, 181, 0xFF455A64);
        if (Math.abs(t.spinVel) > 2f) {
            PinballArt.glow(g, 17, 180, 10f, 0x3EF0FF,
                    (int) Math.min(0x90, Math.abs(t.spinVel) * 3));
        }

        // Creeper bumpers with shadow, glow and ring.
        for (PinballTable.Circle c : t.bumpers) {
            float f = t.bumperFlash[c.id()];
            // During a frenzy the bumpers also blink hot on alternate 150 ms slices, offset by id.
            boolean hot = f > 0 || (t.frenzy() && (now / 150 + c.id()) % 2 == 0);
            PinballArt.sprite(g, PinballArt.SHADOW, c.x() + 2, c.y() + 3, c.r() * 2.6f, 0x90000000);
            PinballArt.glow(g, c.x(), c.y(), c.r() * (hot ? 2.4f : 1.7f),
                    hot ? 0x9CFF7A : 0x39FF6A, hot ? 0xC0 : 0x50);
            // A flashing bumper is drawn 12% larger for a kick.
            float s = c.r() * 2.0f * (f > 0 ? 1.12f : 1f);
            PinballArt.sprite(g, PinballArt.RING, c.x(), c.y(), s + 5, hot ? 0xFFFFFFFF : 0xFFB0BEC5);
            PinballArt.sprite(g, hot ? PinballArt.CREEPER_HOT : PinballArt.CREEPER, c.x(), c.y(), s, 0xFFFFFFFF);
        }

        drawFlipper(g, t.left, 0);
        drawFlipper(g, t.right, 1);

        // Glow trail behind fast balls; it clears once the ball slows down.
        for (PinballTable.Ball b : t.balls) {
            // Balls in transit get no trail or sprite here; they are drawn above the overlay art
            // further down.
            if (b.transit != 0) continue;
            var tr = trails.computeIfAbsent(b, k -> new ArrayDeque<>());
            // The history keeps the eight newest positions per ball, keyed by ball identity.
            tr.addFirst(new float[] {b.x, b.y});
            while (tr.size() > 8) tr.removeLast();
            float speed = (float) Math.hypot(b.vx, b.vy);
            // Only balls faster than 250 leave a glow. Its strength ramps from 0 at 250 to full at
            // 850, and fades along the trail by k; the newest point is skipped because the ball
            // covers it.
            if (speed > 250) {
                int i = 0;
                for (float[] p : tr) {
                    if (i++ > 0) {
                        float k = 1f - (i - 1f) / tr.size();
                        PinballArt.glow(g, p[0], p[1], 6f * (0.8f + 0.8f * k),
                                t.frenzy() ? 0x9CFF7A : 0xB0E0FF,
                                (int) (Math.min(1f, (speed - 250) / 600f) * 0x90 * k));
                    }
                }
            } else {
                tr.clear();
            }
            PinballArt.sprite(g, PinballArt.SHADOW, b.x + 1.8f, b.y + 2.4f, 14.400001f, 0x80000000);
            PinballArt.sprite(g, PinballArt.BALL, b.x, b.y, 12f, 0xFFFFFFFF);
        }
        // Drops histories of balls no longer on the table, so drained balls do not keep map
        // entries.
        trails.keySet().retainAll(t.balls);
        PinballArt.drawOverlay(g, 224);

        // Balls in transit (portal and ramp) are drawn above the overlay.
        for (PinballTable.Ball b : t.balls) {
            if (b.transit == 0) continue;
            // u is progress along the path, with the portal path taking 0.9 units of transitT and
            // the ramp 1.0.
            float len = b.transit == 1 ? 0.9f : 1.0f;
            float u = b.transitT / len;
            float[] p = PinballTable.transitPath(b.transit, u);
            if (b.transit == 1) {
                // Portal balls show only near the start and end of the path.
                if (u < 0.3f || u > 0.9f) {
                    PinballArt.glow(g, p[0], p[1], 10f, 0xB04DFF, 0xA0);
                    PinballArt.sprite(g, PinballArt.BALL, p[0], p[1], 12f, 0xFFE1BEE7);
                }
            } else {
                PinballArt.sprite(g, PinballArt.BALL, p[0], p[1], 12f, 0xFFFFFFFF);
                PinballArt.glow(g, p[0], p[1], 9f, 0xFFCC80, 0x60);
            }
        }

        // Sparks (gravity-sagged) and floaters.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            // Runs backward so removing an expired entry does not skip the next one. Position uses
            // a gravity sag of 60·f², where f is age in seconds: at 500 ms a spark has sagged 15
            // units.
            Spark s = sparks.get(i);
            long age = now - s.born();
            if (age > s.life()) {
                sparks.remove(i);
                continue;
            }
            float f = age / 1000f;
            float x = s.x() + s.vx() * f, y = s.y() + s.vy() * f + 60 * f * f;
            float life = 1f - (float) age / s.life();
            // Sparks are 2 px while more than 60% of life remains, then shrink to 1 px.
            int sz = life > 0.6f ? 2 : 1;
            g.fill(Math.round(x), Math.round(y), Math.round(x) + sz, Math.round(y) + sz,
                    ArcadeFrame.withAlpha(s.color() & 0xFFFFFF, (int) (255 * life)));
        }
        // Floaters rise one unit per 30 ms and live 900 ms. Alpha is full to 600 ms, then fades
        // (never below 10). The size pops from 0.6 to 1.1 in the first 100 ms and settles back to
        // 1.0 by 200 ms.
        for (int i = floaters.size() - 1; i >= 0; i--) {
            Floater f = floaters.get(i);
            long age = now - f.born();
            if (age > 900) {
                floaters.remove(i);
                continue;
            }
            int alpha = age > 600 ? (int) (255 * (1 - (age - 600) / 300f)) : 255;
            float pop = age < 100 ? 0.6f + age / 100f * 0.5f : 1.1f - Math.min(0.1f, (age - 100) / 1000f);
            ArcadeFrame.scaledText(g, this.field_22793, f.text(), f.x(),
                    f.y() - age / 30f, f.scale() * pop,
                    ArcadeFrame.withAlpha(f.color() & 0xFFFFFF, Math.max(10, alpha)), true);
        }

        // The playfield flash starts at alpha 80 and fades linearly to 0 over 160 ms.
        if (now - flashMs < 160) {
            g.fill(0, 0, 220, 415,
                    ArcadeFrame.withAlpha(flashColor & 0xFFFFFF, (int) (80f * (1 - (now - flashMs) / 160f))));
        }
        if (t.tilted) {
            ArcadeFrame.scaledText(g, this.field_22793, "TILT", 101, 200, 3f,
                    now / 200 % 2 == 0 ? 0xFFFF5252 : 0xFF600000, true);
        }
    }

    private void arrowIf(GuiGraphicsExtractor g, float x, float y, int rgb, boolean on, boolean blink,
                         float flash, long now) {
        // A shot flash forces the arrow on even when its condition is off.
        if (on || flash > 0) arrow(g, x, y, rgb, blink, flash, now);
    }

    /** Draw one flipper from thick line segments and round caps, with
     *  ghost sweeps while it moves fast. */
    private void drawFlipper(GuiGraphicsExtractor g, PinballTable.Flipper f, int idx) {
        // Motion blur: ghost the sweep since the last frame.
        float prev = flipPrev[idx];
        // d is the swing since last frame. Above 0.04 rad three ghosts are drawn at the previous
        // angle and at 2/3 and 1/3 of the way back (k 3, 2, 1), with alpha 24, 40 and 56, so the
        // newest ghost is the strongest.
        float d = f.angle - prev;
        if (Math.abs(d) > 0.04f) {
            for (int k = 3; k >= 1; k--) {
                float ang = f.angle - d * k / 3f;
                // f.side mirrors x so one formula serves both flippers.
                float gx = f.px + f.side * (float) Math.cos(ang) * PinballTable.LEN;
                float gy = f.py + (float) Math.sin(ang) * PinballTable.LEN;
                line(g, f.px, f.py, gx, gy, 4f, ArcadeFrame.withAlpha(0xE8F5E0, 72 - k * 16));
            }
        }
        // Updated every draw, so the ghost length depends on how far the flipper moved between
        // frames.
        flipPrev[idx] = f.angle;
        float ex = f.tipX(), ey = f.tipY();
        float mx = (f.px + ex) / 2, my = (f.py + ey) / 2;
        if (f.held) PinballArt.glow(g, mx, my, 20f, 0x9CFF7A, 0x30);
        // Tapered body: thick near the pivot, thin at the tip. Three passes —
        // dark outline, body colour, pale core.
        float r0 = 6f, r1 = 3.8f;
        // Three overlapping segments from the pivot (to the tip, the midpoint and the quarter
        // point) stack up to a taper from radius 6 at the pivot to 3.8 at the tip.
        float qx = f.px + (ex - f.px) * 0.25f, qy = f.py + (ey - f.py) * 0.25f;
        // Drop shadow offset down-right.
        line(g, f.px + 1, f.py + 2, ex + 1, ey + 2, r1 + 0.4f, 0x50000000);
        for (int pass = 0; pass < 3; pass++) {
            // The outline pass is 0.6 wider, the body exact and the pale core 1.1 thinner, so each
            // colour shows as a rim around the next.
            float o = pass == 0 ? 0.6f : (pass == 1 ? 0f : -1.1f);
            int col = pass == 0 ? 0xFF0A1A0A : (pass == 1 ? 0xFF3FAF3A : 0xFFF2F2F2);
            line(g, f.px, f.py, ex, ey, r1 + o, col);              // body
            line(g, f.px, f.py, mx, my, (r0 + r1) / 2 + o, col);  // middle
            line(g, f.px, f.py, qx, qy, r0 - 0.4f + o, col);      // base
            PinballArt.sprite(g, PinballArt.LAMP, ex, ey, (r1 + o) * 2, col); // tip
            PinballArt.sprite(g, PinballArt.LAMP, f.px, f.py, (r0 + o) * 2, col); // pivot
        }
        // Specular hairline along the flipper and a metal pivot cap.
        line(g, f.px, f.py - 1.2f, ex, ey - 0.8f, 0.45f, 0x90FFFFFF);
        PinballArt.sprite(g, PinballArt.LAMP, f.px, f.py, 3.2f, 0xFF7D8890);
        PinballArt.sprite(g, PinballArt.LAMP, f.px - 0.4f, f.py - 0.4f, 1.4f, 0xFFE0E6EA);
    }

    // ---- Panels and overlays ----

    private void small(GuiGraphicsExtractor g, String s, int x, int y, float sc, int color) {
        // Scales text about its top-left corner at (x, y).
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        g.text(this.field_22793, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * The title shrinks to fit w − 8 and is never drawn above scale 1.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, String title, int accent) {
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x60000000);
        g.fill(x, y, x + w, y + h, 0xF00E1014);
        g.outline(x, y, w, h, 0xFF2A2F38);
        // Gradient title band with a highlight line beneath.
        g.fillGradient(x + 1, y + 1, x + w - 1, y + 15, accent, ArcadeFrame.lerpColor(accent, 0xFF000000, 0.55f));
        g.fill(x + 1, y + 15, x + w - 1, y + 16, ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(accent, 0xFFFFFFFF, 0.4f) & 0xFFFFFF, 0xC0));
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x30FFFFFF);
        ArcadeFrame.scaledText(g, this.field_22793, title, x + w / 2f, y + 4,
                Math.min(1f, (float) (w - 8) / Math.max(1, this.field_22793.method_1727(title))), 0xFFE6ECFF, true);
    }

    private void row(GuiGraphicsExtractor g, String s, int x, int y, int key) {
        // A small coloured keycap swatch marks each stat row.
        g.fill(x + 6, y + 1, x + 10, y + 5, key);
        g.fill(x + 6, y + 1, x + 10, y + 2, 0x50FFFFFF); // keycap highlight
        small(g, s, x + 13, y, 0.75f, 0xFFE6ECFF);
    }

    private void rule(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x + 5, y, x + SIDE_W - 5, y + 1, 0x24FFFFFF);
    }

    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        if (x < 2) return;
        PinballTable t = table;
        // The panel is at most 232 high and stops 4 px above the bottom of field_22790.
        int ph = Math.min(this.field_22790 - y - 4, 232);
        panel(g, x, y, SIDE_W, ph, tr("minigamesarcade.pinball.title"),
                t.frenzy() ? 0xFF2E8B3A : 0xFF1F5A2B);

        // After a run the frozen submitted score is shown instead of the live table score.
        long shown = (phase == Phase.DONE || phase == Phase.SUBMITTING) ? resultScore : t.score;
        // Score readout, scaled down so long scores never clip.
        String sc = num(shown);
        g.fill(x + 5, y + 19, x + SIDE_W - 5, y + 35, 0xFF050505);
        g.outline(x + 5, y + 19, SIDE_W - 10, 16, 0xFF3A3222); // bezel
        // The score grows to at most 1.3 and shrinks to fit SIDE_W − 14: a 60 px string gets
        // min(1.3, 94/60) = 1.3, a 120 px one 0.78.
        ArcadeFrame.scaledText(g, this.field_22793, sc, x + SIDE_W / 2f, y + 23,
                Math.min(1.3f, (SIDE_W - 14f) / Math.max(1, this.field_22793.method_1727(sc))), 0xFFFFD54F, true);

        int yy = y + 40;
        // Ball number shown, capped at 3 plus any extra balls awarded.
        row(g, tr("minigamesarcade.pinball.ball_n", Math.min(t.ball, 3 + t.extraAwarded), 3), x, yy, 0xFFCFD8DC);
        yy += 9;
        row(g, tr("minigamesarcade.pinball.mult", t.bonusX), x, yy, 0xFFFFD54F);
        yy += 9;
        row(g, tr("minigamesarcade.pinball.locks", t.locked, t.lockLit), x, yy, 0xFFB04DFF);
        yy += 9;
        row(g, tr("minigamesarcade.pinball.creepers", t.creeperHits, t.frenzyNeed), x, yy, 0xFF39FF6A);
        yy += 9;
        row(g, "JP " + num(t.jackpotValue), x, yy, 0xFFFFB74D);
        yy += 11;

        // Tilt meter.
        rule(g, x, yy - 2);
        small(g, tr("minigamesarcade.pinball.tilt_meter"), x + 6, yy, 0.7f, 0xFF8A93A8);
        int mw = SIDE_W - 12;
        g.fill(x + 5, yy + 7, x + 7 + mw, yy + 13, 0xFF050505);
        g.fill(x + 6, yy + 8, x + 6 + mw, yy + 12, 0xFF1A1D22);
        // The meter fills at tilt/3.2. The tick at 2.0/3.2 (62.5% of the width) is where the bar
        // turns orange; it is red once tilted.
        float f = Math.min(1f, t.tilt / 3.2f);
        int col = t.tilted ? 0xFFFF5252 : (t.tilt >= 2.0f ? 0xFFFFB74D : 0xFF39FF6A);
        g.fill(x + 6, yy + 8, x + 6 + Math.round(mw * f), yy + 12, col);
        int warnX = x + 6 + Math.round(mw * 2.0f / 3.2f);
        g.fill(warnX, yy + 7, warnX + 1, yy + 13, 0xFFFFB74D); // warn tick
        yy += 17;

        // Next ticket tier above the shown score, or the max tier note.
        String next = tr("minigamesarcade.pinball.max_tier");
        // Takes the first tier in list order whose minScore is above the shown score; when none
        // is, the max-tier note stays.
        for (var tier : ArcadeEconomy.PINBALL_TIERS) {
            if (shown < tier.minScore()) {
                next = tr("minigamesarcade.pinball.next_tier", num(tier.minScore()), tier.tickets());
                break;
            }
        }
        small(g, next, x + 6, yy, 0.66f, 0xFF8A93A8);
        yy += 9;
        small(g, tr("minigamesarcade.pinball.best", num(Math.max(best, resultBest))),
                x + 6, yy, 0.66f, 0xFFCFD8DC);
        yy += 11;

        // Top-5 board when it fits.
        if (yy + 50 < y + ph - 26) {
            // The top-five board is drawn only when it leaves 26 px clear above the panel bottom.
            rule(g, x, yy - 3);
            small(g, tr("minigamesarcade.pinball.top5"), x + 6, yy, 0.7f, 0xFFFFD54F);
            yy += 9;
            for (int i = 0; i < Math.min(5, top.size()); i++) {
                var e = top.get(i);
                // The player's new rank blinks cyan, but only after a result, in DONE.
                boolean me = i == resultRank && phase == Phase.DONE;
                int c = me && now / 200 % 2 == 0 ? 0xFF3EF0FF : (i == 0 ? 0xFFFFD54F : 0xFFE6ECFF);
                String name = e.name().length() > 9 ? e.name().substring(0, 9) : e.name();
                small(g, (i + 1) + ". " + name, x + 6, yy, 0.62f, c);
                String s = num(e.score());
                g.pose().pushMatrix();
                g.pose().translate(x + SIDE_W - 6, yy);
                g.pose().scale(0.62f, 0.62f);
                // Right-aligned by drawing at minus its width from the panel's right inset.
                g.text(this.field_22793, s, -this.field_22793.method_1727(s), 0, c, true);
                g.pose().popMatrix();
                yy += 8;
            }
        }

        // The wallet sits under the panel only when 26 px of room remain below it.
        if (y + ph + 26 < this.field_22790) {
            ArcadeFrame.drawWallet(g, this.field_22793, x + 6, y + ph + 4, SIDE_W - 50,
                    ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        }
    }

    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        // Hidden when the panel would cross the screen's right edge.
        if (x + SIDE_W > this.field_22789 - 2) return;
        String[] keys = {"flip_l", "flip_r", "plunger", "nudge",
                "rules1", "rules2", "rules3", "rules4", "rules5", "rules6", "rules7", "rules8"};
        // Sized for 18 title px, 12 rows of 9 and 26 for the pot line (152), capped to the screen.
        int ph = Math.min(this.field_22790 - y - 4, 18 + keys.length * 9 + 26);
        panel(g, x, y, SIDE_W, ph, tr("minigamesarcade.pinball.controls_title"), 0xFF2A3644);
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y + 18);
        g.pose().scale(0.66f, 0.66f);
        int yy = 0;
        // The row limit is in scaled units: a panel of height 152 allows rows down to (152 −
        // 30)/0.66 ≈ 184.
        int maxY = (int) ((ph - 30) / 0.66f);
        for (String k : keys) {
            if (yy > maxY) break;
            g.text(this.field_22793, tr("minigamesarcade.pinball.help." + k), 0, yy,
                    k.startsWith("rules") ? 0xFF8A93A8 : 0xFFE6ECFF, true);
            // A wider gap after "nudge" separates the four control lines from the rules.
            yy += k.equals("nudge") ? 17 : 13;
        }
        g.pose().popMatrix();

        // Jackpot pot at the bottom of the panel.
        rule(g, x, y + ph - 15);
        String pot = tr("minigamesarcade.pinball.pot",
                this.pot > 0 ? num(this.pot) : "-");
        ArcadeFrame.scaledText(g, this.field_22793, pot, x + SIDE_W / 2f, y + ph - 11,
                Math.min(0.75f, (SIDE_W - 8f) / Math.max(1, this.field_22793.method_1727(pot))), 0xFFFFD54F, true);
    }

    private void drawOverlay(GuiGraphicsExtractor g, int tw, int th, long now) {
        int cx = tx + tw / 2;
        // The centred card shows while no run is live: coin progress, the last message, the start
        // prompt and tier hints.
        if (phase == Phase.IDLE || phase == Phase.STARTING || phase == Phase.DONE) {
            int top = ty + th / 2 - 34;
            g.fill(tx + 4, top, tx + tw - 4, top + 68, 0xD0000000);
            g.outline(tx + 4, top, tw - 8, 68, 0xFF2A2F38);
            g.fill(tx + 5, top + 1, tx + tw - 5, top + 2, 0x507CFF5A);
            if (phase == Phase.STARTING) {
                g.centeredText(this.field_22793,
                        tr("minigamesarcade.coin.inserting") + ".".repeat((int) (now / 250 % 4)),
                        cx, top + 8, 0xFF39FF6A);
            } else {
                if (!message.isEmpty()) {
                    ArcadeFrame.scaledText(g, this.field_22793, message, cx, top + 6,
                            Math.min(1f, (float) (tw - 12) / Math.max(1, this.field_22793.method_1727(message))),
                            messageBad ? 0xFFFFB74D : ArcadeFrame.rainbow(now, 0), true);
                } else {
                    ArcadeFrame.scaledText(g, this.field_22793, tr("minigamesarcade.pinball.title"), cx, top + 6,
                            Math.min(1.2f, (tw - 12) / 90f), ArcadeFrame.rainbow(now, 0), true);
                }
                if (phase == Phase.DONE && resultRank >= 0 && resultAccepted) {
                    String nh = tr("minigamesarcade.pinball.new_high", resultRank + 1);
                    ArcadeFrame.scaledText(g, this.field_22793, nh, cx, top + 17,
                            Math.min(0.8f, (float) (tw - 12) / Math.max(1, this.field_22793.method_1727(nh))),
                            now / 150 % 2 == 0 ? 0xFF3EF0FF : 0xFFFFFFFF, true);
                }
                // The start prompt blinks every 450 ms; the coin warning, when play is not
                // possible, stays steady.
                if (canPlay() && (now / 450) % 2 == 0) {
                    String key = ClientArcadeState.freePlay()
                            ? "minigamesarcade.pinball.start_free" : "minigamesarcade.pinball.start";
                    String s = tr(key, 1);
                    ArcadeFrame.scaledText(g, this.field_22793, s, cx, top + 30,
                            Math.min(0.8f, (float) (tw - 12) / Math.max(1, this.field_22793.method_1727(s))), 0xFF7CFF5A, true);
                } else if (!canPlay()) {
                    String s = tr("minigamesarcade.coin.need", 1);
                    ArcadeFrame.scaledText(g, this.field_22793, s, cx, top + 30,
                            Math.min(0.8f, (float) (tw - 12) / Math.max(1, this.field_22793.method_1727(s))), 0xFFFFB74D, true);
                }
                ArcadeFrame.scaledText(g, this.field_22793, tr("minigamesarcade.pinball.per_token", 3), cx, top + 43,
                        0.7f, 0xFF8A93A8, true);
                // Shows the first tier's threshold and tickets as a goal on the card.
                var first = ArcadeEconomy.PINBALL_TIERS.get(0);
                String hint = tr("minigamesarcade.pinball.next_tier",
                        num(first.minScore()), first.tickets());
                ArcadeFrame.scaledText(g, this.field_22793, hint, cx, top + 54,
                        Math.min(0.66f, (float) (tw - 12) / Math.max(1, this.field_22793.method_1727(hint))), 0xFFFFD54F, true);
            }
        }
        // Shown over the table while waiting for onResult.
        if (phase == Phase.SUBMITTING) {
            g.centeredText(this.field_22793, tr("minigamesarcade.pinball.counting"),
                    cx, ty + th / 2 + 20, 0xFFFFD54F);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
