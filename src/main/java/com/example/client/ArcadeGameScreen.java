/*
 * Runs a client-side arcade cabinet screen through a four-state cycle: READY, STARTING, PLAYING,
 * OVER. A start input sends a start request to the server and waits in STARTING. onRunStarted then
 * accepts or refuses it, or update gives up after four seconds. While PLAYING, each frame runs the
 * subclass tick and then checks prize tiers; finishRun sends the score with the run token, and
 * closing mid run sends a forfeit instead. Each frame, extractRenderState first plays due queued
 * sounds and advances state, then paints the cabinet, HUD, clipped field, effects, state panel,
 * control panel and optional prize board. Subclasses size, draw and drive the field, while shared
 * effects live in lists and timestamps that this class ages and prunes.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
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
 * Shared chrome and loop for every cabinet game.
 *
 * <p>A game subclass owns four things: how big its field is, how input
 * drives it, what one tick does, and how the field gets painted.
 * Everything else (coins, the server handshake, scoring, the juice, the
 * cabinet) lives here.</p>
 */
@Environment(EnvType.CLIENT)
public abstract class ArcadeGameScreen extends CompatScreen implements ArcadeRunScreen {
    /**
     * Layout sizes in GUI units: HUD_H is the strip between the marquee and the field (gy0 sits
     * HUD_H below its top), PANEL_H is the control panel under the field, and BOARD_W is the side
     * prize board.
     */
    protected static final int HUD_H = 11;
    protected static final int PANEL_H = 26;
    protected static final int BOARD_W = 98;

    /**
     * If no matching start reply arrives within this window, update drops STARTING back to READY
     * with a no-response message.
     */
    private static final long START_TIMEOUT_MS = 4000L;
    /** Pause after a game over before a restart input counts. */
    private static final long RESTART_DELAY_MS = 700L;

    /**
     * READY waits for a coin input, STARTING waits on the server, PLAYING ticks the game, OVER
     * shows the result until a restart.
     */
    @Environment(EnvType.CLIENT)
    protected enum State { READY, STARTING, PLAYING, OVER }

    /**
     * Position is field-local and velocity is per millisecond; the drawn y adds gravity times age
     * squared. With vy 0.03 and gravity 0.00004, after 1000 ms the spark has fallen 30 + 40 = 70
     * units.
     */
    @Environment(EnvType.CLIENT)
    protected record Spark(float x, float y, float vx, float vy, long born, long life,
                           int color, float size, float gravity) {}

    /**
     * Position is field-local; drawFloats ages each label out after 800 ms while lifting it up to
     * 14 units.
     */
    @Environment(EnvType.CLIENT)
    protected record FloatText(float x, float y, long born, String text, int color, float scale) {}

    /**
     * Incoming start and score payloads count only when both cabinetPos and the game id match
     * these.
     */
    protected final class_2338 cabinetPos;
    protected final ArcadeGame game;
    protected final Random random = new Random();

    /**
     * playStartMs stays zero until the first accepted run, which the layout method uses to reset
     * the game only before any run has begun.
     */
    protected State state = State.READY;
    protected int score;
    protected boolean perfect;
    protected long playStartMs;
    /**
     * Time of the game over; restart input and the over panel's fade-in are measured from it.
     */
    protected long overMs;

    /** The run this screen started, so a close can forfeit it. */
    private long runToken;
    /**
     * When the start request went out; used for the STARTING timeout and the looping coin-drop
     * animation.
     */
    private long startRequestedMs;
    /**
     * Empty means no message; the ready panel prefers this text over the default need-coins line.
     */
    private String readyMessage = "";
    /**
     * Picks the orange warning color for readyMessage.
     */
    private boolean readyMessageBad;

    /**
     * Sparks are drawn inside the field clip and capped at the newest 600; floats are drawn
     * unclipped.
     */
    protected final List<Spark> sparks = new ArrayList<>();
    protected final List<FloatText> floats = new ArrayList<>();

    /** Sounds staged to play after a delay. */
    @Environment(EnvType.CLIENT)
    private record PendingSound(long at, class_3414 sound, float pitch, float volume) {}
    /**
     * Drained by update every frame, so a queued sound plays on the first frame at or after its
     * due time.
     */
    private final List<PendingSound> pendingSounds = new ArrayList<>();

    /**
     * A start time of -1 means the effect has never fired; durations and peak alpha are
     * overwritten by each flash or shake call.
     */
    private long flashStartMs = -1L;
    private long flashDurMs = 180L;
    private int flashColor;
    private int flashAlpha = 110;
    private long shakeStartMs = -1L;
    private long shakeDurMs = 1L;
    private float shakeAmt;
    /**
     * Highest tier index already celebrated this run; checkTier fires only when tierIndex(score)
     * climbs above it.
     */
    private int tierReached = -1;
    private long tierBannerMs = -1L;
    private String tierBanner = "";
    private boolean tierBannerJackpot;
    /**
     * Until this time, update sprinkles a little extra confetti on roughly one frame in three.
     */
    private long confettiUntilMs;
    /**
     * True from the score submit until the matching ScoresPayload arrives; the over panel shows a
     * counting line meanwhile.
     */
    private boolean awaitingServer;
    private boolean rejected;
    /**
     * Result fields filled from the server: lastRank -1 means no table placement, and payout -1
     * means no result yet, as opposed to 0 for a result with no prize.
     */
    private int lastRank = -1;
    private int payout = -1;
    private int jackpotWon;
    private long payoutShownMs;

    /** The playable field, within the fixed cabinet frame. Subclasses write
     *   these so each game chooses its own board size. */
    protected int fw = 200;
    protected int fh = 150;
    /**
     * Screen coordinates of the field's top-left corner, set by the layout; every field-local
     * position (sparks, floats, clicks) is an offset from here.
     */
    protected int gx0;
    protected int gy0;
    /**
     * Left edge of the side prize board, or -1 when the screen is too narrow to show it.
     */
    private int boardX = -1;

