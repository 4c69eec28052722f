/*
 * Runs a client-side block-stacking arcade game: a row of cells slides across a seven-column
 * board, and the player stops it so that only its overlap with the row below is kept. A start
 * request sends StartPayload and waits. onBegin takes the session token and seed, sends
 * ReadyPayload and starts play. Each stop computes the row's left column from StackerRules using
 * the seed and elapsed time, sends StopPayload and locks the row locally at once. onResult adopts
 * the server's row wherever it differs, the minor line pauses play for a three-way decision, and
 * onEnd fills the summary. Every frame steps the effects, refreshes the buttons and draws into a
 * canvas scaled by uiScale, and mouse input is divided by the same factor so hits line up.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.compat.RenderPipelines;
import com.example.network.StackerNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Block Stacker screen: rows are animated and locked locally, stops are sent
 * to the server, and the server's row results are adopted when they differ.
 */
@Environment(EnvType.CLIENT)
public class StackerScreen extends CompatScreen {
    /**
     * Board width in cells; cellX, the board fills and the demo's left-edge clamp are all measured
     * against it.
     */
    private static final int COLS = 7;
    /**
     * Row count; the row index is used directly into BLOCKS, GLOW and the per-row arrays, so each
     * of them holds exactly this many entries.
     */
    private static final int ROWS = 15;
    /**
     * Locking the row at index 9 advances row to 10, which equals this value and switches to
     * DECISION; prizeLine draws it at the top edge of row 9.
     */
    private static final int MINOR = 10;
    /**
     * Width of each side panel; it enters the panelW sum twice, once for the left and once for the
     * right panel.
     */
    private static final int SIDE_W = 108;
    /**
     * Vertical space below the cabinet screen for the buttons; drawPanelHint places its hint line
     * just past it.
     */
    private static final int PANEL_H = 30;
    private static final int FOOTER_H = 14;
    private static final int MARGIN = 4;
    /**
     * Fixed seed for the attract demo, so every 13-second demo cycle stacks the same layout.
     */
    private static final long DEMO_SEED = 0x5EEDB10CL;

    /** Bottom row upward. */
    private static final String[] BLOCKS = {
            "dirt", "cobblestone", "stone", "oak_planks", "bricks",
            "copper_block", "iron_block", "lapis_block", "redstone_block",
            "gold_block", "amethyst_block", "diamond_block", "emerald_block",
            "ancient_debris_side", "netherite_block"
    };
    /**
     * One colour per row, indexed by row; callers mask it with 0xFFFFFF and apply their own alpha
     * through ArcadeFrame.withAlpha.
     */
    static final int[] GLOW = {
            0xFF9A6B45, 0xFFA0A0A0, 0xFFC8C8C8, 0xFFD8B070, 0xFFE0705A, 0xFFF0905A,
            0xFFE8E8F0, 0xFF4A7BFF, 0xFFFF3030, 0xFFFFD54F, 0xFFC27BFF, 0xFF5CF5E8,
            0xFF2EE87A, 0xFFB07A60, 0xFFFF6EC7
    };

    /**
     * Texture ids built once from BLOCKS, index for index; blitBlock clamps the row to the last
     * entry, while drawFx indexes it directly with a bit's tex.
     */
    private static final class_2960[] TEX = new class_2960[BLOCKS.length];
    static {
        for (int i = 0; i < BLOCKS.length; i++) {
            // Each id is formed as "textures/block/" plus the block name plus ".png".
            TEX[i] = class_2960.method_60656("textures/block/" + BLOCKS[i] + ".png");
        }
    }

    /**
     * Cabinet position; used for the golden check, the start payload, the best-score lookup and
     * the menu screen that leave opens.
     */
    private final class_2338 pos;
    /**
     * When true, leave opens ArcadeMenuScreen for pos instead of closing, and the right panel
     * shows the best score.
     */
    private final boolean fromCabinet;

    // ---------------- state ----------------

    @Environment(EnvType.CLIENT)
    private enum State { ATTRACT, WAITING, PLAYING, DECISION, RESOLVING, SUMMARY }

    /**
     * Used only for effect variation (particle spread, spin, fall direction, sound pitch); row
     * positions never come from it, only from StackerRules with the server seed.
     */
    private final Random fx = new Random();
    /**
     * Cells cut off a row, animated until they hit the board floor or leave the canvas.
     */
    private final List<Falling> falling = new ArrayList<>();
    /**
     * Break and sparkle particles, clipped to the cabinet screen in drawFx.
     */
    private final List<Bit> bits = new ArrayList<>();
    private final List<Popup> popups = new ArrayList<>();
    /**
     * Drawn after the side panels and outside the scissor, so confetti can fly over the whole
     * layout.
     */
    private final List<Bit> confetti = new ArrayList<>();

    private State state = State.ATTRACT;
    /**
     * Server session id; 0 means no session, and stop, decide, onResult and onEnd all ignore input
     * while it is 0. onEnd, leave and method_25432 set it back to 0.
     */
    private long token;
    /**
     * Seed from the server, fed to StackerRules.leftAt so the client computes the same moving
     * position the server checks.
     */
    private long seed;
    /**
     * Index of the row that is moving or comes next; it equals ROWS once the top is reached.
     */
    private int row;
    private int rowWidth;
    /**
     * Wall-clock time (System.currentTimeMillis) at which the current row starts moving; it can
     * lie in the future during the countdown or the pause before the next row.
     */
    private long rowStartMs;
    /**
     * Set as soon as a stop is sent, so repeated presses for one row send only one StopPayload;
     * cleared whenever a new row starts.
     */
    private boolean stopped;
    /**
     * Kept span per placed row; only entries below placed are read for drawing, so resetBoard does
     * not need to clear these arrays.
     */
    private final int[] lefts = new int[ROWS];
    private final int[] widths = new int[ROWS];
    /**
     * Time each row's stop was sent; onResult times the following row from it rather than from the
     * reply's arrival.
     */
    private final long[] stopSentMs = new long[ROWS];
    /**
     * Number of locked rows; rows 0 to placed - 1 are drawn from lefts and widths.
     */
    private int placed;
    private int perfects;
    /**
     * Cleared by the first row above row 0 that loses cells; row 0 never counts either way.
     */
    private boolean allPerfect = true;
    private long runStartMs;
    /**
     * Start of the decision; drawOverlay counts 60 seconds down from it.
     */
    private long decisionSinceMs;
    /**
     * Time of the last unconfirmed ESC; starting at -10000 makes the first ESC during play only
     * arm the confirmation.
     */
    private long escArmedMs = -10000;
    private String message = "";
    /**
     * Also marks when WAITING began; the frame loop gives up on the start after 6000 ms without a
     * token.
     */
    private long messageMs;

    /**
     * End time of the current shake; the -10000 start means no shake is running.
     */
    private long shakeMs = -10000;
    private float shakeAmp;
    /**
     * Start of the full-screen flash, which lasts 260 ms.
     */
    private long flashMs = -10000;
    private int flashColor;
    /**
     * Previous frame time, used to derive the effect time step.
     */
    private long lastFrameMs = ArcadeFrame.now();

    // end summary
    private int endOutcome = -1;
    private int endRows;
    private int endScore;
    /**
     * Zero-based rank from the server, or -1 when none; the summary shows it plus one.
     */
    private int endRank = -1;
    private int endTickets;
    /**
     * Starts as the field_8037 stack, and resetBoard restores it; the summary draws the prize only
     * when method_7960 returns false.
     */
    private class_1799 endPrize = class_1799.field_8037;
    private int endJackpot;
    private int endPerfects;
    /**
     * Start of the summary; the summary title animation and the 900 ms restart guard in keyPressed
     * measure from it.
     */
    private long endMs;

    // ---------------- layout ----------------

    /** Uniform scale that fits the whole layout on screen. */
    private float uiScale = 1f;
    /**
     * Virtual canvas size, the real screen size divided by uiScale, in which the whole layout is
     * computed.
     */
    private int vw, vh;
    private int panelLeft, panelTop, panelW, panelH;
    /**
     * Cell size in virtual pixels, kept between 8 and 16.
     */
    private int cell;
    /**
     * Top-left corner of the board grid.
     */
    private int bx, by;
    /**
     * Cabinet screen rectangle; it is also the click area that stops the moving row.
     */
    private int sx0, sy0, sx1, sy1;

    private NeonButton startButton;
    private NeonButton stopButton;
    private NeonButton takeTickets;
    private NeonButton takePlush;
    private NeonButton goMajor;
    private NeonButton againButton;
    private NeonButton backButton;

