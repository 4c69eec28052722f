/*
 * Runs a single-player Snake game on the client for one arcade cabinet and draws it with smooth
 * sub-pixel animation. A run moves through the State values READY, STARTING, PLAYING and OVER:
 * requestStart asks the server for a run, onRunStarted starts play with the returned token, endRun
 * or forfeitIfRunning reports the result, and onServerScores shows the prize. Nothing runs on a
 * timer of its own: extractRenderState calls update every frame, which plays sounds and effects
 * that have come due and then advances the snake in fixed time steps. The snake deque and the
 * occupied array describe the same cells and have to change together. Effects live in time-stamped
 * lists that the draw methods use up and prune.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.arcade.SnakeRules;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.network.ArcadeNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

/**
 * Client-only screen for one cabinet that also receives the run-start and score replies addressed
 * to it through the ArcadeRunScreen callbacks.
 */
@Environment(EnvType.CLIENT)
public class SnakeScreen extends CompatScreen implements ArcadeRunScreen {
    /**
     * The grid is 20 by 15, so 300 cells, each addressed by the index y * W + x.
     */
    private static final int W = 20;
    private static final int H = 15;
    // Subdivisiones por píxel del dibujo suave (se dibuja a escala 1/SUB).
    private static final int SUB = 4;
    /** ~1 de cada N manzanas es dorada (x3 puntos). */
    private static final int GOLD_CHANCE = 8;
    /**
     * Height of the score strip; gy0 sits HUD_H pixels below the top of the cabinet frame (sTop).
     */
    private static final int HUD_H = 11;
    /**
     * Height of the panel under the grid, passed to drawCabinet and counted in the vertical
     * centering in method_25426.
     */
    private static final int PANEL_H = 26;
    /**
     * Width of the prize-board column to the right of the cabinet, shown only when the screen is
     * wide enough.
     */
    private static final int BOARD_W = 98;
    // Giros encolados como máximo.
    private static final int MAX_QUEUED_TURNS = 2;
    /**
     * If no onRunStarted reply arrives within this time, update drops STARTING back to READY with
     * a no-response message.
     */
    private static final long START_TIMEOUT_MS = 4000;
    /** Ventana para encadenar manzanas consecutivas y formar combo. */
    private static final long COMBO_WINDOW_MS = 2200;
    /** Gracia tras game over antes de aceptar "reintentar". */
    private static final long RESTART_DELAY_MS = 600;
    /**
     * Every outgoing payload carries this position, and incoming payloads for a different position
     * are ignored.
     */
    private final class_2338 cabinetPos;

    /**
     * READY waits for a coin, STARTING waits for the server, PLAYING runs steps, and OVER shows
     * the result until a restart.
     */
    @Environment(EnvType.CLIENT)
    private enum State { READY, STARTING, PLAYING, OVER }

    /** Partículas en píxeles relativos a la grilla. */
    @Environment(EnvType.CLIENT)
    private record Spark(float x, float y, float vx, float vy, long born, long life,
                          int color, float size, float gravity) {}
    /** Número flotante en píxeles (gx0/gy0-relativos, pre-escala). */
    @Environment(EnvType.CLIENT)
    private record FloatText(float x, float y, long born, String text, int color, float scale) {}
    /** Sonido diferido. */
    @Environment(EnvType.CLIENT)
    private record PendingSound(long at, class_6880<class_3414> sound, float pitch, float volume) {}
    /** Efecto diferido del pop de una manzana. */
    @Environment(EnvType.CLIENT)
    private record PendingPop(long at, int cell, boolean gold, int points, int combo) {}

    /**
     * One generator serves both game logic (apple cell, gold roll) and visual randomness (sparks,
     * shake jitter, confetti).
     */
    private final Random random = new Random();
    /**
     * Cell indexes ordered head first; peekFirst is the head and removeLast drops the tail.
     */
    private final ArrayDeque<Integer> snake = new ArrayDeque<>(); // head..tail
    /**
     * Per-cell mirror of the snake for constant-time collision and free-cell checks; each add to
     * or remove from snake must update it too.
     */
    private final boolean[] occupied = new boolean[W * H];
    /**
     * Turns waiting to be applied, at most MAX_QUEUED_TURNS; step consumes at most one per move.
     */
    private final ArrayDeque<int[]> inputQueue = new ArrayDeque<>();
    /**
     * Current unit direction of travel; a new game starts moving right.
     */
    private int dirX = 1, dirY = 0;
    /**
     * Cell of the current apple, or -1 when no free cell was left.
     */
    private int apple = -1;
    private boolean appleGold;
    private int score;
    private int applesEaten;
    /**
     * Starts in READY; only requestStart, onRunStarted, update's timeout, endRun, forfeitIfRunning
     * and resetGame change it.
     */
    private State state = State.READY;
    /**
     * Set only when the board fills up; it turns the game-over panel into the perfect-run version
     * and keeps the dead colouring off the snake.
     */
    private boolean perfect;
    /**
     * System.nanoTime of the last scheduled step; update advances it by whole intervals so the
     * pace does not drift with the frame rate.
     */
    private long lastStepNs;
    /**
     * Length of one move in nanoseconds, taken from SnakeRules for the current number of apples
     * eaten.
     */
    private long intervalNs = SnakeRules.stepIntervalNanos(0);
    /** Celda que dejó el paso anterior (la cola "sobra" durante el lerp); -1 al crecer. */
    private int oldTail = -1;

    /**
     * Server token for the active run; 0 means none. It is cleared right after a score submit or
     * forfeit, so a run is reported at most once.
     */
    private long runToken;
    /**
     * Moment the start request was sent; used for the STARTING timeout and the coin-drop
     * animation.
     */
    private long startRequestedMs;
    /**
     * Status line shown on the ready panel; empty hides it unless the player cannot pay.
     */
    private String readyMessage = "";
    private boolean readyMessageBad;

    /**
     * Number of apples eaten in a chain where each came within COMBO_WINDOW_MS of the one before.
     */
    private int combo;
    /**
     * Time of the last apple; 0 means none yet this game, which eat treats as the start of a new
     * chain.
     */
    private long lastEatMs;
    /**
     * Set by popEffects when a combo of 2 or more pops; drawHud uses it for the pop-in scale.
     */
    private long comboShownMs = -1;
    /**
     * Highest prize tier already announced this game, so each tier triggers its fanfare only once;
     * -1 means none yet.
     */
    private int tierReached = -1;
    /**
     * Moment the tier banner starts; it can lie in the future so that the banner waits for the
     * apple pop.
     */
    private long tierBannerMs = -1;
    private String tierBanner = "";
    private boolean tierBannerJackpot;

    /** Manzana recién comida, que se encoge hasta su pop. */
    private int eatenApple = -1;
    /**
     * eatenGold, eatenAtMs and eatenDurMs drive the shrinking animation of the apple just eaten;
     * eatenDurMs is kept at least 1 because drawApples divides by it.
     */
    private boolean eatenGold;
    private long eatenAtMs;
    private long eatenDurMs = 1;

    /**
     * Sparks and floating texts hold positions in grid pixels relative to gx0/gy0, not in the
     * SUB-scaled units of the snake drawing.
     */
    private final List<Spark> sparks = new ArrayList<>();
    private final List<FloatText> floats = new ArrayList<>();
    /**
     * Sounds with an absolute due time; update plays and removes each one once the frame time
     * reaches it.
     */
    private final List<PendingSound> pendingSounds = new ArrayList<>();
    /** Pops pendientes hasta su instante. */
    private final List<PendingPop> pendingPops = new ArrayList<>();
    /**
     * -1 means no flash yet; otherwise the flash fades over flashDurMs from flashAlpha down to
     * zero.
     */
    private long flashStartMs = -1;
    private long flashDurMs = 180;
    private int flashColor;
    private int flashAlpha = 110;
    /**
     * -1 means no shake yet; shakeDurMs and shakeAmt are set together by shake.
     */
    private long shakeStartMs = -1;
    private long shakeDurMs = 1;
    private float shakeAmt;
    /**
     * Spawn time of the current apple, used for its 180 ms pop-in.
     */
    private long appleSpawnMs;

    /**
     * Moment the game ended; restart input is ignored for RESTART_DELAY_MS after it.
     */
    private long overMs;
    /**
     * Confetti keeps spawning in update until this time.
     */
    private long confettiUntilMs;
    /**
     * True between submitting a score and the matching onServerScores reply; the panel shows a
     * counting message meanwhile.
     */
    private boolean awaitingServer;
    private boolean rejected;
    /**
     * lastRank and payout stay -1 until the server answers; payout -1 leaves the prize line of the
     * game-over panel empty.
     */
    private int lastRank = -1;
    private int payout = -1;
    private int jackpotWon;
    private long payoutShownMs;

    /**
     * Pixel size of one grid cell, 8 or 10, chosen in method_25426.
     */
    private int cell = 8;
    /**
     * Screen position of the grid's top-left corner; every draw call and effect position is offset
     * from it.
     */
    private int gx0, gy0;
    /**
     * Left edge of the prize board, or -1 when it does not fit and the ready panel shows a compact
     * tier line instead.
     */
    private int boardX = -1;

    /**
     * Resets at once so the screen opens in READY with a snake and an apple to draw.
     */
    public SnakeScreen(class_2338 cabinetPos) {
        super(class_2561.method_43471("minigamesarcade.snake.title"));
        this.cabinetPos = cabinetPos;
        resetGame();
    }

