package com.example.client;

import com.example.ModDecor;
import com.example.arcade.AmbientMusic;
import com.example.arcade.PartyMode;
import com.example.block.entity.MiniJukeboxBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;

/**
 * Client side of the mini jukebox: a local beat clock per jukebox, looping chiptune playback,
 * beat-driven party particles around nearby disco blocks and arcade machines, and ducking of
 * ambient sounds while a jukebox is in earshot.
 */
@Environment(EnvType.CLIENT)
public final class ClientJukebox {

    /** Block scan reach for disco decoration around a jukebox. */
    private static final int PARTY_SCAN = 12;

    /** Rescan cadence for a jukebox's decoration set. */
    private static final int PARTY_RESCAN_TICKS = 40;

    /** Disco floor palette, stepped per beat. */
    private static final int[] DISCO = {0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFB388FF, 0xFFFF8A3D};

    /**
     * One per tracked jukebox, stored in PARTIES under the method_10063 key of its position.
     */
    @Environment(EnvType.CLIENT)
    private static final class Party {
        final class_2338 pos;
        // beat clock
        boolean chip;
        int track = -1;
        long start;
        double tpb = 10.0;
        int meter = 4;
        long startNanos;
        class_1937 level;
        // music loop
        Loop loop;
        Loop fading;
        int loopBorn;
        int retryAt;
        // beat-reactive party decoration
        int seen;
        List<class_2338> machines = List.of();
        List<class_2338> floors = List.of();
        List<class_2338> balls = List.of();
        int nextScan;
        long lastBeat = -1L;

        Party(class_2338 pos) {
            this.pos = pos;
        }

        /** Fractional beats since the song started: wall clock for chiptune, game time otherwise. */
        double beats(class_1937 level) {
            // While paused, pausedAt freezes the wall clock. On resume, tick shifts startNanos by
            // the paused span, so chiptune beats carry on where they stopped.
            double sec = chip ? ((pausedAt != 0L ? pausedAt : System.nanoTime()) - startNanos) / 1_000_000_000.0
                    : (level.method_8510() - start) / 20.0;
            // For example, tpb 10 gives 2 beats per second. A start later than now reads as beat
            // 0.
            return Math.max(0.0, sec * 20.0 / tpb);
        }
    }

    /**
     * seen, envelope and beat must all look parties up by the same method_10063 key.
     */
    private static final Long2ObjectOpenHashMap<Party> PARTIES = new Long2ObjectOpenHashMap<>();
    private static int ticks;
    private static long pausedAt;

    private ClientJukebox() {}

    public static void register() {
        // Each call to seen stamps its party with the current tick count; tick drops any party
        // whose stamp is stale.
        MiniJukeboxBlockEntity.clientTicker = ClientJukebox::seen;
        ClientTickEvents.END_CLIENT_TICK.register(ClientJukebox::tick);
        // A world change or disconnect stops every loop and forgets all parties.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, level) -> stopAll());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientJukebox::stopAll));
    }

    /** Client ticker for jukebox block entities; keeps one party per jukebox position alive. */
    private static void seen(class_1937 level, MiniJukeboxBlockEntity be) {
        long key = be.method_11016().method_10063();
        Party p = PARTIES.get(key);
        if (p == null) {
            p = new Party(be.method_11016().method_10062());
            PARTIES.put(key, p);
        }
        boolean chip = be.chiptune();
        int track = chip ? be.track() : -1;
        // A new song (track/anchor/kind change, or another level) resets the beat clock and
        // fades out the old loop.
        if (p.chip != chip || p.track != track || p.start != be.startTick() || p.level != level) {
            p.chip = chip;
            p.track = track;
            p.start = be.startTick();
            p.level = level;
            p.tpb = be.ticksPerBeat();
            p.meter = be.meter();
            p.startNanos = System.nanoTime();
            p.lastBeat = -1L;
            p.retryAt = 0;
            // The old loop fades out rather than being cut off.
            retire(p, class_310.method_1551().method_1483());
        }
        p.seen = ticks;
    }