    /**
     * Keeps the cabinet position and whether the screen was opened from the cabinet menu; the
     * title uses the block_stacker game key.
     */
    public StackerScreen(class_2338 pos, boolean fromCabinet) {
        super(class_2561.method_43471("minigamesarcade.game.block_stacker"));
        this.pos = pos;
        this.fromCabinet = fromCabinet;
    }

    /**
     * Prefixes the key with "minigamesarcade.stacker.", fills in args and returns the resolved
     * string.
     */
    private static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.stacker." + key, args).getString();
    }

    /**
     * True only when a client world is present and the block at pos is a GoldenCabinetBlock; with
     * no world it is false.
     */
    private boolean golden() {
        return field_22787 != null && field_22787.field_1687 != null
                && field_22787.field_1687.method_8320(pos).method_26204() instanceof GoldenCabinetBlock;
    }

    /**
     * 2 on a golden cabinet and 1 otherwise; it scales the ticket amounts and the perfect bonus
     * shown to the player.
     */
    private int mult() {
        return golden() ? 2 : 1;
    }

    /**
     * Computes the layout and creates all buttons. Example at 400 x 352: cell = (352 - 112) / 15 =
     * 16, board 112 x 240, screenW 176, screenH 256, cabinetW 192, panelW 432, panelH 334; uiScale
     * = min(1, 392 / 432, 344 / 334) ≈ 0.907, so vw = 441 and the layout is centred in a canvas
     * wider than the real screen.
     */
    @Override
    protected void method_25426() {
        // The 112 reserves height for the title, buttons and hint; the clamp keeps cells readable
        // on small screens and stops them growing on large ones.
        cell = Math.max(8, Math.min(16, (field_22790 - 112) / ROWS));
        int boardW = COLS * cell;
        int boardH = ROWS * cell;
        int screenW = boardW + 64;
        int screenH = boardH + MARGIN * 4;
        int cabinetW = screenW + MARGIN * 4;
        panelW = SIDE_W + 12 + cabinetW + 12 + SIDE_W;
        panelH = 22 + 6 + screenH + PANEL_H + 6 + FOOTER_H;
        // GUI-scale-style fit instead of squashing: shrink the whole view
        // uniformly so panels and cabinet scale together and nothing overlaps.
        uiScale = Math.min(1f, Math.min((field_22789 - 8f) / panelW,
                                        (field_22790 - 8f) / panelH));
        // The 0.25 floor keeps a very small window from shrinking the view to nothing; below that
        // the layout simply overflows.
        uiScale = Math.max(0.25f, uiScale);
        vw = Math.round(field_22789 / uiScale);
        vh = Math.round(field_22790 / uiScale);
        // Panels are centred in virtual coordinates, since everything from here on is drawn under
        // the uiScale transform.
        panelLeft = (vw - panelW) / 2;
        panelTop = (vh - panelH) / 2;
        // The screen starts after the left panel, the 12-pixel gap and the cabinet's own inset of
        // two margins.
        sx0 = panelLeft + SIDE_W + 12 + MARGIN * 2;
        sx1 = sx0 + screenW;
        sy0 = panelTop + 22 + 6;
        sy1 = sy0 + screenH;
        // The board is centred horizontally inside the cabinet screen; its 64 extra pixels of
        // width leave room for the prize-line labels.
        bx = sx0 + (screenW - boardW) / 2;
        by = sy0 + MARGIN * 2;

        // The button row sits 8 pixels below the cabinet screen.
        int py = sy1 + 8;
        int cx = (sx0 + sx1) / 2;
        int mainW = Math.min(100, screenW - MARGIN * 2);
        int pairW = Math.min(100, screenW / 2 - 4);
        // The tag reads "FREE" in free play and otherwise the one-token price, recomputed on every
        // call.
        startButton = method_37063(new NeonButton(cx - mainW / 2, py, mainW, 18,
                class_2561.method_43470(tr("start")), 0xFF39FF6A, this::requestStart)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(1)));
        // Stop shares the start button's rectangle; updateButtons shows only one of them per
        // state.
        stopButton = method_37063(new NeonButton(cx - mainW / 2, py, mainW, 18,
                class_2561.method_43470(tr("stop")), 0xFFFF5252, this::stop));

        // Decision panel: right side, over the upper board.
        int dw = 96;
        // The decision panel lines up with the upper part of the board, five cells below its top.
        int dy = by + 5 * cell - 6;
        // The same x drawRightPanel uses; that panel returns early during DECISION, so the buttons
        // take its space.
        int dx = sx1 + MARGIN * 2 + 12;
        // Choices: 0 = tickets, 1 = plush, 2 = go for the major prize.
        takeTickets = method_37063(new NeonButton(dx, dy, dw, 18,
                class_2561.method_43470(tr("take_tickets", 40)), 0xFFFFD54F, () -> decide(StackerNetworking.TAKE_TICKETS)));
        takePlush = method_37063(new NeonButton(dx, dy + 22, dw, 18,
                class_2561.method_43470(tr("take_plush")), 0xFFFF3EC8, () -> decide(StackerNetworking.TAKE_PLUSH)));
        goMajor = method_37063(new NeonButton(dx, dy + 48, dw, 22,
                class_2561.method_43470(tr("go_major")), 0xFF3EF0FF, () -> decide(StackerNetworking.GO_MAJOR)));

        // Again and Back sit side by side under the screen and appear only on the summary.
        againButton = method_37063(new NeonButton(cx - pairW - 2, py, pairW, 18,
                class_2561.method_43470(tr("again")), 0xFF39FF6A, this::requestStart)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(1)));
        backButton = method_37063(new NeonButton(cx + 2, py, pairW, 18,
                class_2561.method_43470(tr("back")), 0xFFFF3EC8, this::leave));
        // Sets the initial visibility straight away so no button shows for the wrong state.
        updateButtons();
    }

    /**
     * Runs each frame and after every state change; the null check covers calls made before the
     * buttons are created.
     */
    private void updateButtons() {
        if (startButton == null) return;
        boolean canPay = ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER);
        startButton.field_22764 = state == State.ATTRACT;
        startButton.field_22763 = canPay;
        // Stop keeps its field_22764 flag through WAITING and RESOLVING so the button stays in
        // place while the server answers, but its field_22763 flag is true only while a row is
        // moving and no stop has been sent.
        stopButton.field_22764 = state == State.PLAYING || state == State.WAITING
                || state == State.RESOLVING;
        stopButton.field_22763 = state == State.PLAYING && !stopped;
        boolean decision = state == State.DECISION;
        takeTickets.field_22764 = decision;
        takePlush.field_22764 = decision;
        goMajor.field_22764 = decision;
        // Relabelled on each call so the ticket amount follows the golden multiplier, e.g. 80 on a
        // golden cabinet.
        takeTickets.method_25355(class_2561.method_43470(tr("take_tickets", 40 * mult())));
        againButton.field_22764 = state == State.SUMMARY;
        againButton.field_22763 = canPay;
        backButton.field_22764 = state == State.SUMMARY;
    }

    /**
     * True while a server session is in progress; leave and method_25432 use it to decide whether
     * a forfeit must be sent.
     */
    private boolean active() {
        return token != 0 && (state == State.PLAYING || state == State.DECISION || state == State.RESOLVING);
    }

    // ---------------- start / forfeit ----------------

    private void requestStart() {
        // Ignored mid-run; only the attract screen and the summary can start a game.
        if (state != State.ATTRACT && state != State.SUMMARY) return;
        // Checks locally before paying so a player without tokens gets a message instead of a
        // request the server would refuse.
        if (!ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER)) {
            say(tr("need_token", 1), 0xFFFFB74D);
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            return;
        }
        // The board is cleared before WAITING, so the previous run's rows vanish while the server
        // answers.
        resetBoard();
        state = State.WAITING;
        // Starts the 6000 ms wait the frame loop checks before falling back to ATTRACT.
        messageMs = ArcadeFrame.now();
        ClientPlayNetworking.send(new StackerNetworking.StartPayload(pos));
        play(class_3417.field_14627, 1.5f, 0.6f);
        play(class_3417.field_18311.comp_349(), 1.2f, 0.6f);
        updateButtons();
    }

    /**
     * Clears run counters, the summary outcome and effects; it leaves state, lefts, widths,
     * stopSentMs and bits as they are.
     */
    private void resetBoard() {
        token = 0;
        row = 0;
        rowWidth = 3;
        placed = 0;
        perfects = 0;
        allPerfect = true;
        stopped = false;
        endOutcome = -1;
        endPrize = class_1799.field_8037;
        falling.clear();
        popups.clear();
        confetti.clear();
    }

    /**
     * Handles the server's answer to a start request. The pot is updated first, even when the
     * answer arrives after the screen stopped waiting.
     */
    public void onBegin(StackerNetworking.BeginPayload p) {
        ClientArcadeState.setPot(p.pot());
        // A late answer after the timeout or a forfeit is ignored, so no run begins unasked.
        if (state != State.WAITING) return;
        if (p.status() != StackerNetworking.OK && p.status() != StackerNetworking.FREE) {
            // Known refusal codes get their own message; any other non-OK status shows the generic
            // invalid message.
            String key = switch (p.status()) {
                case StackerNetworking.NO_FUNDS -> "err.funds";
                case StackerNetworking.BUSY -> "err.busy";
                case StackerNetworking.COOLDOWN -> "err.cooldown";
                default -> "err.invalid";
            };
            say(tr(key), 0xFFFFB74D);
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            state = State.ATTRACT;
            updateButtons();
            return;
        }
        // Both values must be set before any stop, since leftAt and every payload depend on them.
        token = p.token();
        seed = p.seed();
        long now = System.currentTimeMillis();
        // Tell the server the client is ready to play.
        ClientPlayNetworking.send(new StackerNetworking.ReadyPayload(token));
        row = 0;
        // Row 0's width comes from the rules, starting from 3.
        rowWidth = StackerRules.width(0, 3);
        // A 900 ms countdown before row 0 moves; drawBoard shows "3" while more than 600 ms
        // remain, "2" above 300 ms and then "1".
        rowStartMs = now + 900;
        // The run timer starts when the row moves, so the countdown is not counted.
        runStartMs = rowStartMs;
        stopped = false;
        state = State.PLAYING;
        say(tr("get_ready"), 0xFF3EF0FF);
        updateButtons();
    }

    // ---------------- input ----------------

    private void stop() {
        if (state != State.PLAYING || stopped || token == 0) return;
        long now = System.currentTimeMillis();
        long t = now - rowStartMs;
        // A stop during the countdown or the inter-row pause is dropped and the row keeps going.
        if (t < 0) return; // still counting down
        int left = StackerRules.leftAt(seed, row, rowWidth, t);
        // Flagged before sending so a second press in the same frame cannot send a second stop.
        stopped = true;
        stopSentMs[row] = now;
        // The elapsed time is clamped to int range for the payload; the locally computed left is
        // sent along with it.
        ClientPlayNetworking.send(new StackerNetworking.StopPayload(
                token, row, (int) Math.min(Integer.MAX_VALUE, t), left));
        // Locking at once keeps play responsive; onResult corrects the row later if the server
        // disagrees.
        lock(row, left, rowWidth, now);
    }

    /** Locks a row locally: trims the overhang, drops the cut cells, plays the effects. */
    private void lock(int r, int left, int w, long now) {
        int keptLeft = left;
        int keptWidth = w;
        if (r > 0) {
            // overlap returns {keptLeft, keptWidth}; for row 0 nothing is below, so the whole row
            // stands.
            int[] o = StackerRules.overlap(left, w, lefts[r - 1], widths[r - 1]);
            keptLeft = o[0];
            keptWidth = o[1];
        }
        // Each overhanging cell falls off as its own piece.
        int dropped = 0;
        // Cells left of the kept span fall leftwards and cells right of it fall rightwards; if
        // overlap returns kept left 3 and width 2 for a row at left 2 with width 3, cell 2 falls
        // to the left.
        for (int c = left; c < left + w; c++) {
            if (c < keptLeft || c >= keptLeft + keptWidth) {
                spawnFalling(r, c, c < keptLeft ? -1 : 1);
                dropped++;
            }
        }
        clunk(r, keptWidth > 0);
        if (dropped > 0) {
            breakSound(r);
            // A total miss shakes twice as hard as a trimmed row.
            shake(keptWidth > 0 ? 2.5f : 5f, 320);
        }
        // Nothing kept: lefts, widths and placed stay unchanged and the screen waits in RESOLVING
        // for the server's end message.
        if (keptWidth <= 0) {
            state = State.RESOLVING; // the server ends the run shortly
            say(tr("missed"), 0xFFFF5252);
            updateButtons();
            return;
        }
        lefts[r] = keptLeft;
        widths[r] = keptWidth;
        // Rows 0..r are now drawn as locked.
        placed = r + 1;
        // Perfect needs r above 0 and no cells cut; row 0 has nothing to be measured against.
        boolean perfect = r > 0 && keptWidth == w;
        if (perfect) {
            perfects++;
            sparkle(r, keptLeft, keptWidth);
            // From the fifth row up (r of 4 or more) the popup also shows a bonus of one point
            // times the golden multiplier.
            boolean bonus = (r + 1) >= 5;
            popup(tr("perfect") + (bonus ? "  +" + 1 * mult() : ""), r, ArcadeFrame.rainbow(now, 0));
            // Each extra perfect in the run raises the chime's pitch by 0.06.
            play(class_3417.field_26980, 1.0f + perfects * 0.06f, 0.9f);
            play(class_3417.field_14725.comp_349(), 1.2f + Math.min(0.8f, r * 0.05f), 0.6f);
        } else if (r > 0) {
            allPerfect = false;
        }
        row = r + 1;
        // The top row is locked; the server decides the major prize and the end follows.
        if (row >= ROWS) {
            state = State.RESOLVING;
            flash(0xFFFFD54F);
        } else if (row == MINOR) {
            state = State.DECISION;
            decisionSinceMs = now;
            flash(0xFFFFD54F);
            play(class_3417.field_14709, 1.3f, 0.6f);
            play(class_3417.field_17265, 1.2f, 0.5f);
            say(tr("minor_reached"), 0xFFFFD54F);
        } else {
            // The next width follows the rules from the kept width; the "narrow" popup shows only
            // when the rules shrank the row although the player lost no cells.
            rowWidth = StackerRules.width(row, keptWidth);
            if (rowWidth < w && keptWidth >= w) {
                popup(tr("narrow"), row, 0xFFFFB74D);
            }
            // A 450 ms pause before the next row starts moving.
            rowStartMs = now + 450;
            stopped = false;
        }
        updateButtons();
    }

    /** The server's result for a stopped row; adopt it where it differs. */
    public void onResult(StackerNetworking.ResultPayload p) {
        // Results from an earlier or finished session are dropped.
        if (p.token() != token || token == 0) return;
        int r = p.row();
        if (p.status() == StackerNetworking.R_REJECT) {
            // The server ended the session; forfeit to match.
            say(tr("err.sync"), 0xFFFF5252);
            // The forfeit is echoed back so both sides close the same session; the end message
            // then moves to the summary.
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            state = State.RESOLVING;
            updateButtons();
            return;
        }
        // Guards the array accesses below against a row index outside the board.
        if (r < 0 || r >= ROWS) return;
        // For a lost row it is a mismatch only if the row was placed locally; otherwise the kept
        // span must match and the row must be placed. Example: local lefts[4] = 2 and widths[4] =
        // 3 against a server width of 2 counts as a mismatch.
        boolean mismatch = p.status() == StackerNetworking.R_LOST
                ? placed > r
                : lefts[r] != p.keptLeft() || widths[r] != p.keptWidth() || placed <= r;
        if (!mismatch) return; // the common case: nothing to adopt
        long now = System.currentTimeMillis();
        say(tr("adjusted"), 0xFFFFB74D);
        if (p.status() == StackerNetworking.R_LOST) {
            // The server says this row missed, though it was placed locally.
            for (int c = lefts[r]; c < lefts[r] + widths[r]; c++) {
                spawnFalling(r, c, fx.nextBoolean() ? 1 : -1);
            }
            breakSound(r);
            // Truncates the stack to the rows below r; any rows locked above it disappear.
            placed = r;
            state = State.RESOLVING; // run is over; the summary follows
            updateButtons();
            return;
        }
        // The server's span replaces the local one, and placed and row drop back to just above r,
        // discarding any rows locked locally after it.
        lefts[r] = p.keptLeft();
        widths[r] = p.keptWidth();
        placed = r + 1;
        row = r + 1;
        switch (p.status()) {
            case StackerNetworking.R_DECISION -> {
                // An existing decision keeps its start time, so the countdown does not restart on
                // a duplicate result.
                if (state != State.DECISION) {
                    state = State.DECISION;
                    decisionSinceMs = now;
                }
            }
            case StackerNetworking.R_MAJOR -> state = State.RESOLVING;
            default -> {
                // The server kept the row: continue with the next row, timed
                // from when the stop was sent.
                state = State.PLAYING;
                rowWidth = StackerRules.width(row, p.keptWidth());
                // The next row is timed from when the stop was sent, so latency does not add to
                // the pause; with no recorded time it counts from now.
                long sent = stopSentMs[r] > 0 ? stopSentMs[r] : now;
                rowStartMs = sent + 450;
                stopped = false;
            }
        }
        updateButtons();
    }

    /**
     * Sends the choice made at the minor line; only GO_MAJOR continues play locally.
     */
    private void decide(int choice) {
        if (state != State.DECISION || token == 0) return;
        ClientPlayNetworking.send(new StackerNetworking.DecisionPayload(token, choice));
        long now = System.currentTimeMillis();
        if (choice == StackerNetworking.GO_MAJOR) {
            state = State.PLAYING;
            // row equals MINOR here, so widths[row - 1] is the last locked row and feeds the next
            // width.
            rowWidth = StackerRules.width(row, widths[row - 1]);
            rowStartMs = now + 450;
            stopped = false;
            say(tr("risk_it"), 0xFF3EF0FF);
            play(class_3417.field_14622.comp_349(), 1.6f, 0.8f);
            play(class_3417.field_14702, 1.2f, 0.5f);
        } else {
            // Tickets or plush end the run; the summary arrives with the server's end message.
            state = State.RESOLVING; // the server's end follows
            play(class_3417.field_14627, 1.0f, 0.7f);
        }
        updateButtons();
    }

    /**
     * Copies the final results into the summary fields and clears the token, so any later result
     * or decision for this session is ignored.
     */
    public void onEnd(StackerNetworking.EndPayload p) {
        if (p.token() != token || token == 0) return;
        endOutcome = p.outcome();
        endRows = p.rows();
        endScore = p.score();
        endRank = p.rank();
        endTickets = p.tickets();
        endPrize = p.prize();
        endJackpot = p.jackpot();
        endPerfects = p.perfects();
        endMs = ArcadeFrame.now();
        token = 0;
        state = State.SUMMARY;
        switch (p.outcome()) {
            // Both minor outcomes share one celebration; major uses celebrate, and every other
            // outcome plays the low failure sounds.
            case StackerNetworking.END_MINOR_TICKETS, StackerNetworking.END_MINOR_PLUSH -> {
                play(class_3417.field_14709, 1.0f, 0.8f);
                play(class_3417.field_14793.comp_349(), 1.4f, 0.7f);
                flash(0xFFFFD54F);
                burstConfetti(40);
            }
            case StackerNetworking.END_MAJOR -> celebrate();
            default -> {
                play(class_3417.field_14624.comp_349(), 0.7f, 0.8f);
                play(class_3417.field_14624.comp_349(), 0.5f, 0.8f);
            }
        }
        // A jackpot adds its own sound on top of the outcome's.
        if (p.jackpot() > 0) play(class_3417.field_15195, 1.0f, 0.9f);
        updateButtons();
    }

    /**
     * Strongest feedback: white flash, long shake, 160 confetti pieces and four layered sounds.
     */
    private void celebrate() {
        flash(0xFFFFFFFF);
        shake(4f, 600);
        burstConfetti(160);
        play(class_3417.field_15195, 1.0f, 1.0f);
        play(class_3417.field_15188, 1.0f, 0.8f);
        play(class_3417.field_14800, 1.1f, 0.8f);
        play(class_3417.field_14709, 0.8f, 0.8f);
    }

    /**
     * Forfeits a running session, then clearing the token keeps method_25432 from sending a second
     * forfeit.
     */
    private void leave() {
        if (active()) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        if (fromCabinet) {
            field_22787.method_1507(new ArcadeMenuScreen(pos));
        } else {
            super.method_25419();
        }
    }

    @Override
    public void method_25419() {
        if (state == State.PLAYING && token != 0 && ArcadeFrame.now() - escArmedMs > 2000) {
            escArmedMs = ArcadeFrame.now();
            say(tr("esc_confirm"), 0xFFFFB74D);
            return;
        }
        leave();
    }

    @Override
    public void method_25432() {
        if (active() || (state == State.WAITING && token != 0)) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        super.method_25432();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == 256) { // ESC
            method_25419();
            return true;
        }
        // These keys are consumed in every state, even when they do nothing.
        if (key == 32 || key == 257 || key == 335) { // Space / Enter / keypad Enter
            switch (state) {
                case ATTRACT -> requestStart();
                case PLAYING -> stop();
                case SUMMARY -> {
                    // Restart from the summary needs 900 ms since the end, so a press made as the
                    // run ends does not start a new run at once.
                    if (ArcadeFrame.now() - endMs > 900) requestStart();
                }
                default -> {}
            }
            return true;
        }
        // Letter and number shortcuts are read only while the decision is open.
        if (state == State.DECISION) {
            if (key == 84 || key == 49) { decide(StackerNetworking.TAKE_TICKETS); return true; } // T / 1
            if (key == 80 || key == 50) { decide(StackerNetworking.TAKE_PLUSH); return true; } // P / 2
            if (key == 77 || key == 51) { decide(StackerNetworking.GO_MAJOR); return true; } // M / 3
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent rawEvent, boolean doubleClick) {
        // A left click inside the cabinet screen stops the row; everything else goes to super
        // already converted, since the buttons live in virtual coordinates.
        MouseButtonEvent event = toCanvas(rawEvent);
        if (event.button() == 0 && state == State.PLAYING
                && event.x() >= sx0 && event.x() < sx1 && event.y() >= sy0 && event.y() < sy1) {
            stop();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while this screen is open.
        return false;
    }

    /** Converts screen coordinates into the scaled canvas. */
    private MouseButtonEvent toCanvas(MouseButtonEvent event) {
        return new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toCanvas(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are divided too, so movement matches the scaled layout.
        return super.mouseDragged(toCanvas(event), dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Only the pointer position is scaled; the scroll amounts pass through unchanged.
        return super.method_25401(mx / uiScale, my / uiScale, sx, sy);
    }

    @Override
    public void method_16014(double mx, double my) {
        super.method_16014(mx / uiScale, my / uiScale);
    }

    /** Centered, shrunk to the screen width — titles never leave it. */
    private void fitText(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color, boolean glow, float maxW) {
        int w = Math.max(1, field_22793.method_1727(s));
        float sc = Math.min(scale, maxW / w);
        ArcadeFrame.scaledText(g, field_22793, s, cx, y, sc, color, glow);
    }

    /** Usable text width inside the cabinet screen. */
    private float screenTextW() {
        // Leaves 10 pixels of padding across the cabinet screen.
        return (sx1 - sx0) - 10f;
    }

    // ---------------- sound ----------------

    private void play(class_3414 sound, float pitch, float volume) {
        // Every sound goes through the client's sound manager as a UI sound with the given pitch
        // and volume.
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    /** Landing sounds for a locked row, rising in pitch with the row. */
    private void clunk(int r, boolean kept) {
        // Pitches rise with the row; at row 10 the first sound plays at 0.7 + 10 * 0.03 = 1.0.
        play(class_3417.field_15047.comp_349(), 0.7f + r * 0.03f, 0.9f);
        play(class_3417.field_14574, 0.8f + r * 0.04f, kept ? 0.8f : 0.5f);
        play(class_3417.field_15204.comp_349(), 1.0f + r * 0.06f, 0.4f);
    }

    /** Break sound matching the row's block. */
    private static class_3414 breakSoundFor(int r) {
        // The row is clamped to the last block, so any index past the top uses the last entry.
        return switch (BLOCKS[Math.min(r, BLOCKS.length - 1)]) {
            case "dirt" -> class_3417.field_15211;
            case "oak_planks" -> class_3417.field_15215;
            case "copper_block" -> class_3417.field_26960;
            case "iron_block", "gold_block", "diamond_block", "emerald_block" -> class_3417.field_15044;
            case "amethyst_block" -> class_3417.field_26979;
            case "ancient_debris_side" -> class_3417.field_21891;
            case "netherite_block" -> class_3417.field_21919;
            default -> class_3417.field_15026; // stone-like blocks
        };
    }

    private void breakSound(int r) {
        // The pitch varies between 0.9 and 1.1 so repeated breaks sound less uniform.
        play(breakSoundFor(r), 0.9f + fx.nextFloat() * 0.2f, 1f);
    }

    /**
     * Stores the amplitude and the end time; the render loop fades the amplitude over the final
     * 300 ms.
     */
    private void shake(float amp, long len) {
        shakeAmp = amp;
        shakeMs = ArcadeFrame.now() + len;
    }

    private void flash(int color) {
        flashMs = ArcadeFrame.now();
        flashColor = color;
    }

    /**
     * Shows a message as a banner popup; any earlier banner is removed first so only one is
     * visible.
     */
    private void say(String text, int color) {
        message = text;
        messageMs = ArcadeFrame.now();
        popups.removeIf(p -> p.banner);
        Popup p = new Popup(text, -1, color, ArcadeFrame.now());
        p.banner = true;
        popups.add(p);
    }

    /**
     * Row popups float up from the given row and live 1100 ms.
     */
    private void popup(String text, int row, int color) {
        popups.add(new Popup(text, row, color, ArcadeFrame.now()));
    }

    // ---------------- fx ----------------

    private float cellX(int c) { return bx + c * (float) cell; }
    /**
     * Row 0 is at the bottom: with 16-pixel cells row 0 sits at by + 224 and row 14 at by.
     */
    private float cellY(int r) { return by + (ROWS - 1 - r) * (float) cell; }

    /**
     * Launches a cut cell from its centre upwards and sideways in dir with spin, plus 10 break
     * particles.
     */
    private void spawnFalling(int r, int c, int dir) {
        Falling f = new Falling();
        f.tex = r;
        f.x = cellX(c) + cell / 2f;
        f.y = cellY(r) + cell / 2f;
        f.vx = dir * (25 + fx.nextFloat() * 40);
        f.vy = -40 - fx.nextFloat() * 30;
        f.vr = dir * (3 + fx.nextFloat() * 5);
        falling.add(f);
        breakBits(r, f.x, f.y, 10);
    }

    /** Break particles, each sampling a random patch of the row's block texture. */
    private void breakBits(int r, float x, float y, int n) {
        for (int i = 0; i < n; i++) {
            Bit b = new Bit();
            b.tex = r;
            b.x = x + (fx.nextFloat() - 0.5f) * cell;
            b.y = y + (fx.nextFloat() - 0.5f) * cell;
            b.vx = (fx.nextFloat() - 0.5f) * 120;
            b.vy = -30 - fx.nextFloat() * 90;
            b.u = fx.nextInt(12);
            b.v = fx.nextInt(12);
            b.life = 0.6f + fx.nextFloat() * 0.6f;
            b.size = 2 + fx.nextInt(2);
            bits.add(b);
        }
    }

    /**
     * Wider rows get more sparkles: 18 + 6 per cell, e.g. 36 for a 3-cell row; the gravity of 40
     * lets them float.
     */
    private void sparkle(int r, int left, int w) {
        for (int i = 0; i < 18 + w * 6; i++) {
            Bit b = new Bit();
            b.tex = -1;
            b.color = ArcadeFrame.hsv(fx.nextFloat(), 0.4f, 1f);
            b.x = cellX(left) + fx.nextFloat() * w * cell;
            b.y = cellY(r) + fx.nextFloat() * cell;
            b.vx = (fx.nextFloat() - 0.5f) * 80;
            b.vy = -20 - fx.nextFloat() * 60;
            b.life = 0.5f + fx.nextFloat() * 0.5f;
            b.size = 1 + fx.nextInt(2);
            b.gravity = 40;
            bits.add(b);
        }
    }

    /**
     * Confetti bursts from the top centre of the screen with heavy gravity and drag so it flutters
     * down.
     */
    private void burstConfetti(int n) {
        for (int i = 0; i < n; i++) {
            Bit b = new Bit();
            b.tex = -1;
            b.color = ArcadeFrame.hsv(fx.nextFloat(), 0.8f, 1f);
            b.x = (sx0 + sx1) / 2f + (fx.nextFloat() - 0.5f) * 60;
            b.y = sy0 + 20;
            b.vx = (fx.nextFloat() - 0.5f) * 420;
            b.vy = -80 - fx.nextFloat() * 220;
            b.life = 2.0f + fx.nextFloat() * 1.5f;
            b.size = 2 + fx.nextInt(2);
            b.gravity = 160;
            b.drag = true;
            confetti.add(b);
        }
    }

    /**
     * Gravity of 520 px/s² pulls falling cells; one that passes half a cell above the board floor
     * while moving down bursts into 14 bits, plays a break sound, shakes and is removed.
     */
    private void updateFx(float dt) {
        for (Iterator<Falling> it = falling.iterator(); it.hasNext();) {
            Falling f = it.next();
            f.vy += 520 * dt;
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            f.rot += f.vr * dt;
            if (!f.landed && f.y > by + ROWS * cell - cell / 2f && f.vy > 0) {
                f.landed = true;
                breakBits(f.tex, f.x, f.y, 14);
                play(breakSoundFor(f.tex), 0.8f + fx.nextFloat() * 0.3f, 0.6f);
                shake(2f, 180);
                it.remove();
            } else if (f.y > vh + 40) {
                it.remove();
            }
        }
        stepBits(bits, dt);
        stepBits(confetti, dt);
    }

    /**
     * A gravity of -1 means the default 380. Drag keeps 40% of the horizontal speed per second and
     * caps the fall speed at 70; bits are removed once their life runs out.
     */
    private void stepBits(List<Bit> list, float dt) {
        for (Iterator<Bit> it = list.iterator(); it.hasNext();) {
            Bit b = it.next();
            b.vy += (b.gravity < 0 ? 380 : b.gravity) * dt;
            if (b.drag) {
                b.vx *= Math.pow(0.4, dt);
                b.vy = Math.min(b.vy, 70);
            }
            b.x += b.vx * dt;
            b.y += b.vy * dt;
            b.life -= dt;
            if (b.life <= 0) it.remove();
        }
    }

    // ---------------- rendering ----------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long t = ArcadeFrame.now();
        // dt is capped at 0.05 s so a stalled frame does not throw particles across the screen.
        float dt = Math.min(0.05f, (t - lastFrameMs) / 1000f);
        lastFrameMs = t;
        updateFx(dt);
        updateButtons();
        // A start with no server answer after 6000 ms falls back to the attract screen.
        if (state == State.WAITING && t - messageMs > 6000 && token == 0) {
            state = State.ATTRACT;
            say(tr("err.timeout"), 0xFFFFB74D);
        }

        // The backdrop uses real screen size, since it is drawn before the scale transform.
        g.fillGradient(0, 0, field_22789, field_22790, 0xD0050310, 0xE0100420);

        // Everything below composes in VIRTUAL (scaled-down) coordinates so
        // the whole layout fits the screen.
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        // The mouse is converted so the buttons drawn by super get hover in virtual coordinates.
        int vmx = (int) Math.floor(mouseX / uiScale);
        int vmy = (int) Math.floor(mouseY / uiScale);

        // The cabinet, offset by the screen shake.
        float ox = 0;
        float oy = 0;
        // k is 1 until the last 300 ms of the shake, then fades to 0; the vertical swing is 60% of
        // the horizontal.
        if (t < shakeMs) {
            float k = Math.min(1f, (shakeMs - t) / 300f);
            ox = (float) Math.sin(t / 17.0) * shakeAmp * k;
            oy = (float) Math.cos(t / 23.0) * shakeAmp * 0.6f * k;
        }
        // Only the cabinet and its contents shake; the side panels are drawn after the pop and
        // stay still.
        g.pose().pushMatrix();
        g.pose().translate(ox, oy);
        ArcadeFrame.drawCabinet(g, field_22793, sx0, sy0, sx1, sy1,
                class_2561.method_43471("minigamesarcade.game.block_stacker").getString(), 30);
        drawBoard(g, t);
        drawFx(g, t);
        drawOverlay(g, t);
        ArcadeFrame.drawCrt(g, sx0, sy0, sx1, sy1);
        g.pose().popMatrix();

        drawLeftPanel(g, panelLeft, sy0, t);
        drawRightPanel(g, sx1 + MARGIN * 2 + 12, sy0, t);
        drawPanelHint(g, t);

        for (Bit b : confetti) {
            // Confetti stays fully opaque until its last second of life.
            int al = (int) (255 * Math.min(1f, b.life));
            g.fill((int) b.x, (int) b.y, (int) b.x + b.size, (int) b.y + b.size,
                    ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al));
        }

        // super draws the buttons within the scaled transform, using the converted mouse position.
        super.extractRenderState(g, vmx, vmy, partialTick);
        g.pose().popMatrix();

        // The flash covers the real screen and fades from alpha 150 to 0 over 260 ms; at 130 ms it
        // is 75.
        if (t - flashMs < 260) {
            int al = (int) (150 * (1f - (t - flashMs) / 260f));
            g.fill(0, 0, field_22789, field_22790, ArcadeFrame.withAlpha(flashColor & 0xFFFFFF, al));
        }
    }

    /** One cell drawn with the row's block texture. */
    private void blitBlock(GuiGraphicsExtractor g, int r, int x, int y, int size, int tint) {
        g.blit(RenderPipelines.GUI_TEXTURED, TEX[Math.min(r, TEX.length - 1)],
                x, y, 0, 0, size, size, 16, 16, 16, 16, tint);
    }

    /**
     * The live row uses System.currentTimeMillis to match rowStartMs, while the animations use t.
     */
    private void drawBoard(GuiGraphicsExtractor g, long t) {
        int cs = cell;
        long now = System.currentTimeMillis();
        boolean attract = state == State.ATTRACT;

        // The attract demo stacks rows from a fixed seed.
        int demoRows = 0;
        int[] demoL = null;
        int[] demoW = null;
        int demoMoving = -1;
        int demoMovingW = 0;
        long demoT = 0;
        // A 13 000 ms cycle adds a demo row every 650 ms; all 15 are stacked at 9750 ms and stay
        // until the cycle restarts.
        if (attract) {
            long cyc = t % 13_000;
            demoRows = (int) Math.min(ROWS, cyc / 650);
            demoL = new int[ROWS];
            demoW = new int[ROWS];
            int w = 3;
            int l = 2;
            // Widths chain through the rules from 3, and the left edge shifts by phase0 % 3 - 1
            // and is clamped into 0..COLS - w.
            for (int r = 0; r < ROWS; r++) {
                w = StackerRules.width(r, w);
                l = Math.max(0, Math.min(COLS - w, l + (StackerRules.phase0(DEMO_SEED, r) % 3 - 1)));
                demoL[r] = l;
                demoW[r] = w;
            }
            if (demoRows < ROWS) {
                demoMoving = demoRows;
                demoMovingW = demoW[demoRows];
                demoT = cyc % 650 * 3; // runs three times as fast
            }
        }

        // Each row gets a lane stripe, dark cells and a pulsing guide in its block colour, whether
        // filled or not.
        for (int r = 0; r < ROWS; r++) {
            int y = (int) cellY(r);
            int lane = r % 2 == 0 ? 0x18FFFFFF : 0x0CFFFFFF;
            g.fill(bx, y, bx + COLS * cs, y + cs, lane);
            for (int c = 0; c < COLS; c++) {
                int x = (int) cellX(c);
                g.fill(x + 1, y + 1, x + cs - 1, y + cs - 1, 0xFF0A0A12);
                // Each row's guide glows in its own block's color.
                g.outline(x + 1, y + 1, cs - 2, cs - 2, ArcadeFrame.withAlpha(GLOW[r] & 0xFFFFFF, 48));
                // Faint current-block pulse: "that row is that block".
                int pulse = (int) (12 + 10 * Math.sin(t / 500.0 + r * 0.4 + c * 0.7));
                ArcadeFrame.disc(g, x + cs / 2f, y + cs / 2f, cs * 0.18f,
                        ArcadeFrame.withAlpha(GLOW[r] & 0xFFFFFF, pulse));
            }
        }
        // Prize lines: minor at 10, major at 15.
        prizeLine(g, MINOR, tr("minor"), 0xFFFFD54F, t);
        prizeLine(g, ROWS, tr("major"), 0xFFFF3EC8, t);

        // The attract screen shows the demo rows; otherwise the rows placed in the run.
        int rows = attract ? demoRows : placed;
        for (int r = 0; r < rows; r++) {
            int l = attract ? demoL[r] : lefts[r];
            int w = attract ? demoW[r] : widths[r];
            for (int c = l; c < l + w; c++) {
                litCell(g, r, c, -1, 80);
            }
        }
        // The moving row; before it starts it blinks dimmed.
        if (attract && demoMoving >= 0) {
            int l = StackerRules.leftAt(DEMO_SEED, demoMoving, demoMovingW, demoT);
            for (int c = l; c < l + demoMovingW; c++) {
                litCell(g, demoMoving, c, -1, 144);
            }
        } else if (state == State.PLAYING && !stopped && row < ROWS) {
            long rt = now - rowStartMs;
            boolean live = rt >= 0;
            int l = StackerRules.leftAt(seed, row, rowWidth, Math.max(0, rt));
            boolean blink = live || (t / 120) % 2 == 0;
            if (blink) {
                for (int c = l; c < l + rowWidth; c++) {
                    litCell(g, row, c, live ? -1 : 0xFF909090, live ? 160 : 64);
                }
            }
            // The 3-2-1 countdown shows only before row 0; later pauses just blink.
            if (!live && row == 0) {
                long left = -rt;
                String s = left > 600 ? "3" : left > 300 ? "2" : "1";
                fitText(g, s, bx + COLS * cs / 2f, by + ROWS * cs / 2f - 8f, 2.5f, 0xFF3EF0FF, true, screenTextW());
            }
        }
        // Flashing rows on a winning summary.
        if (state == State.SUMMARY && (endOutcome == StackerNetworking.END_MAJOR || endOutcome == StackerNetworking.END_MINOR_TICKETS || endOutcome == StackerNetworking.END_MINOR_PLUSH)) {
            for (int r = 0; r < placed; r++) {
                if ((t / 90 + r) % 4 == 0) {
                    g.fill(bx, (int) cellY(r), bx + COLS * cs, (int) cellY(r) + cs, 0x40FFFFFF);
                }
            }
        }
    }

    /**
     * Draws a locked or moving cell: a halo at half the glow alpha, the texture, a brighter
     * outline and a thin highlight at the top.
     */
    private void litCell(GuiGraphicsExtractor g, int r, int c, int tint, int glowAlpha) {
        int cs = cell;
        int x = (int) cellX(c);
        int y = (int) cellY(r);
        int glow = GLOW[r] & 0xFFFFFF;
        g.fill(x - 1, y - 1, x + cs + 1, y + cs + 1, ArcadeFrame.withAlpha(glow, glowAlpha / 2));
        blitBlock(g, r, x + 1, y + 1, cs - 2, tint);
        g.outline(x + 1, y + 1, cs - 2, cs - 2, ArcadeFrame.withAlpha(glow, glowAlpha + 64));
        g.fill(x + 2, y + 2, x + cs - 2, y + 3, 0x40FFFFFF);
    }

    /**
     * Draws a dashed prize line with 2-pixel dashes every 4 pixels, over a faint band, and labels
     * it on the right.
     */
    private void prizeLine(GuiGraphicsExtractor g, int line, String label, int color, long t) {
        // For the minor line, 10 gives cellY(9), the top edge of the tenth row.
        int y = (int) cellY(line - 1); // the top edge of row line - 1
        int x0 = bx - 4;
        int x1 = bx + COLS * cell + 4;
        int pulse = (int) (144 + 96 * Math.sin(t / 240.0));
        for (int x = x0; x < x1; x += 4) {
            g.fill(x, y - 1, x + 2, y + 1, ArcadeFrame.withAlpha(color & 0xFFFFFF, pulse));
        }
        g.fill(x0, y - 2, x1, y + 2, ArcadeFrame.withAlpha(color & 0xFFFFFF, 32));
        g.pose().pushMatrix();
        float room = (sx1 - 3f) - (x1 + 3f);
        // The label is scaled to the room between the board edge and the screen edge, kept within
        // 0.25..0.60.
        float sc = Math.max(0.25f, Math.min(0.60f, room / Math.max(1, field_22793.method_1727(label))));
        g.pose().translate(x1 + 3, y - 3);
        g.pose().scale(sc, sc);
        g.text(field_22793, label, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * Draws falling cells, particles and popups clipped to the cabinet screen.
     */
    private void drawFx(GuiGraphicsExtractor g, long t) {
        int cs = cell;
        g.enableScissor(sx0, sy0, sx1, sy1); // clip effects to the cabinet screen
        for (Falling f : falling) {
            g.pose().pushMatrix();
            // Translating to the piece's centre first makes it spin around its middle.
            g.pose().translate(f.x, f.y);
            g.pose().rotate(f.rot);
            blitBlock(g, f.tex, -cs / 2 + 1, -cs / 2 + 1, cs - 2, 0xFFE0E0E0);
            g.pose().popMatrix();
        }
        for (Bit b : bits) {
            // Bits stay opaque until half a second of life remains, then fade.
            int al = (int) (255 * Math.min(1f, b.life * 2));
            if (b.tex >= 0) {
                g.blit(RenderPipelines.GUI_TEXTURED, TEX[b.tex],
                        (int) b.x, (int) b.y, b.u, b.v, b.size, b.size, 4, 4, 16, 16, ArcadeFrame.withAlpha(0xFFFFFF, al));
            } else {
                g.fill((int) b.x, (int) b.y, (int) b.x + b.size, (int) b.y + b.size,
                        ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al));
                // Solid bits larger than 1 pixel get a half-alpha crossbar to look like a glint.
                if (b.size > 1) {
                    g.fill((int) b.x - 1, (int) b.y + b.size / 2,
                            (int) b.x + b.size + 1, (int) b.y + b.size / 2 + 1,
                            ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al / 2));
                }
            }
        }
        // Popups are removed here once expired: banners after 1600 ms, row popups after 1100 ms.
        for (Iterator<Popup> it = popups.iterator(); it.hasNext();) {
            Popup p = it.next();
            long age = t - p.born;
            long life = p.banner ? 1600 : 1100;
            if (age > life) { it.remove(); continue; }
            float k = (float) age / life;
            // A popup grows from 0.6 to full size during its first 120 ms; banners draw 1.3 times
            // larger.
            float sc = (p.banner ? 1.3f : 1.0f) * (age < 120 ? 0.6f + 0.4f * age / 120 : 1.0f);
            // Banners sit at 42% of the board height and drift up 6 pixels; row popups start just
            // above their row and rise 14.
            float y = p.row < 0 ? (by + ROWS * cs * 0.42f) - k * 6 : cellY(p.row) - 4 - k * 14;
            // Alpha is full for the first two thirds of life and fades in the last third, never
            // below 8.
            int al = (int) (255 * Math.min(1f, (1f - k) * 3f));
            fitText(g, p.text, bx + COLS * cs / 2f, y, sc,
                    ArcadeFrame.withAlpha(p.color & 0xFFFFFF, Math.max(8, al)), true, screenTextW());
        }
        g.disableScissor();
    }

    /**
     * Draws the state's text over the board: the attract title, the waiting notice, the decision
     * box or the summary.
     */
    private void drawOverlay(GuiGraphicsExtractor g, long t) {
        float cx = bx + COLS * cell / 2f;
        float cy = by + ROWS * cell / 2f;
        boolean blink = (t / 500) % 2 == 0;
        if (state == State.ATTRACT) {
            fitText(g, tr("attract_title"), cx, by + 18, 1.2f, ArcadeFrame.rainbow(t, 0), true, screenTextW());
            if (blink) {
                boolean can = ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER);
                fitText(g, can ? tr("press_start") : tr("need_token", 1),
                        cx, cy + 30, 0.8f, can ? 0xFF39FF6A : 0xFFFFB74D, true, screenTextW());
            }
        } else if (state == State.WAITING) {
            fitText(g, tr("inserting"), cx, cy, 0.9f, 0xFF3EF0FF, true, screenTextW());
        } else if (state == State.DECISION) {
            // The cabinet dims; the board waits for the three buttons.
            g.fill(sx0 + MARGIN, (int) cy - 26, sx1 - MARGIN, (int) cy + 22, 0xC0000000);
            fitText(g, tr("decide"), cx, cy - 20, 1.0f, 0xFFFFD54F, true, screenTextW());
            fitText(g, tr("decide_sub"), cx, cy - 6, 0.6f, 0xFFE6ECFF, false, screenTextW());
            // The 60-second countdown is only drawn here; under 10 seconds it blinks red.
            long left = Math.max(0, 60_000L - (System.currentTimeMillis() - decisionSinceMs));
            fitText(g, tr("decide_timer", left / 1000), cx, cy + 8, 0.6f,
                    left < 10_000 && blink ? 0xFFFF5252 : 0xFF8A93A8, false, screenTextW());
        } else if (state == State.SUMMARY) {
            drawSummary(g, cx, cy, t);
        }
    }

    /** End-of-run summary: outcome, rows, prizes, jackpot and score. */
    private void drawSummary(GuiGraphicsExtractor g, float cx, float cy, long t) {
        long age = t - endMs;
        int w = sx1 - sx0 - MARGIN * 2;
        int x0 = (int) cx - w / 2;
        int y0 = (int) cy - 46;
        g.fill(x0, y0, x0 + w, y0 + 92, 0xD0000000);
        g.outline(x0, y0, w, 92, ArcadeFrame.withAlpha(0xFFD54F, 160));

        float sc = 1.2f;
        int color;
        String title;
        switch (endOutcome) {
            case StackerNetworking.END_MINOR_TICKETS, StackerNetworking.END_MINOR_PLUSH -> {
                title = tr("win_minor");
                color = 0xFFFFD54F;
            }
            case StackerNetworking.END_MAJOR -> {
                title = tr("win_major");
                color = ArcadeFrame.rainbow(t, 0);
                // The major title pops during its first 500 ms, up to 0.25 larger, and then keeps
                // a slight wobble.
                sc = 1.2f + 0.25f * (float) Math.max(0, Math.sin(Math.min(1, age / 500.0) * Math.PI))
                        + 0.04f * (float) Math.sin(t / 120.0);
            }
            case StackerNetworking.END_FORFEIT -> {
                title = tr("forfeit");
                color = 0xFFFFB74D;
            }
            default -> {
                title = tr("game_over");
                color = 0xFFFF5252;
            }
        }
        fitText(g, title, cx, y0 + 6, sc, color, true, screenTextW());

        int ly = y0 + 24;
        fitText(g, tr("rows", endRows, ROWS), cx, ly, 0.7f, 0xFFE6ECFF, false, screenTextW());
        ly += 10;
        if (endTickets > 0) {
            ArcadeFrame.prizeIcon(g, cx - 34, ly - 1, 8);
            fitText(g, tr("tickets_won", endTickets), cx + 4, ly, 0.75f, 0xFFFFE070, true, screenTextW());
            ly += 11;
        }
        if (!endPrize.method_7960()) {
            ArcadeFrame.itemIcon(g, endPrize, cx - 8, ly, 16f);
            ly += 17;
            fitText(g, endPrize.method_7947() + "x " + endPrize.method_7964().getString(), cx, ly, 0.6f, 0xFFFF3EC8, false, screenTextW());
            ly += 9;
        }
        if (endJackpot > 0) {
            fitText(g, tr("jackpot", endJackpot), cx, ly, 0.75f, ArcadeFrame.rainbow(t, 0.3f), true, screenTextW());
            ly += 10;
        }
        // The rank is shown one-based and left out when none was given.
        String foot = tr("score", endScore) + (endRank >= 0 ? "  " + tr("rank", endRank + 1) : "");
        fitText(g, foot, cx, y0 + 82, 0.6f, 0xFF3EF0FF, false, screenTextW());
    }

    /**
     * The hint line goes below the button row and may use nearly the full panel width.
     */
    private void drawPanelHint(GuiGraphicsExtractor g, long t) {
        int y = sy1 + PANEL_H + 9;
        String hint = switch (state) {
            case PLAYING -> tr("hint.play");
            case DECISION -> tr("hint.decide");
            case SUMMARY -> tr("hint.summary");
            default -> tr("hint.attract");
        };
        fitText(g, hint, (sx0 + sx1) / 2f, y, 1.0f, 0xFF8A93A8, false, panelW - MARGIN * 2);
    }

    // ---------------- side panels ----------------

    /** Cycles through the plushies of the rare or the common price band for the prize shelf. */
    private class_1799 shelfPlush(boolean rare, long t) {
        List<class_2248> pool = new ArrayList<>();
        for (class_2248 b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= 90 : price <= 79) pool.add(b);
        }
        if (pool.isEmpty()) return new class_1799(rare ? class_1802.field_8477 : class_1802.field_8695);
        return new class_1799(pool.get((int) ((t / 1800) % pool.size())));
    }

    /**
     * Stacks the major prize, minor prize and jackpot boxes; the ticket amounts follow mult, e.g.
     * 250 becomes 500 on a golden cabinet.
     */
    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long t) {
        int w = SIDE_W;
        int m = mult();

        // Major prize.
        int h = 64;
        g.fillGradient(x, y, x + w, y + h, 0xE0301040, 0xE0100618);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(0xFF3EC8, 192));
        ArcadeFrame.glowTextCentered(g, field_22793, tr("major_prize"), x + w / 2, y + 4, 0xFFFF3EC8, 80);
        float bob = (float) Math.sin(t / 400.0) * 1.5f;
        ArcadeFrame.itemIcon(g, new class_1799(class_1802.field_8477, 2), x + 14, y + 18 + bob, 20f);
        ArcadeFrame.itemIcon(g, shelfPlush(true, t),
                x + w - 34, y + 18 - bob, 20f);
        g.centeredText(field_22793, tr("or"), x + w / 2, y + 24, 0xFF8A93A8);
        ArcadeFrame.prizeIcon(g, x + 8, y + 44, 9);
        g.text(field_22793, tr("shelf_tickets", 250 * m), x + 20, y + 45, 0xFFFFE070, true);

        // Minor prize.
        y += h + 6;
        h = 54;
        g.fillGradient(x, y, x + w, y + h, 0xE0302010, 0xE0140C06);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(0xFFD54F, 192));
        ArcadeFrame.glowTextCentered(g, field_22793, tr("minor_prize"), x + w / 2, y + 4, 0xFFFFD54F, 80);
        ArcadeFrame.prizeIcon(g, x + 8, y + 22, 9);
        g.text(field_22793, tr("shelf_tickets", 40 * m), x + 20, y + 23, 0xFFFFE070, true);
        g.text(field_22793, tr("or"), x + 8, y + 38, 0xFF8A93A8, false);
        ArcadeFrame.itemIcon(g, shelfPlush(false, t), x + 26, y + 32, 16f);
        g.text(field_22793, tr("plush"), x + 46, y + 38, 0xFFFF3EC8, false);

        // Jackpot pot.
        y += h + 6;
        int pot = ClientArcadeState.pot();
        // The jackpot box appears only with a positive pot and pushes the golden notice 44 pixels
        // lower.
        if (pot > 0) {
            g.fill(x, y, x + w, y + 30, 0xC0000000);
            g.outline(x, y, w, 30, ArcadeFrame.rainbow(t, 0.5f));
            g.centeredText(field_22793, tr("pot_label"), x + w / 2, y + 4, 0xFF8A93A8);
            ArcadeFrame.glowTextCentered(g, field_22793, String.valueOf(pot), x + w / 2, y + 16, ArcadeFrame.rainbow(t, 0.2f), 96);
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2f, y + 34);
            g.pose().scale(0.6f, 0.6f);
            g.centeredText(field_22793, tr("pot_chance", Math.round(25.0)), 0, 0, 0xFF8A93A8);
            g.pose().popMatrix();
            y += 44;
        }
        if (m > 1) {
            ArcadeFrame.glowTextCentered(g, field_22793, tr("golden", m), x + w / 2, y, 0xFFFFD54F, 96);
        }
    }

    /**
     * Shows wallet and prize counts, then the current row, speed bar, perfects, timer, best and
     * daily target; during a decision only the first two are drawn.
     */
    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long t) {
        int w = SIDE_W;
        ArcadeFrame.drawWallet(g, field_22793, x, y, w, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        y += 26;
        g.fill(x, y, x + w, y + 14, 0xA0000000);
        ArcadeFrame.prizeIcon(g, x + 3, y + 2, 9);
        g.text(field_22793, String.valueOf(ClientArcadeState.prizes()), x + 16, y + 3, 0xFFFFE070, true);
        y += 20;

        if (state == State.DECISION) return; // the decision buttons take this space
        boolean live = state == State.PLAYING || state == State.RESOLVING;
        // While playing or resolving the row in motion is shown; otherwise the last placed row,
        // clamped to the top index.
        int shownRow = Math.min(ROWS - 1, live ? row : Math.max(0, placed - 1));
        g.text(field_22793, tr("row", Math.min(ROWS, placed + (live ? 1 : 0)), ROWS), x, y, 0xFFE6ECFF, true);
        y += 11;
        ArcadeFrame.itemIcon(g, new class_1799(rowItem(shownRow)), x, y, 12f);
        g.text(field_22793, class_2561.method_43471(rowItem(shownRow).method_7876()).getString(), x + 15, y + 2, GLOW[shownRow], false);
        y += 16;
        // Speed bar relative to the fastest row.
        g.text(field_22793, tr("speed"), x, y, 0xFF8A93A8, false);
        // Speed is 230 divided by the row's step time; at a speed of 1, lit is 0 and only the
        // first segment lights, since the loop uses i <= lit.
        float speed = 230f / StackerRules.stepMs(shownRow);
        float maxSpeed = 4.181818f;
        int segs = 12;
        int lit = Math.round(segs * (speed - 1f) / Math.max(0.01f, maxSpeed - 1f));
        for (int i = 0; i < segs; i++) {
            int c = i <= lit ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFF5252, (float) i / segs) : 0xFF20202A;
            g.fill(x + 36 + i * 6, y, x + 36 + i * 6 + 4, y + 7, c);
        }
        y += 12;
        g.text(field_22793, tr("perfects", perfects), x, y,
                allPerfect && placed > 1 ? ArcadeFrame.rainbow(t, 0) : 0xFF8A93A8, false);
        y += 11;
        // The timer counts from runStartMs only while a row can move.
        if (state == State.PLAYING && runStartMs > 0) {
            long el = Math.max(0, System.currentTimeMillis() - runStartMs);
            g.text(field_22793, tr("time", String.format("%.1f", el / 1000.0)), x, y, 0xFF8A93A8, false);
        }
        y += 14;
        if (fromCabinet) {
            // Best and daily target values are divided by 1000 before being shown.
            int best = ClientArcadeState.best(pos, ArcadeGame.BLOCK_STACKER);
            if (best > 0) {
                g.text(field_22793, tr("best", best / 1000), x, y, 0xFFFFD54F, false);
                y += 11;
            }
        }
        ArcadeGame daily = ClientArcadeState.dailyGame();
        if (daily == ArcadeGame.BLOCK_STACKER) {
            boolean done = ClientArcadeState.dailyDone();
            g.text(field_22793, tr(done ? "daily_done" : "daily", ClientArcadeState.dailyTarget() / 1000), x, y,
                    done ? 0xFF2EE87A : ArcadeFrame.rainbow(t, 0.1f), false);
        }
    }

    /**
     * Maps each block name in BLOCKS to an item for the row display; the last name falls through
     * to the default.
     */
    private class_1792 rowItem(int r) {
        return switch (BLOCKS[r]) {
            case "dirt" -> class_1802.field_8831;
            case "cobblestone" -> class_1802.field_20412;
            case "stone" -> class_1802.field_20391;
            case "oak_planks" -> class_1802.field_8118;
            case "bricks" -> class_1802.field_20390;
            case "copper_block" -> class_1802.field_27071;
            case "iron_block" -> class_1802.field_8773;
            case "lapis_block" -> class_1802.field_8055;
            case "redstone_block" -> class_1802.field_8793;
            case "gold_block" -> class_1802.field_8494;
            case "amethyst_block" -> class_1802.field_27064;
            case "diamond_block" -> class_1802.field_8603;
            case "emerald_block" -> class_1802.field_8733;
            case "ancient_debris_side" -> class_1802.field_22019;
            default -> class_1802.field_22018;
        };
    }

    /**
     * A cut cell in flight; tex holds the row it came from, which picks its texture and break
     * sound.
     */
    @Environment(EnvType.CLIENT)
    private static final class Falling {
        int tex;
        float x, y, vx, vy, rot, vr;
        boolean landed;
    }

    /**
     * A particle: tex is a row for textured bits or -1 for solid colour, and u, v pick the 4 x 4
     * texture patch.
     */
    @Environment(EnvType.CLIENT)
    private static final class Bit {
        int tex;
        int color;
        float x, y, vx, vy, u, v, life;
        int size;
        float gravity = -1; // negative: use the default gravity
        boolean drag;
    }

    /**
     * A floating text; row -1 places it as a banner in the middle of the board.
     */
    @Environment(EnvType.CLIENT)
    private static final class Popup {
        final String text;
        final int row;
        final int color;
        final long born;
        boolean banner;

        Popup(String text, int row, int color, long born) {
            this.text = text;
            this.row = row;
            this.color = color;
            this.born = born;
        }
    }
}