    /**
     * Lays out the grid and the optional prize board from field_22789 and field_22790. With cell 8
     * the grid is 160x120, the cabinet is 176 wide, and the board appears when field_22789 is at
     * least 176+10+98+16 = 300, giving a total width of 284; the total height is 11+28+120+26+6 =
     * 191.
     */
    @Override
    protected void method_25426() {
        // The larger 10-pixel cell is used only when both thresholds are met.
        cell = field_22790 >= 250 && field_22789 >= 440 ? 10 : 8;
        int gw = W * cell;
        int gh = H * cell;
        int cabinetW = gw + 16;
        // The board needs room for the cabinet, a 10-pixel gap, its own width and a 16-pixel
        // margin.
        boolean board = field_22789 >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
        int left = field_22789 / 2 - totalW / 2;
        gx0 = left + 8;
        int totalH = HUD_H + 28 + gh + PANEL_H + 6;
        // The block is centred vertically but never starts above y = 4; the grid then sits below
        // the title area (22+6) and the HUD strip.
        gy0 = Math.max(4, field_22790 / 2 - totalH / 2) + 22 + 6 + HUD_H;
        boardX = board ? gx0 + gw + 8 + 10 : -1;
    }

    /**
     * Puts the game back in READY with a fresh three-cell snake and clears score, combo, tier and
     * server-reply state. Sparks and queued sounds are kept, so effects already playing can
     * finish.
     */
    private void resetGame() {
        snake.clear();
        Arrays.fill(occupied, false);
        inputQueue.clear();
        int sy = H / 2;
        for (int i = 0; i < 3; i++) {
            // Row H/2 = 7, columns 5, 4, 3: the cells are 145, 144 and 143, head first, so the
            // snake faces right toward free space.
            int c = sy * W + (5 - i);
            snake.addLast(c);
            occupied[c] = true;
        }
        dirX = 1;
        dirY = 0;
        score = 0;
        applesEaten = 0;
        perfect = false;
        oldTail = -1;
        intervalNs = SnakeRules.stepIntervalNanos(0);
        combo = 0;
        lastEatMs = 0;
        comboShownMs = -1;
        tierReached = -1;
        tierBannerMs = -1;
        eatenApple = -1;
        pendingPops.clear();
        floats.clear();
        awaitingServer = false;
        rejected = false;
        lastRank = -1;
        payout = -1;
        jackpotWon = 0;
        // Dropping the token here means a reset never submits or forfeits the previous run.
        runToken = 0;
        confettiUntilMs = 0;
        state = State.READY;
        // Runs last so the new snake's cells are already marked occupied when the apple is placed.
        spawnApple();
    }