    /** Starts the fade-out of a party's current loop and stops any still-fading predecessor. */
    private static void retire(Party p, class_1144 sounds) {
        // A party keeps at most one fading loop: a second retire stops the older fade outright.
        if (p.fading != null) {
            p.fading.dying = true;
            sounds.method_4870(p.fading);
            p.fading = null;
        }
        if (p.loop != null) {
            p.loop.dying = true;
            p.fading = p.loop;
            p.loop = null;
        }
    }

    /**
     * 0..1 hype near a world position — 1.0 on the beat, decaying within it; -1 when no
     * jukebox is within 12 blocks.
     */
    public static float hype(class_2338 pos) {
        if (PARTIES.isEmpty()) return -1f;
        class_1937 level = class_310.method_1551().field_1687;
        float best = -1f;
        double r2 = 12.0 * 12.0;
        for (Party p : PARTIES.values()) {
            // Parties from another level are skipped; the strongest envelope within 12 blocks
            // wins.
            if (p.level == level && p.pos.method_10262(pos) <= r2) {
                best = Math.max(best, envelope(p, level));
            }
        }
        return best;
    }

    /** Beat envelope for the jukebox at exactly {@code pos}; 0 when none is tracked there. */
    public static float envelope(class_2338 pos) {
        Party p = PARTIES.get(pos.method_10063());
        class_1937 level = class_310.method_1551().field_1687;
        return p != null && p.level == level ? envelope(p, level) : 0f;
    }

    /** Whole beat count for the jukebox at exactly {@code pos}; 0 when none is tracked there. */
    public static long beat(class_2338 pos) {
        Party p = PARTIES.get(pos.method_10063());
        class_1937 level = class_310.method_1551().field_1687;
        return p == null || p.level != level ? 0L : (long) Math.floor(p.beats(level));
    }

    private static float envelope(Party p, class_1937 level) {
        double b = p.beats(level);
        double frac = b - Math.floor(b);
        // Frac 0 gives 1.0, frac 0.5 about 0.08, and the end of a beat about 0.007.
        return (float) Math.exp(-5.0 * frac); // sharp hit, exponential decay over the beat
    }

    /** Loop multiplier for ambient sources: 1.0 normally, 0.15 while a jukebox is in earshot. */
    public static float ambientDuck() {
        return ambientDuck;
    }

    /**
     * Written once per unpaused tick, so while paused it keeps its last value.
     */
    private static float ambientDuck = 1f;