    /**
     * The screen title comes from the game's title key and is reused on the marquee and the
     * top-score heading.
     */
    protected ArcadeGameScreen(class_2338 cabinetPos, ArcadeGame game) {
        super(class_2561.method_43471(game.titleKey()));
        this.cabinetPos = cabinetPos;
        this.game = game;
    }

    // ---- subclass contract -------------------------------------------

    /** Size the field for this screen and write {@link #fw}/{@link #fh}. */
    protected abstract void layoutField(int screenW, int screenH);

    /** Put the game back to its waiting pose. */
    protected abstract void resetGame();

    /** A run has been paid for: set up the fresh game and any spawn juice. */
    protected abstract void startGame(long nowMs);

    /** Advance the game to {@code nowMs}; called every frame while playing. */
    protected abstract void tickGame(long nowMs);

    /** Paint the field's content each frame. {@code mx}/{@code my} are the
     *   mouse's screen coordinates. */
    protected abstract void drawField(GuiGraphicsExtractor g, long nowMs, int mx, int my);

    /** Lang key of the on-screen start prompt ("press space" variants). */
    protected abstract String startHintKey();

    /** The HUD's middle notice; blank for games with nothing to announce. */
    protected String hudCenter(long nowMs) { return ""; }

    /** Per-key handling while playing. Return true when consumed. */
    protected boolean gameKeyPressed(KeyEvent event) { return false; }

    protected boolean gameKeyReleased(KeyEvent event) { return false; }

    /** A click inside the field while playing. (fx, fy) are field-local. */
    protected boolean gameMouseClicked(double fx, double fy, int button) { return false; }

    /** Flavor line for the game over panel; blank to omit. */
    protected String overDetail() { return ""; }

    /** Whether a click on a dead cabinet starts another run. For games
     *   whose field holds a real control, a stray click must not spend a
     *   coin. */
    protected boolean clickToStart() { return true; }

    // ---- lifecycle ----------------------------------------------------

    @Override
    protected void method_25426() {
        // Worked example: width 400 and fw 200 give a board check of 400 >= 340, so the board
        // shows; totalW is 324, left is 38, gx0 is 46 and boardX is 264. Height 300 with fh 150
        // gives totalH 221, top max(4, 40) = 40 and gy0 = 79.
        layoutField(this.field_22789, this.field_22790);
        // Prize board to the right of the cabinet, dropped when the screen is too narrow.
        boolean sideBoard = this.field_22789 >= fw + 16 + 10 + BOARD_W + 16;
        int totalW = fw + 16 + (sideBoard ? 10 + BOARD_W : 0);
        int left = this.field_22789 / 2 - totalW / 2;
        gx0 = left + 8;
        // Center the whole cabinet vertically: marquee, HUD, field and control panel.
        int totalH = 22 + 6 + HUD_H + fh + PANEL_H + 6;
        int top = Math.max(4, this.field_22790 / 2 - totalH / 2);
        gy0 = top + 22 + 6 + HUD_H;
        boardX = sideBoard ? gx0 + fw + 8 + 10 : -1;
        // The game is reset only before any run has started; when layout runs again after that,
        // the field's current state is kept.
        if (state == State.READY && playStartMs == 0L) {
            resetGame();
        }
    }

    // ---- run lifecycle ------------------------------------------------