    /**
     * Only acts in READY. It checks locally whether the player can pay before asking the server;
     * on success it enters STARTING and waits for onRunStarted or the timeout in update.
     */
    private void requestStart() {
        if (state != State.READY) {
            return;
        }
        // A failed local check shows the coin-need message with a buzz and a small shake and sends
        // nothing.
        if (!ClientArcadeState.canPlay(ArcadeGame.SNAKE)) {
            readyMessage = class_2561.method_43469("minigamesarcade.coin.need", ArcadeGame.SNAKE.cost()).getString();
            readyMessageBad = true;
            playSound(class_3417.field_14624, 0.6F, 0.8F);
            shake(160, 1.5F);
            return;
        }
        state = State.STARTING;
        startRequestedMs = ArcadeFrame.now();
        readyMessage = "";
        playUi(class_3417.field_14627, 1.6F, 0.5F);
        // The server decides whether the run really starts; the reply arrives later through
        // onRunStarted.
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(cabinetPos, "snake"));
    }

    /**
     * Returns false for replies meant for another cabinet or game, or that arrive outside
     * STARTING, such as a late reply after the timeout. Otherwise it returns true whether the
     * start was granted or refused.
     */
    @Override
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload) {
        if (!payload.pos().equals(cabinetPos) || !"snake".equals(payload.game()) || state != State.STARTING) {
            return false;
        }
        if (payload.ok()) {
            runToken = payload.token();
            beginPlaying();
        } else {
            state = State.READY;
            readyMessageBad = true;
            // Server status codes are mapped to message keys; any status not listed shows the
            // generic invalid message.
            String key = switch (payload.status()) {
                case ArcadeNetworking.START_NO_FUNDS -> "minigamesarcade.coin.need";
                case ArcadeNetworking.START_COOLDOWN -> "minigamesarcade.coin.cooldown";
                default -> "minigamesarcade.coin.invalid";
            };
            readyMessage = class_2561.method_43469(key, ArcadeGame.SNAKE.cost()).getString();
            playSound(class_3417.field_14624, 0.6F, 0.8F);
        }
        return true;
    }

    /**
     * Sets lastStepNs to now so the first move happens one full interval after play begins, then
     * plays a four-note rising chime at 0, 90, 180 and 270 ms.
     */
    private void beginPlaying() {
        state = State.PLAYING;
        lastStepNs = System.nanoTime();
        intervalNs = SnakeRules.stepIntervalNanos(0);
        playSound(class_3417.field_18311, 1.0F, 0.5F);
        queueSound(90, class_3417.field_18311, 1.26F, 0.5F);
        queueSound(180, class_3417.field_18311, 1.5F, 0.5F);
        queueSound(270, class_3417.field_18311, 2.0F, 0.5F);
        flash(0x39FF6A, 200, 80);
    }

    /**
     * Picks a uniformly random free cell by drawing an index among the free cells and counting
     * free cells in order. With the starting 3-cell snake, free is 300 - 3 = 297 and pick lies
     * between 0 and 296.
     */
    private void spawnApple() {
        // The free count relies on occupied holding exactly the snake's cells.
        int free = W * H - snake.size();
        // A full board leaves apple at -1, which eat treats as a perfect run.
        if (free <= 0) {
            apple = -1;
            return;
        }
        int pick = random.nextInt(free);
        for (int c = 0; c < W * H; c++) {
            // pick is decremented only on free cells and compared before the decrement, so the
            // cell where it reaches 0 is the chosen one.
            if (!occupied[c] && pick-- == 0) {
                apple = c;
                break;
            }
        }
        // Each new apple is gold with a 1-in-GOLD_CHANCE roll, independent of earlier apples.
        appleGold = random.nextInt(GOLD_CHANCE) == 0;
        appleSpawnMs = ArcadeFrame.now();
    }

    /**
     * Per-frame logic called from extractRenderState. It plays due sounds, fires due apple pops,
     * spawns confetti, applies the STARTING timeout, and then runs as many fixed steps as the
     * elapsed time allows.
     */
    private void update() {
        long now = ArcadeFrame.now();
        // Items are removed through the iterator because they are removed while the list is being
        // walked.
        var itSnd = pendingSounds.iterator();
        while (itSnd.hasNext()) {
            PendingSound ps = itSnd.next();
            if (now >= ps.at()) {
                playSound(ps.sound(), ps.pitch(), ps.volume());
                itSnd.remove();
            }
        }
        var itPop = pendingPops.iterator();
        while (itPop.hasNext()) {
            PendingPop pop = itPop.next();
            if (now >= pop.at()) {
                popEffects(pop);
                itPop.remove();
            }
        }
        // While confetti time lasts, about every other frame adds two pieces.
        if (now < confettiUntilMs && random.nextInt(2) == 0) {
            confetti(2);
        }
        // The timeout check runs before the PLAYING guard, so it works while the game is not
        // running.
        if (state == State.STARTING && now - startRequestedMs > START_TIMEOUT_MS) {
            state = State.READY;
            readyMessage = class_2561.method_43471("minigamesarcade.coin.no_response").getString();
            readyMessageBad = true;
        }
        if (state != State.PLAYING) {
            return;
        }
        long nowNs = System.nanoTime();
        int steps = 0;
        // Catches up on missed steps, at most three per frame. For example, with a 100 ms interval
        // and a one-second stall, three steps run and the other seven are dropped by moving
        // lastStepNs to now.
        while (state == State.PLAYING && nowNs - lastStepNs >= intervalNs) {
            lastStepNs += intervalNs;
            step();
            // Recomputed after each step so an apple eaten on this step speeds up the very next
            // one.
            intervalNs = SnakeRules.stepIntervalNanos(applesEaten);
            if (++steps >= 3) {
                // Setting lastStepNs to now drops the rest of the backlog instead of carrying it
                // to the next frame.
                lastStepNs = nowNs;
                break;
            }
        }
    }

    /**
     * Moves the snake one cell. It takes at most one queued turn, checks the walls, and frees the
     * tail before testing the body, so the head may enter the cell the tail is leaving. When
     * eating, the tail stays and counts as body.
     */
    private void step() {
        int[] next = inputQueue.poll();
        // keyPressed already compares turns with the last queued one; this check compares with the
        // direction at the moment of the move, so a turn that would reverse the snake is dropped.
        if (next != null && (next[0] != -dirX || next[1] != -dirY)) {
            dirX = next[0];
            dirY = next[1];
        }
        int head = snake.peekFirst();
        // The head index is split into column and row; for example head 145 is x 5, y 7, and
        // moving right gives nx 6 and c = 146.
        int nx = head % W + dirX;
        int ny = head / W + dirY;
        // Leaving the grid ends the game without changing the snake.
        if (nx < 0 || ny < 0 || nx >= W || ny >= H) {
            die();
            return;
        }
        int c = ny * W + nx;
        boolean eat = c == apple;
        int removed = -1;
        // On an apple the tail is kept, which is how the snake grows by one.
        if (!eat) {
            removed = snake.removeLast();
            occupied[removed] = false;
        }
        if (occupied[c]) {
            if (removed >= 0) {
                // Putting the tail back keeps snake and occupied matching and leaves the dead
                // snake drawn at full length.
                snake.addLast(removed); // restaurar antes del game over
                occupied[removed] = true;
            }
            die();
            return;
        }
        snake.addFirst(c);
        occupied[c] = true;
        // Remembers the freed cell (or -1 when the snake grew) so drawSnake can slide the tail out
        // of it.
        oldTail = removed;
        if (eat) {
            eat(c);
        }
    }

    /**
     * Scores the apple (30 if gold, else 10), updates the combo and schedules the pop effects for
     * just before the next move. It also announces a newly reached tier and places the next apple,
     * ending the run as perfect when none fits.
     */
    private void eat(int c) {
        boolean gold = appleGold;
        int points = gold ? 30 : 10;
        score += points;
        applesEaten++;
        long now = ArcadeFrame.now();
        // A chain continues only if the previous apple came within the window; the lastEatMs > 0
        // test makes the first apple of a game start at 1.
        combo = lastEatMs > 0 && now - lastEatMs <= COMBO_WINDOW_MS ? combo + 1 : 1;
        lastEatMs = now;
        // El impacto (sonido y chispas) se difiere casi un paso,
        // mientras la manzana comida se encoge.
        long delay = Math.max(0, (long) (intervalNs / 1_000_000L * 0.85));
        eatenApple = c;
        eatenGold = gold;
        eatenAtMs = now;
        // The eaten apple shrinks over the same delay, so its pop happens when it has finished
        // shrinking.
        eatenDurMs = Math.max(1, delay);
        pendingPops.add(new PendingPop(now + delay, c, gold, points, combo));
        int tier = ArcadeGame.SNAKE.tierIndex(score);
        if (tier > tierReached) {
            tierReached = tier;
            // The tier fanfare and banner start 120 ms after the pop.
            tierUnlocked(tier, delay + 120);
        }
        // Called after the head was added, so the head's cell is already excluded from the free
        // cells.
        spawnApple();
        // No free cell left means the snake filled the board.
        if (apple < 0) {
            perfect = true;
            endRun();
        }
    }

    /** Impacto del pop de una fruta, en su instante. */
    private void popEffects(PendingPop pop) {
        long now = ArcadeFrame.now();
        // Cada fruta sube el tono, el combo re-sube: melodía ascendente.
        float pitch = Math.min(2.0F, 0.9F + applesEaten * 0.035F
                + Math.min(pop.combo(), 6) * 0.05F);
        playSound(class_3417.field_14622, pitch, 0.6F);
        // Gold apples add two higher chimes 70 and 140 ms later.
        if (pop.gold()) {
            queueSound(70, class_3417.field_14725, Math.min(2.0F, pitch + 0.25F), 0.6F);
            queueSound(140, class_3417.field_14725, Math.min(2.0F, pitch + 0.5F), 0.6F);
        }
        // comboShownMs is set here rather than in eat, so the HUD combo pops in with the sound.
        if (pop.combo() >= 2) {
            comboShownMs = now;
            queueSound(50, class_3417.field_14776,
                    Math.min(2.0F, 1.0F + pop.combo() * 0.12F), 0.35F);
        }
        flash(pop.gold() ? 0xFFD54F : 0x7CFF5A, 160, 70);
        // Explosión de chispas en la celda de la fruta.
        float cx = (pop.cell() % W) * cell + cell / 2.0F;
        float cy = (pop.cell() / W) * cell + cell / 2.0F;
        int count = pop.gold() ? 22 : 12;
        for (int i = 0; i < count; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            // Speed is scaled by cell / 8 so the burst covers the same number of cells on the
            // 10-pixel layout.
            float speed = (0.03F + random.nextFloat() * 0.06F) * cell / 8.0F;
            int color = pop.gold()
                    ? (random.nextBoolean() ? 0xFFFFD54F : 0xFFFFF59D)
                    : (random.nextBoolean() ? 0xFFFF5252 : 0xFF7CFF5A);
            sparks.add(new Spark(
                    cx, cy,
                    (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed - 0.02F,
                    now, 380 + random.nextInt(200), color, 1.0F + random.nextFloat() * 1.5F, 0.00012F));
        }
        // The text shows the points and, for chains of 2 or more, the combo, for example "+30 x3".
        String text = "+" + pop.points() + (pop.combo() >= 2 ? " x" + pop.combo() : "");
        floats.add(new FloatText(cx, cy - cell * 0.6F, now, text,
                pop.gold() ? 0xFFFFD54F : 0xFFB8FF8F, pop.combo() >= 3 ? 1.0F : 0.8F));
    }

    /**
     * Queues a rising fanfare that starts after the given delay, with notes spaced 85 ms apart and
     * a closing chime after the last note; jackpot tiers play six notes instead of four. The
     * banner time is set to the same delay so drawTierBanner waits for it.
     */
    private void tierUnlocked(int tier, long delay) {
        ArcadeEconomy.Tier t = ArcadeGame.SNAKE.tiers().get(tier);
        boolean jackpot = ArcadeGame.SNAKE.isJackpot(tier);
        // Fanfarria ascendente; el jackpot toca doble ronda.
        float[] notes = jackpot
                ? new float[]{1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F}
                : new float[]{1.0F, 1.26F, 1.5F, 2.0F};
        for (int i = 0; i < notes.length; i++) {
            queueSound(delay + i * 85L, class_3417.field_14622, notes[i], 0.7F);
        }
        queueSound(delay + notes.length * 85L, class_3417.field_14793,
                jackpot ? 2.0F : 1.5F, 0.7F);
        // The banner start lies delay milliseconds ahead and is measured from the frame time.
        tierBannerMs = ArcadeFrame.now() + delay;
        tierBannerJackpot = jackpot;
        tierBanner = class_2561.method_43469(jackpot
                ? "minigamesarcade.prize.jackpot_unlocked"
                : "minigamesarcade.prize.unlocked", t.tickets()).getString();
    }

    /**
     * Ends the run as a loss with three falling buzzes, a red flash, a strong shake and 24 grey
     * and red sparks at the head. step calls it before adding the new head, so the sparks burst
     * from the last valid cell.
     */
    private void die() {
        playSound(class_3417.field_14624, 0.8F, 0.9F);
        queueSound(160, class_3417.field_14624, 0.6F, 0.9F);
        queueSound(320, class_3417.field_14624, 0.5F, 1.0F);
        flash(0xFF3030, 260, 130);
        shake(420, 4.0F);
        long now = ArcadeFrame.now();
        int head = snake.peekFirst();
        float cx = (head % W) * cell + cell / 2.0F;
        float cy = (head / W) * cell + cell / 2.0F;
        for (int i = 0; i < 24; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            // Unlike pop sparks, this speed is not scaled by the cell size.
            float speed = 0.02F + random.nextFloat() * 0.07F;
            sparks.add(new Spark(
                    cx, cy, (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed,
                    now, 500, random.nextBoolean() ? 0xFFFF5252 : 0xFF9E9E9E, 1.5F, 0.0002F));
        }
        endRun();
    }

    /**
     * Enters OVER and clears pending turns. The score is submitted only while a run token is held,
     * and the token is cleared right after, so a second call does not submit again.
     */
    private void endRun() {
        state = State.OVER;
        overMs = ArcadeFrame.now();
        inputQueue.clear();
        if (runToken != 0) {
            awaitingServer = true;
            ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(cabinetPos, "snake", score, runToken));
            runToken = 0;
        }
    }

    /**
     * Used when the screen closes in the middle of a run: it tells the server the run is abandoned
     * and marks the game over without submitting a score.
     */
    private void forfeitIfRunning() {
        if (state == State.PLAYING && runToken != 0) {
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(cabinetPos, runToken));
            runToken = 0;
            state = State.OVER;
        }
    }

    /**
     * Forfeits any live run before handing over to the base class's method_25432.
     */
    @Override
    public void method_25432() {
        forfeitIfRunning();
        super.method_25432();
    }

    /**
     * Applies the server's verdict and rank, then schedules celebration sounds in sequence. d
     * tracks when the payout or accepted jingle ends so the rank fanfare follows it. For example,
     * a small payout plays notes at 0, 90 and 180 ms, a chime at 270, and the rank notes at 470,
     * 590 and 710 ms.
     */
    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
        // Replies are ignored unless the game is over and they name this cabinet and game.
        if (!payload.pos().equals(cabinetPos) || !"snake".equals(payload.game()) || state != State.OVER) {
            return;
        }
        long now = ArcadeFrame.now();
        awaitingServer = false;
        rejected = !payload.accepted();
        lastRank = payload.rank();
        payout = payload.payout();
        jackpotWon = payload.jackpotWon();
        payoutShownMs = now;
        long d = 0;
        if (jackpotWon > 0) {
            // The jackpot fanfare starts at 400 ms with notes 110 ms apart, so it overlaps the
            // payout jingle.
            float[] fanfare = {1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F, 2.0F, 2.0F};
            for (int i = 0; i < fanfare.length; i++) {
                queueSound(400 + i * 110L, class_3417.field_14793, fanfare[i], 0.9F);
            }
            flash(0xFFD54F, 500, 140);
        }
        if (payout > 0) {
            // A payout counts as big when it reaches the tickets of tier index 2, which requires
            // the tier list to have at least three entries.
            boolean big = payout >= ArcadeGame.SNAKE.tiers().get(2).tickets();
            float[] notes = big
                    ? new float[]{1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F, 2.0F}
                    : new float[]{1.26F, 1.5F, 2.0F};
            for (int i = 0; i < notes.length; i++) {
                queueSound(i * 90L, class_3417.field_14622, notes[i], 0.75F);
                queueSound(i * 90L + 45, class_3417.field_14725, notes[i], 0.4F);
            }
            d = notes.length * 90L;
            queueSound(d, class_3417.field_14793, 2.0F, 0.8F);
            // Confetti lasts 1200 ms, or 2200 ms for a big payout, plus 2500 ms when a jackpot was
            // won.
            confettiUntilMs = now + (big ? 2200 : 1200) + (jackpotWon > 0 ? 2500 : 0);
            flash(0x2EE87A, 300, 90);
            d += 200;
        } else if (payload.accepted()) {
            queueSound(0, class_3417.field_18310, 0.8F, 0.5F);
            d = 250;
        }
        // A rank of 0 or more means the score entered the table.
        if (lastRank >= 0) {
            queueSound(d, class_3417.field_14793, 1.2F, 0.7F);
            queueSound(d + 120, class_3417.field_14793, 1.6F, 0.7F);
            queueSound(d + 240, class_3417.field_14793, 2.0F, 0.7F);
        }
    }

    /**
     * Confetti pieces start just above the grid (y = -2) at random x across its width and drift
     * down; drawSparks lets pieces down to y = -4 show.
     */
    private void confetti(int count) {
        long now = ArcadeFrame.now();
        int gw = W * cell;
        for (int i = 0; i < count; i++) {
            int color = switch (random.nextInt(4)) {
                case 0 -> 0xFF2EE87A;
                case 1 -> 0xFFFFD54F;
                case 2 -> 0xFF3EF0FF;
                default -> 0xFFFF3EC8;
            };
            sparks.add(new Spark(
                    random.nextFloat() * gw, -2.0F,
                    (random.nextFloat() - 0.5F) * 0.03F,
                    0.02F + random.nextFloat() * 0.03F,
                    now, 1400, color, 1.5F + random.nextFloat(), 0.00004F));
        }
    }

    /**
     * Only the low 24 bits of the colour are kept; the alpha is worked out per frame in
     * extractRenderState, fading linearly to zero.
     */
    private void flash(int rgb, long durMs, int alpha) {
        flashStartMs = ArcadeFrame.now();
        flashColor = rgb & 0xFFFFFF;
        flashDurMs = durMs;
        flashAlpha = alpha;
    }

    /**
     * A new shake replaces any running one; extractRenderState scales its offset by the square of
     * the remaining time.
     */
    private void shake(long durMs, float amount) {
        shakeStartMs = ArcadeFrame.now();
        shakeDurMs = durMs;
        shakeAmt = amount;
    }

    /**
     * Plays at once through field_22787; this form takes a class_6880 and passes on its comp_349
     * value, while playUi takes the class_3414 directly.
     */
    private void playSound(class_6880<class_3414> sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(
                class_1109.method_4757(sound.comp_349(), pitch, volume));
    }

    private void playUi(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(
                class_1109.method_4757(sound, pitch, volume));
    }

    /**
     * Stores an absolute due time; update plays the sound on the first frame at or after it.
     */
    private void queueSound(long delayMs, class_6880<class_3414> sound, float pitch, float volume) {
        pendingSounds.add(new PendingSound(ArcadeFrame.now() + delayMs, sound, pitch, volume));
    }

    /**
     * Handles the keyboard: ESC goes to method_25419, Backspace opens the cabinet menu, arrows or
     * WASD steer or start, and Space or Enter start or restart. Handled keys return true; any
     * other key goes to the base class.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == 256) { // ESC
            method_25419();
            return true;
        }
        if (key == 259) { // Backspace
            field_22787.method_1507(new ArcadeMenuScreen(cabinetPos));
            return true;
        }
        int[] dir = switch (key) {
            case 265, 87 -> new int[]{0, -1}; // arriba / W
            case 264, 83 -> new int[]{0, 1}; // abajo / S
            case 263, 65 -> new int[]{-1, 0}; // izquierda / A
            case 262, 68 -> new int[]{1, 0}; // derecha / D
            default -> null;
        };
        if (dir != null) {
            // Before play, an arrow sets the starting direction unless it points back into the
            // body, then asks to start; requestStart ignores the call while already STARTING.
            if (state == State.READY || state == State.STARTING) {
                // La primera flecha fija la dirección inicial e inserta la ficha.
                if (dir[0] != -dirX || dir[1] != -dirY) {
                    dirX = dir[0];
                    dirY = dir[1];
                }
                requestStart();
            } else if (state == State.PLAYING) {
                // New turns are compared with the last queued turn, or with the current direction
                // when the queue is empty. So while moving right, pressing up and then left queues
                // both, but pressing left alone is refused as a reversal.
                int[] last = inputQueue.peekLast();
                int lx = last != null ? last[0] : dirX;
                int ly = last != null ? last[1] : dirY;
                boolean same = dir[0] == lx && dir[1] == ly;
                boolean reverse = dir[0] == -lx && dir[1] == -ly;
                // Turns are dropped once MAX_QUEUED_TURNS are waiting.
                if (!same && !reverse && inputQueue.size() < MAX_QUEUED_TURNS) {
                    inputQueue.addLast(dir);
                }
            }
            return true;
        }
        if (key == 32 || key == 257 || key == 335) { // espacio / Enter / Enter del teclado numérico
            if (state == State.OVER) {
                // Restart is accepted only after the grace period, so keys still held from play do
                // not restart at once.
                if (ArcadeFrame.now() - overMs >= RESTART_DELAY_MS) {
                    // resetGame puts the state back to READY, which requestStart needs in order to
                    // send a new start.
                    resetGame();
                    playSound(class_3417.field_15015, 1.2F, 0.4F);
                    requestStart();
                }
            } else if (state == State.READY) {
                requestStart();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean method_25421() {
        // Returning false leaves ESC to keyPressed, which closes through method_25419 (and so
        // method_25432 and the forfeit).
        return false; // ESC se maneja en keyPressed
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Called every frame. It first runs update, then draws in layers: cabinet, HUD, grid, snake
     * and apples, sparks, floating texts, flash and tier banner, then after g.nextStratum the
     * ready or game-over panel, CRT overlay, control panel and prize board. Everything after a
     * shake push sits inside the shaken matrix until the matching pop.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        update();
        long now = ArcadeFrame.now();
        // Progreso entre pasos de la lógica (serpiente fluida).
        float t = state == State.PLAYING
                ? Math.max(0f, Math.min(1f, (System.nanoTime() - lastStepNs) / (float) intervalNs))
                : 1f;
        int gw = W * cell;
        int gh = H * cell;
        int x1 = gx0 + gw;
        int y1 = gy0 + gh;
        int sTop = gy0 - HUD_H;

        boolean shaking = shakeStartMs >= 0 && now - shakeStartMs < shakeDurMs;
        if (shaking) {
            // The shake offset fades with the square of the remaining time; halfway through it is
            // a quarter of shakeAmt.
            float p = 1.0F - (float) (now - shakeStartMs) / shakeDurMs;
            float amt = shakeAmt * p * p;
            g.pose().pushMatrix();
            g.pose().translate(
                    (random.nextFloat() - 0.5F) * 2 * amt,
                    (random.nextFloat() - 0.5F) * 2 * amt);
        }

        ArcadeFrame.drawCabinet(g, field_22793, gx0, sTop, x1, y1, field_22785.getString(), PANEL_H);
        drawHud(g, sTop, now);
        drawGrid(g);
        drawSmooth(g, t, now);
        drawSparks(g, now);
        drawFloats(g, now);
        if (flashStartMs >= 0) {
            long dt = now - flashStartMs;
            if (dt < flashDurMs) {
                // The flash overlay fades linearly from flashAlpha to 0 over flashDurMs.
                int alpha = (int) (flashAlpha * (1.0F - (float) dt / flashDurMs));
                g.fill(gx0, gy0, x1, y1, ArcadeFrame.withAlpha(flashColor, alpha));
            }
        }
        drawTierBanner(g, now);
        g.nextStratum();
        if (state == State.READY || state == State.STARTING) {
            drawReadyPanel(g, now);
        } else if (state == State.OVER) {
            drawGameOverPanel(g, now);
        }
        ArcadeFrame.drawCrt(g, gx0, sTop, x1, y1);
        drawControlPanel(g, y1 + 6, now);
        if (boardX >= 0) {
            // While READY or STARTING the prize board gets -1 instead of the score; the board's
            // height is returned and used to place the wallet beneath it.
            int bh = ArcadeFrame.drawPrizeBoard(g, field_22793, boardX, sTop - 4, BOARD_W,
                    state == State.READY || state == State.STARTING ? -1 : score,
                    ClientArcadeState.freePlay());
            ArcadeFrame.drawWallet(g, field_22793, boardX + 12, sTop + bh + 4, BOARD_W - 24,
                    ClientArcadeState.emeralds(), ClientArcadeState.freePlay());
        }
        if (shaking) {
            g.pose().popMatrix();
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // === HUD / grilla ===

    private void drawHud(GuiGraphicsExtractor g, int sTop, long now) {
        // The score strip is drawn above the grid, from sTop down to gy0.
        int x1 = gx0 + W * cell;
        g.fillGradient(gx0, sTop, x1, gy0, 0xFF0A1410, 0xFF050A08);
        g.fill(gx0, gy0 - 1, x1, gy0, 0x5039FF6A);
        String scoreText = class_2561.method_43469("minigamesarcade.snake.score", score).getString();
        // The displayed best is at least the current score, so it rises live during a record run.
        int best = Math.max(ClientArcadeState.best(cabinetPos), score);
        String bestText = class_2561.method_43469("minigamesarcade.snake.best", best).getString();
        ArcadeFrame.glowText(g, field_22793, scoreText, gx0 + 3, sTop + 2, 0xFF7CFF5A, 0x30);
        g.text(field_22793, bestText, x1 - 3 - field_22793.method_1727(bestText), sTop + 2, 0xFFFFD54F, true);

        // The combo label shows while combo is 2 or more, a pop has set comboShownMs, and less
        // than 2500 ms have passed since the last apple.
        if (combo >= 2 && comboShownMs >= 0 && now - lastEatMs < 2500) {
            float age = (now - comboShownMs) / 1000.0F;
            // The label starts at 1.5 times its size and settles to 1 within 0.2 s.
            float pop = 1.0F + Math.max(0.0F, 0.5F - age * 2.5F);
            float left = 1.0F - Math.min(1.0F, (now - lastEatMs) / 2500.0F);
            // Full opacity until half the 2500 ms has passed, then a linear fade; the bar under
            // the label shrinks from 40 pixels to 0 over the same time.
            int alpha = (int) (255 * Math.min(1.0F, left * 2.0F));
            if (alpha > 0x10) {
                int col = ArcadeFrame.withAlpha(ArcadeFrame.rainbow(now, 0), alpha);
                ArcadeFrame.scaledText(g, field_22793, "COMBO x" + combo, (gx0 + x1) / 2.0F,
                        sTop + 2 + (1.0F - pop) * 4, 0.8F * pop, col, true);
                int bw = (int) (40 * left);
                int cx = (gx0 + x1) / 2;
                g.fill(cx - bw / 2, gy0 - 2, cx + bw / 2, gy0 - 1, ArcadeFrame.withAlpha(col, alpha));
            }
        }
    }

    /**
     * Fills each cell in a two-tone checkerboard and puts a faint dot at every inner grid corner.
     */
    private void drawGrid(GuiGraphicsExtractor g) {
        int c = cell;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int px = gx0 + x * c;
                int py = gy0 + y * c;
                g.fill(px, py, px + c, py + c, ((x + y) & 1) == 0 ? 0xFF07130B : 0xFF050D08);
                if (x > 0 && y > 0) {
                    g.fill(px, py, px + 1, py + 1, 0x1839FF6A);
                }
            }
        }
    }

    // === zona sub-píxel ===

    private float cellCx(int c) {
        // Centre of a cell in SUB-scaled units; for example cell 8 and index 145 (x 5) give 5.5 *
        // 8 * 4 = 176.
        return ((c % W) + 0.5F) * cell * SUB;
    }

    private float cellCy(int c) {
        return ((c / W) + 0.5F) * cell * SUB;
    }

    /**
     * Clips to the grid, then translates to gx0/gy0 and scales by 1/SUB, so coordinates given in
     * SUB units place shapes at quarter-pixel precision. Apples are drawn first so the snake
     * covers them.
     */
    private void drawSmooth(GuiGraphicsExtractor g, float t, long now) {
        g.enableScissor(gx0, gy0, gx0 + W * cell, gy0 + H * cell);
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        g.pose().scale(1.0F / SUB, 1.0F / SUB);
        drawApples(g, now);
        drawSnake(g, t, now);
        g.pose().popMatrix();
        g.disableScissor();
    }

    private void drawApples(GuiGraphicsExtractor g, long now) {
        float cs = cell * SUB;
        // The eaten apple shrinks to 30 % of its size over eatenDurMs and is then cleared.
        if (eatenApple >= 0) {
            float p = (float) (now - eatenAtMs) / eatenDurMs;
            if (p < 1.0F) {
                drawAppleAt(g, cellCx(eatenApple), cellCy(eatenApple),
                        cs * 0.36F * (1.0F - p * 0.7F), eatenGold, now, false);
            } else {
                eatenApple = -1;
            }
        }
        // No apple is drawn once the board is full.
        if (apple < 0) {
            return;
        }
        float spawn = Math.min(1.0F, (now - appleSpawnMs) / 180.0F);
        // The pop-in over 180 ms overshoots a little, peaking near 1.07 around 70 % of the way,
        // before settling at 1.
        float pop = spawn < 1.0F
                ? (float) Math.sin(spawn * Math.PI * 0.5)
                * (1.0F + 0.25F * (float) Math.sin(spawn * Math.PI))
                : 1.0F;
        // Once in place the apple pulses by 7 % and bobs by 6 % of a cell.
        float pulse = 1.0F + 0.07F * (float) Math.sin(now / 170.0);
        float bob = (float) Math.sin(now / 260.0) * cs * 0.06F;
        float cx = cellCx(apple);
        float cy = cellCy(apple) + bob;
        drawAppleAt(g, cx, cy, cs * 0.36F * pulse * pop, appleGold, now, true);
    }

    /**
     * Manzana (roja/dorada) con brillo: glow, cuerpo + sombra, highlight,
     * tallo y hoja. La dorada gira sus chispitas.
     */
    private void drawAppleAt(GuiGraphicsExtractor g, float cx, float cy, float r, boolean gold, long now, boolean glow) {
        // Radii of half a unit or less draw nothing, which also covers the end of the shrink.
        if (r <= 0.5F) {
            return;
        }
        int body = gold ? 0xFFFFC107 : 0xFFE53935;
        int dark = gold ? 0xFFC88A00 : 0xFF9A1414;
        int glowRgb = gold ? 0xFFD54F : 0xFF3B3B;
        if (glow) {
            float gp = 0.5F + 0.5F * (float) Math.sin(now / 200.0);
            ArcadeFrame.disc(g, cx, cy, r * 2.1F, ArcadeFrame.withAlpha(glowRgb, (int) (10 + 12 * gp)));
            ArcadeFrame.disc(g, cx, cy, r * 1.6F, ArcadeFrame.withAlpha(glowRgb, (int) (16 + 18 * gp)));
        }
        // A darker disc offset down-right under the slightly smaller body disc gives the apple a
        // shaded edge.
        ArcadeFrame.disc(g, cx + r * 0.08F, cy + r * 0.12F, r, dark);
        ArcadeFrame.disc(g, cx - r * 0.06F, cy - r * 0.04F, r * 0.88F, body);
        ArcadeFrame.disc(g, cx - r * 0.40F, cy - r * 0.38F, r * 0.24F, 0xD0FFFFFF);
        // Tallo y hoja.
        g.fill(Math.round(cx - r * 0.06F), Math.round(cy - r * 1.25F),
                Math.round(cx + r * 0.10F), Math.round(cy - r * 0.70F), 0xFF6D4C41);
        ArcadeFrame.disc(g, cx + r * 0.38F, cy - r * 1.05F, r * 0.26F, 0xFF43A047);
        if (gold && glow) {
            for (int k = 0; k < 3; k++) {
                // Three sparkles 2.094 radians (120 degrees) apart circle the gold apple, each
                // twinkling in size and opacity.
                double ang = now / 650.0 + k * 2.094;
                float tw = 0.5F + 0.5F * (float) Math.sin(now / 110.0 + k * 1.7);
                float sx = cx + (float) Math.cos(ang) * r * 1.75F;
                float sy = cy + (float) Math.sin(ang) * r * 1.75F;
                float s = r * 0.55F * tw;
                int col = ArcadeFrame.withAlpha(0xFFF9C4, (int) (120 + 135 * tw));
                g.fill(Math.round(sx - s), Math.round(sy - 1), Math.round(sx + s), Math.round(sy + 1), col);
                g.fill(Math.round(sx - 1), Math.round(sy - s), Math.round(sx + 1), Math.round(sy + s), col);
            }
        }
    }

    /**
     * Serpiente suave: tramos por segmento con radio interpolado (ancha en
     * la cabeza, fina hacia la cola), blend de color y cara con
     * ojos+pupila+lengua que mira hacia donde va.
     */
    private void drawSnake(GuiGraphicsExtractor g, float t, long now) {
        // Takes a snapshot of the deque as an array for indexed access.
        Integer[] cells = snake.toArray(new Integer[0]);
        int n = cells.length;
        if (n == 0) {
            return;
        }
        float cs = cell * SUB;
        // Only a losing game greys the snake out; a perfect run keeps its colours.
        boolean dead = state == State.OVER && !perfect;

        // One extra slot holds the interpolated tail vertex.
        float[] px = new float[n + 1];
        float[] py = new float[n + 1];
        int m = 0;
        // Cabeza interpolada y luego los vértices reales del cuerpo.
        if (n >= 2) {
            // The head vertex glides from the second cell toward the head cell by t, while the
            // other vertices stay on cell centres.
            px[m] = lerp(cellCx(cells[1]), cellCx(cells[0]), t);
            py[m] = lerp(cellCy(cells[1]), cellCy(cells[0]), t);
        } else {
            px[m] = cellCx(cells[0]);
            py[m] = cellCy(cells[0]);
        }
        m++;
        for (int i = 1; i < n; i++) {
            px[m] = cellCx(cells[i]);
            py[m] = cellCy(cells[i]);
            m++;
        }
        // Cola interpolada solo si el último paso no hizo crecer la serpiente.
        if (oldTail >= 0 && t < 1.0F && state == State.PLAYING) {
            px[m] = lerp(cellCx(oldTail), cellCx(cells[n - 1]), t);
            py[m] = lerp(cellCy(oldTail), cellCy(cells[n - 1]), t);
            m++;
        }

        // acc holds the length of the path up to each vertex; segments run along one axis, so the
        // Manhattan sum is the true length. total is at least 1 to keep the division defined.
        float[] acc = new float[m];
        for (int i = 1; i < m; i++) {
            acc[i] = acc[i - 1] + Math.abs(px[i] - px[i - 1]) + Math.abs(py[i] - py[i - 1]);
        }
        float total = Math.max(1.0F, acc[m - 1]);
        int headCol = dead ? 0xFFBDBDBD : 0xFFB6FF7A;
        int tailCol = dead ? 0xFF3A3A3A : 0xFF127036;
        // The body tapers from 0.40 of a cell at the head to 0.26 at the tail.
        float rMax = cs * 0.40F;
        float rMin = cs * 0.26F;

        // Sombra por segmento y luego relleno en trozos con radio y color interpolados.
        for (int i = 0; i + 1 < m; i++) {
            // The shadow is offset by 4 and 6 SUB units (1 and 1.5 pixels) and is 2 units wider
            // than the body.
            float r = lerp(rMax, rMin, acc[i] / total) + 2.0F;
            leg(g, px[i] + 4.0F, py[i] + 6.0F, px[i + 1] + 4.0F, py[i + 1] + 6.0F, r, 0x50000000);
        }
        // Each segment is cut into pieces no longer than half a cell so radius and colour taper
        // inside it; with cell 8 a one-cell segment (32 units) becomes 2 pieces.
        float chunk = cs * 0.50F;
        for (int i = 0; i + 1 < m; i++) {
            float len = acc[i + 1] - acc[i];
            int pieces = Math.max(1, (int) Math.ceil(len / chunk));
            for (int k = 0; k < pieces; k++) {
                float f0 = (float) k / pieces;
                float f1 = (float) (k + 1) / pieces;
                float ax = lerp(px[i], px[i + 1], f0);
                float ay = lerp(py[i], py[i + 1], f0);
                float bx = lerp(px[i], px[i + 1], f1);
                float by = lerp(py[i], py[i + 1], f1);
                // Each piece's radius and colour come from its midpoint's fraction of the whole
                // body length.
                float s = (acc[i] + len * (f0 + f1) * 0.5F) / total;
                float r = lerp(rMax, rMin, s);
                int col = ArcadeFrame.lerpColor(headCol, tailCol, s);
                leg(g, ax, ay, bx, by, r, col);
                // Brillo del lomo.
                int hi = ArcadeFrame.withAlpha(0xFFFFFF, dead ? 24 : 56);
                // The highlight stripe sits above horizontal pieces and to the left of vertical
                // ones, between 0.72 and 0.38 of the radius from the axis.
                if (Math.abs(by - ay) < 0.01F) {
                    g.fill(Math.round(Math.min(ax, bx)), Math.round(ay - r * 0.72F),
                            Math.round(Math.max(ax, bx)), Math.round(ay - r * 0.38F), hi);
                } else {
                    g.fill(Math.round(ax - r * 0.72F), Math.round(Math.min(ay, by)),
                            Math.round(ax - r * 0.38F), Math.round(Math.max(ay, by)), hi);
                }
            }
        }
        // Discos en las esquinas reales y en la cola para redondear las uniones.
        for (int i = 1; i < m; i++) {
            boolean last = i == m - 1;
            // A vertex is a corner when the incoming and outgoing segments run on different axes;
            // discs there and at the tail round off the square ends of the legs.
            boolean corner = !last
                    && (px[i - 1] == px[i]) != (px[i] == px[i + 1]);
            if (corner || last) {
                float s = acc[i] / total;
                ArcadeFrame.disc(g, px[i], py[i], lerp(rMax, rMin, s),
                        ArcadeFrame.lerpColor(headCol, tailCol, s));
            }
        }
        // Anillos oscuros entre escamas.
        int ring = ArcadeFrame.withAlpha(0x000000, dead ? 48 : 64);
        for (int i = 1; i < n; i++) {
            // Each ring sits between a body cell and the one behind it and moves with t; for the
            // last cell the freed tail cell serves as the one behind, or the cell itself when
            // there is none.
            int prev = i < n - 1 ? cells[i + 1]
                    : (oldTail >= 0 && state == State.PLAYING ? oldTail : cells[i]);
            float sx = lerp(cellCx(prev), cellCx(cells[i]), t);
            float sy = lerp(cellCy(prev), cellCy(cells[i]), t);
            float sr = lerp(rMax, rMin, (float) i / n) * 0.8F;
            // Rings are drawn across the body: a vertical bar on horizontal stretches and a
            // horizontal bar on vertical ones.
            boolean horizontal = cellCy(prev) == cellCy(cells[i]);
            if (horizontal) {
                g.fill(Math.round(sx - 1), Math.round(sy - sr), Math.round(sx + 1), Math.round(sy + sr), ring);
            } else {
                g.fill(Math.round(sx - sr), Math.round(sy - 1), Math.round(sx + sr), Math.round(sy + 1), ring);
            }
        }

        // Cabeza y cara.
        float hx = px[0];
        float hy = py[0];
        int fdx = dirX;
        int fdy = dirY;
        if (n >= 2) {
            // The face looks along the last real move (neck to head), not along dirX/dirY, which
            // keyPressed can change before play starts.
            fdx = Integer.signum(cells[0] % W - cells[1] % W);
            fdy = Integer.signum(cells[0] / W - cells[1] / W);
        }
        // The head disc is larger than the widest body radius so it stands out.
        float rh = cs * 0.47F;
        ArcadeFrame.disc(g, hx + 4.0F, hy + 6.0F, rh + 2.0F, 0x50000000);
        ArcadeFrame.disc(g, hx, hy, rh, headCol);
        ArcadeFrame.disc(g, hx - rh * 0.30F, hy - rh * 0.35F, rh * 0.35F,
                ArcadeFrame.withAlpha(0xFFFFFF, dead ? 32 : 69));
        // Lengua por breves ratos.
        if (!dead && (now % 1400) < 170) {
            float tx0 = hx + fdx * rh * 0.9F;
            float ty0 = hy + fdy * rh * 0.9F;
            float tx1 = hx + fdx * (rh + cs * 0.28F);
            float ty1 = hy + fdy * (rh + cs * 0.28F);
            g.fill(Math.round(Math.min(tx0, tx1) - (fdx == 0 ? 1 : 0)),
                    Math.round(Math.min(ty0, ty1) - (fdy == 0 ? 1 : 0)),
                    Math.round(Math.max(tx0, tx1) + (fdx == 0 ? 1 : 0)),
                    Math.round(Math.max(ty0, ty1) + (fdy == 0 ? 1 : 0)), 0xFFFF4D6D);
        }
        // Ojos con pupila; cruces si está muerta.
        float side = rh * 0.48F;
        float fwd = rh * 0.30F;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // The eyes sit a little forward and to each side along the perpendicular (-fdy, fdx);
            // facing right they are at (hx + fwd, hy ± side).
            float ex = hx + fdx * fwd + (-fdy) * side * sgn;
            float ey = hy + fdy * fwd + fdx * side * sgn;
            if (dead) {
                float s = rh * 0.22F;
                int crossColor = 0xFF5D0000;
                // A dead eye is an X made of five small squares along each diagonal.
                for (int d = -2; d <= 2; d++) {
                    float o = d * s / 2;
                    g.fill(Math.round(ex + o - 1), Math.round(ey + o - 1),
                            Math.round(ex + o + 1), Math.round(ey + o + 1), crossColor);
                    g.fill(Math.round(ex + o - 1), Math.round(ey - o - 1),
                            Math.round(ex + o + 1), Math.round(ey - o + 1), crossColor);
                }
            } else {
                ArcadeFrame.disc(g, ex, ey, rh * 0.30F, 0xFFFFFFFF);
                ArcadeFrame.disc(g, ex + fdx * rh * 0.10F, ey + fdy * rh * 0.10F,
                        rh * 0.16F, 0xFF06210A);
                ArcadeFrame.disc(g, ex - rh * 0.06F, ey - rh * 0.08F, rh * 0.05F + 0.5F, 0xFFFFFFFF);
            }
        }
    }

    /** Tramo recto del cuerpo: rectángulo de radio r alrededor del eje del segmento. */
    private void leg(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float r, int color) {
        // A segment whose y values match within 0.01 is treated as horizontal; any other is drawn
        // as vertical from ax alone, so only axis-aligned segments come out right.
        if (Math.abs(by - ay) < 0.01F) {
            g.fill(Math.round(Math.min(ax, bx)), Math.round(ay - r),
                    Math.round(Math.max(ax, bx)), Math.round(ay + r), color);
        } else {
            g.fill(Math.round(ax - r), Math.round(Math.min(ay, by)),
                    Math.round(ax + r), Math.round(Math.max(ay, by)), color);
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Uses the same transform as drawSmooth but multiplies positions by SUB, so spark data stays
     * in grid pixels. Position is start + velocity * age + gravity * age², with age in
     * milliseconds. There is no scissor: sparks outside the grid are skipped but kept until they
     * expire.
     */
    private void drawSparks(GuiGraphicsExtractor g, long now) {
        int gw = W * cell;
        int gh = H * cell;
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        g.pose().scale(1.0F / SUB, 1.0F / SUB);
        var it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            long age = now - s.born();
            if (age > s.life()) {
                it.remove();
                continue;
            }
            float x = s.x() + s.vx() * age;
            // For example, a vy of 0.03 px/ms alone moves a spark 30 pixels in one second; gravity
            // adds an accelerating drop on top.
            float y = s.y() + s.vy() * age + s.gravity() * (float) age * age;
            // Confinadas a la grilla (los spawns de confeti arrancan arriba).
            if (x < 0 || y < -4 || x >= gw || y >= gh) {
                continue;
            }
            float life = 1.0F - (float) age / s.life();
            // Opacity stays full for the first 37.5 % of the life and then fades; size shrinks to
            // half by the end.
            int alpha = (int) (255 * Math.min(1.0F, life * 1.6F));
            float size = s.size() * SUB * (0.5F + 0.5F * life);
            float sx = x * SUB;
            float sy = y * SUB;
            g.fill(Math.round(sx - size / 2), Math.round(sy - size / 2),
                    Math.round(sx + size / 2), Math.round(sy + size / 2),
                    ArcadeFrame.withAlpha(s.color(), alpha));
        }
        g.pose().popMatrix();
        // Beyond 600 sparks the oldest at the front of the list are dropped.
        if (sparks.size() > 600) {
            sparks.subList(0, sparks.size() - 600).clear();
        }
    }

    /**
     * Each text lives 750 ms: it rises 14 pixels with an ease-out, fades as 1 - p², grows from 60
     * % to full size in the first 15 %, and is skipped once nearly invisible.
     */
    private void drawFloats(GuiGraphicsExtractor g, long now) {
        var it = floats.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            long age = now - f.born();
            if (age > 750) {
                it.remove();
                continue;
            }
            float p = age / 750.0F;
            int alpha = (int) (255 * (1.0F - p * p));
            if (alpha < 0x10) {
                continue;
            }
            float rise = 14.0F * (1 - (1 - p) * (1 - p));
            float scale = f.scale() * (p < 0.15F ? 0.6F + (p / 0.15F) * 0.4F : 1.0F);
            ArcadeFrame.scaledText(g, field_22793, f.text(),
                    gx0 + f.x(), gy0 + f.y() - rise, scale,
                    ArcadeFrame.withAlpha(f.color(), alpha), true);
        }
    }

    /**
     * Shows the tier banner from tierBannerMs for 1600 ms, fading in over 150 ms and out over the
     * last 300 ms, in a band one third of the way down the grid that opens as it fades in.
     */
    private void drawTierBanner(GuiGraphicsExtractor g, long now) {
        if (tierBannerMs < 0 || now < tierBannerMs) {
            return;
        }
        long age = now - tierBannerMs;
        if (age > 1600) {
            return;
        }
        float in = Math.min(1.0F, age / 150.0F);
        float out = age > 1300 ? 1.0F - (age - 1300) / 300.0F : 1.0F;
        int alpha = (int) (255 * in * out);
        int gw = W * cell;
        int cy = gy0 + H * cell / 3;
        int bandH = (int) (16 * in);
        g.fill(gx0, cy - bandH / 2, gx0 + gw, cy + bandH / 2, ArcadeFrame.withAlpha(0x000000, (int) (160 * out)));
        int edge = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0) : 0xFFFFD54F;
        g.fill(gx0, cy - bandH / 2, gx0 + gw, cy - bandH / 2 + 1, ArcadeFrame.withAlpha(edge, alpha));
        g.fill(gx0, cy + bandH / 2 - 1, gx0 + gw, cy + bandH / 2, ArcadeFrame.withAlpha(edge, alpha));
        if (alpha > 0x10) {
            // The text starts 15 % larger and settles, with a slight continuous wobble.
            float scale = 0.9F + 0.15F * (1.0F - in) + 0.04F * (float) Math.sin(age / 60.0);
            int col = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0.3F) : 0xFFFFD54F;
            ArcadeFrame.scaledText(g, field_22793, tierBanner, gx0 + gw / 2.0F, cy - 4.0F * scale,
                    scale, ArcadeFrame.withAlpha(col, alpha), true);
        }
    }

    // === overlays ===

    private void drawReadyPanel(GuiGraphicsExtractor g, long now) {
        // The panel covers the grid with a translucent box; STARTING shows animated insert text,
        // while READY shows the coin slot, the blinking start prompt and any status message.
        int gw = W * cell;
        int gh = H * cell;
        int cx = gx0 + gw / 2;
        g.fill(gx0 + 6, gy0 + 4, gx0 + gw - 6, gy0 + gh - 4, 0xB8000000);
        g.outline(gx0 + 6, gy0 + 4, gw - 12, gh - 8, 0x6039FF6A);
        boolean free = ClientArcadeState.freePlay();
        boolean canPlay = ClientArcadeState.canPlay(ArcadeGame.SNAKE);
        int y = gy0 + 10;

        if (state == State.STARTING) {
            // The dot count cycles 0 to 3 every second.
            int dots = (int) ((now / 250) % 4);
            ArcadeFrame.glowTextCentered(g, field_22793,
                    class_2561.method_43471(free ? "minigamesarcade.coin.starting_free" : "minigamesarcade.coin.inserting").getString() + ".".repeat(dots),
                    cx, y, 0xFF39FF6A, 0x40);
            // The emerald icon drops 8 pixels every 600 ms to suggest a coin going in.
            float p = (((now - startRequestedMs)) % 600) / 600.0F;
            ArcadeFrame.emeraldIcon(g, cx - 6, y + 12 + p * 8, 12);
            ArcadeFrame.drawCoinSlot(g, field_22793, cx, y + 24, true, free, true, ArcadeGame.SNAKE.cost());
        } else {
            ArcadeFrame.drawCoinSlot(g, field_22793, cx, y, canPlay, free, false, ArcadeGame.SNAKE.cost());
            float bob = (float) Math.sin(now / 250.0) * 2;
            if (canPlay && !free) {
                ArcadeFrame.emeraldIcon(g, cx + 18, y + 6 + bob, 12);
            }
            int py = y + 24;
            if (canPlay && (now / 450) % 2 == 0) {
                g.centeredText(field_22793, class_2561.method_43471("minigamesarcade.snake.start").getString(), cx, py, 0xFF7CFF5A);
            }
            // readyMessage takes priority; with no message, a player who cannot pay still sees the
            // coin-need line.
            if (!readyMessage.isEmpty() || !canPlay) {
                String msg = !readyMessage.isEmpty() ? readyMessage
                        : class_2561.method_43469("minigamesarcade.coin.need", ArcadeGame.SNAKE.cost()).getString();
                g.centeredText(field_22793, msg, cx, py + 10, readyMessageBad || !canPlay ? 0xFFFFB74D : 0xFFE6ECFE);
            }
        }

        int ty = gy0 + gh - 58;
        // Without the side board, the tiers appear as one line of minScore:tickets pairs separated
        // by two spaces.
        if (boardX < 0) {
            StringBuilder sb = new StringBuilder();
            for (ArcadeEconomy.Tier tier : ArcadeGame.SNAKE.tiers()) {
                if (!sb.isEmpty()) {
                    sb.append("  ");
                }
                sb.append(tier.minScore()).append(":").append(tier.tickets());
            }
            g.pose().pushMatrix();
            g.pose().translate(cx, ty - 8);
            g.pose().scale(0.75F, 0.75F);
            String line = class_2561.method_43469("minigamesarcade.prize.compact", sb.toString()).getString();
            g.text(field_22793, line, -field_22793.method_1727(line) / 2, 0, 0xFFFFD54F, true);
            g.pose().popMatrix();
        }
        ArcadeFrame.glowTextCentered(g, field_22793,
                class_2561.method_43471("minigamesarcade.menu.top").getString(), cx, ty, 0xFFFFD54F, 0x30);
        // Passing -1 draws the table with no row highlighted.
        drawScoresCompact(g, cx, ty + 11, -1);
    }

    /**
     * Fades in over 220 ms, then shows the title (rainbow for a perfect run), score and best, the
     * server result, any jackpot and rank, the score table, and a blinking restart prompt.
     */
    private void drawGameOverPanel(GuiGraphicsExtractor g, long now) {
        int gw = W * cell;
        int gh = H * cell;
        int cx = gx0 + gw / 2;
        long age = now - overMs;
        float in = Math.min(1.0F, age / 220.0F);
        int top = gy0 + 3;
        g.fill(gx0 + 5, top, gx0 + gw - 5, gy0 + gh - 3, ArcadeFrame.withAlpha(0x000000, (int) (200 * in)));
        g.outline(gx0 + 5, top, gw - 10, gh - 6,
                ArcadeFrame.withAlpha(perfect ? 0xFFFFD54F : 0xFFFF5252, (int) (0x90 * in)));
        String title = class_2561.method_43471(perfect ? "minigamesarcade.snake.perfect" : "minigamesarcade.snake.game_over").getString();
        float tp = 1.5F + 0.6F * (1.0F - in) + 0.05F * (float) Math.sin(now / 160.0);
        int titleCol = perfect ? ArcadeFrame.rainbow(now, 0) : ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFF9E9E, 0.5F + 0.5F * (float) Math.sin(now / 200.0));
        ArcadeFrame.scaledText(g, field_22793, title, cx, top + 4, tp, titleCol, true);

        int best = Math.max(ClientArcadeState.best(cabinetPos), score);
        String line = class_2561.method_43469("minigamesarcade.snake.final", score).getString()
                + "   " + class_2561.method_43469("minigamesarcade.snake.best", best).getString();
        g.centeredText(field_22793, line, cx, top + 19, 0xFFE6ECFE);

        int py = top + 31;
        // Only one result line shows, in order: waiting, rejected, prize, no prize; with payout
        // still -1 and no reply pending, the line stays empty.
        if (awaitingServer) {
            int dots = (int) ((now / 250) % 4);
            g.centeredText(field_22793,
                    class_2561.method_43471("minigamesarcade.prize.counting").getString() + ".".repeat(dots),
                    cx, py, 0xFF8A93A8);
        } else if (rejected) {
            g.centeredText(field_22793, class_2561.method_43471("minigamesarcade.prize.rejected").getString(), cx, py, 0xFFFF8A80);
        } else if (payout > 0) {
            float pa = (now - payoutShownMs) / 1000.0F;
            float scale = 1.0F + Math.max(0.0F, 0.6F - pa * 2.0F) + 0.06F * (float) Math.sin(now / 120.0);
            // The jackpot wording applies when the payout reaches the last tier's tickets.
            boolean jackpot = payout >= ArcadeGame.SNAKE.tiers().get(ArcadeGame.SNAKE.tiers().size() - 1).tickets();
            String text = class_2561.method_43469(jackpot
                    ? "minigamesarcade.prize.won_jackpot" : "minigamesarcade.prize.won", payout).getString();
            int col = jackpot ? ArcadeFrame.rainbow(now, 0) : (now / 160) % 2 == 0 ? 0xFF39FF6A : 0xFFFFD54F;
            float tw = field_22793.method_1727(text) * scale;
            // The text is shifted 7 pixels right so the prize icon fits on its left, placed from
            // the scaled text width.
            ArcadeFrame.scaledText(g, field_22793, text, cx + 7, py - 1, scale, col, true);
            ArcadeFrame.prizeIcon(g, cx + 7 - tw / 2.0F - 15.0F, py - 4 + (float) Math.sin(now / 150.0) * 1.5F, 14);
        } else if (payout == 0) {
            ArcadeEconomy.Tier first = ArcadeGame.SNAKE.tiers().get(0);
            g.centeredText(field_22793,
                    class_2561.method_43469("minigamesarcade.prize.none", first.minScore()).getString(),
                    cx, py, 0xFFFFB74D);
        }

        int ry = py + 12;
        if (!awaitingServer && jackpotWon > 0) {
            float pulse = 1.0F + 0.08F * (float) Math.sin(now / 90.0);
            ArcadeFrame.scaledText(g, field_22793,
                    class_2561.method_43469("minigamesarcade.jackpot.you_won", jackpotWon).getString(),
                    cx, ry, pulse, ArcadeFrame.rainbow(now, 0.2F), true);
            ry += 11;
        }
        if (!awaitingServer && lastRank >= 0) {
            int c = (now / 200) % 2 == 0 ? 0xFFFFD54F : 0xFFFF3EC8;
            // The rank is shown 1-based.
            g.centeredText(field_22793, class_2561.method_43469("minigamesarcade.snake.new_high", lastRank + 1).getString(), cx, ry, c);
        }
        drawScoresCompact(g, cx, ry + 12, lastRank);

        // The restart prompt appears only after the same grace period that keyPressed enforces.
        if (age >= RESTART_DELAY_MS && (now / 450) % 2 == 0) {
            boolean free = ClientArcadeState.freePlay();
            String key = free ? "minigamesarcade.snake.restart_free"
                    : ClientArcadeState.canPlay(ArcadeGame.SNAKE) ? "minigamesarcade.snake.restart"
                    : "minigamesarcade.snake.restart_need";
            g.centeredText(field_22793,
                    class_2561.method_43469(key, ArcadeGame.SNAKE.cost()).getString(),
                    cx, gy0 + gh - 13, ClientArcadeState.canPlay(ArcadeGame.SNAKE) ? 0xFF7CFF5A : 0xFFFFB74D);
        }
    }

    // === panel de control ===

    private void drawControlPanel(GuiGraphicsExtractor g, int pTop, long now) {
        // Draws the progress bar toward the next prize tier, or a full rainbow bar once the last
        // tier is reached, plus the emerald count or FREE on the right.
        int x0 = gx0;
        int x1 = gx0 + W * cell;
        boolean free = ClientArcadeState.freePlay();
        int barRight = x1 - 40;

        int reached = ArcadeGame.SNAKE.tierIndex(score);
        ArcadeEconomy.Tier next = ArcadeGame.SNAKE.nextTier(score);
        String label;
        int labelCol;
        float fill;
        if (next == null) {
            label = class_2561.method_43469("minigamesarcade.prize.max",
                    ArcadeGame.SNAKE.tiers().get(ArcadeGame.SNAKE.tiers().size() - 1).tickets()).getString();
            labelCol = ArcadeFrame.rainbow(now, 0);
            fill = 1.0F;
        } else {
            label = class_2561.method_43469("minigamesarcade.prize.next", next.minScore(), next.tickets()).getString();
            labelCol = reached >= 0 ? 0xFF39FF6A : 0xFFE6ECFE;
            int from = ArcadeGame.SNAKE.reachedThreshold(score);
            // The bar fills from the threshold already reached to the next tier's minimum, clamped
            // to 0..1; for example, with a reached threshold of 50 and a next tier at 100, a score
            // of 80 fills 0.6.
            fill = Math.max(0.0F, Math.min(1.0F, (float) (score - from) / (next.minScore() - from)));
        }
        g.pose().pushMatrix();
        g.pose().translate(x0 + 2, pTop + 3);
        g.pose().scale(0.75F, 0.75F);
        g.text(field_22793, label, 0, 0, labelCol, true);
        g.pose().popMatrix();
        if (next != null) {
            ArcadeFrame.prizeIcon(g, x0 + 3 + field_22793.method_1727(label) * 0.75F, pTop + 1, 9);
        }

        int by0 = pTop + 12;
        int by1 = pTop + 18;
        g.fill(x0 + 2, by0, barRight, by1, 0xFF0A0A10);
        g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFF3A3A50);
        int fw = (int) ((barRight - x0 - 4) * fill);
        if (fw > 0) {
            int c0 = next == null ? ArcadeFrame.rainbow(now, 0) : 0xFF2EE87A;
            int c1 = next == null ? ArcadeFrame.rainbow(now, 0.5F) : 0xFF0E8A45;
            g.fillGradient(x0 + 2, by0, x0 + 2 + fw, by1, c0, c1);
            // A 4-pixel shine moves across the filled part at one pixel per 6 ms, starting 10
            // pixels before it and ending 10 past it.
            int shine = (int) ((now / 6) % (fw + 20)) - 10;
            if (shine > 0 && shine < fw) {
                g.fill(x0 + 2 + shine, by0, x0 + 2 + Math.min(fw, shine + 4), by1, 0x50FFFFFF);
            }
        }
        // Cerca del próximo tier, el borde de la barra parpadea.
        if (next != null && fill > 0.85F && state == State.PLAYING && (now / 150) % 2 == 0) {
            g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFFFFB74D);
        }

        ArcadeFrame.emeraldIcon(g, x1 - 36, pTop + 3, 14);
        if (free) {
            g.pose().pushMatrix();
            g.pose().translate(x1 - 21, pTop + 7);
            g.pose().scale(0.75F, 0.75F);
            g.text(field_22793, "FREE", 0, 0, ArcadeFrame.rainbow(now, 0), true);
            g.pose().popMatrix();
        } else {
            int count = ClientArcadeState.emeralds();
            g.text(field_22793, "x" + count, x1 - 21, pTop + 6, count > 0 ? 0xFF39FF6A : 0xFFFFB74D, true);
        }
    }

    /**
     * Draws this cabinet's snake score table at 75 % scale, centred at (cx, y), highlighting the
     * given row or none when -1.
     */
    private void drawScoresCompact(GuiGraphicsExtractor g, int cx, int y, int highlight) {
        List<ScoreEntry> scores = ClientArcadeState.snakeScores(cabinetPos);
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(0.75F, 0.75F);
        ArcadeFrame.drawScoreTable(g, field_22793, scores, 0, 0, highlight);
        g.pose().popMatrix();
    }
}