    private static void tick(class_310 mc) {
        class_638 level = mc.field_1687;
        if (level == null || mc.field_1724 == null) {
            // With no level or player, every party is stopped and cleared.
            if (!PARTIES.isEmpty()) stopAll();
            return;
        }
        // Nothing advances while the game is paused.
        if (mc.method_1493()) {
            // Only the first paused tick records pausedAt, so the whole pause is measured.
            if (pausedAt == 0L) pausedAt = System.nanoTime();
            return;
        }
        if (pausedAt != 0L) {
            long held = System.nanoTime() - pausedAt;
            for (Party p : PARTIES.values()) p.startNanos += held;
            pausedAt = 0L;
        }

        class_243 ear = mc.field_1724.method_33571();
        class_1144 sounds = mc.method_1483();
        float duck = 1f;
        int hear = 24;

        ObjectIterator<Long2ObjectMap.Entry<Party>> it = PARTIES.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Party p = it.next().getValue();
            // Parties not stamped this tick, or belonging to another level, fade out and are
            // dropped.
            if (p.seen != ticks || p.level != level) {
                retire(p, sounds);
                it.remove();
                continue;
            }
            // Forget a fading source the engine has actually finished playing.
            if (p.fading != null && (p.fading.method_4793() || !sounds.method_4877(p.fading))) p.fading = null;

            double dist = class_243.method_24953(p.pos).method_1022(ear);
            // Any jukebox within 24 blocks ducks ambient sources to 0.15.
            if (dist <= hear) duck = 0.15f;

            if (p.chip) {
                sound(p, level, sounds, dist);
            }
            // Party decoration refresh — only worth scanning near enough to see.
            if (ticks >= p.nextScan) {
                p.nextScan = ticks + PARTY_RESCAN_TICKS;
                // Scans only within 36 blocks (24 + 12); farther parties keep their old lists but
                // are rechecked every 40 ticks.
                if (dist <= hear + PARTY_SCAN) rescan(p, level);
            }
            // Particles once per new beat.
            long beat = (long) Math.floor(p.beats(level));
            if (beat != p.lastBeat) {
                p.lastBeat = beat;
                // lastBeat advances even out of range, so coming closer never replays missed
                // beats.
                if (dist <= 48.0) onBeat(p, level, beat);
            }
        }
        ambientDuck = duck;
        ticks++;
    }

    private static void sound(Party p, class_638 level, class_1144 sounds, double dist) {
        int hear = 24;
        float near = 3f;
        // Falloff is full volume up to 3 blocks and zero at 24. For example, 13.5 blocks gives f =
        // 0.5, so target = 0.25 × volume × 1.6, capped at 1.
        double f = dist <= near ? 1.0 : Math.max(0.0, 1.0 - (dist - near) / Math.max(1.0, hear - near));
        float target = (float) Math.min(1.0, f * f * ArcadeClientConfig.ambientVolume * 1.6f);

        // Forget a loop the engine dropped so it can be started again.
        if (p.loop != null && !p.loop.method_4793() && ticks - p.loopBorn > 20 && !sounds.method_4877(p.loop)) {
            p.loop = null;
        }
        if (p.loop == null || p.loop.method_4793()) {
            p.loop = null;
            // Nothing starts out of earshot, with no track, or during the 10-tick backoff.
            if (target <= 0f || p.track < 0 || ticks < p.retryAt) return;
            // floorMod wraps any track index into TRACKS.
            class_3414 event = AmbientMusic.event(AmbientMusic.TRACKS[Math.floorMod(p.track, AmbientMusic.TRACKS.length)]);
            if (event == null) return;
            Loop loop = new Loop(event, p.pos, level);
            loop.target = target;
            sounds.method_4873(loop);
            if (!sounds.method_4877(loop)) { // back off and retry shortly
                p.retryAt = ticks + 10;
                return;
            }
            p.loop = loop;
            p.loopBorn = ticks;
            p.startNanos = System.nanoTime();
            p.lastBeat = -1L; // re-align the beat clock to the song actually starting
        }
        p.loop.target = target;
    }

    private static void rescan(Party p, class_638 level) {
        int r = PARTY_SCAN;
        List<class_2338> machines = new ArrayList<>();
        PartyMode.scanMachines(level, p.pos, r, machines);
        List<class_2338> floors = new ArrayList<>();
        List<class_2338> balls = new ArrayList<>();
        // With r = 12, the fourth argument is max(3, 6) = 6.
        PartyMode.scan(level, p.pos, r, Math.max(3, r / 2),
                s -> s.method_27852(ModDecor.DISCO_FLOOR) || s.method_27852(ModDecor.DISCO_BALL),
                (pos, state) -> {
                    if (state.method_27852(ModDecor.DISCO_BALL)) {
                        // Caps of 16 balls and 512 floor tiles bound the per-beat particle work.
                        if (balls.size() < 16) balls.add(pos.method_10062());
                    } else if (floors.size() < 512) {
                        floors.add(pos.method_10062());
                    }
                });
        p.machines = machines;
        p.floors = floors;
        p.balls = balls;
    }

    /** Per-beat lightshow for a jukebox: a handful of particles per beat, only within 48 blocks. */
    private static void onBeat(Party p, class_638 level, long beat) {
        class_5819 rnd = level.method_8409();
        // bar marks the first beat of each meter-long bar; meter is clamped to 1 so zero cannot
        // divide.
        boolean bar = Math.floorMod(beat, Math.max(1, p.meter)) == 0;

        // A note above the jukebox on every beat.
        level.method_8406(class_2398.field_11224, p.pos.method_10263() + 0.5, p.pos.method_10264() + 0.85, p.pos.method_10260() + 0.5,
                Math.floorMod(beat * 5L, 24) / 24.0, 0.0, 0.0);

        // Disco floor: a few random tiles puff colored dust per beat, more on the first beat of a bar,
        // the color stepping along the palette.
        int flashes = Math.min(p.floors.size(), bar ? 8 : 3);
        for (int i = 0; i < flashes; i++) {
            class_2338 f = p.floors.get(rnd.method_43048(p.floors.size()));
            if (!level.method_8320(f.method_10084()).method_26215()) continue; // tile is covered
            int col = DISCO[Math.floorMod(beat + i, DISCO.length)];
            level.method_8406(new class_2390(class_243.method_24457(col & 0xFFFFFF).method_46409(), 1.2f),
                    f.method_10263() + 0.2 + rnd.method_43058() * 0.6, f.method_10264() + 1.05, f.method_10260() + 0.2 + rnd.method_43058() * 0.6,
                    0, 0.02, 0);
        }

        // Disco balls scatter a spark ring on the beat.
        for (class_2338 b : p.balls) {
            int n = bar ? 8 : 4;
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2.0 * i / n + beat * 0.4;
                level.method_8406(class_2398.field_11207, b.method_10263() + 0.5, b.method_10264() + 0.4, b.method_10260() + 0.5,
                        Math.cos(a) * 0.12, -0.03 - rnd.method_43058() * 0.04, Math.sin(a) * 0.12);
            }
        }

        // On the first beat of a bar, notes rise over up to 16 nearby arcade machines.
        if (!bar) return;
        int n = 0;
        for (class_2338 m : p.machines) {
            // n increments before use, so the first machine's note uses n = 1.
            if (n++ >= 16) break;
            class_2680 s = level.method_8320(m);
            level.method_8406(class_2398.field_11224,
                    m.method_10263() + 0.5, m.method_10264() + AmbientMusic.sourceHeight(s) + 1.3, m.method_10260() + 0.5,
                    Math.floorMod(beat + n * 3, 24) / 24.0, 0.0, 0.0);
        }
    }

    private static void stopAll() {
        class_1144 sounds = class_310.method_1551().method_1483();
        for (Party p : PARTIES.values()) {
            // Both the live and the fading loop are stopped before the map is cleared.
            if (p.loop != null) sounds.method_4870(p.loop);
            if (p.fading != null) sounds.method_4870(p.fading);
        }
        PARTIES.clear();
        ambientDuck = 1f;
        pausedAt = 0L;
    }

    /** Looping music source for one jukebox; its volume fades toward {@code target}. */
    @Environment(EnvType.CLIENT)
    private static final class Loop extends class_1101
            implements ArcadeSoundSettings.Tagged {
        final class_1937 level;
        final class_2338 pos;
        float gain;
        float target;
        boolean dying;

        Loop(class_3414 sound, class_2338 pos, class_1937 level) {
            super(sound, ClientJukebox.category(), class_1113.method_43221());
            this.level = level;
            this.pos = pos.method_10062();
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5440 = class_1113.class_1114.field_5478; // distance falloff comes in through target
            this.field_18936 = false;
            this.field_5439 = pos.method_10263() + 0.5;
            this.field_5450 = pos.method_10264() + 0.5;
            this.field_5449 = pos.method_10260() + 0.5;
            this.field_5442 = 0f;
            this.field_5441 = 1f;
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public int arcadeKind() {
            return ArcadeSoundSettings.KIND_MUSIC;
        }

        @Override
        public class_2338 arcadePos() {
            return pos;
        }

        @Override
        public void method_16896() {
            // A loop that outlives its level stops itself.
            if (class_310.method_1551().field_1687 != level) {
                method_24876();
                return;
            }
            float t = dying ? 0f : target;
            float step = dying ? 0.15f : 0.08f;
            // Gain moves at most one step per call, for example 0 to 0.4 in 5 calls at 0.08. A
            // dying loop falls from 1 to 0 in 7 calls at 0.15.
            gain = gain < t ? Math.min(t, gain + step) : Math.max(t, gain - step);
            field_5442 = gain;
            // Stops once gain is effectively zero.
            if (dying && gain <= 0.0001f) method_24876();
        }
    }

    private static class_3419 category() {
        // Matching ignores case; a name that matches no category falls back to field_15247.
        for (class_3419 s : class_3419.values()) {
            if (s.method_14840().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) return s;
        }
        return class_3419.field_15247;
    }
}
