/*
 * Client screen for a lane-defence minigame tied to one block position. It shows a level menu with
 * a card loadout picker, a card shop, the running game and a result panel, and the Phase field
 * decides which of these is active. A run begins with a start request; the server's reply seeds a
 * local GardenSim, which update() advances in fixed 50 ms steps. Each accepted player input is
 * applied to the sim and stored with its tick, so the whole action list can be submitted when the
 * run ends or is abandoned. Simulation events become sounds, particles, screen shake and banners.
 * Everything is drawn on a 300x180 virtual canvas that is scaled and centred, and buttons are
 * rebuilt each frame so clicks act on what the last frame drew.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.compat.RenderPipelines;
import com.example.network.GardenNetworking;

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
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only screen. The public onOpen, onStarted, onResult and onProgress callbacks take server
 * payloads and ignore any whose pos differs from this screen's own.
 */
@Environment(EnvType.CLIENT)
public class GardenDefenseScreen extends CompatScreen {

    // Virtual canvas — everything draws in these units, scaled to fit.
    private static final int VW = 300, VH = 180;

    /**
     * Sprite ids for the panel background and the three button states; button() uses BUTTON_OFF
     * when disabled and BUTTON_HOVER when the virtual mouse is over an enabled button.
     */
    private static final class_2960 PANEL = class_2960.method_60656("popup/background");
    private static final class_2960 BUTTON = class_2960.method_60656("widget/button");
    private static final class_2960 BUTTON_HOVER = class_2960.method_60656("widget/button_highlighted");
    private static final class_2960 BUTTON_OFF = class_2960.method_60656("widget/button_disabled");

    // Atlas rows (32px cells, 512 wide).
    private static final int ROW_MOB = 0, ROW_MOB_B = 1, ROW_MOB_W = 2;
    /**
     * Each row constant is multiplied by 32 in cell() to get the atlas source y. The *_B rows are
     * the alternate animation frame, and the *_W rows are drawn on top with partial alpha as a hit
     * or flash overlay.
     */
    private static final int ROW_DEF = 3, ROW_DEF_B = 4, ROW_DEF_W = 5;
    /**
     * ROW_CARD holds both the 26x30 card faces used by card() and the ICON_* columns, and
     * ROW_CRACK holds damage stages 0 to 9 laid over defenders.
     */
    private static final int ROW_CARD = 6, ROW_FX = 7, ROW_CRACK = 8;
    /**
     * Passed to blit as the texture width; the matching height comes from GardenArt.atlasH().
     */
    private static final int ATLAS_W = 512;
    // FX columns (row 7).
    private static final int FX_SUN = 11;
    /**
     * Column indexes into ROW_FX. Animated effects read frames from consecutive columns, so a
     * 3-frame FX_PUFF uses columns 6, 7 and 8.
     */
    private static final int FX_SHADOW = 5, FX_PUFF = 6, FX_BOOM = 9, FX_BUCKET = 12;
    private static final int FX_RING = 13, FX_STAR = 14, FX_HEART = 15;
    // Icon columns.
    private static final int ICON_LOCK = 9, ICON_COIN = 10, ICON_SUN = 11, ICON_SHOVEL = 12;
    /**
     * All ICON_* columns are drawn from ROW_CARD (row value 6) except ICON_SUN, which every caller
     * reads from ROW_FX.
     */
    private static final int ICON_CART = 13, ICON_FLAG = 14, ICON_TROPHY = 15;

    /**
     * Shared accent colour for the canvas frame lines, beaten-level borders, title banners and the
     * play and next-level buttons.
     */
    private static final int GREEN = 0xFF8BC34A;

    // Card hand and shovel layout.
    private static final int CARD_X0 = 40, CARD_STEP = 27, SHOVEL_X = 258;

    // Per-level tint laid over the lawn.
    private static final int[] THEME = {0, 0, 0, 0, 520056864, 654266384, 708845664, 875567184, 1343230008, 1778389016};

    // Screen state.
    @Environment(EnvType.CLIENT)
    private enum Phase { MENU, SHOP, STARTING, PLAYING, SUBMITTING, RESULT }
    /**
     * Identifies the machine. Every incoming payload is compared against it, and every outgoing
     * payload carries it.
     */
    private final class_2338 pos;
    /**
     * Latest progress snapshot holding coins, unlocked level, owned cards, slot count, saved
     * loadout and best scores. It is replaced whole by open, result and progress payloads.
     */
    private GardenNetworking.View view;
    /**
     * Entry prices shown in the menu; cost(int) picks between them by level.
     */
    private int costEarly, costLate;
    /**
     * Machine leaderboard; only the first entry is drawn, and only when the list is non-empty.
     */
    private List<ScoreEntry> top;
    private Phase phase = Phase.MENU;
    /**
     * selLevel indexes GardenSim.LEVELS. loadout is a bitmask in which bit c means card c is in
     * the hand, with bits 0 to 8 used.
     */
    private int selLevel, loadout;
    /**
     * Selected shop tile: -1 for none, 0 to 8 for cards, 9 for the slot upgrade.
     */
    private int shopSel = -1;
    private String status = "";
    /**
     * Time the status line was set; the line is drawn only for 3.5 s after this.
     */
    private long statusMs;

    // Run state.
    private @Nullable GardenSim sim;
    /**
     * Run token from the start reply; submit() refuses to send while it is 0.
     */
    private long token;
    private boolean free;
    /**
     * Flat list of (tick, code) pairs with actionCount ints in use. It doubles in size when full.
     */
    private int[] actions = new int[256];
    private int actionCount;
    /**
     * Milliseconds of real time not yet turned into 50 ms simulation steps; lastMs is the frame
     * time update() last saw.
     */
    private double acc;
    private long lastMs;

    // Card hand / shovel.
    private int selSlot = -1;
    /**
     * Shovel mode and card selection are kept mutually exclusive: turning either one on clears the
     * other.
     */
    private boolean shovel;
    /**
     * Time of the first Escape press during play; a second press within 2 s abandons the run.
     */
    private long escArmMs;

    /**
     * Makes submit() send at most once per run; onStarted clears it.
     */
    private boolean submitted;
    /**
     * Fraction of the way from each entity's previous position to its current one, used to
     * interpolate drawing between 50 ms steps.
     */
    private float alpha;
    private GardenNetworking.@Nullable ResultPayload result;
    /**
     * Level of the current or pending run; the level-complete banner uses it for its subtitle.
     */
    private int runLevel;
    /**
     * Live particles in insertion order. part() caps the list at 261 by dropping the oldest.
     */
    private final List<Part> parts = new ArrayList<>();
    private final List<Banner> banners = new ArrayList<>();
    /**
     * Shake end time and amplitude; shake() only ever raises them, and drawGame resets the
     * amplitude once the time has passed.
     */
    private long shakeUntil;
    private float shakeAmp;
    /**
     * Last play time per sfx() throttle slot; the shown code uses slots 0 to 14.
     */
    private final long[] lastSfx = new long[16];
    /**
     * Rebuilt during every render; mouseClicked hit-tests against the buttons the previous frame
     * registered.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Mouse position in virtual units, refreshed each frame. The initial -1 lies outside every
     * widget, so nothing hovers before the first render.
     */
    private double mouseVX = -1, mouseVY = -1;
    /**
     * Seed for cosmetic randomness only (jitter, pitch, particle spread). It is separate from the
     * simulation seed the server sends.
     */
    private long fxSeed = 12345L;