    /** Ask the server to start a paid run; {@link #onRunStarted} settles it. */
    protected final void requestStart() {
        // Only READY may start, so repeated presses during STARTING send nothing more.
        if (state != State.READY) return;
        // Without enough tokens (and no free play), stay in READY with the need-coins message, an
        // error sound and a small shake.
        if (!ClientArcadeState.canPlay(game)) {
            readyMessage = class_2561.method_43469("minigamesarcade.coin.need", new Object[]{game.cost()}).getString();
            readyMessageBad = true;
            playSound(class_3417.field_14624, 0.6F, 0.8F);
            shake(160L, 1.5F);
            return;
        }
        // Enter STARTING before sending so the timeout clock and the coin animation both begin at
        // the request.
        state = State.STARTING;
        startRequestedMs = ArcadeFrame.now();
        readyMessage = "";
        playUi(class_3417.field_14627, 1.6F, 0.5F);
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(cabinetPos, game.id()));
    }

    @Override
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload) {
        // Replies for another cabinet or game, or ones arriving after a timeout already returned
        // to READY, are refused with no change to state.
        if (!payload.pos().equals(cabinetPos) || !game.id().equals(payload.game())
            || state != State.STARTING) {
            return false;
        }
        if (payload.ok()) {
            // The token is kept so finishRun or a close can quote it back to the server.
            runToken = payload.token();
            state = State.PLAYING;
            long now = ArcadeFrame.now();
            playStartMs = now;
            // Tier fanfares start fresh each run; the four queued notes play at 0, 90, 180 and 270
            // ms as a rising arpeggio.
            tierReached = -1;
            playSound(class_3417.field_18311, 1.0F, 0.5F);
            queueSound(90L, class_3417.field_18311, 1.26F, 0.5F);
            queueSound(180L, class_3417.field_18311, 1.5F, 0.5F);
            queueSound(270L, class_3417.field_18311, 2.0F, 0.5F);
            flash(game.accent(), 200L, 80);
            // startGame gets the same timestamp as playStartMs so the game's clock and the run's
            // start agree.
            startGame(now);
        } else {
            state = State.READY;
            readyMessageBad = true;
            // Any status other than no funds or cooldown shows the generic invalid message; each
            // key is given the game's cost.
            String key = switch (payload.status()) {
                case ArcadeNetworking.START_NO_FUNDS -> "minigamesarcade.coin.need";
                case ArcadeNetworking.START_COOLDOWN -> "minigamesarcade.coin.cooldown";
                default -> "minigamesarcade.coin.invalid";
            };
            readyMessage = class_2561.method_43469(key, new Object[]{game.cost()}).getString();
            playSound(class_3417.field_14624, 0.6F, 0.8F);
        }
        return true;
    }

    /** End the run and report the score, once per run token. */
    protected final void finishRun() {
        // Only a PLAYING run can finish, so a second call is a no-op.
        if (state != State.PLAYING) return;
        state = State.OVER;
        overMs = ArcadeFrame.now();
        // Clearing the token after sending means a score is submitted at most once per run; with
        // no token, awaitingServer stays false and no result line appears.
        if (runToken != 0L) {
            awaitingServer = true;
            ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(cabinetPos, game.id(), score, runToken));
            runToken = 0L;
        }
    }

    /** Closing the screen mid run forfeits it, telling the server the run
     *   is over. */
    private void forfeitIfRunning() {
        // Setting OVER here keeps a later finishRun from also submitting a score for the forfeited
        // run.
        if (state == State.PLAYING && runToken != 0L) {
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(cabinetPos, runToken));
            runToken = 0L;
            state = State.OVER;
        }
    }

    @Override
    public void method_25432() {
        forfeitIfRunning();
        super.method_25432();
    }

    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
        // Scores are taken only while OVER and only for this cabinet and game.
        if (!payload.pos().equals(cabinetPos) || !game.id().equals(payload.game())
            || state != State.OVER) return;
        long now = ArcadeFrame.now();
        awaitingServer = false;
        rejected = !payload.accepted();
        lastRank = payload.rank();
        payout = payload.payout();
        jackpotWon = payload.jackpotWon();
        payoutShownMs = now;
        long t = 0L;
        // Each note plays at 90 ms steps with a softer echo 45 ms later, and t then points past
        // the melody. For a small win, notes land at 0, 90 and 180 ms and the chime at 270,
        // leaving t at 470. A big win has 7 notes, so the chime falls at 630 and any jackpot sound
        // at 780.
        if (payout > 0 || jackpotWon > 0) {
            // A win counts as big when a jackpot was paid or the score reached tier index 2 or
            // higher.
            boolean big = jackpotWon > 0 || game.tierIndex(score) >= 2;
            float[] notes = big
                ? new float[]{1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F, 2.0F}
                : new float[]{1.26F, 1.5F, 2.0F};
            for (int i = 0; i < notes.length; i++) {
                queueSound(t + i * 90L, class_3417.field_14622, notes[i], 0.75F);
                queueSound(t + i * 90L + 45L, class_3417.field_14725, notes[i], 0.4F);
            }
            t += notes.length * 90L;
            queueSound(t, class_3417.field_14793, 2.0F, 0.8F);
            // Confetti lasts 1200 ms for a small win and 2200 ms for a big one, plus 2000 ms for a
            // jackpot, giving 4200 ms at most.
            confettiUntilMs = now + (big ? 2200L : 1200L) + (jackpotWon > 0 ? 2000L : 0L);
            flash(0xFFD54F, 300L, 90);
            if (jackpotWon > 0) {
                queueSoundUi(t + 150L, class_3417.field_15195, 1.0F, 0.8F);
            }
            t += 200L;
        } else if (payload.accepted()) {
            queueSound(t, class_3417.field_18310, 0.8F, 0.5F);
            t += 250L;
        }
        // A table placement adds three rising notes, 120 ms apart, after every sound queued above.
        if (lastRank >= 0) {
            queueSound(t, class_3417.field_14793, 1.2F, 0.7F);
            queueSound(t + 120L, class_3417.field_14793, 1.6F, 0.7F);
            queueSound(t + 240L, class_3417.field_14793, 2.0F, 0.7F);
        }
    }

    // ---- helpers for game subclasses -----------------------------------

    /** Add to the score and raise a floating label at a field point. */
    protected void addScore(int points, float fx, float fy, int color) {
        // The score never drops below zero: at 3 points, adding -5 leaves 0 but still shows a "-5"
        // label. Zero points raise no label.
        score = Math.max(0, score + points);
        if (points != 0) {
            floats.add(new FloatText(fx, fy, ArcadeFrame.now(),
                (points > 0 ? "+" : "") + points, color, 0.9F));
        }
    }

    /** Fire the unlock fanfare the instant a tier is reached. Called every
     *   frame while playing; it is cheap when there is nothing to do. */
    private void checkTier(long now) {
        // If the score jumps past several tiers in one frame, only the highest is celebrated. The
        // tier passed to get is always at least 0, because it exceeds tierReached, which starts at
        // -1.
        int tier = game.tierIndex(score);
        if (tier > tierReached) {
            tierReached = tier;
            ArcadeEconomy.Tier t = game.tiers().get(tier);
            boolean jackpot = game.isJackpot(tier);
            // Jackpot tiers get a five-note run and 60 confetti pieces; other tiers get two notes
            // and 24, with notes 80 ms apart.
            float[] notes = jackpot
                ? new float[]{1.0F, 1.26F, 1.5F, 2.0F, 2.0F}
                : new float[]{1.5F, 2.0F};
            for (int i = 0; i < notes.length; i++) {
                queueSound(i * 80L, class_3417.field_14725, notes[i], 0.7F);
            }
            tierBannerMs = now;
            tierBannerJackpot = jackpot;
            tierBanner = class_2561.method_43469(jackpot
                ? "minigamesarcade.prize.jackpot_unlocked"
                : "minigamesarcade.prize.unlocked", new Object[]{t.tickets()}).getString();
            confetti(jackpot ? 60 : 24);
        }
    }

    /**
     * Each spark picks a random direction and a speed between 30% and 100% of the given speed,
     * with a fixed light gravity; x and y are field-local.
     */
    protected void burst(float x, float y, int count, int color, float speed, long life) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double ang = random.nextDouble() * Math.PI * 2.0;
            float sp = speed * (0.3F + random.nextFloat() * 0.7F);
            sparks.add(new Spark(x, y, (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                now, life, color, 1.0F + random.nextFloat() * 1.5F, 0.00012F));
        }
    }

    /** Confetti raining from the top of the field. */
    protected void confetti(int count) {
        // Pieces start just above the field at random x across its width, drift slightly sideways
        // and fall at 0.02 to 0.05 units per ms for 1400 ms.
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            int color = switch (random.nextInt(4)) {
                case 0 -> 0xFF2EE87A;
                case 1 -> 0xFFFFD54F;
                case 2 -> 0xFF3EF0FF;
                default -> 0xFFFF3EC8;
            };
            sparks.add(new Spark(random.nextFloat() * fw, -2.0F,
                (random.nextFloat() - 0.5F) * 0.03F, 0.02F + random.nextFloat() * 0.03F,
                now, 1400L, color, 1.5F + random.nextFloat(), 0.00004F));
        }
    }

    protected void floatText(float x, float y, String text, int color, float scale) {
        floats.add(new FloatText(x, y, ArcadeFrame.now(), text, color, scale));
    }

    protected void flash(int rgb, long durMs, int peakAlpha) {
        flashStartMs = ArcadeFrame.now();
        // Only the low 24 color bits are kept, because the fade supplies alpha. A new flash
        // replaces any running one.
        flashColor = rgb & 0xFFFFFF;
        flashDurMs = durMs;
        flashAlpha = peakAlpha;
    }

    /**
     * The amplitude fades with the square of the remaining time, so the shake dies off quickly.
     */
    protected void shake(long durMs, float amount) {
        shakeStartMs = ArcadeFrame.now();
        shakeDurMs = durMs;
        shakeAmt = amount;
    }

    protected void playSound(class_6880<class_3414> sound, float pitch, float volume) {
        // Unwraps the sound with comp_349 and plays it at once through playUi.
        playUi(sound.comp_349(), pitch, volume);
    }

    protected void playUi(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    protected void queueSound(long delayMs, class_6880<class_3414> sound, float pitch, float volume) {
        queueSoundUi(delayMs, sound.comp_349(), pitch, volume);
    }

    protected void queueSoundUi(long delayMs, class_3414 sound, float pitch, float volume) {
        // Stores an absolute due time rather than the delay, so update can compare it directly
        // with the frame clock.
        pendingSounds.add(new PendingSound(ArcadeFrame.now() + delayMs, sound, pitch, volume));
    }

    // ---- input ----------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // GLFW key codes: 256 escape, 259 backspace, 32 space, 257 enter, 335 keypad enter.
        if (key == 256) { method_25419(); return true; }
        // Backspace leaves for the menu only outside PLAYING, so games still receive it during a
        // run.
        if (key == 259 && state != State.PLAYING) {
            // Backspace is the retro "eject / back" key: out to the menu.
            field_22787.method_1507(new ArcadeMenuScreen(cabinetPos));
            return true;
        }
        // During a run the game sees keys first; space and enter are not turned into start inputs.
        if (state == State.PLAYING) {
            if (gameKeyPressed(event)) return true;
            return super.keyPressed(event);
        }
        if (key == 32 || key == 257 || key == 335) {
            startOrRestart();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (state == State.PLAYING && gameKeyReleased(event)) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Field-local coordinates. The inField check gates only click-to-start, so while playing
        // every click reaches gameMouseClicked, including ones outside the field with negative or
        // oversized coordinates.
        double fx = event.x() - gx0;
        double fy = event.y() - gy0;
        boolean inField = fx >= 0 && fy >= 0 && fx < fw && fy < fh;
        if (state == State.PLAYING) {
            if (gameMouseClicked(fx, fy, event.button())) return true;
        } else if (inField && event.button() == 0 && clickToStart()) {
            startOrRestart();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void startOrRestart() {
        // Inputs within RESTART_DELAY_MS of the game over are ignored. Later ones reset to READY
        // first, so requestStart's READY guard passes.
        if (state == State.OVER) {
            if (ArcadeFrame.now() - overMs >= RESTART_DELAY_MS) {
                prepareNewRun();
                playSound(class_3417.field_15015, 1.2F, 0.4F);
                requestStart();
            }
        } else if (state == State.READY) {
            // STARTING and PLAYING inputs do nothing here.
            requestStart();
        }
    }

    /**
     * Clears the run's results and celebrations. Sparks and pending sounds are left to finish, and
     * overMs and playStartMs keep their old values.
     */
    private void prepareNewRun() {
        score = 0;
        perfect = false;
        awaitingServer = false;
        rejected = false;
        lastRank = -1;
        payout = -1;
        jackpotWon = 0;
        runToken = 0L;
        confettiUntilMs = 0L;
        tierReached = -1;
        tierBannerMs = -1L;
        floats.clear();
        state = State.READY;
        resetGame();
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    // ---- per frame ------------------------------------------------------

    private void update(long nowMs) {
        // Due sounds are removed as they play; ones not yet due stay queued in their original
        // order.
        var it = pendingSounds.iterator();
        while (it.hasNext()) {
            PendingSound ps = it.next();
            if (nowMs >= ps.at()) {
                playUi(ps.sound(), ps.pitch(), ps.volume());
                it.remove();
            }
        }
        // The start reply timed out: return to READY so the player can try again.
        if (state == State.STARTING && nowMs - startRequestedMs > START_TIMEOUT_MS) {
            state = State.READY;
            readyMessage = class_2561.method_43471("minigamesarcade.coin.no_response").getString();
            readyMessageBad = true;
        }
        // About one frame in three adds two pieces while a win celebration lasts, so the rate
        // depends on the frame rate.
        if (nowMs < confettiUntilMs && random.nextInt(3) == 0) {
            confetti(2);
        }
        if (state == State.PLAYING) {
            // tickGame runs before checkTier, so a score change from this tick is celebrated in
            // the same frame.
            tickGame(nowMs);
            // A tick can move the score, so check for a new tier right after it.
            checkTier(nowMs);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        // Timed state moves before anything is drawn, so each frame paints the state it just
        // computed.
        update(now);
        int x1 = gx0 + fw;
        int y1 = gy0 + fh;
        int sTop = gy0 - HUD_H;

        boolean shaking = shakeStartMs >= 0 && now - shakeStartMs < shakeDurMs;
        if (shaking) {
            // p falls from 1 to 0 over the shake. For shake(160, 1.5) at 80 ms, p is 0.5 and amt
            // is 0.375, so the offset is random within ±0.375 on each axis. The matrix is popped
            // just before the super call, so everything drawn here shakes together.
            float p = 1.0F - (float) (now - shakeStartMs) / shakeDurMs;
            float amt = shakeAmt * p * p;
            g.pose().pushMatrix();
            g.pose().translate((random.nextFloat() - 0.5F) * 2.0F * amt,
                (random.nextFloat() - 0.5F) * 2.0F * amt);
        }

        // The cabinet spans from the HUD top to the field bottom.
        ArcadeFrame.drawCabinet(g, this.field_22793, gx0, sTop, x1, y1,
            this.field_22785.getString(), 26);
        drawHud(g, sTop, now);

        // Field content, clipped to the field so nothing leaks past a
        // cabinet edge.
        g.enableScissor(gx0, gy0, x1, y1);
        drawField(g, now, mouseX, mouseY);
        drawSparks(g, now);
        g.disableScissor();
        // Floating labels are drawn after the clip is lifted, so they can rise past the field's
        // top edge.
        drawFloats(g, now);

        if (flashStartMs >= 0) {
            long dt = now - flashStartMs;
            if (dt < flashDurMs) {
                // Linear fade from the peak: a peak of 80 over 200 ms gives alpha 60 at 50 ms.
                int alpha = (int) (flashAlpha * (1.0F - (float) dt / flashDurMs));
                g.fill(gx0, gy0, x1, y1, ArcadeFrame.withAlpha(flashColor, alpha));
            }
        }
        drawTierBanner(g, now);

        g.nextStratum();
        // PLAYING shows no panel, so the field stays unobstructed.
        if (state == State.READY || state == State.STARTING) {
            drawReadyPanel(g, now);
        } else if (state == State.OVER) {
            drawGameOverPanel(g, now);
        }
        // The CRT overlay is drawn over the panels; the control panel sits 6 units under the
        // field.
        ArcadeFrame.drawCrt(g, gx0, sTop, x1, y1);
        drawControlPanel(g, y1 + 6, now);

        if (boardX >= 0) {
            // While waiting to start, -1 is passed in place of the score.
            int bh = ArcadeFrame.drawPrizeBoard(g, this.field_22793, game, boardX, sTop - 4,
                BOARD_W,
                (state == State.READY || state == State.STARTING) ? -1 : score,
                ClientArcadeState.freePlay());
            ArcadeFrame.drawWallet(g, this.field_22793, boardX + 12, sTop + bh + 4,
                BOARD_W - 24, ClientArcadeState.wallet(),
                ClientArcadeState.freePlay());
        }

        if (shaking) g.pose().popMatrix();
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    private void drawHud(GuiGraphicsExtractor g, int sTop, long now) {
        int x1 = gx0 + fw;
        // Fills the strip from the HUD top down to the field, with a faint accent line on the
        // field's top edge.
        g.fillGradient(gx0, sTop, x1, gy0, 0xFF0A1410, 0xFF050A08);
        g.fill(gx0, gy0 - 1, x1, gy0, ArcadeFrame.withAlpha(game.accent(), 80));

        String scoreText = class_2561.method_43469("minigamesarcade.snake.score", new Object[]{score}).getString();
        // Taking the larger value keeps the HUD best from ever showing less than the live score.
        int best = Math.max(ClientArcadeState.best(cabinetPos, game), score);
        String bestText = class_2561.method_43469("minigamesarcade.snake.best", new Object[]{best}).getString();

        ArcadeFrame.glowText(g, this.field_22793, scoreText, gx0 + 3, sTop + 2,
            ArcadeFrame.lerpColor(game.accent(), 0xFFFFFFFF, 0.3F), 0x30);
        g.text(this.field_22793, bestText, x1 - 3 - this.field_22793.method_1727(bestText), sTop + 2, 0xFFFFD54F, true);

        // The center notice appears only during a run; the 0.4 width offset centers text drawn at
        // 0.8 scale.
        String center = state == State.PLAYING ? hudCenter(now) : "";
        if (!center.isEmpty()) {
            float cx = (gx0 + x1) / 2.0F;
            g.pose().pushMatrix();
            g.pose().translate(cx - this.field_22793.method_1727(center) * 0.4F, sTop + 3);
            g.pose().scale(0.8F, 0.8F);
            g.text(this.field_22793, center, 0, 0, 0xFFE6ECFF, true);
            g.pose().popMatrix();
        }
    }

    private void drawSparks(GuiGraphicsExtractor g, long now) {
        // Sparks are drawn at quarter scale with coordinates multiplied by
        // four, so they can sit on sub-pixel positions.
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        g.pose().scale(0.25F, 0.25F);
        var it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            long age = now - s.born();
            // Expired sparks are removed while iterating, so the list only holds live ones.
            if (age > s.life()) { it.remove(); continue; }
            float x = s.x() + s.vx() * age;
            float y = s.y() + s.vy() * age + s.gravity() * age * age;
            float life = 1.0F - (float) age / s.life();
            // Alpha stays full while at least 62.5% of the life remains, then fades linearly to
            // zero; size shrinks to half over the life.
            int alpha = (int) (255 * Math.min(1.0F, life * 1.6F));
            float size = s.size() * quarterScale * (0.5F + 0.5F * life);
            float sx = x * quarterScale;
            float sy = y * quarterScale;
            g.fill(Math.round(sx - size / 2), Math.round(sy - size / 2),
                Math.round(sx + size / 2), Math.round(sy + size / 2),
                ArcadeFrame.withAlpha(s.color(), alpha));
        }
        g.pose().popMatrix();
        // Above 600 sparks the oldest, at the list front, are dropped, which also limits what one
        // frame must draw.
        if (sparks.size() > 600) sparks.subList(0, sparks.size() - 600).clear();
    }

    /**
     * Multiplying by 4 cancels the pose's 0.25 scale, so positions land on quarter-unit steps.
     */
    private static final float quarterScale = 4.0F;

    private void drawFloats(GuiGraphicsExtractor g, long now) {
        var it = floats.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            long age = now - f.born();
            // Labels live 800 ms; p is their fraction of life.
            if (age > 800) { it.remove(); continue; }
            float p = age / 800.0F;
            // Fade out, slowly at first.
            int alpha = (int) (255 * (1.0F - p * p));
            // Invisible tails are skipped but stay in the list until 800 ms: at p 0.97, alpha is
            // about 15.
            if (alpha < 16) continue;
            // The rise eases out toward 14 units: at p 0.5 the label is 10.5 units up. The scale
            // pops from 60% to full over the first 15% (120 ms).
            float rise = 14.0F * (1.0F - (1.0F - p) * (1.0F - p));
            float scale = f.scale() * (p < 0.15F ? 0.6F + (p / 0.15F) * 0.4F : 1.0F);
            ArcadeFrame.scaledText(g, this.field_22793, f.text(),
                gx0 + f.x(), gy0 + f.y() - rise, scale,
                ArcadeFrame.withAlpha(f.color(), alpha), true);
        }
    }

    private void drawTierBanner(GuiGraphicsExtractor g, long now) {
        // The banner lasts 1600 ms: it fades in over 150 ms and out over the final 300 ms.
        if (tierBannerMs < 0 || now < tierBannerMs) return;
        long age = now - tierBannerMs;
        if (age > 1600) return;
        float in = Math.min(1.0F, age / 150.0F);
        // At age 1450, out is 0.5, so the text alpha is 127 and the backing band is at 80.
        float out = age > 1300 ? 1.0F - (age - 1300) / 300.0F : 1.0F;
        int alpha = (int) (255 * in * out);
        int cy = gy0 + fh / 3;
        // The band opens from nothing to 16 units tall as it fades in, centered a third of the way
        // down the field.
        int bandH = (int) (16 * in);
        g.fill(gx0, cy - bandH / 2, gx0 + fw, cy + bandH / 2, ArcadeFrame.withAlpha(0x000000, (int) (160 * out)));
        int edge = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0.0F) : 0xFFFFD54F;
        g.fill(gx0, cy - bandH / 2, gx0 + fw, cy - bandH / 2 + 1, ArcadeFrame.withAlpha(edge, alpha));
        g.fill(gx0, cy + bandH / 2 - 1, gx0 + fw, cy + bandH / 2, ArcadeFrame.withAlpha(edge, alpha));

        if (alpha > 16) {
            // The text shrinks from 1.05 to 0.9 scale while fading in, plus a small sine wobble.
            float scale = 0.9F + 0.15F * (1.0F - in) + 0.04F * (float) Math.sin(age / 60.0);
            int col = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0.3F) : 0xFFFFD54F;
            ArcadeFrame.scaledText(g, this.field_22793, tierBanner, gx0 + fw / 2.0F,
                cy - 4 * scale, scale, ArcadeFrame.withAlpha(col, alpha), true);
        }
    }

    private void drawReadyPanel(GuiGraphicsExtractor g, long now) {
        int cx = gx0 + fw / 2;
        g.fill(gx0 + 6, gy0 + 4, gx0 + fw - 6, gy0 + fh - 4, 0xB8000000);
        g.outline(gx0 + 6, gy0 + 4, fw - 12, fh - 8, ArcadeFrame.withAlpha(game.accent(), 0x60));

        boolean free = ClientArcadeState.freePlay();
        boolean canPlay = ClientArcadeState.canPlay(game);

        int y = gy0 + 10;
        if (state == State.STARTING) {
            // Shows 0 to 3 trailing dots, one step every 250 ms.
            int dots = (int) ((now / 250L) % 4L);
            ArcadeFrame.glowTextCentered(g, this.field_22793,
                class_2561.method_43471(free ? "minigamesarcade.coin.starting_free"
                    : "minigamesarcade.coin.inserting").getString() + ".".repeat(dots),
                cx, y, 0xFF39FF6A, 0x40);
            // A token flying toward the slot: the coin drop, echoed back.
            float p = (float) ((now - startRequestedMs) % 600L) / 600.0F;
            ArcadeFrame.playIcon(g, cx - 6, y + 12 + p * 8.0F, 12.0F);
            ArcadeFrame.drawCoinSlot(g, this.field_22793, cx, y + 24, true, free, true, game.cost());
        } else {
            ArcadeFrame.drawCoinSlot(g, this.field_22793, cx, y, canPlay, free, false, game.cost());
            // The token arrow idles above the slot while the cabinet waits.
            float bob = (float) Math.sin(now / 250.0) * 2.0F;
            // The bobbing token arrow appears only for paid play that can be afforded.
            if (canPlay && !free) {
                ArcadeFrame.playIcon(g, cx + 18, y + 6 + bob, 12.0F);
            }
            int py = y + 24;
            // The start hint blinks at 450 ms on and off, and only when a run can be paid for.
            if (canPlay && (now / 450L) % 2L == 0L) {
                g.centeredText(this.field_22793,
                    class_2561.method_43471(startHintKey()).getString(), cx, py, 0xFF7CFF5A);
            }
            // A stored message wins over the default need-coins line; with neither, nothing is
            // shown.
            if (!readyMessage.isEmpty() || !canPlay) {
                String msg = !readyMessage.isEmpty() ? readyMessage
                    : class_2561.method_43469("minigamesarcade.coin.need", new Object[]{game.cost()}).getString();
                g.centeredText(this.field_22793, msg, cx, py + 10, readyMessageBad || !canPlay ? 0xFFFFB74D : 0xFFE6ECFF);
            }
        }

        // Without a side prize board, list the tiers in one compact line.
        int ty = gy0 + fh - 58;
        if (boardX < 0) {
            StringBuilder sb = new StringBuilder();
            // Each tier is written as minScore:tickets, joined by two spaces, in the order tiers()
            // returns them.
            for (ArcadeEconomy.Tier t : game.tiers()) {
                if (!sb.isEmpty()) sb.append("  ");
                sb.append(t.minScore()).append(":").append(t.tickets());
            }
            g.pose().pushMatrix();
            g.pose().translate(cx, ty - 8);
            g.pose().scale(0.75F, 0.75F);
            String line = class_2561.method_43469(
                "minigamesarcade.prize.compact", new Object[]{sb.toString()}).getString();
            g.text(this.field_22793, line, -this.field_22793.method_1727(line) / 2, 0, 0xFFFFD54F, true);
            g.pose().popMatrix();
        }
        ArcadeFrame.glowTextCentered(g, this.field_22793,
            class_2561.method_43469("minigamesarcade.menu.top_game", new Object[]{field_22785}).getString(),
            cx, ty, 0xFFFFD54F, 0x30);
        // -1 means no row is highlighted on the ready panel.
        drawScoresCompact(g, cx, ty + 11, -1);
    }

    private void drawGameOverPanel(GuiGraphicsExtractor g, long now) {
        int cx = gx0 + fw / 2;
        long age = now - overMs;
        // The panel fades in over 220 ms from the game over, and the title shrinks from 2.1 to 1.5
        // scale in that time.
        float in = Math.min(1.0F, age / 220.0F);

        int top = gy0 + 3;
        g.fill(gx0 + 5, top, gx0 + fw - 5, gy0 + fh - 3, ArcadeFrame.withAlpha(0x000000, (int) (200 * in)));
        // A perfect run gets a gold frame and a rainbow title; any other run gets red.
        int edge = perfect ? 0xFFFFD54F : 0xFFFF5252;
        g.outline(gx0 + 5, top, fw - 10, fh - 6, ArcadeFrame.withAlpha(edge, (int) (0x90 * in)));

        String title = class_2561.method_43471(perfect ? "minigamesarcade.snake.perfect"
            : "minigamesarcade.snake.game_over").getString();
        float tp = 1.5F + 0.6F * (1.0F - in) + 0.05F * (float) Math.sin(now / 160.0);
        int titleCol = perfect ? ArcadeFrame.rainbow(now, 0.0F)
            : ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFF9E9E,
            0.5F + 0.5F * (float) Math.sin(now / 200.0));
        ArcadeFrame.scaledText(g, this.field_22793, title, cx, top + 4, tp, titleCol, true);

        int best = Math.max(ClientArcadeState.best(cabinetPos, game), score);
        String line = class_2561.method_43469("minigamesarcade.snake.final", new Object[]{score}).getString()
            + "   " + class_2561.method_43469("minigamesarcade.snake.best", new Object[]{best}).getString();
        g.centeredText(this.field_22793, line, cx, top + 19, 0xFFE6ECFF);

        String detail = overDetail();
        int py = top + 31;
        if (!detail.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(cx - this.field_22793.method_1727(detail) * 0.375F, top + 29);
            g.pose().scale(0.75F, 0.75F);
            g.text(this.field_22793, detail, 0, 0, 0xFF8A93A8, true);
            g.pose().popMatrix();
            py += 6;
        }

        // Only one result line shows, in this order: counting, rejected, prize won, no prize.
        // While payout is still -1 after the count ends, the line is left blank.
        if (awaitingServer) {
            int dots = (int) ((now / 250L) % 4L);
            g.centeredText(this.field_22793,
                class_2561.method_43471("minigamesarcade.prize.counting").getString() + ".".repeat(dots),
                cx, py, 0xFF8A93A8);
        } else if (rejected) {
            g.centeredText(this.field_22793,
                class_2561.method_43471("minigamesarcade.prize.rejected").getString(), cx, py, 0xFFFF8A80);
        } else if (payout > 0) {
            float pa = (now - payoutShownMs) / 1000.0F;
            // The payout text starts 60% larger and settles to normal scale over 300 ms, with a
            // small pulse.
            float scale = 1.0F + Math.max(0.0F, 0.6F - pa * 2.0F) + 0.06F * (float) Math.sin(now / 120.0);
            // The jackpot styling depends on the tier the final score reached, not on jackpotWon.
            boolean jackpot = game.isJackpot(game.tierIndex(score));
            String text = class_2561.method_43469(jackpot ? "minigamesarcade.prize.won_jackpot"
                : "minigamesarcade.prize.won", new Object[]{payout}).getString();
            int col = jackpot ? ArcadeFrame.rainbow(now, 0.0F)
                : (now / 160L) % 2L == 0L ? 0xFF39FF6A : 0xFFFFD54F;
            int cxx = cx + 7;
            float tw = this.field_22793.method_1727(text) * scale;
            ArcadeFrame.scaledText(g, this.field_22793, text, cxx, py - 1, scale, col, true);
            // Ticket icon bobbing beside the payout.
            ArcadeFrame.prizeIcon(g, cxx - tw / 2.0F - 15.0F, py - 4 + (float) Math.sin(now / 150.0) * 1.5F, 14.0F);
        } else if (payout == 0) {
            ArcadeEconomy.Tier first = game.tiers().get(0);
            g.centeredText(this.field_22793,
                class_2561.method_43469("minigamesarcade.prize.none", new Object[]{first.minScore()}).getString(),
                cx, py, 0xFFFFB74D);
        }
        int ry = py + 12;
        if (!awaitingServer && jackpotWon > 0) {
            int c = ArcadeFrame.rainbow(now, 0.1F);
            ArcadeFrame.scaledText(g, this.field_22793,
                class_2561.method_43469("minigamesarcade.jackpot.you_won", new Object[]{jackpotWon}).getString(),
                cx, ry - 1, 1.0F + 0.08F * (float) Math.sin(now / 90.0), c, true);
            ry += 11;
        }
        if (!awaitingServer && lastRank >= 0) {
            int c = (now / 200L) % 2L == 0L ? 0xFFFFD54F : 0xFFFF3EC8;
            g.centeredText(this.field_22793,
                class_2561.method_43469("minigamesarcade.snake.new_high", new Object[]{lastRank + 1}).getString(),
                cx, ry, c);
        }

        int boardBottom = gy0 + fh - 13;
        // The score table is drawn only if at least 30 units remain between it and the restart
        // prompt's row.
        if (boardBottom - (ry + 12) >= 30) {
            drawScoresCompact(g, cx, ry + 12, lastRank);
        }

        // The restart prompt appears only once a restart input would count, blinking at 450 ms;
        // free play, affordable and unaffordable runs each get their own text.
        if (age >= RESTART_DELAY_MS && (now / 450L) % 2L == 0L) {
            boolean free = ClientArcadeState.freePlay();
            boolean canPlay = ClientArcadeState.canPlay(game);
            String key = free ? "minigamesarcade.snake.restart_free"
                : canPlay ? "minigamesarcade.snake.restart" : "minigamesarcade.snake.restart_need";
            g.centeredText(this.field_22793,
                class_2561.method_43469(key, new Object[]{game.cost()}).getString(), cx, gy0 + fh - 13,
                canPlay ? 0xFF7CFF5A : 0xFFFFB74D);
        }
    }

    /** The control panel: prize progress, a level meter toward the next
     *   reward, and the token wallet. */
    private void drawControlPanel(GuiGraphicsExtractor g, int pTop, long now) {
        int x0 = gx0;
        int x1 = gx0 + fw;
        boolean free = ClientArcadeState.freePlay();

        // Progress bar, leaving room on the right for the wallet.
        int barRight = x1 - 40;

        // The bar fills from the threshold already reached to the next one: with 100 reached, the
        // next at 250 and a score of 175, the fill is 0.5. With no next tier, the bar is full and
        // rainbow.
        int reached = game.tierIndex(score);
        ArcadeEconomy.Tier next = game.nextTier(score);
        String label;
        int labelCol;
        float fill;
        if (next == null) {
            label = class_2561.method_43469("minigamesarcade.prize.max", new Object[]{game.topTier().tickets()}).getString();
            labelCol = ArcadeFrame.rainbow(now, 0.0F);
            fill = 1.0F;
        } else {
            label = class_2561.method_43469("minigamesarcade.prize.next",
                new Object[]{next.minScore(), next.tickets()}).getString();
            labelCol = reached >= 0 ? 0xFF39FF6A : 0xFFE6ECFF;
            int from = game.reachedThreshold(score);
            fill = clamp01((float) (score - from) / (next.minScore() - from));
        }
        g.pose().pushMatrix();
        g.pose().translate(x0 + 2, pTop + 3);
        g.pose().scale(0.75F, 0.75F);
        g.text(this.field_22793, label, 0, 0, labelCol, true);
        g.pose().popMatrix();
        if (next != null) {
            ArcadeFrame.prizeIcon(g, x0 + 3 + this.field_22793.method_1727(label) * 0.75F, pTop + 1, 9.0F);
        }

        int by0 = pTop + 12;
        int by1 = pTop + 18;
        g.fill(x0 + 2, by0, barRight, by1, 0xFF0A0A10);
        g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFF3A3A50);
        int fwid = (int) ((barRight - x0 - 4) * fill);
        if (fwid > 0) {
            int c0 = next == null ? ArcadeFrame.rainbow(now, 0.0F) : 0xFF2EE87A;
            int c1 = next == null ? ArcadeFrame.rainbow(now, 0.5F) : 0xFF0E8A45;
            g.fillGradient(x0 + 2, by0, x0 + 2 + fwid, by1, c0, c1);
            // Glossy sweep so a static bar still reads as alive.
            int shine = (int) ((now / 6L) % Math.max(1, fwid + 20)) - 10;
            if (shine > 0 && shine < fwid) {
                g.fill(x0 + 2 + shine, by0, x0 + 2 + Math.min(fwid, shine + 4), by1, 0x50FFFFFF);
            }
        }
        // Bar about to tip into the next reward: call it.
        if (next != null && fill > 0.85F && state == State.PLAYING && (now / 150L) % 2L == 0L) {
            g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFFFFB74D);
        }

        // Token wallet. Free play shows a rainbow badge instead of a count.
        ArcadeFrame.playIcon(g, x1 - 36, pTop + 3, 14.0F);
        if (free) {
            g.pose().pushMatrix();
            g.pose().translate(x1 - 21, pTop + 7);
            g.pose().scale(0.75F, 0.75F);
            g.text(this.field_22793, "FREE", 0, 0, ArcadeFrame.rainbow(now, 0.0F), true);
            g.pose().popMatrix();
        } else {
            int count = ClientArcadeState.wallet();
            g.text(this.field_22793, "x" + count, x1 - 21, pTop + 6,
                count > 0 ? 0xFF39FF6A : 0xFFFFB74D, true);
        }
    }

    /** The compact high score table, shared by the ready and over panels. */
    private void drawScoresCompact(GuiGraphicsExtractor g, int cx, int y, int highlight) {
        // highlight is a row index into the table, or -1 for none; the over panel passes lastRank.
        List<ScoreEntry> scores = ClientArcadeState.scores(cabinetPos, game);
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(0.75F, 0.75F);
        ArcadeFrame.drawScoreTable(g, this.field_22793, scores, 0, 0, highlight);
        g.pose().popMatrix();
    }

    /**
     * Clamps v into the range 0 to 1; for example, 1.3 becomes 1 and -0.2 becomes 0.
     */
    protected static float clamp01(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    /**
     * Ease-out with overshoot: returns 0 at t = 0 and 1 at t = 1, rising slightly above 1 in
     * between before settling.
     */
    protected static float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float x = t - 1.0F;
        return 1.0F + c3 * x * x * x + c1 * x * x;
    }
}
