/*
 * Runs the client side of one dance machine as a phase machine: the menu picks a song and
 * difficulty, requestStart asks the server to start, onStarted parses the returned chart and
 * builds the run, keyPressed and the per-frame update judge steps against a DanceClock, finishPlay
 * submits the tally, and onResult shows the server's answer. extractRenderState drives every frame
 * by calling update and then the draw method for the current phase. The server token, the
 * submitted flag and the phase together decide whether leaving the screen sends an abort. Key
 * presses are timed with their own System.nanoTime() reading, while animations use
 * ArcadeFrame.now(). A calibration mode has the player tap along to a metronome and sets the input
 * offset from the taps.
 */
package com.example.client;

import com.example.arcade.DanceChart;
import com.example.arcade.DanceClock;
import com.example.arcade.DancePlay;
import com.example.arcade.DanceRules;
import com.example.arcade.ScoreEntry;
import com.example.block.DanceMachineBlock;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.RenderPipelines;
import com.example.network.DanceNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * Dance Dash, play side: song select with the machine's top scores, options (offset / speed /
 * calibration), then the run, the server submit and the result.
 *
 * Input is timed with {@code System.nanoTime()}; animations use {@link ArcadeFrame#now()}.
 */
@Environment(EnvType.CLIENT)
public class DanceScreen extends CompatScreen {

    /**
     * Only MENU and RESULT get buttons from layout, and busy() reports the other four phases; each
     * phase selects one draw method and one branch of keyPressed.
     */
    @Environment(EnvType.CLIENT)
    private enum Phase { MENU, STARTING, PLAY, SUBMITTING, RESULT, CALIBRATE }

    // ==== arrow sprite sheet: note, receptor and glow frames, 32px each, rotated per lane ====

    private static final class_2960 ARROWS = class_2960.method_60655(
            "minigamesarcade", "textures/gui/dance_arrows.png");
    /**
     * The sheet is 128 px wide and 32 px tall; the U_ constants below pick 32 px columns within
     * it, and arrow() passes this width so the blit maps those columns.
     */
    private static final int TEX_W = 128;
    private static final int U_NOTE = 0;
    private static final int U_RECEPTOR = 32;
    private static final int U_GLOW = 64;
    /** Lane width in pixels. */
    private static final int LANE_W = 36;
    /**
     * Vertical center of the receptor row; notes are drawn at this y plus their
     * DanceClock.arrowDistance, so a distance of 0 puts a note on the receptors.
     */
    private static final int RECEPTOR_Y = 46;
    /**
     * Rotation in radians for each lane, applied around the sprite center in arrow(); lane 2 (Up)
     * uses 0 and so draws the sheet art as stored, while the other lanes turn it by a quarter or a
     * half turn.
     */
    private static final float[] LANE_ROT = {
            (float) (-Math.PI / 2), (float) Math.PI, 0f, (float) (Math.PI / 2)}; // L D U R

    /**
     * Indexed by judge ordinal (0 perfect, 1 great, 2 good, 3 miss), in the same order as
     * JUDGE_KEY; press() and drawPlay() index it with DanceRules.Judge ordinals and hitJudge
     * values.
     */
    private static final int[] JUDGE_COLOR = {0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A};
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};
    /**
     * Indexed by the result grade index; drawResult clamps the index to the last entry, so any
     * index past 4 reuses the grey.
     */
    private static final int[] GRADE_COLOR = {0xFFFFD54F, 0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFB74D, 0xFFCFD8DC};
    /**
     * Index 0, 1 or 2 is the difficulty index sent to the server and used for levels(), steps()
     * and the suffix of the tops key.
     */
    private static final String[] DIFF_KEY = {"easy", "normal", "hard"};
    private static final int[] DIFF_COLOR = {0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A6A};
    /** Tones this late are skipped rather than played. */
    private static final double MUSIC_LATE_SKIP_MS = 120.0;

    /* ===================== Static session memory ===================== */

    private static String lastSongId = "";
    /**
     * lastSongId and lastDiff are static, so they outlive this screen and let the constructor
     * reopen on the last started song and difficulty; they are written only when a start request
     * is actually sent.
     */
    private static int lastDiff = 1;

    /* ===================== Menu state ===================== */

    private final class_2338 pos;
    /**
     * Song list from the open payload, kept in its received order; sel indexes it.
     */
    private final List<DanceNetworking.SongInfo> songs;
    /**
     * Top scores keyed by song id, then "/", then the difficulty key, so an id of x on hard
     * becomes "x/hard"; copied into a HashMap so onResult can replace an entry.
     */
    private final Map<String, List<ScoreEntry>> tops;
    /**
     * Selected row in songs; selected() clamps it, so it yields a song whenever the list is not
     * empty.
     */
    private int sel;
    private int diff;
    /**
     * Index of the first song row shown; layout scrolls it so that sel stays in view.
     */
    private int listTop;

    private Phase phase = Phase.MENU;
    /**
     * Footer message in the menu; an empty string falls back to the hint, and messageBad picks red
     * rather than green.
     */
    private String message = "";
    private boolean messageBad;
    /**
     * ArcadeFrame.now() when the start request was sent; update returns to MENU if STARTING lasts
     * more than 5000 ms.
     */
    private long requestMs;
    /** 0 until the server starts a run. */
    private long token;
    /**
     * Set once a submit or an abort has been sent for token, so abortRun sends at most one message
     * per run.
     */
    private boolean submitted;

    /* ===================== Run state ===================== */

    /** Scheduled tone: count-in and song music, sorted by time. */
    @Environment(EnvType.CLIENT)
    private record Cue(double timeMs, String instrument, int pitch, float volume) {}

    /**
     * song, chart, play and clock are built together in onStarted and stay set after the run, so
     * drawResult can still read song and chart.
     */
    private DanceChart.Song song;
    private DanceChart.Chart chart;
    private DancePlay play;
    private DanceClock clock;
    /**
     * Count-in and music tones sorted by timeMs; cueIndex is the next one due, so sequence walks
     * the list only once.
     */
    private final List<Cue> cues = new ArrayList<>();
    private int cueIndex;
    /**
     * Set on a failed run so that sequence stops playing music through SUBMITTING and RESULT.
     */
    private boolean musicStopped;
    /**
     * Scroll speed in pixels per millisecond, passed to DanceClock.arrowDistance.
     */
    private double pxPerMs;
    /** Everything before this index is final (judged / excused) — keeps the scan O(on-screen). */
    private int noteLo;
    /** Per-lane count of keys held down. */
    private final int[] held = new int[4];
    /**
     * Key codes currently held down, used to drop key repeats and to match each release to the
     * press that counted.
     */
    private final Set<Integer> keysDown = new HashSet<>();
    /**
     * ArcadeFrame.now() of the last hit in each lane, 0 when there has been none this run;
     * together with hitJudge it drives the 180 ms receptor glow.
     */
    private final long[] hitMs = new long[4];
    private final int[] hitJudge = new int[4];
    /**
     * Judge shown in the center pop, or -1 for none; popMs is when it was set, and popOffset is
     * the hit's signed offset, negative meaning early.
     */
    private int popJudge = -1;
    private long popMs;
    private int popOffset;
    /**
     * Combo counted on this client: each judged hit adds one and any missed note resets it; it is
     * sent with each step and shown from 4 upward.
     */
    private int liveCombo;
    /**
     * ArcadeFrame.now() of the first Escape in PLAY, or -1; a second Escape within 2000 ms quits
     * the run.
     */
    private long escArmMs = -1;
    /**
     * failed and endMs record how the run ended and when, for the SUBMITTING banner and its 6000
     * ms wait.
     */
    private boolean failed;
    private long endMs;
    /** Smoothed frame time, used for the sound look-ahead. */
    private double frameMs = 16;
    /**
     * System.nanoTime() of the previous update; 0 means no frame yet, so the first frame leaves
     * frameMs at its initial 16.
     */
    private long lastFrameNanos;

    /**
     * Server answer to the submit, or null when none arrived within 6000 ms; drawResult then shows
     * a no-answer line.
     */
    private DanceNetworking.ResultPayload result;
    private DanceRules.Tally finalTally; // tally of the finished run, shown on the result screen

    /* ===================== Calibration state ===================== */

    /** Metronome calibration only: beat = BPM 100 (600ms). */
    private static final double CAL_BEAT_MS = 600;
    /**
     * 4 count-in beats plus 16 scored beats give 20 metronome clicks, at 0, 600, ... 11400 ms on
     * the calibration clock.
     */
    private static final int CAL_COUNT_IN = 4;
    private static final int CAL_BEATS = 16;
    /**
     * Separate clock for calibration, created with a 0 offset so taps measure the raw error;
     * calCue counts the clicks already scheduled.
     */
    private DanceClock calClock;
    private int calCue;
    /** Tap deltas (ms) to nearest beat, used as median for the calibration offset. */
    private final List<Double> calTaps = new ArrayList<>();

    /* ===================== Construction ===================== */

    public DanceScreen(DanceNetworking.OpenPayload payload) {
        super(class_2561.method_43471("block.minigamesarcade.dance_dash"));
        this.pos = payload.pos();
        this.songs = payload.songs();
        this.tops = new HashMap<>(payload.tops());
        // Reselect the song started last in this session; with no match, sel stays 0.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).id().equals(lastSongId)) sel = i;
        }
        // fixDiff(0) moves a remembered difficulty that this song has no chart for onto one that
        // it has.
        diff = lastDiff;
        fixDiff(0);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * True while a run, its start or submit, or calibration is in progress; only MENU and RESULT
     * are idle.
     */
    public boolean busy() {
        return phase == Phase.STARTING || phase == Phase.PLAY
                || phase == Phase.SUBMITTING || phase == Phase.CALIBRATE;
    }

    /* ===================== Shared helpers ===================== */

    private static String tr(String key, Object... args) {
        // Prefixes the key with "minigamesarcade.dance.", passes args through and converts the
        // result to a String for drawing.
        return class_2561.method_43469("minigamesarcade.dance." + key, args).getString();
    }

    private void sound(class_3414 event, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(event, pitch, volume));
    }

    private DanceNetworking.SongInfo selected() {
        // Clamps sel into 0..size-1 so a stale index still yields a song; returns null only when
        // there are no songs.
        return songs.isEmpty() ? null : songs.get(Math.max(0, Math.min(songs.size() - 1, sel)));
    }

    /** Step the difficulty by {@code dir} and snap it to a level that actually has a chart. */
    private void fixDiff(int dir) {
        DanceNetworking.SongInfo s = selected();
        if (s == null) return;
        // The step is clamped first, so Right on hard or Left on easy stays put unless that level
        // lacks a chart.
        int d = Math.max(0, Math.min(2, diff + dir));
        // While the level is 0 or less, wrap in the direction of travel: levels {0, 5, 7} with
        // diff 1 and dir -1 clamp to 0, which has no chart, then wrap to 2. There are at most
        // three steps, so with no charts at all d comes back to the clamped start.
        for (int tries = 0; tries < 3 && s.levels()[d] <= 0; tries++) {
            d = dir < 0 ? (d + 2) % 3 : (d + 1) % 3;
        }
        diff = d;
    }

    private boolean canPay() {
        // A run costs 2 coins unless free play is on; the same 2 appears on the start button and
        // in the coin messages.
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 2;
    }

    private int panelW() {
        // The panel is at most 380 x 236, with 8 px margins on small windows; a 300 px wide window
        // gets a 284 px panel at x 8.
        return Math.min(this.field_22789 - 16, 380);
    }

    private int panelH() {
        return Math.min(this.field_22790 - 16, 236);
    }

    private int px() {
        return (this.field_22789 - panelW()) / 2;
    }

    private int py() {
        return (this.field_22790 - panelH()) / 2;
    }

    /** Song rows that fit in the list column. */
    private int visibleRows() {
        // 40 px of header and 30 px of footer are reserved, with 20 px per row, so a full 236 px
        // panel gives (236 - 70) / 20 = 8 rows, and never fewer than 1.
        return Math.max(1, (panelH() - 40 - 30) / 20);
    }

    @Override
    protected void method_25426() {
        layout();
    }

    /**
     * Runs after each phase, selection or option change so the buttons match the current state.
     */
    private void layout() {
        method_37067();
        int px = px();
        int py = py();
        int pw = panelW();
        int ph = panelH();
        if (phase == Phase.MENU) {
            int rows = visibleRows();
            // Scroll just enough to keep sel visible: with 8 rows, listTop 0 and sel 10, listTop
            // becomes 3 and rows 3 to 10 show.
            if (sel < listTop) listTop = sel;
            else if (sel >= listTop + rows) listTop = sel - rows + 1;
            for (int r = 0; r < rows && listTop + r < songs.size(); r++) {
                int i = listTop + r;
                DanceNetworking.SongInfo s = songs.get(i);
                // Each row's lambda captures its own i, so clicking a row selects it, snaps the
                // difficulty and lays the buttons out again.
                method_37063(new NeonButton(px + 10, py + 38 + r * 20, 148, 18,
                        class_2561.method_43470(s.title()), i == sel ? 0xFFFF3EC8 : 0xFF3EF0FF,
                        () -> { sel = i; fixDiff(0); layout(); }));
            }
            int rx = px + 168;
            int rw = pw - 178;
            DanceNetworking.SongInfo s = selected();
            // The three difficulty buttons share the right column's width less two 4 px gaps.
            int bw = (rw - 8) / 3;
            for (int d = 0; d < 3; d++) {
                final int dd = d;
                int level = s == null ? 0 : s.levels()[d];
                NeonButton b = method_37063(new NeonButton(rx + d * (bw + 4), py + 72, bw, 18,
                        class_2561.method_43470(tr("diff_short." + DIFF_KEY[d])
                                + (level > 0 ? " " + level : "")), d == diff ? DIFF_COLOR[d] : 0xFF707088,
                        () -> { diff = dd; layout(); }));
                // A level of 0 marks a missing chart, so that button gets field_22763 false and
                // its label has no number.
                b.field_22763 = level > 0;
            }
            // The offset row sits 70 px above the panel bottom and the speed row 20 px below it;
            // drawMenu draws their values centered at rx + 46, between the - and + buttons.
            int oy = py + ph - 70;
            method_37063(new NeonButton(rx, oy, 16, 16, class_2561.method_43470("-"),
                    0xFF3EF0FF, () -> offset(-5)));
            method_37063(new NeonButton(rx + 76, oy, 16, 16, class_2561.method_43470("+"),
                    0xFF3EF0FF, () -> offset(5)));
            method_37063(new NeonButton(rx + 96, oy, rw - 96, 16,
                    class_2561.method_43470(tr("calibrate")), 0xFFFFB74D, this::startCalibration));
            int sy = oy + 20;
            method_37063(new NeonButton(rx, sy, 16, 16, class_2561.method_43470("-"),
                    0xFF3EF0FF, () -> speed(-0.5)));
            method_37063(new NeonButton(rx + 76, sy, 16, 16, class_2561.method_43470("+"),
                    0xFF3EF0FF, () -> speed(0.5)));
            // The start button always goes through requestStart, which checks the phase, the chart
            // and the coins again.
            method_37063(new NeonButton(rx, py + ph - 28, rw, 20,
                    class_2561.method_43470(ClientArcadeState.freePlay() ? tr("start_free")
                            : tr("start", 2)), 0xFF39FF6A, this::requestStart));
        } else if (phase == Phase.RESULT) {
            // RESULT gets two buttons: again returns to the menu through backToMenu, and close
            // closes the screen.
            int bw = 110;
            method_37063(new NeonButton(field_22789 / 2 - bw - 4, py + ph - 26, bw, 20,
                    class_2561.method_43470(tr("again")), 0xFF39FF6A, this::backToMenu));
            method_37063(new NeonButton(field_22789 / 2 + 4, py + ph - 26, bw, 20,
                    class_2561.method_43470(tr("close")), 0xFFFF3EC8, this::method_25419));
        }
    }

    private void offset(int delta) {
        // Clamped to -400..400 ms and saved at once; the buttons step by 5, and Shift with - or =
        // steps by 1.
        ArcadeClientConfig.danceOffsetMs =
                Math.max(-400, Math.min(400, ArcadeClientConfig.danceOffsetMs + delta));
        ArcadeClientConfig.save();
    }

    private void speed(double delta) {
        // Clamped to 1.0..5.0 in 0.5 steps; it takes effect only when the next run computes
        // pxPerMs in onStarted.
        ArcadeClientConfig.danceSpeed =
                Math.max(1.0, Math.min(5.0, ArcadeClientConfig.danceSpeed + delta));
        ArcadeClientConfig.save();
    }

    private void backToMenu() {
        // Clears the old result and message; the selected song and difficulty stay as they were.
        phase = Phase.MENU;
        result = null;
        message = "";
        layout();
    }

    private void requestStart() {
        // Ignored outside MENU, so repeated Enter presses or clicks send only one request.
        if (phase != Phase.MENU) return;
        DanceNetworking.SongInfo s = selected();
        // With no song, or no chart at this difficulty, nothing happens and no message is shown.
        if (s == null || s.levels()[diff] <= 0) return;
        if (!canPay()) {
            message = class_2561.method_43469("minigamesarcade.coin.need", 2).getString();
            messageBad = true;
            sound(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        // The choice is remembered only once a request will really be sent.
        lastSongId = s.id();
        lastDiff = diff;
        // STARTING waits for onStarted; update falls back to MENU with a no-response message after
        // 5000 ms.
        phase = Phase.STARTING;
        requestMs = ArcadeFrame.now();
        message = "";
        layout();
        sound(class_3417.field_14627, 1.6f, 0.5f);
        ClientPlayNetworking.send(new DanceNetworking.StartPayload(pos, s.id(), diff));
    }

    /** @return true if this screen consumed the packet (it is for us). */
    public boolean onStarted(DanceNetworking.StartedPayload started) {
        // A packet for another machine, or one arriving after the 5000 ms timeout has left
        // STARTING, is not for this screen and returns false.
        if (!started.pos().equals(pos) || phase != Phase.STARTING) return false;
        if (!started.ok()) {
            phase = Phase.MENU;
            messageBad = true;
            // Maps the refusal status to a footer message; an unknown status gets the generic
            // invalid text.
            message = switch (started.status()) {
                case DanceNetworking.START_NO_FUNDS -> class_2561.method_43469("minigamesarcade.coin.need", 2).getString();
                case DanceNetworking.START_BUSY -> tr("busy");
                case DanceNetworking.START_NO_SONG -> tr("no_song");
                default -> class_2561.method_43471("minigamesarcade.coin.invalid").getString();
            };
            sound(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            layout();
            return true;
        }
        DanceChart.Song parsed;
        // A chart that fails to parse ends the run at once: the server is sent an abort for this
        // token, and the menu shows no_song.
        try {
            parsed = DanceChart.parse(started.song(), started.json());
        } catch (IllegalArgumentException e) {
            MiniGamesArcadeClient.LOGGER.warn("Dance Dash: bad song data for {}: {}", started.song(), e.getMessage());
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, started.token()));
            phase = Phase.MENU;
            messageBad = true;
            message = tr("no_song");
            layout();
            return true;
        }
        DanceChart.Chart c = parsed.chart(DanceChart.Difficulty.byIndex(started.difficulty()));
        // The song parsed but has no chart at the requested difficulty: abort the token and return
        // to the menu without a message.
        if (c == null) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, started.token()));
            phase = Phase.MENU;
            layout();
            return true;
        }
        // From here the run is live: token is set and submitted is cleared, so abortRun will send
        // one abort if the run is left before it is submitted.
        token = started.token();
        submitted = false;
        song = parsed;
        chart = c;
        play = new DancePlay(c);
        // 48 px per beat, scaled by the speed option.
        pxPerMs = DanceClock.pxPerMs(48.0 * ArcadeClientConfig.danceSpeed, parsed.bpm());
        cues.clear();
        // 4-beat count-in on the hat, then the song's own tones.
        double beat = parsed.beatMs();
        // Count-in ticks fall at -4, -3, -2 and -1 beats, the last one higher; ticks earlier than
        // -2850 ms are dropped. At 60 BPM the -4000 and -3000 ms ticks go and -2000 and -1000
        // stay; at 120 BPM all four, from -2000 to -500, stay.
        for (int k = 4; k >= 1; k--) {
            double t = -k * beat;
            if (t > -2850.0) cues.add(new Cue(t, "hat", k == 1 ? 18 : 12, 0.7f));
        }
        for (DanceChart.Tone tone : parsed.music()) {
            cues.add(new Cue(tone.timeMs(), tone.instrument(), tone.pitch(), tone.volume()));
        }
        // Sorting merges the count-in and the music into one timeline, so sequence can stop at the
        // first cue that is not yet due.
        cues.sort(Comparator.comparingDouble(Cue::timeMs));
        cueIndex = 0;
        musicStopped = false;
        // Reset all per-run state; putting hitMs back to 0 hides glows left from a previous run,
        // because drawPlay shows a glow only when hitMs is above 0.
        noteLo = 0;
        liveCombo = 0;
        popJudge = -1;
        failed = false;
        escArmMs = -1;
        result = null;
        finalTally = null;
        Arrays.fill(held, 0);
        Arrays.fill(hitMs, 0L);
        keysDown.clear();
        field_22787.method_1538().method_4859();
        // PLAY is set and layout runs before the clock exists; the clock is created last, so its
        // start reading is taken after all of this setup.
        phase = Phase.PLAY;
        layout();
        clock = new DanceClock(System.nanoTime(), 3000.0, ArcadeClientConfig.danceOffsetMs);
        return true;
    }

    private void finishPlay(boolean failedSong) {
        // The run is over on this client; later presses are not judged, because keyPressed judges
        // only in PLAY.
        phase = Phase.SUBMITTING;
        failed = failedSong;
        endMs = ArcadeFrame.now();
        // finalTally keeps this tally for the result screen.
        finalTally = play.tally;
        if (failedSong) {
            // A failed run silences the rest of the music; a cleared run lets the music play on
            // while the result is awaited.
            musicStopped = true;
            sound(class_3417.field_14624.comp_349(), 0.5f, 1.0f);
            sound(class_3417.field_18310.comp_349(), 0.5f, 0.8f);
        } else {
            sound(class_3417.field_14709, 1.4f, 0.5f);
        }
        // submitted is set before the send, so neither abortRun nor method_25432 follows a submit
        // with an abort.
        submitted = true;
        ClientPlayNetworking.send(new DanceNetworking.SubmitPayload(pos, token, play.submission()));
        layout();
    }

    public void onResult(DanceNetworking.ResultPayload resultPayload) {
        // Only a result for this machine arriving while SUBMITTING counts; one that comes after
        // the 6000 ms fallback to RESULT is dropped.
        if (!resultPayload.pos().equals(pos) || phase != Phase.SUBMITTING) return;
        result = resultPayload;
        phase = Phase.RESULT;
        if (resultPayload.accepted() && song != null) {
            // Replaces the cached top list under the same key that drawMenu reads, so the menu
            // shows the new board without reopening.
            tops.put(song.id() + "/" + DIFF_KEY[chart.difficulty().ordinal()], resultPayload.top());
            if (resultPayload.tickets() > 0) sound(class_3417.field_14627, 1.2f, 0.7f);
        }
        layout();
    }

    /** Tell the server the run is abandoned (leaving mid-run). Safe to call in any phase. */
    private void abortRun() {
        // token 0 means no run was ever started on this screen.
        if (token != 0 && !submitted) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, token));
            submitted = true; // one abort is enough
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Close when the machine block is gone or the player walked away.
        if (field_22787 != null && field_22787.field_1724 != null && field_22787.field_1687 != null
                && field_22787.field_1724.field_6012 % 10 == 0) {
            // gone needs method_8477(pos) to be true and the block there not to be a
            // DanceMachineBlock.
            boolean gone = field_22787.field_1687.method_8477(pos)
                    && !(field_22787.field_1687.method_8320(pos).method_26204() instanceof DanceMachineBlock);
            // The player's method_5649 value at the block's center is compared with far * far,
            // which is 144.
            double far = 12.0;
            boolean away = field_22787.field_1724.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5) > far * far;
            if (gone || away) {
                // Abort before closing so that a run in progress is reported as abandoned.
                abortRun();
                method_25419();
            }
        }
    }

    @Override
    public void method_25432() {
        // Screen closed while starting or mid-run: abandon the run.
        if (phase == Phase.PLAY || phase == Phase.STARTING) abortRun();
        super.method_25432();
    }

    /* ===================== Calibration ===================== */

    private void startCalibration() {
        // Works only from MENU; calibration keeps its own clock and tap list and never touches the
        // run state.
        if (phase != Phase.MENU) return;
        phase = Phase.CALIBRATE;
        calTaps.clear();
        calCue = 0;
        layout();
        field_22787.method_1538().method_4859();
        // This clock has no offset, so the measured tap error becomes the new offset.
        calClock = new DanceClock(System.nanoTime(), 1200.0, 0.0);
    }

    private void calibrationTap(long nanos) {
        // Round the tap to the nearest click: t 3050 gives k 5 and d +50 (late), and t 2380 gives
        // k 4 and d -20 (early).
        double t = calClock.songMs(nanos);
        long k = Math.round(t / CAL_BEAT_MS);
        if (k < CAL_COUNT_IN || k >= CAL_COUNT_IN + CAL_BEATS) return; // count-in taps are warm-up
        double d = t - k * CAL_BEAT_MS;
        // Taps are stored as signed errors in ms; drawCalibration plots them and updateCalibration
        // takes their median.
        if (Math.abs(d) < 300) calTaps.add(d);
    }

    private void updateCalibration(long nanos) {
        double t = calClock.songMs(nanos);
        // Look ahead by up to half a smoothed frame, capped at 8 ms, so a click due just after
        // this frame still plays on time.
        double look = Math.min(8.0, frameMs / 2.0);
        int total = CAL_COUNT_IN + CAL_BEATS;
        // Each click whose time has come is consumed in order; a click more than 120 ms late is
        // skipped silently but still counted.
        while (calCue < total && calCue * CAL_BEAT_MS <= t + look) {
            if (t - calCue * CAL_BEAT_MS < MUSIC_LATE_SKIP_MS) {
                // Count-in clicks are a higher hat alone, and scored beats add a bass drum.
                boolean countIn = calCue < CAL_COUNT_IN;
                ClientDance.voice("hat", countIn ? 18 : 12, 0.8f);
                if (!countIn) ClientDance.voice("basedrum", 6, 0.9f);
            }
            calCue++;
        }
        // Calibration ends 400 ms after the last scored beat, once t passes 20 * 600 + 400 = 12400
        // ms.
        if (t > total * CAL_BEAT_MS + 400) {
            phase = Phase.MENU;
            // At least 6 taps are needed; taking the median means a few stray taps do not move the
            // result.
            if (calTaps.size() >= 6) {
                List<Double> sorted = new ArrayList<>(calTaps);
                sorted.sort(Double::compare);
                // Index size / 2 takes the upper middle for an even count: taps -10, 5, 12, 20, 31
                // and 40 give 20, so the offset becomes +20 ms.
                double median = sorted.get(sorted.size() / 2);
                // Clamped to the same -400..400 range that the offset buttons use.
                ArcadeClientConfig.danceOffsetMs =
                        (int) Math.max(-400, Math.min(400, Math.round(median)));
                ArcadeClientConfig.save();
                message = tr("calibrated", fmtOffset(ArcadeClientConfig.danceOffsetMs), calTaps.size());
                messageBad = false;
            } else {
                message = tr("calibrate_failed");
                messageBad = true;
            }
            layout();
        }
    }

    private static String fmtOffset(int ms) {
        // Only positive values get a plus sign: 20 gives +20 ms, 0 gives 0 ms and -15 gives -15
        // ms.
        return (ms > 0 ? "+" : "") + ms + " ms";
    }

    /* ===================== Input ===================== */

    @Override
    public boolean keyPressed(KeyEvent input) {
        // The time is read before anything else, so judging uses the moment the key event was
        // handled rather than the next frame.
        long nanos = System.nanoTime();
        int key = input.key();
        long ms = ArcadeFrame.now();
        switch (phase) {
            case MENU: {
                int lane = ClientDance.lane(input);
                // Lanes follow the LANE_ROT order: 0 Left, 1 Down, 2 Up, 3 Right.
                if (lane == 2 || lane == 1) {
                    // Up = previous song, Down = next song; Left/Right change the difficulty.
                    if (!songs.isEmpty()) {
                        // floorMod wraps at both ends, so Up on the first song selects the last.
                        sel = Math.floorMod(sel + (lane == 2 ? -1 : 1), songs.size());
                        fixDiff(0);
                        sound(class_3417.field_15204.comp_349(), 1.6f, 0.4f);
                        layout();
                    }
                } else if (lane == 0 || lane == 3) {
                    fixDiff(lane == 0 ? -1 : 1);
                    sound(class_3417.field_15204.comp_349(), 1.3f, 0.4f);
                    layout();
                } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                        || key == GLFW.GLFW_KEY_SPACE) {
                    requestStart();
                } else if (key == GLFW.GLFW_KEY_MINUS) {
                    // Shift gives 1 ms steps; otherwise the step is 5 ms.
                    offset(input.hasShiftDown() ? -1 : -5);
                } else if (key == GLFW.GLFW_KEY_EQUAL) {
                    offset(input.hasShiftDown() ? 1 : 5);
                } else if (key == GLFW.GLFW_KEY_LEFT_BRACKET) {
                    speed(-0.5);
                } else if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) {
                    speed(0.5);
                } else if (key == GLFW.GLFW_KEY_C) {
                    startCalibration();
                } else {
                    // Any other key falls through to the base screen's handling.
                    return super.keyPressed(input);
                }
                return true;
            }
            case STARTING:
            case SUBMITTING:
                // Escape closes while waiting; every other key is swallowed, so no menu action
                // runs during a request.
                if (key == GLFW.GLFW_KEY_ESCAPE) method_25419();
                return true;
            case PLAY: {
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    // The first Escape arms the quit and shows a warning; a second within 2000 ms
                    // aborts and closes, and a later one arms it again.
                    if (escArmMs >= 0 && ms - escArmMs < 2000) {
                        abortRun();
                        method_25419();
                    } else escArmMs = ms;
                    return true;
                }
                int lane = ClientDance.lane(input);
                // held counts keys per lane because two keys can map to the same lane, so the lane
                // stays lit until all of them are released.
                if (lane >= 0 && keysDown.add(key)) { // ignore key repeat: holds are not autofire
                    held[lane]++;
                    press(lane, nanos);
                }
                return true;
            }
            case RESULT:
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                        || key == GLFW.GLFW_KEY_SPACE) {
                    backToMenu();
                } else return super.keyPressed(input);
                return true;
            case CALIBRATE:
                // Escape leaves calibration without saving; the offset changes only when
                // calibration runs to its end in updateCalibration.
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    phase = Phase.MENU;
                    message = "";
                    layout();
                } else if ((ClientDance.lane(input) >= 0 || key == GLFW.GLFW_KEY_SPACE)
                        && keysDown.add(key)) {
                    // Lane keys and Space tap along, and keysDown filters out repeats here too.
                    calibrationTap(nanos);
                }
                return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        // Only keys recorded on press are consumed, which also clears keysDown entries added
        // during calibration.
        if (keysDown.remove(input.key())) {
            int lane = ClientDance.lane(input);
            // Clamped at 0 because calibration taps add to keysDown without adding to held.
            if (lane >= 0) held[lane] = Math.max(0, held[lane] - 1);
            return true;
        }
        return super.keyReleased(input);
    }

    private void press(int lane, long nanos) {
        long ms = ArcadeFrame.now();
        // Judges at the key's own nanoTime, converted through the clock's judge time, rather than
        // at the frame time.
        double t = clock.judgeMs(nanos);
        DancePlay.Hit hit = play.press(lane, t);
        // judge stays -1 when the press hits no note; such a press is still reported as a step but
        // leaves liveCombo unchanged.
        int judge = -1;
        if (hit != null) {
            judge = hit.judge().ordinal();
            // Records the glow and the pop for this lane, and liveCombo rises on any judged hit.
            hitMs[lane] = ms;
            hitJudge[lane] = judge;
            popJudge = judge;
            popMs = ms;
            popOffset = hit.offset();
            liveCombo++;
        }
        // Report every step to the server, hit or not.
        ClientPlayNetworking.send(new DanceNetworking.StepPayload(pos, token, lane, judge,
                liveCombo, play.tally.score(), play.tally.life));
    }

    /* ===================== Per-frame update ===================== */

    private void update(long nanos) {
        if (lastFrameNanos != 0) {
            // Frame time is smoothed with a 0.1 weight and each sample is capped at 100 ms: 16 ms
            // and a 33.3 ms frame give 16 * 0.9 + 3.33 = 17.73 ms.
            double dt = (nanos - lastFrameNanos) / 1e6;
            frameMs = frameMs * 0.9 + Math.min(100.0, dt) * 0.1;
        }
        lastFrameNanos = nanos;
        long ms = ArcadeFrame.now();
        // With no reply to the start request within 5000 ms, give up and return to the menu.
        if (phase == Phase.STARTING && ms - requestMs > 5000) {
            phase = Phase.MENU;
            message = class_2561.method_43471("minigamesarcade.coin.no_response").getString();
            messageBad = true;
            layout();
        }
        // Music keeps playing after the run ends, through SUBMITTING and RESULT, unless
        // musicStopped is set; clock is null only before the first run.
        if (clock != null && !musicStopped
                && (phase == Phase.PLAY || phase == Phase.SUBMITTING || phase == Phase.RESULT)) {
            sequence(nanos);
        }
        if (phase == Phase.PLAY) {
            // A positive count from play.update shows a MISS pop and breaks the combo.
            int missed = play.update(clock.judgeMs(nanos));
            if (missed > 0) {
                popJudge = DanceRules.Judge.MISS.ordinal();
                popMs = ms;
                liveCombo = 0;
            }
            // A failed tally ends the run at once; otherwise the run ends 1200 ms of song time
            // after the last note, once play reports finished.
            if (play.tally.failed) finishPlay(true);
            else if (play.finished() && clock.songMs(nanos) >= chart.lastTimeMs() + 1200) {
                finishPlay(false);
            }
        } else if (phase == Phase.CALIBRATE) {
            updateCalibration(nanos);
        } else if (phase == Phase.SUBMITTING && ms - endMs > 6000) {
            // No answer within six seconds: show the result without it.
            phase = Phase.RESULT;
            result = null;
            layout();
        }
    }

    /** Play due sequence tones; tones that are already too late are skipped. */
    private void sequence(long nanos) {
        // Tones are scheduled against songMs, while notes are judged with judgeMs.
        double t = clock.songMs(nanos);
        // At t 1000 ms with look 8, a cue at 1005 plays now, 5 ms early, and a cue at 850 is 150
        // ms late and is dropped.
        double look = Math.min(8.0, frameMs / 2.0);
        while (cueIndex < cues.size() && cues.get(cueIndex).timeMs() <= t + look) {
            Cue c = cues.get(cueIndex++); // late tones are dropped, never played in a burst
            if (t - c.timeMs() <= MUSIC_LATE_SKIP_MS) {
                ClientDance.voice(c.instrument(), c.pitch(), c.volume());
            }
        }
    }

    /* ===================== Rendering ===================== */

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // No dimming backdrop while the play field is shown.
        if (phase != Phase.PLAY && phase != Phase.SUBMITTING) {
            // A gradient from alpha 0x60 at the top to 0xA0 at the bottom sits behind the menu,
            // result and calibration panels.
            g.fillGradient(0, 0, this.field_22789, this.field_22790, 0x60000000, 0xA0000000);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // One nanoTime reading feeds both update and drawing, so notes are drawn for the same
        // instant that was judged.
        long nanos = System.nanoTime();
        // update runs before drawing, so a phase change made this frame is drawn at once.
        update(nanos);
        long ms = ArcadeFrame.now();
        switch (phase) {
            case MENU, STARTING -> drawMenu(g, ms);
            case PLAY, SUBMITTING -> drawPlay(g, nanos, ms);
            case RESULT -> drawResult(g, ms);
            case CALIBRATE -> drawCalibration(g, nanos, ms);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void panel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, long ms) {
        // The outer glow's alpha swings 48 +/- 32, between 16 and 80, over about 2.5 s; then come
        // the dark body and two 1 px edge lines.
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2,
                ArcadeFrame.withAlpha(0xFF3EC8, 48 + (int) (32 * Math.sin(ms / 400.0))));
        g.fill(x0, y0, x1, y1, 0xE0120722);
        g.fill(x0, y0, x1, y0 + 1, 0xFFFF3EC8);
        g.fill(x0, y1 - 1, x1, y1, 0xFF3EF0FF);
    }

    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        ArcadeFrame.neonTitle(g, this.field_22793, tr("title"), this.field_22789 / 2f, py + 12, 1.4f, ms);
        g.text(this.field_22793, tr("songs"), px + 10, py + 27, 0xFF8A93A8, true);
        // The position counter shows only when the list does not fit, that is, when there are more
        // songs than rows.
        if (songs.size() > visibleRows()) {
            g.text(this.field_22793, (sel + 1) + "/" + songs.size(), px + 130, py + 27, 0xFF8A93A8, true);
        }
        // Pulsing highlight behind the selected row.
        int rows = visibleRows();
        int selRow = sel - listTop;
        // The highlight shows only when the selected row is on screen, and its alpha pulses
        // between 16 and 112.
        if (selRow >= 0 && selRow < rows) {
            int y = py + 38 + selRow * 20;
            g.fill(px + 7, y - 1, px + 160, y + 19,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64 + (int) (48 * Math.sin(ms / 200.0))));
        }
        int rx = px + 168;
        int rw = pw - 178;
        DanceNetworking.SongInfo s = selected();
        if (s != null) {
            g.text(this.field_22793, s.title(), rx, py + 30, 0xFFFFD54F, true);
            g.text(this.field_22793, tr("info", s.artist(), s.bpm(), s.seconds() / 60,
                    String.format("%02d", s.seconds() % 60)), rx, py + 42, 0xFF8A93A8, true);
            // steps, levels and the top lists are all indexed or keyed by the current diff.
            int steps = s.steps()[diff];
            g.text(this.field_22793, tr("steps", steps, class_2561.method_43471(
                            "minigamesarcade.dance.diff." + DIFF_KEY[diff]).getString()), rx, py + 54,
                    DIFF_COLOR[diff], true);
            g.text(this.field_22793, tr("machine_top"), rx, py + 96, 0xFF3EF0FF, true);
            // A missing entry reads as an empty list, which shows no_scores.
            List<ScoreEntry> top = tops.getOrDefault(s.id() + "/" + DIFF_KEY[diff], List.of());
            if (top.isEmpty()) {
                g.text(this.field_22793, tr("no_scores"), rx + 4, py + 108, 0xFF8A93A8, true);
            }
            for (int i = 0; i < top.size(); i++) {
                ScoreEntry e = top.get(i);
                // Names are cut to 12 characters, and scores are right-aligned to the column's
                // edge.
                String name = e.name().length() > 12 ? e.name().substring(0, 12) : e.name();
                String sc = String.format("%,d", e.score());
                int color = i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
                g.text(this.field_22793, (i + 1) + ". " + name, rx + 4, py + 108 + i * 10, color, true);
                g.text(this.field_22793, sc, rx + rw - this.field_22793.method_1727(sc), py + 108 + i * 10, color, true);
            }
        } else {
            g.text(this.field_22793, tr("no_songs"), rx, py + 40, 0xFFFF5252, true);
        }
        // Options line: offset / speed / coin slot state.
        int oy = py + ph - 70;
        g.centeredText(this.field_22793, tr("offset_value",
                fmtOffset(ArcadeClientConfig.danceOffsetMs)), rx + 46, oy + 4, 0xFFE6ECFF);
        g.centeredText(this.field_22793, tr("speed_value",
                String.format("%.1f", ArcadeClientConfig.danceSpeed)), rx + 46, oy + 24, 0xFFE6ECFF);
        ArcadeFrame.drawCoinSlot(g, this.field_22793, rx + 132, oy + 23, canPay(),
                ClientArcadeState.freePlay(), true, 2);
        // Footer priority is the starting notice, then any message, then the key hint.
        String foot = phase == Phase.STARTING ? tr("starting")
                : !message.isEmpty() ? message : tr("menu_hint");
        int fc = phase == Phase.STARTING ? 0xFFFFD54F
                : !message.isEmpty() ? (messageBad ? 0xFFFF5252 : 0xFF39FF6A) : 0xFF8A93A8;
        // The footer is scaled down to fit 150 px and never scaled up, so a 300 px wide footer
        // draws at 0.5.
        ArcadeFrame.scaledText(g, this.field_22793, foot, px + 84, py + ph - 22,
                Math.min(1.0f, 150f / Math.max(1, this.field_22793.method_1727(foot))), fc, false);
    }

    /**
     * One arrow sprite, rotated per lane around the sprite center. {@code u} picks note (0),
     * receptor (32) or glow (64); the sprite is tinted with {@code color}.
     */
    private static void arrow(GuiGraphicsExtractor g, int u, float x, float y,
                              int lane, float scale, int color) {
        // The pose is pushed and popped so the rotation and scale stay local to this sprite.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(LANE_ROT[lane]);
        if (scale != 1.0f) g.pose().scale(scale, scale);
        // Drawn at -16, -16 after the translate, so the 32 px sprite is centered on (x, y) and
        // turns about its middle; u selects the sheet column.
        g.blit(RenderPipelines.GUI_TEXTURED, ARROWS, -16, -16, u, 0, 32, 32, 32, 32, TEX_W, 32, color);
        g.pose().popMatrix();
    }

    /** Note color by beat quantization. */
    private static int quantColor(int quant) {
        // Quant values 4, 8, 12 and 16 each get their own color, and any other value falls to
        // green.
        return switch (quant) {
            case 4 -> 0xFFFF4A4A;
            case 8 -> 0xFF4A8CFF;
            case 12 -> 0xFFC070FF;
            case 16 -> 0xFFFFD23C;
            default -> 0xFF5CFF7A;
        };
    }

    private void drawPlay(GuiGraphicsExtractor g, long nanos, long ms) {
        int cx = this.field_22789 / 2;
        // fx is the left edge of the four lanes, which are 144 px wide and centered.
        int fx = cx - LANE_W * 2;
        // judgeMs places the notes and matches press(); songMs drives the beat flash, the progress
        // bar and the count-in text.
        double t = clock.judgeMs(nanos);
        double songT = clock.songMs(nanos);
        DanceRules.Tally tally = play.tally;

        // Field: one wash for all four lanes, then the lane rails.
        g.fill(fx - 6, 0, fx + LANE_W * 4 + 6, this.field_22790, 0xB0080412);
        for (int l = 1; l < 4; l++) {
            g.fill(fx + l * LANE_W, 0, fx + l * LANE_W + 1, this.field_22790, 0x20FFFFFF);
        }
        g.fill(fx - 6, 0, fx - 5, this.field_22790, ArcadeFrame.withAlpha(0xFF3EC8, 0xA0));
        g.fill(fx + LANE_W * 4 + 5, 0, fx + LANE_W * 4 + 6, this.field_22790, ArcadeFrame.withAlpha(0x3EF0FF, 0xA0));

        // Beat flash over the receptor row, fading fast.
        double beatPhase = songT >= 0 ? (songT / song.beatMs()) % 1.0 : 1.0;
        if (beatPhase < 0.2) {
            g.fill(fx, 28, fx + LANE_W * 4, 64,
                    ArcadeFrame.withAlpha(0x00FFFFFF, (int) (0x22 * (1.0 - beatPhase / 0.2))));
        }

        // Life bar on top of the field.
        int lifeW = LANE_W * 4;
        int life = tally.life;
        // Life runs 0..1000: green above 500, yellow above 250, and otherwise red blinking every
        // 150 ms.
        int lifeColor = life > 500 ? 0xFF39FF6A : life > 250 ? 0xFFFFD23C
                : (ms / 150) % 2 == 0 ? 0xFFFF4A4A : 0xFF801818;
        g.fill(fx - 1, 7, fx + lifeW + 1, 17, 0xFF000000);
        // Multiplying before dividing keeps integer precision: 144 * 730 / 1000 gives a 105 px
        // bar.
        g.fill(fx, 8, fx + lifeW * life / 1000, 16, lifeColor);
        g.fill(fx, 8, fx + lifeW * life / 1000, 10, 0x50FFFFFF);

        // Receptors: held lanes shrink slightly and turn white.
        for (int l = 0; l < 4; l++) {
            float x = fx + l * LANE_W + LANE_W / 2f;
            boolean down = held[l] > 0;
            // Held lanes draw the receptor in white at 0.88 scale.
            arrow(g, U_RECEPTOR, x, RECEPTOR_Y, l, down ? 0.88f : 1.0f,
                    down ? 0xFFFFFFFF : 0xFF9098B0);
            long since = ms - hitMs[l];
            // Halfway through the 180 ms glow, k 0.5 gives scale 1.175 and alpha 127.
            if (hitMs[l] > 0 && since < 180) { // judge flash: quick swell-and-fade ring
                float k = since / 180f;
                int c = JUDGE_COLOR[hitJudge[l]];
                arrow(g, U_GLOW, x, RECEPTOR_Y, l, 1.0f + 0.35f * k,
                        ArcadeFrame.withAlpha(c, (int) (255 * (1 - k))));
            }
        }

        // Notes inside the visible window; results bubble noteLo forward (O(on-screen)).
        List<DanceChart.Note> notes = chart.notes();
        // Notes more than 78 px above the receptors count as off screen, as do notes below the
        // bottom edge plus a sprite margin.
        double topLimit = -78.0;
        double bottomLimit = this.field_22790 - RECEPTOR_Y + 32.0;
        while (noteLo < notes.size()) {
            double dist = DanceClock.arrowDistance(notes.get(noteLo).timeMs(), t, pxPerMs);
            // noteLo moves past a note only when it is both above the top and resolved, so an
            // unjudged note is never skipped; Integer.MAX_VALUE from play.result means no result
            // yet.
            if (dist < topLimit && play.result(noteLo) != Integer.MAX_VALUE) noteLo++;
            else break;
        }
        for (int i = noteLo; i < notes.size(); i++) {
            DanceChart.Note n = notes.get(i);
            double dist = DanceClock.arrowDistance(n.timeMs(), t, pxPerMs);
            // The loop stops at the first note past the bottom limit.
            if (dist > bottomLimit) break;
            int r = play.result(i);
            // Hit notes vanish; unresolved notes draw normally, and missed ones draw at alpha
            // 0x50.
            if (r != Integer.MAX_VALUE && r != DanceRules.MISSED) continue;
            int color = quantColor(n.quant());
            if (r == DanceRules.MISSED) color = ArcadeFrame.withAlpha(color, 0x50);
            arrow(g, U_NOTE, fx + n.lane() * LANE_W + LANE_W / 2f, (float) (RECEPTOR_Y + dist),
                    n.lane(), 1.0f, color);
        }

        // Judge pop: punches in big, settles, fades.
        long popAge = ms - popMs;
        if (popJudge >= 0 && popAge < 700) {
            // Scale starts at 1.4 and settles to 1.0 over 80 ms; alpha fades from 500 to 700 ms,
            // to 127 at 600 ms, and never drops below 16.
            float pop = popAge < 80 ? 1.0f + 0.4f * (1 - popAge / 80f) : 1.0f;
            int alpha = popAge > 500 ? (int) (255 * (1 - (popAge - 500) / 200f)) : 255;
            // For PERFECT the color swings between its cyan and white.
            int color = popJudge == 0 // PERFECT pulses toward white
                    ? ArcadeFrame.lerpColor(JUDGE_COLOR[0], 0xFFFFFFFF,
                    0.5f + 0.5f * (float) Math.sin(ms / 60.0)) : JUDGE_COLOR[popJudge];
            ArcadeFrame.scaledText(g, this.field_22793, tr("judge." + JUDGE_KEY[popJudge]), cx, this.field_22790 * 0.42f,
                    2.0f * pop, ArcadeFrame.withAlpha(color, Math.max(16, alpha)), true);
            if (popJudge == 1 || popJudge == 2) { // GREAT / GOOD: show the direction of the error
                ArcadeFrame.scaledText(g, this.field_22793,
                        tr(popOffset < 0 ? "early" : "late", Math.abs(popOffset)), cx, this.field_22790 * 0.42f + 20,
                        0.75f, ArcadeFrame.withAlpha(0xC0C8E0, Math.max(16, alpha)), false);
            }
        }
        // The combo text appears from 4 hits in a row.
        if (liveCombo >= 4) {
            ArcadeFrame.scaledText(g, this.field_22793, tr("combo", liveCombo), cx, this.field_22790 * 0.42f + 32,
                    1.3f, 0xFFFFD54F, true);
        }

        // Side panels: song and score on the left, judge counts on the right.
        int lx = fx - 14;
        // Each side panel draws only when the window leaves room: more than 110 px left of the
        // field, or more than 100 px right of it.
        if (lx > 110) {
            int y = this.field_22790 - 120;
            rightText(g, song.title(), lx, y, 0xFFFFD54F);
            DanceChart.Difficulty d = chart.difficulty();
            rightText(g, class_2561.method_43471("minigamesarcade.dance.diff." + d.key()).getString()
                    + " " + chart.level(), lx, y + 12, DIFF_COLOR[d.ordinal()]);
            rightText(g, tr("score"), lx, y + 30, 0xFF8A93A8);
            // The score is zero-padded to 7 digits and drawn at 1.6 scale, right-aligned to lx by
            // using a negative x.
            String score = String.format("%07d", tally.score());
            g.pose().pushMatrix();
            g.pose().translate(lx, y + 41);
            g.pose().scale(1.6f, 1.6f);
            g.text(this.field_22793, score, -this.field_22793.method_1727(score), 0, 0xFFE6ECFF, true);
            g.pose().popMatrix();
            // Progress is clamped to 0..1, so the 100 px bar stays empty during the lead-in and
            // full after the end.
            double prog = Math.max(0, Math.min(1.0, songT / song.lengthMs()));
            g.fill(lx - 100, y + 62, lx, y + 66, 0xFF000000);
            g.fill(lx - 100, y + 62, lx - 100 + (int) (100 * prog), y + 66, 0xFFFF3EC8);
            // The offset shown is read from this run's clock.
            rightText(g, tr("offset_value", fmtOffset((int) clock.offsetMs())), lx, y + 72, 0xFF8A93A8);
        }
        int rx = fx + LANE_W * 4 + 14;
        if (this.field_22789 - rx > 100) {
            int y = this.field_22790 - 120;
            String[] labels = {tr("judge.perfect"), tr("judge.great"), tr("judge.good"), tr("judge.miss")};
            int[] counts = {tally.perfect, tally.great, tally.good, tally.miss};
            for (int i = 0; i < 4; i++) {
                g.text(this.field_22793, labels[i], rx, y + i * 11, JUDGE_COLOR[i], true);
                String c = String.valueOf(counts[i]);
                g.text(this.field_22793, c, rx + 86 - this.field_22793.method_1727(c), y + i * 11, 0xFFE6ECFF, true);
            }
            g.text(this.field_22793, tr("max_combo", tally.maxCombo), rx, y + 50, 0xFFFFD54F, true);
        }

        // GET READY shows until one beat before time 0, then GO! takes over; at 500 ms per beat
        // GO! shows from -500 to 0.
        if (songT < 0 && phase == Phase.PLAY) { // GET READY -> GO! before t=0
            boolean go = songT > -song.beatMs();
            ArcadeFrame.scaledText(g, this.field_22793, tr(go ? "go" : "ready"), cx, this.field_22790 * 0.55f,
                    go ? 3.0f : 2.4f, go ? 0xFF39FF6A : ArcadeFrame.rainbow(ms, 0f), true);
            ArcadeFrame.scaledText(g, this.field_22793, tr("play_hint"), cx, this.field_22790 * 0.55f + 34,
                    0.8f, 0xFF8A93A8, false);
        }
        if (phase == Phase.PLAY && escArmMs >= 0 && ms - escArmMs < 2000) {
            ArcadeFrame.scaledText(g, this.field_22793, tr("esc_again"), cx, this.field_22790 - 20, 0.9f, 0xFFFF5252, false);
        }
        if (phase == Phase.SUBMITTING) {
            // Banner priority is failed, then all perfect, then full combo, then cleared.
            String big = failed ? tr("failed")
                    : tally.allPerfect() ? tr("perfect_attack")
                    : tally.fullCombo() ? tr("full_combo") : tr("cleared");
            int c = failed ? 0xFFFF5252 : ArcadeFrame.rainbow(ms, 0f);
            ArcadeFrame.scaledText(g, this.field_22793, big, cx, this.field_22790 * 0.3f, 2.6f, c, true);
            ArcadeFrame.scaledText(g, this.field_22793, tr("checking"), cx, this.field_22790 * 0.3f + 30,
                    0.9f, 0xFF8A93A8, false);
        }
    }

    /** Right-aligned string with drop shadow (side panel numbers line up on the right). */
    private void rightText(GuiGraphicsExtractor g, String s, int right, int y, int color) {
        g.text(this.field_22793, s, right - this.field_22793.method_1727(s), y, color, true);
    }

    private void drawResult(GuiGraphicsExtractor g, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        int cx = this.field_22789 / 2;
        DanceRules.Tally t = finalTally;
        // Nothing is drawn beyond the panel when no run has finished on this screen.
        if (t == null || song == null) return;
        ArcadeFrame.scaledText(g, this.field_22793,
                song.title() + "  -  " + class_2561.method_43471(
                        "minigamesarcade.dance.diff." + chart.difficulty().key()).getString()
                        + " " + chart.level(), cx, py + 8, 1.0f, 0xFFFFD54F, false);
        // Left half: big grade + stats. Right half: machine ranking + tickets.
        int grade = t.gradeIndex();
        String letter = DanceRules.grade(grade);
        // A negative grade index is drawn red at 2.4 scale, and index 0 pulses toward white.
        int gc = grade < 0 ? 0xFFFF5252 : GRADE_COLOR[Math.min(grade, GRADE_COLOR.length - 1)];
        if (grade == 0) gc = ArcadeFrame.lerpColor(gc, 0xFFFFFFFF, 0.5f + 0.5f * (float) Math.sin(ms / 120.0));
        int lx = px + pw / 4;
        ArcadeFrame.scaledText(g, this.field_22793, letter, lx, py + 30, grade < 0 ? 2.4f : 5.0f, gc, true);
        ArcadeFrame.scaledText(g, this.field_22793, String.format("%,d", t.score()), lx, py + 84,
                1.6f, 0xFFE6ECFF, true);
        String badge = t.allPerfect() ? tr("perfect_attack")
                : t.fullCombo() ? tr("full_combo") : "";
        if (!badge.isEmpty()) {
            ArcadeFrame.scaledText(g, this.field_22793, badge, lx, py + 104, 1.0f, ArcadeFrame.rainbow(ms, 0f), true);
        }
        String[] labels = {tr("judge.perfect"), tr("judge.great"), tr("judge.good"), tr("judge.miss")};
        int[] counts = {t.perfect, t.great, t.good, t.miss};
        for (int i = 0; i < 4; i++) {
            g.text(this.field_22793, labels[i], lx - 50, py + 120 + i * 11, JUDGE_COLOR[i], true);
            String c = String.valueOf(counts[i]);
            g.text(this.field_22793, c, lx + 50 - this.field_22793.method_1727(c), py + 120 + i * 11, 0xFFE6ECFF, true);
        }
        g.text(this.field_22793, tr("max_combo", t.maxCombo), lx - 50, py + 166, 0xFFFFD54F, true);

        int rx = px + pw / 2 + 10;
        DanceNetworking.ResultPayload r = result;
        // With no answer, or with a rejection, only the stats on the left are shown.
        if (r == null) { // no answer from the server
            g.text(this.field_22793, tr("no_answer"), rx, py + 34, 0xFFFF5252, true);
            return;
        }
        if (!r.accepted()) {
            g.text(this.field_22793, tr("rejected"), rx, py + 34, 0xFFFF5252, true);
            return;
        }
        String tickets = tr("tickets", r.tickets());
        g.text(this.field_22793, tickets, rx, py + 34, r.tickets() > 0 ? 0xFFFFD54F : 0xFF8A93A8, true);
        if (r.jackpot() > 0) {
            g.text(this.field_22793, tr("jackpot", r.jackpot()), rx, py + 46, ArcadeFrame.rainbow(ms, 0.3f), true);
        }
        // rank 0 is first place; a positive rank is shown 1-based, and a negative rank shows no
        // line.
        if (r.rank() == 0) { // top of the machine's board
            g.text(this.field_22793, tr("new_record"), rx, py + 58,
                    ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFFFFFF, 0.5f + 0.5f * (float) Math.sin(ms / 150.0)), true);
        } else if (r.rank() > 0) {
            g.text(this.field_22793, tr("rank", r.rank() + 1), rx, py + 58, 0xFF3EF0FF, true);
        }
        g.text(this.field_22793, tr("machine_top"), rx, py + 76, 0xFF3EF0FF, true);
        for (int i = 0; i < r.top().size(); i++) {
            ScoreEntry e = r.top().get(i);
            String name = e.name().length() > 12 ? e.name().substring(0, 12) : e.name();
            String sc = String.format("%,d", e.score());
            // The player's own entry, at index rank, is highlighted in cyan.
            int color = i == r.rank() ? 0xFF3EF0FF : i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
            g.text(this.field_22793, (i + 1) + ". " + name, rx + 4, py + 88 + i * 10, color, true);
            g.text(this.field_22793, sc, px + pw - 12 - this.field_22793.method_1727(sc), py + 88 + i * 10, color, true);
        }
    }

    private void drawCalibration(GuiGraphicsExtractor g, long nanos, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        int cx = this.field_22789 / 2;
        ArcadeFrame.neonTitle(g, this.field_22793, tr("calibrate_title"), cx, py + 12, 1.2f, ms);
        g.centeredText(this.field_22793, tr("calibrate_hint"), cx, py + 30, 0xFFE6ECFF);
        g.centeredText(this.field_22793, tr("calibrate_hint2"), cx, py + 42, 0xFF8A93A8);
        // Pulsing dot on the beat; taps show up as ticks relative to center.
        double t = calClock.songMs(nanos);
        // beat is the click index counted from 0; before time 0, ph01 is 1.0 so the dot stays
        // small and dim.
        int beat = (int) Math.floor(t / CAL_BEAT_MS);
        double ph01 = t >= 0 ? (t / CAL_BEAT_MS) % 1.0 : 1.0;
        // The dot swells to a 20 px radius on each click and shrinks back to 10 over the first
        // quarter beat, 150 ms.
        float r = 10 + (ph01 < 0.25 ? 10f * (float) (1 - ph01 / 0.25) : 0f);
        boolean countIn = beat < CAL_COUNT_IN;
        int col = countIn ? 0xFFFFB74D : 0xFF3EF0FF;
        ArcadeFrame.disc(g, cx, py + 96, r, ArcadeFrame.withAlpha(col, t >= 0 && ph01 < 0.25 ? 0xFF : 0x60));
        // The label counts down 4..1 during the count-in, then shows 1/16 through 16/16.
        String label = t < 0 ? "..." : countIn ? String.valueOf(CAL_COUNT_IN - beat)
                : (beat - CAL_COUNT_IN + 1) + "/" + CAL_BEATS;
        g.centeredText(this.field_22793, label, cx, py + 124, 0xFFE6ECFF);
        // Tap-error strip: 1px per 2ms, clamped to the strip.
        int lx0 = cx - 100, ly = py + 150;
        g.fill(lx0, ly, lx0 + 200, ly + 1, 0x80FFFFFF);
        g.fill(cx, ly - 6, cx + 1, ly + 7, 0xFF39FF6A);
        for (double d : calTaps) {
            // Each tap error is halved into pixels and clamped to +/-100 px: +50 ms lands 25 px
            // right of center, and any error beyond 200 ms sits at the edge.
            int x = cx + (int) Math.max(-100, Math.min(100, d / 2.0));
            g.fill(x, ly - 4, x + 1, ly + 5, 0xFFFF3EC8);
        }
        g.text(this.field_22793, tr("early_label"), lx0, ly + 8, 0xFF8A93A8, true);
        String late = tr("late_label");
        g.text(this.field_22793, late, lx0 + 200 - this.field_22793.method_1727(late), ly + 8, 0xFF8A93A8, true);
        g.centeredText(this.field_22793, tr("taps", calTaps.size()), cx, ly + 22, 0xFFE6ECFF);
    }

    /* ===================== Lifecycle ===================== */

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