    // --- Types ---
    @Environment(EnvType.CLIENT)
    private record Btn(int x, int y, int w, int h, String label, int color, boolean enabled, Runnable action) {
        /**
         * Half-open rectangle test, so a point on the right or bottom edge misses.
         */
        boolean hit(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /** Unified particle: kind 0 = atlas sprite, 1 = sharp pixel square, 2 = floating text. */
    @Environment(EnvType.CLIENT)
    private static final class Part {
        /**
         * col, row and frames are used only by sprite particles. life counts up in seconds until
         * it reaches max, vx and vy are virtual units per second, and grav is added to vy each
         * second.
         */
        int kind, col, row, frames, color;
        float x, y, vx, vy, grav, life, max, size;
        String text;
    }

    /**
     * start and dur are in ArcadeFrame.now() milliseconds. big chooses a lower start row, a larger
     * text scale and a longer opacity band.
     */
    @Environment(EnvType.CLIENT)
    private record Banner(String text, String sub, int color, long start, long dur, boolean big) {}

    /**
     * onOpen must run before the next two lines because both read view. When the saved loadout is
     * 0, the default mask 0x07 (cards 0, 1 and 2) is used, and trimLoadout then drops any card not
     * owned or beyond the slot count.
     */
    public GardenDefenseScreen(GardenNetworking.OpenPayload payload) {
        super(class_2561.method_43471("minigamesarcade.game.garden_defense"));
        this.pos = payload.pos();
        onOpen(payload);
        this.selLevel = Math.min(view.unlocked(), GardenSim.LEVEL_COUNT - 1);
        this.loadout = trimLoadout(view.loadout() != 0 ? view.loadout() : 0x07);
    }

    public class_2338 pos() { return pos; }
    /**
     * True while a run is being requested, played or checked.
     */
    public boolean busy() { return phase == Phase.PLAYING || phase == Phase.SUBMITTING || phase == Phase.STARTING; }
    @Override public boolean isInGameUi() { return true; }
    public boolean method_25421() { return false; }

    /**
     * Refreshes only the server-owned data; phase, selection and loadout are left as they are.
     */
    public void onOpen(GardenNetworking.OpenPayload payload) {
        this.view = payload.view();
        this.costEarly = payload.costEarly();
        this.costLate = payload.costLate();
        this.top = payload.top();
    }

    // --- Naming ---
    private static String tr(String key, Object... args) {
        // Prefixes the key with the game's namespace, formats the arguments and resolves the
        // result to a plain string.
        return class_2561.method_43469("minigamesarcade.garden." + key, args).getString();
    }
    /**
     * Each name helper indexes a static id array, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String cardName(int card) { return tr("card." + GardenSim.CARD_IDS[card]); }
    private static String mobName(int mob) { return tr("mob." + GardenSim.MOB_IDS[mob]); }
    private static String levelName(int level) { return tr("level." + GardenSim.LEVELS[level].id()); }

    /**
     * Level indexes 0 to 4 use costEarly and 5 and above use costLate; for example cost(4) is
     * costEarly and cost(5) is costLate.
     */
    private int cost(int level) { return level >= 5 ? costLate : costEarly; }

    /**
     * One 64-bit linear congruential step. The top 24 bits (the shift by 40) divided by 2^24 give
     * a float in [0, 1).
     */
    private float rnd() {
        fxSeed = fxSeed * 6364136223846793005L + 1442695040888963407L;
        return (fxSeed >>> 40) / (float) (1 << 24);
    }

    /**
     * Plays a non-positional sound through field_22787 at the given pitch and volume.
     */
    private void ui(class_3414 sound, float pitch, float vol) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, vol));
    }

    /**
     * Overload for wrapped sound entries: it unwraps with comp_349 and delegates.
     */
    private void ui(class_6880<class_3414> holder, float pitch, float vol) {
        ui(holder.comp_349(), pitch, vol);
    }

    /**
     * Per-slot rate limit: a call within gapMs of that slot's last play is dropped. With gap 90, a
     * second call 60 ms later is skipped and one at 95 ms plays. A gap of 0 never blocks.
     */
    private void sfx(int slot, class_3414 sound, float pitch, float vol, long gapMs) {
        long now = ArcadeFrame.now();
        if (now - lastSfx[slot] < gapMs) return;
        lastSfx[slot] = now;
        ui(sound, pitch, vol);
    }

    private void say(String s) {
        status = s;
        statusMs = ArcadeFrame.now();
    }

    /**
     * Keeps owned cards in ascending index order until view.slots() cards are taken. Example: mask
     * 0b1011 with card 1 unowned and 2 slots gives cards 0 and 3, so 0b1001.
     */
    private int trimLoadout(int mask) {
        int out = 0, n = 0;
        for (int c = 0; c < 9; c++) {
            if ((mask & (1 << c)) != 0 && view.owns(c) && n < view.slots()) {
                out |= 1 << c;
                n++;
            }
        }
        return out;
    }

    /**
     * Only decides whether the menu shows the free-play label instead of the cost line.
     */
    private boolean freePlay() {
        return field_22787.field_1724 != null && field_22787.field_1724.method_56992();
    }

    // === Network glue ===

    private void start(int level) {
        // Ignores a repeat request while one is pending and any level above the unlocked one.
        // Other phases are not checked because this is called from both the menu and the result
        // panel.
        if (phase == Phase.STARTING || level > view.unlocked()) return;
        if (loadout == 0) {
            say(tr("err.no_cards"));
            return;
        }
        // Recorded now; the server's reply overwrites it with the level it actually started.
        runLevel = level;
        phase = Phase.STARTING;
        say(tr("starting"));
        ClientPlayNetworking.send(new GardenNetworking.StartPayload(pos, level, loadout));
    }

    /**
     * Returns false when no start is pending or the pos differs, leaving the payload for another
     * handler, and true once consumed, whether it succeeded or failed.
     */
    public boolean onStarted(GardenNetworking.StartedPayload payload) {
        if (phase != Phase.STARTING || !payload.pos().equals(pos)) return false;
        if (!payload.ok()) {
            phase = Phase.MENU;
            // Status 2 is reported as lacking funds, with the cost of the requested level, and 4
            // as locked; any other failing status falls back to the invalid message.
            String s = switch (payload.status()) {
                case 2 -> tr("err.funds", cost(payload.level()));
                case 4 -> tr("err.locked");
                default -> tr("err.invalid");
            };
            say(s);
            ui(class_3417.field_15008, 1f, 0.5f);
            return true;
        }

        // From here on, every piece of per-run state is reset so nothing carries over from a
        // previous run.
        token = payload.token();
        free = payload.status() == 1;
        runLevel = payload.level();
        // The sim is built from the level, seed and loadout in the reply rather than from local
        // selections.
        sim = new GardenSim(payload.level(), payload.seed(), GardenSim.cardsOf(payload.loadout()));
        // Makes the sim fill its events list, which consumeEvents() drains after every step and
        // every applied action.
        sim.recordEvents = true;
        // A fresh array, so a copy from a previous submission is not overwritten.
        actions = new int[256];
        actionCount = 0;
        acc = 0;
        // Restarting the clock keeps the wait for this reply from being counted as play time.
        lastMs = ArcadeFrame.now();
        selSlot = -1;
        shovel = false;
        submitted = false;
        result = null;
        parts.clear();
        banners.clear();
        phase = Phase.PLAYING;
        status = "";
        // Level title card.
        banner(levelName(payload.level()), tr("level_n", payload.level() + 1), GREEN, 2600, true);
        ui(class_3417.field_17611, 1f, 0.6f);
        return true;
    }

    /**
     * The view and trimmed loadout are refreshed even when no run is active. The panel switches to
     * RESULT only from PLAYING or SUBMITTING, so a result that arrives mid-play still ends the run
     * locally.
     */
    public void onResult(GardenNetworking.ResultPayload payload) {
        if (!payload.pos().equals(pos)) return;
        view = payload.view();
        loadout = trimLoadout(loadout);
        if (phase != Phase.SUBMITTING && phase != Phase.PLAYING) return;
        result = payload;
        phase = Phase.RESULT;
        if (payload.valid() && payload.won()) {
            ui(class_3417.field_15195, 1f, 0.6f);
            // Moves the menu selection to the newly unlocked level, clamped to the last level.
            if (payload.unlockedNext()) selLevel = Math.min(GardenSim.LEVEL_COUNT - 1, payload.level() + 1);
        }
    }

    /**
     * The loadout is reset from the server's saved loadout and trimmed, discarding unsaved local
     * toggles.
     */
    public void onProgress(GardenNetworking.ProgressPayload payload) {
        if (!payload.pos().equals(pos)) return;
        view = payload.view();
        loadout = trimLoadout(view.loadout());
        // Message 1 reports a purchase, 2 insufficient coins and 3 an item not for sale; other
        // values only refresh the view.
        switch (payload.message()) {
            case 1 -> {
                say(tr("shop.bought"));
                ui(class_3417.field_14709, 1.4f, 0.5f);
            }
            case 2 -> {
                say(tr("shop.no_coins"));
                ui(class_3417.field_15008, 1f, 0.5f);
            }
            case 3 -> say(tr("shop.not_for_sale"));
            default -> { }
        }
    }

    // === Input → actions ===

    private void record(int code) {
        // Each action takes two ints, so the check needs room for both before doubling.
        if (actionCount + 2 > actions.length) actions = Arrays.copyOf(actions, actions.length * 2);
        // Stamped with the sim's current tick, before the next step(), so the action is tied to
        // the tick at which it was applied.
        actions[actionCount++] = sim.tick;
        actions[actionCount++] = code;
    }

    /**
     * Rejects input outside PLAYING and once MAX_ACTIONS pairs are stored. Only actions that
     * sim.apply accepts are recorded, and their events are drained at once so feedback appears
     * without waiting for the next step.
     */
    private boolean act(int code) {
        if (sim == null || phase != Phase.PLAYING || actionCount / 2 >= GardenSim.MAX_ACTIONS) return false;
        if (!sim.apply(code)) return false;
        record(code);
        consumeEvents();
        return true;
    }

    /**
     * A finished sim reports its endTick; an abandoned run reports the current tick. Only the used
     * part of the action array is sent.
     */
    private void submit() {
        if (submitted || sim == null || token == 0) return;
        submitted = true;
        int end = sim.over() ? sim.endTick : sim.tick;
        ClientPlayNetworking.send(new GardenNetworking.SubmitPayload(pos, token, end, Arrays.copyOf(actions, actionCount)));
    }

    /**
     * Abandoning uses the same submission path as a natural end, so the server still receives the
     * partial run.
     */
    private void giveUp() {
        if (phase != Phase.PLAYING) return;
        phase = Phase.SUBMITTING;
        submit();
    }

    @Override
    public void method_25432() {
        // A run still in play when method_25432 is called is submitted before the superclass runs.
        if (phase == Phase.PLAYING) submit();
        super.method_25432();
    }

    // === Simulation + effects ===

    private void update() {
        // Fixed-step driver called once per render, so the simulation advances only while frames
        // are drawn.
        long now = ArcadeFrame.now();
        // The frame gap is clamped to 0..250 ms, so a 1 s stall yields at most 250 ms, which is
        // five steps.
        long dt = Math.min(250, Math.max(0, now - lastMs));
        lastMs = now;
        if (phase == Phase.PLAYING && sim != null) {
            acc += dt;
            // Stops as soon as the sim is over, so no step runs past the end even with leftover
            // time.
            while (acc >= 50 && !sim.over()) {
                acc -= 50;
                sim.step();
                consumeEvents();
            }
            // Moving to SUBMITTING keeps this branch from running again, and the submitted flag
            // blocks a second send.
            if (sim.over()) {
                acc = 0;
                phase = Phase.SUBMITTING;
                submit();
            }
            // Leftover time as a fraction of a step; 20 ms left over gives 0.4.
            alpha = (float) Math.min(1.0, acc / 50.0);
        } else {
            // Outside play, drawing uses the current positions directly.
            alpha = 1f;
        }
        // Particles move in seconds. The loop runs backwards because it removes by index.
        float fdt = dt / 1000f;
        for (int i = parts.size() - 1; i >= 0; i--) {
            Part p = parts.get(i);
            p.life += fdt;
            if (p.life >= p.max) parts.remove(i);
            else {
                // Velocity is updated before position, so gravity takes effect in the same frame.
                p.vy += p.grav * fdt;
                p.x += p.vx * fdt;
                p.y += p.vy * fdt;
            }
        }
        // A banner is dropped once its full duration has passed; drawBanners fades it out just
        // before that.
        banners.removeIf(b -> now - b.start > b.dur);
    }

    private Part part(int kind, float x, float y, float vx, float vy, float life) {
        // Drops the oldest entry when over 260, so the list never holds more than 261.
        if (parts.size() > 260) parts.remove(0);
        Part p = new Part();
        p.kind = kind;
        p.x = x;
        p.y = y;
        p.vx = vx;
        p.vy = vy;
        p.max = life;
        p.size = 1;
        parts.add(p);
        return p;
    }

    /**
     * Adds an atlas-sprite particle; frames above 1 are animated across consecutive columns by
     * drawGame.
     */
    private void sprPart(int col, int row, int frames, float x, float y, float vx, float vy, float life, float size, int color) {
        Part p = part(0, x, y, vx, vy, life);
        p.col = col;
        p.row = row;
        p.frames = frames;
        p.size = size;
        p.color = color;
    }

    /**
     * Square pixel motes. Horizontal speed spreads evenly around zero, while vertical speed ranges
     * from -0.8 to +0.2 of speed, so most fly upward. Life is 0.35 to 0.7 s, and about 30 percent
     * are 2 units wide.
     */
    private void bits(float x, float y, int n, int color, float speed, float grav) {
        for (int i = 0; i < n; i++) {
            Part p = part(1, x, y, (rnd() - 0.5f) * speed, (rnd() - 0.8f) * speed, 0.35f + rnd() * 0.35f);
            p.color = color;
            p.grav = grav;
            p.size = 1 + (rnd() < 0.3f ? 1 : 0);
        }
    }

    /**
     * Drifts upward at 14 units per second for 0.9 s with no gravity.
     */
    private void floatText(float x, float y, String s, int color) {
        Part p = part(2, x, y, 0, -14, 0.9f);
        p.text = s;
        p.color = color;
    }

    /**
     * Three smoke sprites scattered within about ±4 units and rising at 8 to 16 units per second.
     */
    private void puff(float x, float y, float size) {
        for (int i = 0; i < 3; i++) {
            sprPart(FX_PUFF, ROW_FX, 3, x + (rnd() - 0.5f) * 8, y - 6 + (rnd() - 0.5f) * 6,
                (rnd() - 0.5f) * 10, -8 - rnd() * 8, 0.45f + rnd() * 0.2f, size * (0.6f + rnd() * 0.3f), 0xFFFFFFFF);
        }
    }

    private void shake(float amp, long ms) {
        // Taking maxima means a weaker or shorter shake never cuts short a stronger one already
        // running.
        shakeAmp = Math.max(shakeAmp, amp);
        shakeUntil = Math.max(shakeUntil, ArcadeFrame.now() + ms);
    }

    /**
     * Banners stack in the order added, and each expires after its own duration.
     */
    private void banner(String text, String sub, int color, long dur, boolean big) {
        banners.add(new Banner(text, sub, color, ArcadeFrame.now(), dur, big));
    }

    /**
     * Clearing after dispatch keeps an event from being handled twice when a step and an action
     * both drain in the same frame.
     */
    private void consumeEvents() {
        if (sim == null) return;
        for (GardenSim.Event e : sim.events) onEvent(e);
        sim.events.clear();
    }

    /** Translates the simulation's event stream into sound, motes, shake and announcer banners. */
    private void onEvent(GardenSim.Event e) {
        // Event coordinates are already in virtual canvas units.
        float x = e.x(), y = e.y();
        switch (e.type()) {
            // Brown dirt motes and a sound; an argument of 6 picks a different sound.
            case 1 -> {
                bits(x, y + 10, 8, 0xFF6B4A2A, 40, 120);
                ui(e.a() == 6 ? class_3417.field_15079 : class_3417.field_17611, 1f, 0.5f);
            }
            case 2 -> {
                bits(x, y + 8, 10, 0xFF6B4A2A, 50, 140);
                ui(class_3417.field_14616, 1f, 0.5f);
            }
            case 3 -> {
                // Per-kind SFX, throttled.
                switch (e.a()) {
                    // Slots 0 to 4 throttle each argument value separately, so rapid repeats of
                    // one kind do not drown out another.
                    case 0 -> sfx(0, class_3417.field_14711, 1.1f + rnd() * 0.3f, 0.16f, 90);
                    case 1 -> sfx(1, class_3417.field_14745, 1f + rnd() * 0.2f, 0.22f, 90);
                    case 2 -> {
                        sfx(2, class_3417.field_15148, 1.4f + rnd() * 0.3f, 0.2f, 90);
                        bits(x, y, 3, 0xFFC07AE0, 20, -10);
                    }
                    case 3 -> sfx(3, class_3417.field_14633, 1f, 0.25f, 100);
                    case 4 -> {
                        sfx(4, class_3417.field_14970, 1f, 0.3f, 100);
                        bits(x, y, 5, 0xFFFF8A1A, 30, -20);
                    }
                    default -> { }
                }
            }
            case 4 -> {
                // Mote colour is picked from the event argument, with a fallback for values the
                // switch does not list.
                int c = switch (e.a()) {
                    case 1 -> 0xFFE6F4FA;
                    case 2 -> 0xFFC07AE0;
                    case 3 -> 0xFFE0DCD0;
                    case 4 -> 0xFFFF8A1A;
                    default -> 0xFFD0B080;
                };
                bits(x, y - 3, 4, c, 50, 80);
                sfx(5, class_3417.field_15151, 1.2f + rnd() * 0.4f, 0.1f, 70);
            }
            case 5 -> {
                // Score popup from MOB_POINTS. A boss gets a bigger puff, louder sound with a zero
                // throttle gap so it always plays, a banner and shake.
                boolean boss = GardenSim.isBoss(e.a());
                puff(x, y + 4, boss ? 1.8f : 1f);
                floatText(x, y - 14, "+" + GardenSim.MOB_POINTS[e.a()], 0xFFFFD54F);
                class_3414 s = switch (e.a()) {
                    case 7 -> class_3417.field_14733;
                    case 9 -> class_3417.field_38075;
                    default -> class_3417.field_14930;
                };
                // Argument 1 always plays at pitch 1.6; others get a random pitch between 0.9 and
                // 1.1.
                sfx(6, s, e.a() == 1 ? 1.6f : 0.9f + rnd() * 0.2f, boss ? 0.8f : 0.25f, boss ? 0 : 80);
                if (boss) {
                    banner(tr("boss_down"), mobName(e.a()), 0xFFFFD54F, 2200, true);
                    shake(3, 400);
                    // Star burst on the big ones.
                    for (int i = 0; i < 6; i++) {
                        // Stars get zero gravity and drift in straight lines while fading.
                        Part p = sprPartRet(FX_STAR, ROW_FX, 1, x, y, (rnd() - 0.5f) * 80, -40 - rnd() * 40, 0.9f, 0.6f, 0xFFFFFFFF);
                        p.grav = 0;
                    }
                }
            }
            case 6 -> {
                sprPart(FX_BOOM, ROW_FX, 2, x, y, 0, 0, 0.45f, 2.6f, 0xFFFFFFFF);
                for (int i = 0; i < 4; i++) {
                    sprPart(FX_PUFF, ROW_FX, 3, x + (rnd() - 0.5f) * 40, y + (rnd() - 0.5f) * 30, 0, -10, 0.7f, 1.4f, 0xFF909090);
                }
                shake(4, 350);
                ui(class_3417.field_15152, 1f, 0.5f);
            }
            case 7 -> {
                // The argument is unpacked with the low 8 bits as the wave number, bit 0x100
                // marking the final wave and bit 0x200 a boss. Example: 0x103 is wave 3, final, no
                // boss.
                int n = e.a() & 0xFF;
                boolean last = (e.a() & 0x100) != 0;
                boolean boss = (e.a() & 0x200) != 0;
                if (last) {
                    banner(tr("final_wave"), boss ? tr("boss_incoming") : tr("huge_wave"), 0xFFFF5040, 3000, true);
                    ui(class_3417.field_17266, 1f, 0.6f);
                } else {
                    banner(tr("wave", n), n == 1 ? tr("first_wave_sub") : "", 0xFFFFE070, 1800, false);
                    ui(class_3417.field_14793, 1f, 0.5f);
                }
            }
            case 8 -> {
                // Skipped once the argument reaches the level's wave count.
                if (e.a() < sim.lv.waves()) {
                    banner(tr("wave_clear", e.a()), "", 0xFF9BE870, 1500, false);
                    ui(class_3417.field_14725, 1.5f, 0.5f);
                }
            }
            case 9 -> {
                // The subtitle key is built from the mob's id; argument 8 drops the sound's pitch
                // to 0.7.
                banner(tr("boss", mobName(e.a())), tr("boss_sub." + GardenSim.MOB_IDS[e.a()]), 0xFFFF4040, 3000, true);
                ui(e.a() == 9 ? class_3417.field_38075 : class_3417.field_14733, e.a() == 8 ? 0.7f : 1f, 0.8f);
                shake(2.5f, 600);
            }
            case 10 -> {
                ui(class_3417.field_14784, 1.2f, 0.5f);
                // Motes appear at x = 26, the lawn's left edge used by cellCol, rather than at the
                // event's x.
                bits(26, y + 8, 10, 0xFFB0B0B0, 50, 100);
            }
            case 11 -> {
                sfx(7, class_3417.field_14649, 1f, 0.6f, 100);
                shake(2.5f, 250);
                for (int i = 0; i < 4; i++) {
                    sprPart(FX_PUFF, ROW_FX, 3, x + 10 + i * 12, y + 8, 30, -6, 0.5f, 1f, 0xFFC8B8A0);
                }
                floatText(x + 20, y - 18, tr("knockback"), 0xFFE0E0E0);
            }
            case 12 -> {
                // The argument is treated as a lane, and the second burst goes to that lane's
                // centre line: 32 + 2*28 + 14 = 102 for argument 2.
                float fy = 32 + e.a() * 28 + 14;
                bits(x, fy, 10, 0xFFD26BFF, 40, -20);
                bits(x, y, 10, 0xFFD26BFF, 40, -20);
                sfx(8, class_3417.field_14879, 1f, 0.35f, 60);
            }
            case 13 -> {
                // A single bucket sprite is tossed up and forward with gravity 220, so it arcs
                // down.
                Part p = part(0, x, y - 12, 30 + rnd() * 20, -70, 0.9f);
                p.col = FX_BUCKET;
                p.row = ROW_FX;
                p.frames = 1;
                p.grav = 220;
                p.color = 0xFFFFFFFF;
                sfx(9, class_3417.field_14833, 1.8f, 0.25f, 100);
            }
            case 14 -> {
                sfx(10, class_3417.field_15057, 1f, 0.45f, 100);
            }
            case 15 -> {
                puff(x, y + 6, 1f);
                bits(x, y, 8, 0xFF5CB83F, 50, 120);
                sfx(11, class_3417.field_15037, 0.9f, 0.5f, 80);
            }
            case 16 -> {
                sprPart(FX_RING, ROW_FX, 1, x - 30, y, -90, 0, 0.6f, 1.6f, 0xFFFFFFFF);
                ui(class_3417.field_38830, 1f, 0.5f);
                shake(3, 300);
            }
            case 17 -> {
                sfx(12, class_3417.field_20614, 0.8f + rnd() * 0.4f, 0.14f, 260);
            }
            case 19 -> {
                // Velocity is (target - start) * 2.2 toward (20, 16), the sun-bank icon in the top
                // bar. Over the 0.45 s life this covers 0.99 of the distance.
                Part p = part(0, x, y, (20 - x) * 2.2f, (16 - y) * 2.2f, 0.45f);
                p.col = FX_SUN;
                p.row = ROW_FX;
                p.frames = 1;
                p.color = 0xFFFFFFFF;
                floatText(x, y - 8, "+" + e.a(), 0xFFFFE070);
                ui(class_3417.field_14627, 0.9f + rnd() * 0.4f, 0.35f);
            }
            case 20 -> {
                banner(tr("level_complete"), levelName(runLevel), 0xFFFFD54F, 4000, true);
                ui(class_3417.field_14709, 1f, 0.7f);
                for (int i = 0; i < 24; i++) {
                    // Twenty-four stars burst from the canvas centre and fall under gravity 120.
                    Part p = sprPartRet(FX_STAR, ROW_FX, 1, VW / 2f, VH / 2f, (rnd() - 0.5f) * 220, -60 - rnd() * 90, 1.4f, 0.7f, 0xFFFFFFFF);
                    p.grav = 120;
                }
            }
            case 21 -> {
                banner(tr("lost"), "", 0xFFFF4040, 4000, true);
                ui(class_3417.field_15174, 0.7f, 0.9f);
                ui(class_3417.field_18310, 0.5f, 0.6f);
            }
            case 22 -> {
                sfx(13, class_3417.field_14562, 1.2f, 0.5f, 100);
                floatText(x, y - 26, tr("brute_throw"), 0xFFFF9060);
            }
            default -> { }
        }
    }

    /**
     * Returns the particle just added; this relies on part() trimming from index 0 before
     * appending at the end.
     */
    private Part sprPartRet(int col, int row, int frames, float x, float y, float vx, float vy, float life, float size, int color) {
        sprPart(col, row, frames, x, y, vx, vy, life, size, color);
        return parts.get(parts.size() - 1);
    }

    // === Scaling / mouse mapping ===

    private float scale() {
        // Fits the canvas inside field_22789 by field_22790 with a 6-unit margin on each side,
        // with 0.5 as the floor. Example: 612 by 372 gives 2 on both axes, so 2.
        float sx = (field_22789 - 12) / (float) VW;
        float sy = (field_22790 - 12) / (float) VH;
        return Math.max(0.5f, Math.min(sx, sy));
    }

    /**
     * Offsets that centre the scaled canvas. The int cast truncates, matching the translate in
     * extractRenderState.
     */
    private int vx0() { return (int) ((field_22789 - VW * scale()) / 2f); }
    private int vy0() { return (int) ((field_22790 - VH * scale()) / 2f); }
    /**
     * Inverse of the translate-then-scale used for drawing, so clicks land in the same units as
     * the layout.
     */
    private double toVX(double mx) { return (mx - vx0()) / scale(); }
    private double toVY(double my) { return (my - vy0()) / scale(); }

    // === Input ===

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key codes: 256 Escape, 257 Enter, 32 Space, 49 to 57 digits 1 to 9, 81 Q and 83 S.
        int key = event.key();
        if (phase == Phase.PLAYING) {
            // The first Escape only arms and shows a prompt; a second within 2000 ms gives up.
            if (key == 256) {
                long now = ArcadeFrame.now();
                if (now - escArmMs < 2000) giveUp();
                else {
                    escArmMs = now;
                    say(tr("esc_confirm"));
                }
                return true;
            }
            // Digit 1 maps to slot 0; selectSlot ignores digits beyond the hand size.
            if (key >= 49 && key <= 57 && sim != null) {
                selectSlot(key - 49);
                return true;
            }
            if (key == 83 || key == 81) { // S or Q
                shovel = !shovel;
                selSlot = -1;
                return true;
            }
            // During play every other key is consumed, so none reaches super.keyPressed.
            return true;
        }
        // Keeps Escape from reaching super.keyPressed while the submission is pending.
        if (phase == Phase.SUBMITTING && key == 256) return true;
        if (phase == Phase.SHOP && key == 256) {
            phase = Phase.MENU;
            return true;
        }
        // Enter or Space starts the selected level from the menu.
        if (phase == Phase.MENU && (key == 257 || key == 32)) {
            start(selLevel);
            return true;
        }
        if (phase == Phase.RESULT && key == 256) {
            phase = Phase.MENU;
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Pressing the selected slot again deselects it. A recharging or unaffordable card is refused
     * with an error sound on throttle slot 14.
     */
    private void selectSlot(int slot) {
        if (sim == null || slot < 0 || slot >= sim.slots.length) return;
        int card = sim.slots[slot];
        if (selSlot == slot) {
            selSlot = -1;
            return;
        }
        if (sim.recharge[slot] > 0 || sim.sun < GardenSim.COST[card]) {
            // Recharging or too expensive.
            sfx(14, class_3417.field_14624.comp_349(), 0.6f, 0.4f, 120);
            return;
        }
        selSlot = slot;
        shovel = false;
        ui(class_3417.field_15015, 1.5f, 0.25f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converted once and shared by the play area, hand and button hit tests below.
        double vx = toVX(event.x()), vy = toVY(event.y());
        if (phase == Phase.PLAYING && sim != null) {
            // Right-click (or clicking the selected slot again) cancels selection.
            if (event.button() == 1) {
                selSlot = -1;
                shovel = false;
                return true;
            }
            // Middle and other buttons are consumed during play.
            if (event.button() != 0) return true;

            // Prefer collecting sun orbs over gardening.
            GardenSim.Orb best = null;
            // Picks the orb nearest the cursor within 11 units, comparing squared distances to
            // avoid a square root.
            double bestD = 11.0 * 11.0;
            for (GardenSim.Orb o : sim.orbs) {
                double d = (o.x - vx) * (o.x - vx) + (o.y - vy) * (o.y - vy);
                if (d < bestD) {
                    bestD = d;
                    best = o;
                }
            }
            // If the sim rejects the collect, the click falls through to the hand or lawn
            // handling.
            if (best != null && act(GardenSim.collect(best.id))) return true;

            // Card hand.
            if (vy < 31) {
                // Hit boxes are 26 wide on a 27 step. Any click in the strip above y = 31 is
                // consumed even if it hits nothing.
                for (int i = 0; i < sim.slots.length; i++) {
                    int cx = CARD_X0 + i * CARD_STEP;
                    if (vx >= cx && vx < cx + 26 && vy >= 1 && vy < 31) {
                        selectSlot(i);
                        return true;
                    }
                }
                // The shovel's hit area spans x 258 to 286, matching its 28-wide panel.
                if (vx >= SHOVEL_X && vx < 286) {
                    shovel = !shovel;
                    selSlot = -1;
                    ui(class_3417.field_15015, 1.2f, 0.25f);
                }
                return true;
            }

            // Clicks outside the grid are consumed without effect.
            int c = cellCol(vx), r = cellRow(vy);
            if (r < 0 || r >= GardenSim.ROWS || c < 0 || c >= GardenSim.COLS) return true;
            if (shovel) {
                // Shovel mode ends only after a successful dig; a rejected dig leaves it on.
                if (act(GardenSim.shovel(r, c))) shovel = false;
            } else if (selSlot >= 0) {
                if (act(GardenSim.plant(selSlot, r, c))) {
                    selSlot = -1;
                } else {
                    // Placement rejected.
                    sfx(14, class_3417.field_14624.comp_349(), 0.6f, 0.4f, 120);
                }
            }
            return true;
        }
        if (event.button() == 0) {
            // The first enabled button whose rectangle contains the point wins, in the order the
            // last frame registered them.
            for (Btn b : new ArrayList<>(buttons)) {
                if (b.enabled && b.hit(vx, vy)) {
                    ui(class_3417.field_15015, 1f, 0.3f);
                    b.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * The lawn starts at x = 26 with 27-wide cells and at y = 32 with 28-high cells. floor matters
     * here: vy = 31 gives floor(-1/28) = -1, while truncation would wrongly give row 0. vx = 80
     * gives column 2.
     */
    private static int cellCol(double vx) { return (int) Math.floor((vx - 26) / 27.0); }
    private static int cellRow(double vy) { return (int) Math.floor((vy - 32) / 28.0); }

    // === Rendering ===

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Darkens the world behind the canvas with a vertical gradient.
        g.fillGradient(0, 0, field_22789, field_22790, 0xA0000000, 0xD0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Runs the fixed-step simulation and particle update before anything is drawn, so this
        // frame shows the latest state.
        update();
        long ms = ArcadeFrame.now();
        float sc = scale();
        int x0 = vx0(), y0 = vy0();
        int w = (int) (VW * sc), h = (int) (VH * sc);
        // Stored for hover tests by button(), tooltips and the placement ghost drawn this frame.
        mouseVX = toVX(mouseX);
        mouseVY = toVY(mouseY);

        // Frame drawn in window coordinates: a dark border 4 pixels out and green lines above and
        // below.
        g.fill(x0 - 4, y0 - 4, x0 + w + 4, y0 + h + 4, 0xFF20301A);
        g.fill(x0 - 3, y0 - 3, x0 + w + 3, y0 - 2, GREEN);
        g.fill(x0 - 3, y0 + h + 2, x0 + w + 3, y0 + h + 3, GREEN);

        // Clips to the canvas; everything until popMatrix is drawn in virtual units.
        g.enableScissor(x0, y0, x0 + w, y0 + h);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(sc, sc);

        // Each draw routine re-registers its buttons, so a panel that is not drawn cannot be
        // clicked.
        buttons.clear();
        switch (phase) {
            case MENU, STARTING -> drawMenu(g, ms);
            case SHOP -> drawShop(g, ms);
            case PLAYING, SUBMITTING -> drawGame(g, ms);
            // The result panel is drawn over the final board.
            case RESULT -> { drawGame(g, ms); drawResult(g, ms); }
        }

        // Toast for 3.5 s, hidden on the result panel and placed at the bottom during play so it
        // does not cover the hand.
        if (!status.isEmpty() && ms - statusMs < 3500 && phase != Phase.RESULT) {
            int tw = field_22793.method_1727(status);
            int yy = phase == Phase.PLAYING || phase == Phase.SUBMITTING ? VH - 20 : 4;
            tooltipBox(g, VW / 2 - tw / 2 - 5, yy - 3, VW / 2 + tw / 2 + 5, yy + 11);
            g.text(field_22793, status, VW / 2 - tw / 2, yy, 0xFFFFE070, true);
        }

        g.pose().popMatrix();
        g.disableScissor();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // --- Primitives (virtual coords) ---

    private void cell(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        // Draws one 32x32 atlas cell whose top-left is at (col*32, row*32) in the source.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        if (scale != 1f) g.pose().scale(scale, scale);
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.atlas(), 0, 0, col * 32f, row * 32f,
            32, 32, 32, 32, ATLAS_W, GardenArt.atlasH(), tint);
        g.pose().popMatrix();
    }

    /**
     * Anchors a sprite by its feet: x is centred and y falls 30 units into the 32-tall cell,
     * scaled by scale.
     */
    private void feet(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        cell(g, col, row, x - 16 * scale, y - 30 * scale, scale, tint);
    }

    /**
     * Anchors a sprite by its centre.
     */
    private void centred(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        cell(g, col, row, x - 16 * scale, y - 16 * scale, scale, tint);
    }

    /**
     * Rotates around (x, y) by translating there first, then drawing centred at the origin.
     */
    private void centredRot(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, float angle, int tint) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(angle);
        cell(g, col, row, -16 * scale, -16 * scale, scale, tint);
        g.pose().popMatrix();
    }

    /**
     * Drawing overload of cost: a small sun icon and the card's price under a card drawn at (cx,
     * cy).
     */
    private void cost(GuiGraphicsExtractor g, int card, float cx, float cy, int color) {
        // Cost sun under the icon.
        centred(g, ICON_SUN, ROW_FX, cx + 7, cy + 25.5f, 0.21f, 0xFFFFFFFF);
        text(g, String.valueOf(GardenSim.COST[card]), cx + 15.5f, cy + 24f, 0.55f, color);
    }

    private void shadow(GuiGraphicsExtractor g, float x, float y, float scale, int alpha) {
        // The tint keeps RGB at zero and only sets alpha, giving a translucent black; alpha 80
        // becomes 0x50000000.
        centred(g, FX_SHADOW, ROW_FX, x, y - 0.5f, scale, alpha << 24);
    }

    // --- Tooltip / button widgets ---

    private void text(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color) {
        ArcadeFrame.scaledText(g, field_22793, s, cx, y, scale, color, false);
    }

    /**
     * Scales about the text's top-left corner, unlike text(), which takes a centre x.
     */
    private void textLeft(GuiGraphicsExtractor g, String s, float x, float y, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(field_22793, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * Inner fill and outline are drawn only above 10 units per side, with their alpha replaced by
     * 80 and 176.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x, y, w, h);
        if (w > 10 && h > 10) {
            g.fill(x + 4, y + 4, x + w - 4, y + h - 4, ArcadeFrame.withAlpha(fill & 0x00FFFFFF, 80));
            g.outline(x + 4, y + 4, w - 8, h - 8, ArcadeFrame.withAlpha(border & 0x00FFFFFF, 176));
        }
    }

    /**
     * Two overlapping fills leave the four corner pixels empty, rounding the box.
     */
    private static void tooltipBox(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        g.fill(x0 + 1, y0, x1 - 1, y1, 0xF0100010);
        g.fill(x0, y0 + 1, x1, y1 - 1, 0xF0100010);
        g.fillGradient(x0 + 1, y0 + 1, x0 + 2, y1 - 1, 0x505000FF, 0x5028007F);
        g.fillGradient(x1 - 2, y0 + 1, x1 - 1, y1 - 1, 0x505000FF, 0x5028007F);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x505000FF);
        g.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0x5028007F);
    }

    /**
     * Registers the button for the next click and draws it in one call, so the visible and
     * clickable sets always match.
     */
    private void button(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int color, boolean enabled, Runnable action) {
        Btn b = new Btn(x, y, w, h, label, color, enabled, action);
        buttons.add(b);
        boolean hover = enabled && b.hit(mouseVX, mouseVY);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, !enabled ? BUTTON_OFF : hover ? BUTTON_HOVER : BUTTON, x, y, w, h);
        if (enabled) g.fill(x + 3, y + h - 3, x + w - 3, y + h - 2, ArcadeFrame.withAlpha(color & 0x00FFFFFF, 192));
        text(g, label, x + w / 2f, y + h / 2f - 3.5f, 0.8f, enabled ? hover ? 0xFFFFFFA0 : 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /**
     * Source offset (+3, +1) inside the 32-unit cell picks out the 26x30 card face.
     */
    private void card(GuiGraphicsExtractor g, int card, float x, float y, float scale, int tint) {
        // A negative card shows the lock icon. Blits the 26x30 card sprite directly.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        if (scale != 1f) g.pose().scale(scale, scale);
        int col = card < 0 ? ICON_LOCK : card;
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.atlas(), 0, 0, col * 32f + 3, ROW_CARD * 32f + 1,
            26, 30, 26, 30, ATLAS_W, GardenArt.atlasH(), tint);
        g.pose().popMatrix();
    }

    /** Lawn background with the level theme tint laid over the grass. */
    private void lawn(GuiGraphicsExtractor g, int level) {
        // The level is clamped into the THEME range, and a zero entry skips the tint. The tint
        // starts at y = 32, so the top bar is never tinted.
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.lawn(), 0, 0, 0, 0, VW, VH, VW, VH, VW, VH, 0xFFFFFFFF);
        int tint = THEME[Math.max(0, Math.min(THEME.length - 1, level))];
        if (tint != 0) g.fill(0, 32, VW, VH, tint);
    }

    // --- Menu ---
    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        // The lawn reflects the selected level's theme under a dark overlay.
        lawn(g, selLevel);
        g.fill(0, 0, VW, VH, 0xB0081008);

        ArcadeFrame.neonTitle(g, field_22793, tr("title"), VW / 2f, 10, 1.25f, ms);

        // Coins + cost line.
        cell(g, ICON_COIN, ROW_CARD, 242, -4, 0.75f, 0xFFFFFFFF);
        textLeft(g, String.valueOf(view.coins()), 264, 6, 0.8f, 0xFFFFD54F);
        // Free play replaces the cost line.
        String costS = freePlay() ? tr("free_play") : tr("cost", cost(selLevel));
        textLeft(g, costS, 6, 6, 0.7f, 0xFFB8E0A0);

        // Level grid, five per row.
        for (int i = 0; i < GardenSim.LEVEL_COUNT; i++) {
            // Five tiles per row on a 33 step, with rows 42 apart; tile 7 sits at (74, 68).
            int tx = 8 + (i % 5) * 33, ty = 26 + (i / 5) * 42;
            // Levels above view.unlocked() are locked.
            boolean locked = i > view.unlocked();
            boolean sel = i == selLevel;
            boolean beat = view.beat(i);
            int border = sel ? 0xFFFFD54F : locked ? 0xFF404040 : beat ? GREEN : 0xFF6A8A5A;
            panel(g, tx, ty, 30, 38, locked ? 0xE0181818 : sel ? 0xE0304820 : 0xE01A2A14, border);
            int lvIdx = i;
            // Locked tiles are registered disabled so clicks pass through. lvIdx gives the lambda
            // an effectively final copy of i.
            buttons.add(new Btn(tx, ty, 30, 38, "", 0, !locked, () -> selLevel = lvIdx));
            text(g, String.valueOf(i + 1), tx + 15, ty + 3, 0.9f, locked ? 0xFF707070 : 0xFFFFFFFF);
            // Headline mob (last boss, else intro).
            GardenSim.Level lv = GardenSim.LEVELS[i];
            // Shows the level's last boss, otherwise its intro mob; an intro of -1 falls back to
            // mob 0 through max.
            int icon = lv.bosses().length > 0 ? lv.bosses()[lv.bosses().length - 1] : Math.max(0, lv.intro());
            if (locked) centred(g, ICON_LOCK, ROW_CARD, tx + 15, ty + 24, 0.6f, 0xFFFFFFFF);
            else feet(g, icon, 0, tx + 15, ty + 36, GardenSim.isBoss(icon) ? 0.5f : 0.6f, 0xFFFFFFFF);
            if (beat) centred(g, FX_STAR, ROW_FX, tx + 25, ty + 6, 0.55f, 0xFFFFFFFF);
        }

        int px = 178, py = 26;
        panel(g, px, py, 116, 80, 0xE0101C0C, 0xFF5A7A4A);
        int L = selLevel;
        GardenSim.Level lv = GardenSim.LEVELS[L];
        textLeft(g, tr("level_n", L + 1), px + 4, py + 4, 0.65f, 0xFF9BE870);
        textLeft(g, levelName(L), px + 4, py + 11, 0.85f, 0xFFFFFFFF);
        textLeft(g, tr("waves", lv.waves()), px + 4, py + 23, 0.65f, 0xFFD0D8C8);
        if (lv.intro() >= 0) textLeft(g, tr("new_mob", mobName(lv.intro())), px + 4, py + 31, 0.65f, 0xFFFFD080);
        if (lv.bosses().length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int b : lv.bosses()) {
                if (sb.length() > 0) sb.append(" + ");
                sb.append(mobName(b));
            }
            textLeft(g, tr("boss_line", sb.toString()), px + 4, py + 39, 0.65f, 0xFFFF7060);
        }
        textLeft(g, tr("best", view.best()[L]), px + 4, py + 47, 0.65f, 0xFFFFD54F);
        if (lv.unlockCard() >= 0) {
            textLeft(g, tr("unlocks", cardName(lv.unlockCard())), px + 4, py + 55, 0.6f, 0xFF9EC8FF);
        }
        // The last level's payout line adds the jackpot tag.
        textLeft(g, tr("payout", ArcadeEconomy.GARDEN_WIN_TICKETS[L]) + (L == GardenSim.LEVEL_COUNT - 1 ? " " + tr("jackpot_tag") : ""),
            px + 4, py + 63, 0.6f, 0xFFE0C0FF);
        // Machine leaderboard leader.
        if (!top.isEmpty()) {
            // Only the top score is drawn.
            ScoreEntry t0 = top.get(0);
            textLeft(g, tr("machine_best", t0.name(), t0.score()), px + 4, py + 71, 0.55f, 0xFFB0B0B0);
        }

        // Loadout picker — click a card below to toggle it into the hand.
        int n = Integer.bitCount(loadout);
        // Shows cards in use against the slot count.
        textLeft(g, tr("loadout", n, view.slots()), 8, 112, 0.7f, 0xFFFFFFFF);
        textLeft(g, tr("loadout_hint"), 120, 112, 0.55f, 0xFFA0B098);
        for (int c = 0; c < 9; c++) {
            int cx = 8 + c * 32, cy = 121;
            boolean owned = view.owns(c);
            boolean on = (loadout & (1 << c)) != 0;
            // Gold backing behind cards that are in the loadout.
            if (on) g.fill(cx - 2, cy - 2, cx + 28, cy + 32, 0xFFFFD54F);
            card(g, owned ? c : -1, cx, cy, 1f, owned ? on ? 0xFFFFFFFF : 0xFFA0A0A0 : 0xFF707070);
            if (owned) {
                cost(g, c, cx, cy, 0xFFFFFFFF);
                int card = c;
                // Only owned cards get a toggle button; locked ones only show a tooltip.
                buttons.add(new Btn(cx, cy, 26, 30, "", 0, true, () -> toggleCard(card)));
            }
            // Hovering shows the card description, or a locked notice for unowned cards.
            if (mouseVX >= cx && mouseVX < cx + 26 && mouseVY >= cy && mouseVY < cy + 30) {
                tooltip(g, owned ? cardName(c) + ": " + tr("card." + GardenSim.CARD_IDS[c] + ".desc") : tr("card_locked"), 152);
            }
        }

        // While a start is pending, all three buttons are disabled.
        boolean starting = phase == Phase.STARTING;
        button(g, 8, 158, 70, 16, tr("shop"), 0xFFFFD54F, !starting, () -> {
            phase = Phase.SHOP;
            shopSel = -1;
        });
        // Play also needs a non-empty loadout, matching the check in start().
        button(g, 115, 158, 70, 16, starting ? tr("starting") : tr("play"), GREEN, !starting && loadout != 0, () -> start(selLevel));
        button(g, 222, 158, 70, 16, tr("close"), 0xFFFF7070, !starting, this::method_25419);
    }

    private void tooltip(GuiGraphicsExtractor g, String s, int y) {
        // Width is measured at the 0.6 text scale so the box fits the drawn text.
        int tw = (int) (field_22793.method_1727(s) * 0.6f);
        int cx = VW / 2;
        tooltipBox(g, cx - tw / 2 - 4, y - 3, cx + tw / 2 + 4, y + 8);
        text(g, s, cx, y, 0.6f, 0xFFFFFFFF);
    }

    /**
     * Removing is always allowed. Adding is allowed only below view.slots(); otherwise a message
     * and error sound.
     */
    private void toggleCard(int card) {
        int bit = 1 << card;
        if ((loadout & bit) != 0) loadout &= ~bit;
        else if (Integer.bitCount(loadout) < view.slots()) loadout |= bit;
        else {
            say(tr("slots_full", view.slots()));
            ui(class_3417.field_15008, 1f, 0.4f);
        }
    }

    // --- Shop ---
    private int unlockLevel(int card) {
        // Returns the first level whose reward is this card, or -1 if no level awards it.
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) if (GardenSim.LEVELS[l].unlockCard() == card) return l;
        return -1;
    }

    /**
     * On sale when not owned and either no level awards it or that level is beaten.
     */
    private boolean forSale(int card) {
        int l = unlockLevel(card);
        return !view.owns(card) && (l < 0 || view.beat(l));
    }

    private void drawShop(GuiGraphicsExtractor g, long ms) {
        lawn(g, 0);
        g.fill(0, 0, VW, VH, 0xC0101008);
        ArcadeFrame.neonTitle(g, field_22793, tr("shop_title"), VW / 2f, 10, 1.25f, ms);
        cell(g, ICON_COIN, ROW_CARD, 242, -4, 0.75f, 0xFFFFFFFF);
        textLeft(g, String.valueOf(view.coins()), 264, 6, 0.8f, 0xFFFFD54F);
        textLeft(g, tr("shop_hint"), 6, 6, 0.55f, 0xFFB8E0A0);

        // 10 tiles: 9 cards + slot upgrade (last tile).
        for (int i = 0; i <= 9; i++) {
            // Five tiles per row on a 58 step; tile 9, the slot upgrade, sits at (240, 82).
            int tx = 8 + (i % 5) * 58, ty = 24 + (i / 5) * 58;
            boolean slot = i == 9;
            boolean owned = !slot && view.owns(i);
            // A negative slot price means no further upgrade is offered.
            boolean sale = slot ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(i);
            int price = slot ? ArcadeEconomy.gardenSlotPrice(view.slots()) : ArcadeEconomy.GARDEN_CARD_PRICE[i];
            boolean afford = sale && view.coins() >= price;
            boolean sel = shopSel == i;
            // Border priority: selected, owned, on sale and affordable, on sale but unaffordable,
            // then unavailable.
            int border = sel ? 0xFFFFD54F : owned ? GREEN : sale ? afford ? 0xFFFFD54F : 0xFF9A7A3A : 0xFF404040;
            panel(g, tx, ty, 54, 54, sel ? 0xE0303818 : 0xE0141A10, border);
            int idx = i;
            // Every tile is clickable, even unsellable ones, so it can be selected to show its
            // description.
            buttons.add(new Btn(tx, ty, 54, 54, "", 0, true, () -> shopClick(idx)));

            if (slot) {
                for (int k = 0; k < 3; k++) {
                    // Stacked card backs.
                    card(g, -1, tx + 8 + k * 6, ty + 6 + k * 2, 0.8f, 0xFFC0C0C0);
                }
                text(g, tr("slot_upgrade"), tx + 27, ty + 36, 0.55f, 0xFFFFFFFF);
                text(g, sale ? tr("price", price) : tr("maxed"), tx + 27, ty + 44, 0.6f,
                    sale ? afford ? 0xFFFFD54F : 0xFFFF7060 : 0xFF9BE870);
            } else {
                // Cards neither owned nor on sale show the lock face and "???" instead of their
                // name.
                boolean visible = owned || sale;
                card(g, visible ? i : -1, tx + 14, ty + 3, 1f, visible ? 0xFFFFFFFF : 0xFF808080);
                text(g, visible ? cardName(i) : "???", tx + 27, ty + 36, 0.55f, 0xFFFFFFFF);
                String line;
                int col;
                if (owned) {
                    line = tr("owned");
                    col = 0xFF9BE870;
                } else if (sale) {
                    line = tr("price", price);
                    col = afford ? 0xFFFFD54F : 0xFFFF7060;
                } else {
                    line = tr("beat_level", unlockLevel(i) + 1);
                    col = 0xFF909090;
                }
                text(g, line, tx + 27, ty + 44, 0.6f, col);
            }
        }

        // Hovering a tile overrides the selection in the description bar.
        int show = shopSel;
        for (int i = 0; i <= 9; i++) {
            int tx = 8 + (i % 5) * 58, ty = 24 + (i / 5) * 58;
            if (mouseVX >= tx && mouseVX < tx + 54 && mouseVY >= ty && mouseVY < ty + 54) show = i;
        }
        panel(g, 8, 140, 284, 16, 0xE0101010, 0xFF5A7A4A);
        if (show >= 0) {
            String d = show == 9
                ? tr("slot_desc", view.slots(), 8)
                : (!view.owns(show) && !forSale(show))
                ? tr("card_locked")
                : cardName(show) + " (" + GardenSim.COST[show] + " " + tr("sun") + "): " + tr("card." + GardenSim.CARD_IDS[show] + ".desc");
            text(g, d, VW / 2f, 145, 0.6f, 0xFFE0E0E0);
        }

        // Only sale status is checked here; coins are not.
        boolean canBuy = shopSel >= 0 && (shopSel == 9 ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(shopSel));
        button(g, 8, 160, 90, 16, tr("back"), 0xFF9EC8FF, true, () -> phase = Phase.MENU);
        button(g, 202, 160, 90, 16, tr("buy"), 0xFFFFD54F, canBuy, () -> {
            // The slot upgrade is requested with id 100 rather than its tile index 9.
            if (shopSel >= 0) ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, shopSel == 9 ? 100 : shopSel));
        });
    }

    /**
     * The first click selects a tile, and a second click on the same tile sends a purchase if it
     * is for sale.
     */
    private void shopClick(int i) {
        if (shopSel == i) {
            boolean canBuy = i == 9 ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(i);
            if (canBuy) ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, i == 9 ? 100 : i));
        }
        shopSel = i;
    }

    // --- Garden ---
    private void drawGame(GuiGraphicsExtractor g, long ms) {
        // A local copy keeps drawing consistent even if the field changes during this frame.
        GardenSim sim = this.sim;
        if (sim == null) {
            // Before a run has a sim, the menu is shown instead.
            drawMenu(g, ms);
            return;
        }
        float a = alpha;

        g.pose().pushMatrix();
        if (ms < shakeUntil) {
            // Amplitude fades linearly with remaining time over 400 ms; amp 3 with 200 ms left
            // gives k = 1.5, so offsets of ±0.75. It draws from rnd(), sharing the effect seed.
            float k = shakeAmp * (shakeUntil - ms) / 400f;
            g.pose().translate((rnd() - 0.5f) * k, (rnd() - 0.5f) * k);
        } else {
            // Resetting after expiry lets the next shake's max start from zero.
            shakeAmp = 0;
        }

        lawn(g, sim.level);

        // Placement ghost under the cursor.
        boolean placing = phase == Phase.PLAYING && (selSlot >= 0 || shovel);
        int hc = cellCol(mouseVX), hr = cellRow(mouseVY);
        boolean inLawn = hr >= 0 && hr < GardenSim.ROWS && hc >= 0 && hc < GardenSim.COLS;
        if (placing && inLawn) {
            boolean occupied = sim.grid[hr][hc] != null;
            boolean ok = shovel == occupied; // shovel needs a plant; planting needs a free cell
            int x = (int) (26 + hc * 27.0f);
            int y = (int) (32 + hr * 28.0f);
            g.fill(x, y, x + 27, y + 28, ok ? 0x40FFFFFF : 0x40FF3030);
            g.fill(26, y, 269, y + 1, 0x30FFFFFF);
            g.fill(26, y + 28 - 1, 269, y + 28, 0x30FFFFFF);
        }

        // Carts.
        for (int r = 0; r < GardenSim.ROWS; r++) {
            // Carts sit 10 units below each lane's centre line.
            float cy = 32 + r * 28 + 14 + 10;
            if (sim.cartReady[r]) feet(g, ICON_CART, 6, 14, cy + 4, 0.6f, 0xFFFFFFFF);
            else if (sim.cartX[r] >= 0) {
                // A negative cartPx means no previous position, so the current one is used
                // unchanged.
                float cx = sim.cartPx[r] < 0 ? sim.cartX[r] : sim.cartPx[r] + (sim.cartX[r] - sim.cartPx[r]) * a;
                feet(g, ICON_CART, 6, cx, cy + 4, 0.7f, 0xFFFFFFFF);
            }
        }

        // Entities — drawn row by row so lower rows overlap upper ones.
        for (int r = 0; r < GardenSim.ROWS; r++) {
            // Lanes are drawn top to bottom. Within a lane, shadows come first, then defenders,
            // mobs and shots, so lower lanes overlap upper ones.
            float fy = 32 + r * 28 + 14 + 11;
            for (GardenSim.Def d : sim.defs) {
                // Written as !(hp > 0) so that a NaN hp is also skipped.
                if (d.row != r || !(d.hp > 0)) continue;
                shadow(g, d.x(), fy, 0.7f, 80);
            }
            for (GardenSim.Mob m : sim.mobs) {
                if (m.row != r || m.dead) continue;
                // Interpolated x matches the position drawMob uses, keeping the shadow under the
                // sprite.
                float mx = m.px + (m.x - m.px) * a;
                shadow(g, mx, fy, GardenSim.isBoss(m.type) ? 1.2f : m.type == 1 ? 0.55f : 0.75f,
                    m.type == 5 ? 48 : 80);
            }
            for (GardenSim.Def d : sim.defs) {
                if (d.row != r || !(d.hp > 0)) continue;
                drawDef(g, d, fy, ms);
            }
            for (GardenSim.Mob m : sim.mobs) {
                if (m.row != r || m.dead) continue;
                drawMob(g, m, fy, a, ms);
            }
            for (GardenSim.Shot s : sim.shots) {
                if (s.row != r || s.dead) continue;
                drawShot(g, s, a);
            }
        }

        // Sun orbs.
        for (GardenSim.Orb o : sim.orbs) {
            float ox = o.px + (o.x - o.px) * a;
            float oy = o.py + (o.y - o.py) * a;
            // After 11 s an orb blinks, toggling every sixth of a second.
            boolean blink = o.age > 11.0f && ((int) (o.age * 6) % 2 == 0);
            // Scales by ±7 percent, with the phase offset by id so orbs pulse out of step.
            float pulse = 1f + 0.07f * (float) Math.sin(ms / 160.0 + o.id);
            // Slow spin.
            float spin = (float) ((ms / 2400.0 + o.id * 0.7) % (Math.PI * 2));
            centredRot(g, ICON_SUN, ROW_FX, ox, oy, pulse, spin, blink ? 0x80FFFFFF : 0xFFFFFFFF);
        }

        for (Part p : parts) {
            float t = p.life / p.max;
            // Fully opaque until 37.5 percent of life, then fades linearly to zero.
            int alphaV = (int) (255 * Math.min(1, (1 - t) * 1.6f));
            if (p.kind == 0) {
                // The animation frame advances with life fraction and is clamped to the last
                // frame.
                int frame = p.frames > 1 ? Math.min(p.frames - 1, (int) (t * p.frames)) : 0;
                // Animated sprites grow from 0.8 to 1.3 times their size; single-frame ones keep
                // size.
                centred(g, p.col + frame, p.row, p.x, p.y, p.size * (p.frames > 1 ? 0.8f + t * 0.5f : 1f),
                    ArcadeFrame.withAlpha(p.color, alphaV));
            } else if (p.kind == 1) {
                int sz = (int) p.size;
                g.fill((int) p.x, (int) p.y, (int) p.x + sz, (int) p.y + sz, ArcadeFrame.withAlpha(p.color, alphaV));
            } else if (p.text != null) {
                text(g, p.text, p.x, p.y, 0.6f, ArcadeFrame.withAlpha(p.color, alphaV));
            }
        }

        // Ends the shake transform, so the HUD below is drawn steady.
        g.pose().popMatrix();

        drawTopBar(g, sim, ms);
        drawBottom(g, sim, ms);
        drawBossBars(g, sim);
        drawBanners(g, ms);

        // Cursor companion: ghost plant or shovel.
        if (placing && mouseVY > 0) {
            // Shovel icon or a translucent ghost of the selected card's defender follows the
            // cursor.
            if (shovel) centred(g, ICON_SHOVEL, ROW_CARD, (float) mouseVX + 6, (float) mouseVY - 6, 0.7f, 0xE0FFFFFF);
            else if (selSlot >= 0 && selSlot < sim.slots.length) {
                // Row 3 is ROW_DEF, and the slot's card index doubles as the defender column.
                feet(g, sim.slots[selSlot], 3, (float) mouseVX, (float) mouseVY + 12, 0.9f, 0x90FFFFFF);
            }
        }

        // Wave countdown / hints.
        if (phase == Phase.PLAYING && !sim.waveActive && sim.wave < sim.lv.waves()) {
            // Ticks are 50 ms, so 20 make a second; 45 ticks left gives 2.25, shown as 3.
            float secs = Math.max(0, (sim.nextWaveTick - sim.tick) / 20f);
            String s = sim.wave == 0 ? tr("first_wave_in", (int) Math.ceil(secs)) : tr("next_wave_in", (int) Math.ceil(secs));
            int tw = (int) (field_22793.method_1727(s) * 0.7f);
            g.fill(VW / 2 - tw / 2 - 3, 34, VW / 2 + tw / 2 + 3, 42, 0x90000000);
            text(g, s, VW / 2f, 35, 0.7f, 0xFFFFFFFF);
            // The play hint shows for the first 240 ticks (12 s) before the first wave.
            if (sim.tick < 240 && sim.wave == 0) {
                tooltip(g, tr("hint_play"), 150);
            }
        }
        if (phase == Phase.SUBMITTING) text(g, tr("checking"), VW / 2f, 150, 0.7f, 0xFFFFFFFF);
    }

    /**
     * Picks an animation row per defender type from its timers, then layers cracks, flash overlay
     * and bars.
     */
    private void drawDef(GuiGraphicsExtractor g, GardenSim.Def d, float fy, long ms) {
        float x = d.x();
        int col = d.type, row = ROW_DEF;
        // Toggles the alternate frame every 10 ages.
        boolean altFrame = (d.age / 10) % 2 == 1;
        switch (d.type) {
            case 0, 3, 4, 5 -> row = altFrame ? ROW_DEF_B : ROW_DEF;
            // Types 1 and 8 show the alternate frame while t is above 1.35.
            case 1, 8 -> row = d.t > 1.35f ? ROW_DEF_B : ROW_DEF;
            case 6 -> row = d.age / 3 % 2 == 0 ? ROW_DEF_B : ROW_DEF;
            case 7 -> {
                // Type 7 switches to atlas column 9 while t2 is positive.
                if (d.t2 > 0) col = 9;
            }
            default -> { }
        }
        // Type 6 swells as t falls below 1, reaching 1.15 at t = 0.
        float sc = d.type == 6 ? 1f + Math.max(0, 1f - d.t) * 0.15f : 1f;
        feet(g, col, row, x, fy, sc, 0xFFFFFFFF);
        // Crack stages for tanks.
        boolean blockLike = d.type == 2 || d.type == 1 || d.type == 8 || d.type == 5;
        if (blockLike && d.hp < d.max && GardenArt.cracks()) {
            // Crack stage is tenths of hp lost, clamped to 0..9; hp 30 of 100 gives stage 7.
            int stage = Math.max(0, Math.min(9, (int) ((1f - Math.max(0, d.hp) / d.max) * 10)));
            feet(g, stage, ROW_CRACK, x, fy, sc, 0xD0FFFFFF);
        }
        // Flash overlay while flash is set, and type 6 also blinks every 3 ages.
        if (d.flash > 0 || d.type == 6 && d.age / 3 % 2 == 0) {
            feet(g, col, ROW_DEF_W, x, fy, sc, 0x90FFFFFF);
        }
        if (d.type == 7 && d.t > 0) {
            // Blue bar fills as t counts down from 25; t = 5 gives 16*(1-0.2), or 12 units.
            float f = d.t / 25f;
            int bx = (int) x - 8, by = (int) fy - 33;
            g.fill(bx, by, bx + 16, by + 2, 0xA0000000);
            g.fill(bx, by, bx + (int) (16 * (1 - f)), by + 2, 0xFF9EC8FF);
        }
        if (d.hp < d.max && d.type != 6) {
            int bx = (int) x - 8, by = (int) fy + 1;
            g.fill(bx, by, bx + 16, by + 2, 0xA0000000);
            float f = Math.max(0, d.hp / d.max);
            // Green above half, amber above a quarter, red below; ceil keeps a sliver visible at
            // low hp.
            g.fill(bx, by, bx + (int) Math.ceil(16 * f), by + 2, f > 0.5f ? 0xFF7CDA4A : f > 0.25f ? 0xFFFFC040 : 0xFFFF4040);
        }
    }

    private void drawMob(GuiGraphicsExtractor g, GardenSim.Mob m, float fy, float a, long ms) {
        float x = m.px + (m.x - m.px) * a;
        // Type 2 switches to column 0 once its armour is gone.
        int col = m.type == 2 && m.armor <= 0 ? 0 : m.type;
        // Type 1 swaps frames every 3 ages, others every 6.
        int row = (m.age / (m.type == 1 ? 3 : 6)) % 2 == 0 ? ROW_MOB : ROW_MOB_B;
        // Eating, aiming or a lit fuse freeze the base frame.
        if (m.eating || m.aiming || m.fuse >= 0) row = ROW_MOB;
        float sc = switch (m.type) {
            case 7, 9 -> 1.25f;
            case 8 -> 1.35f;
            default -> 1f;
        };
        float y = fy;
        // Eating adds a ±0.6 unit jitter.
        if (m.eating) x += (m.age / 3 % 2 == 0) ? -0.6f : 0.6f;
        // Type 5 floats 5 units up with a 1.5 unit bob.
        if (m.type == 5) y -= 5 + (float) Math.sin((m.age + a) / 5.0) * 1.5f;
        // Knockback hop: sin(knock/0.5*pi)*6 traces a half-sine arc, peaking at 6 units when knock
        // is 0.25.
        if (m.knock > 0) y -= (float) Math.sin(m.knock / 0.5f * Math.PI) * 6;
        // A lit fuse swells the sprite up to +18 percent at fuse 1.2.
        if (m.fuse >= 0) sc *= 1f + m.fuse / 1.2f * 0.18f;
        int tint = m.slow > 0 ? 0xFFA8D0FF : 0xFFFFFFFF;
        // Alpha fades out over tp 0..0.4.
        if (m.tp > 0) tint = ArcadeFrame.withAlpha(tint, (int) (255 * (1 - m.tp / 0.4f)));
        feet(g, col, row, x, y, sc, tint);
        // Blinks every tenth of fuse.
        boolean fuseBlink = m.fuse >= 0 && ((int) (m.fuse * 10) % 2 == 0);
        if (m.flash > 0 || fuseBlink) {
            feet(g, col, ROW_MOB_W, x, y, sc, fuseBlink ? 0xB0FFFFFF : 0xA0FFFFFF);
        }
        // HP bar for non-bosses.
        if (!GardenSim.isBoss(m.type) && (m.hp < m.max || m.armor < m.maxArmor)) {
            int bx = (int) x - 7, by = (int) (y - 30 * sc) - 1;
            // Hp (red) and armour (grey) share one 14-unit bar scaled by max + maxArmor. With max
            // 10, maxArmor 10, hp 10 and armor 5: red ceil(7) = 7, grey ceil(3.5) = 4.
            float total = m.max + m.maxArmor;
            g.fill(bx, by, bx + 14, by + 2, 0x90000000);
            g.fill(bx, by, bx + (int) Math.ceil(14 * Math.max(0, m.hp) / total), by + 2, 0xFFFF5050);
            if (m.armor > 0) {
                int ax = bx + (int) Math.ceil(14 * Math.max(0, m.hp) / total);
                g.fill(ax, by, ax + (int) Math.ceil(14 * m.armor / total), by + 2, 0xFFC8CCD4);
            }
        }
    }

    private void drawShot(GuiGraphicsExtractor g, GardenSim.Shot s, float a) {
        float x = s.px + (s.x - s.px) * a;
        // Shots ride 2 units above the lane centre, or 4 for kind 4.
        float y = 32 + s.row * 28 + 14 + (s.kind == 4 ? -4 : -2);
        // dir is ±1 from horizontal velocity, so trails point behind either travel direction.
        float dir = Math.signum(s.vx);
        int col = s.kind;
        // Trail.
        if (s.kind == 0 || s.kind == 3) {
            // Thin streak behind the motion.
            int len = 10;
            // The streak spans from 14 to 4 units behind the shot; min and max order the ends for
            // both directions.
            int tx = (int) (x - dir * (len + 4));
            g.fill(Math.min(tx, (int) (x - dir * 4)), (int) y, Math.max(tx, (int) (x - dir * 4)), (int) y + 1,
                0x40FFFFFF);
        } else {
            for (int k = 3; k >= 1; k--) {
                // Three fading copies: alpha 0x60, 0x30, 0x18 at scales 0.88, 0.76, 0.64, spaced 4
                // units apart.
                centred(g, col, ROW_FX, x - dir * k * 4, y, 1f - k * 0.12f, (0x60 >> (k - 1) << 24) | 0xFFFFFF);
            }
        }
        centred(g, col, ROW_FX, x, y, 1f, 0xFFFFFFFF);
    }

    // --- HUD ---
    private void drawTopBar(GuiGraphicsExtractor g, GardenSim sim, long ms) {
        // Sun bank.
        panel(g, 2, 2, 36, 28, 0xD0302010, 0xFF6A4A20);
        // The sun icon pulses ±5 percent.
        centred(g, ICON_SUN, ROW_FX, 20, 11, 0.85f * (1f + 0.05f * (float) Math.sin(ms / 420.0)), 0xFFFFFFFF);
        text(g, String.valueOf(sim.sun), 20, 20, 0.7f, 0xFFFFF0A0);
        // Card hand.
        for (int i = 0; i < sim.slots.length; i++) {
            int card = sim.slots[i];
            // The selected card is raised one unit and gets a gold backing.
            int cx = CARD_X0 + i * CARD_STEP, cy = selSlot == i ? 0 : 1;
            float frac = sim.rechargeFrac(i);
            boolean afford = sim.sun >= GardenSim.COST[card];
            if (selSlot == i) g.fill(cx - 1, cy - 1, cx + 27, cy + 31, 0xFFFFD54F);
            card(g, card, cx, cy, 1f, 0xFFFFFFFF);
            // Recharge shade covers the card from the top in proportion to rechargeFrac.
            if (frac > 0) g.fill(cx, cy, cx + 26, cy + (int) Math.ceil(30 * frac), 0xA0000000);
            if (!afford) g.fill(cx, cy, cx + 26, cy + 30, 0x50000000);
            cost(g, card, cx, cy, afford ? 0xFFFFFFFF : 0xFFFF6060);
            textLeft(g, String.valueOf(i + 1), cx + 2, cy + 2, 0.45f, 0xC0FFFFFF);
            // Hover tooltip only during PLAYING, matching the hit box mouseClicked uses.
            if (mouseVX >= cx && mouseVX < cx + 26 && mouseVY >= 1 && mouseVY < 31 && phase == Phase.PLAYING) {
                tooltip(g, cardName(card) + ": " + tr("card." + GardenSim.CARD_IDS[card] + ".desc"), 36);
            }
        }
        // Shovel.
        panel(g, SHOVEL_X, 2, 28, 28, shovel ? 0xD0605020 : 0xD0302010, shovel ? 0xFFFFD54F : 0xFF6A4A20);
        // Its shovel panel turns gold while shovel mode is on.
        centred(g, ICON_SHOVEL, ROW_CARD, 272, 16, 0.75f, 0xFFFFFFFF);
    }

    private void drawBottom(GuiGraphicsExtractor g, GardenSim sim, long ms) {
        // Status strip at the canvas bottom: level, name and score on the left, wave meter on the
        // right.
        int y = VH - 8;
        textLeft(g, tr("level_n", sim.level + 1) + "  " + levelName(sim.level) + "   " + tr("score", sim.score), 4, y + 1, 0.55f, 0xFFE8F0D8);
        // Wave meter with a flag at the end.
        int mx0 = 196, mx1 = VW - 8;
        g.fill(mx0 - 1, y + 1, mx1 + 1, y + 7, 0xFF1A2A10);
        // Fills leftward from mx1 by fraction p of the meter's width.
        float p = sim.progress();
        g.fill(mx1 - (int) ((mx1 - mx0) * p), y + 2, mx1, y + 6, GREEN);
        for (int w = 1; w < sim.lv.waves(); w++) {
            // Tick marks divide the meter per wave; 4 waves on 196..292 place them at 268, 244 and
            // 220.
            int fx = mx1 - (mx1 - mx0) * w / sim.lv.waves();
            g.fill(fx, y + 2, fx + 1, y + 6, 0xFF2A3A20);
        }
        centred(g, ICON_FLAG, ROW_CARD, mx0, y + 3, 0.35f, 0xFFFFFFFF);
        // Marker rides the leading edge of the fill.
        centred(g, 0, 0, mx1 - (mx1 - mx0) * p, y + 3, 0.35f, 0xFFFFFFFF); // mob-head position marker
        // Clamped to 1 so the label never reads wave 0.
        textLeft(g, tr("wave_of", Math.max(1, sim.wave), sim.lv.waves()), VW / 2f, y + 1, 0.55f, 0xFFFFE070);
    }

    private void drawBossBars(GuiGraphicsExtractor g, GardenSim sim) {
        int k = 0;
        for (GardenSim.Mob m : sim.mobs) {
            // At most two bars; continue lets the loop finish instead of breaking.
            if (m.dead || !GardenSim.isBoss(m.type) || k >= 2) continue;
            int y = 44 + k * 10, bx = 90;
            g.fill(bx - 1, y - 1, bx + 121, y + 5, 0xC0000000);
            // Type 9 gets a cyan bar, the rest red.
            g.fill(bx, y, bx + (int) (120 * Math.max(0, m.hp / m.max)), y + 4,
                m.type == 9 ? 0xFF39E0E0 : 0xFFE04040);
            text(g, mobName(m.type), VW / 2f, y - 1, 0.5f, 0xFFFFFFFF);
            k++;
        }
    }

    private void drawBanners(GuiGraphicsExtractor g, long ms) {
        int k = 0;
        for (Banner b : banners) {
            // t runs 0..1 over the banner's life. It fades in over the first sixth and out over
            // the last fifth; a 3000 ms banner fades in for 500 ms and out for 600 ms.
            float t = (float) (ms - b.start) / b.dur;
            float in = Math.min(1f, t * 6), out = Math.min(1f, (1f - t) * 5);
            float vis = Math.min(in, out);
            int alphaV = (int) (255 * vis);
            // Nearly invisible banners are skipped and do not take a stack position.
            if (alphaV < 8) continue;
            // Visible banners stack 22 units apart.
            float y = (b.big ? 84 : 70) + k * 22;
            int band = (int) (160 * vis);
            g.fill(0, (int) y - 4, VW, (int) y + (b.sub.isEmpty() ? 14 : 22), band << 24);
            // Text grows from 0.7 to full scale as it fades in.
            float scale = (b.big ? 1.7f : 1.2f) * (0.7f + 0.3f * in);
            ArcadeFrame.scaledText(g, field_22793, b.text, VW / 2f, y, scale, ArcadeFrame.withAlpha(b.color, alphaV), true);
            if (!b.sub.isEmpty()) text(g, b.sub, VW / 2f, y + 13 * (b.big ? 1f : 0.8f) + 2, 0.7f, ArcadeFrame.withAlpha(0xFFFFFFFF, alphaV));
            k++;
        }
    }

    // --- Result ---
    private void drawResult(GuiGraphicsExtractor g, long ms) {
        // Nothing is drawn until a result has arrived.
        GardenNetworking.ResultPayload res = result;
        if (res == null) return;
        g.fill(0, 0, VW, VH, 0xB0000000);
        int px = 50, py = 22, pw = VW - 100, ph = VH - 48;
        // A win counts only if the server marked the run valid.
        boolean won = res.valid() && res.won();
        panel(g, px, py, pw, ph, 0xF0102010, won ? 0xFFFFD54F : res.valid() ? 0xFFB04040 : 0xFF808080);

        if (won) {
            float bob = (float) Math.sin(ms / 300.0) * 2f;
            centred(g, ICON_TROPHY, ROW_CARD, px + 22, py + 22 + bob, 1f, 0xFFFFFFFF);
            centred(g, ICON_TROPHY, ROW_CARD, px + pw - 22, py + 22 - bob, 1f, 0xFFFFFFFF);
            ArcadeFrame.neonTitle(g, field_22793, tr("level_complete"), VW / 2f, py + 12, 1.2f, ms);
        } else {
            ArcadeFrame.scaledText(g, field_22793, res.valid() ? tr("game_over") : tr("rejected"), VW / 2f, py + 8, 1.4f, 0xFFFF6050, true);
        }
        text(g, tr("level_n", res.level() + 1) + "  " + levelName(res.level()), VW / 2f, py + 28, 0.7f, 0xFFD0E0C0);

        if (res.valid()) {
            int ly = py + 40;
            text(g, tr("result.score", res.score()), VW / 2f, ly, 0.85f, 0xFFFFFFFF);
            // Waves and kills come from the local sim, not the payload, and read 0 without one.
            int waves = sim != null ? sim.wavesCleared : 0;
            int kills = sim != null ? sim.kills : 0;
            text(g, tr("result.waves", waves, GardenSim.LEVELS[res.level()].waves(), kills), VW / 2f, ly + 11, 0.65f, 0xFFD0D8C8);
            centred(g, ICON_COIN, ROW_CARD, VW / 2f - 46, ly + 26, 0.5f, 0xFFFFFFFF);
            textLeft(g, tr("result.coins", res.coins(), view.coins()), VW / 2f - 38, ly + 23, 0.65f, 0xFFFFD54F);
            text(g, tr("result.tickets", res.tickets()), VW / 2f, ly + 35, 0.7f, 0xFFE0C0FF);
            int extra = ly + 46;
            if (res.jackpot() > 0) {
                text(g, tr("result.jackpot", res.jackpot()), VW / 2f, extra, 0.8f, ArcadeFrame.rainbow(ms, 0));
                extra += 10;
            }
            if (res.unlockedNext()) {
                text(g, tr("result.unlocked", res.level() + 2, levelName(res.level() + 1)), VW / 2f, extra, 0.65f, 0xFF9BE870);
                extra += 9;
            }
            int uc = GardenSim.LEVELS[res.level()].unlockCard();
            // Compared against the view already refreshed by onResult.
            if (won && uc >= 0 && !view.owns(uc)) {
                text(g, tr("result.new_card", cardName(uc)), VW / 2f, extra, 0.65f, 0xFF9EC8FF);
                extra += 9;
            }
            // A negative rank hides the line.
            if (res.rank() >= 0) text(g, tr("result.rank", res.rank() + 1), VW / 2f, extra, 0.6f, 0xFFB0B0B0);
        } else {
            text(g, tr("rejected_sub"), VW / 2f, py + 50, 0.65f, 0xFFD0D0D0);
        }

        int by = py + ph - 22;
        // After a loss, or after winning the last level, Retry replaces Next.
        boolean last = res.level() >= GardenSim.LEVEL_COUNT - 1;
        if (won && !last) {
            int next = res.level() + 1;
            // Next is enabled only if the refreshed view has unlocked that level.
            button(g, px + 8, by, 58, 16, tr("next_level"), GREEN, next <= view.unlocked(), () -> {
                selLevel = next;
                start(next);
            });
        } else {
            // Retry repeats the same level through start(), which checks the unlock and loadout
            // again.
            button(g, px + 8, by, 58, 16, tr("retry"), GREEN, true, () -> start(res.level()));
        }
        button(g, px + 71, by, 58, 16, tr("shop"), 0xFFFFD54F, true, () -> {
            phase = Phase.SHOP;
            shopSel = -1;
        });
        button(g, px + 134, by, 58, 16, tr("menu"), 0xFF9EC8FF, true, () -> phase = Phase.MENU);
    }
}
