package com.example.client;

import com.example.arcade.AmbientMusic;
import com.example.network.AmbientNetworking;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_4076;
import net.minecraft.class_408;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * World ambience: machines holding a track keep playing it quietly for players within
 * {@link ArcadeClientConfig#ambientRange} blocks.
 *
 * <p>Only sections whose palette may contain a machine are walked. Each candidate is
 * resolved to its primary cell ({@link AmbientMusic#primary}) so a multi-block machine
 * plays one voice, and only the {@link ArcadeClientConfig#ambientMaxSources} nearest
 * play. The voices are looping instances ticked with a linear fade; every tick checks
 * that each voice's cell still holds its track.
 */
@Environment(EnvType.CLIENT)
public final class AmbientMusicPlayer {
    private AmbientMusicPlayer() {}

    @Environment(EnvType.CLIENT)
    private static final class Loop extends class_1101 implements ArcadeSoundSettings.Tagged {
        final class_2338 pos;
        final String track;
        final class_638 level;
        float gain;
        float target;
        boolean dying;
        int age;
        /**
         * Stamped with the player's tick counter at construction; cleanup measures the start-up
         * grace period from it.
         */
        final int born = ticks;

        Loop(class_3414 event, class_3419 source, class_2338 pos, String track, class_243 at, class_638 level) {
            super(event, source, class_1113.method_43221());
            this.pos = pos;
            this.track = track;
            this.level = level;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_18936 = false;
            this.field_5439 = at.field_1352; this.field_5450 = at.field_1351; this.field_5449 = at.field_1350;
            this.field_5442 = 0f;   // the ticked fade sets the volume
            this.field_5441 = 1f;
        }

        @Override public boolean method_4785() { return true; }

        @Override public int arcadeKind() { return ArcadeSoundSettings.KIND_ATTRACT; }

        @Override public class_2338 arcadePos() { return pos; }

        @Override
        public void method_16896() {
            age++;
            // A voice left over from another level is killed instead of faded.
            if (class_310.method_1551().field_1687 != level) { kill(); return; }   // level changed
            // Fade toward the target: up by full/30 per tick, down by full/20 per tick.
            float full = Math.max(0.05f, ArcadeClientConfig.ambientVolume);   // floor keeps fades moving at very low volume
            // A dying voice fades toward zero whatever its target says.
            float t = dying ? 0f : target;
            if (gain < t) gain = Math.min(t, gain + full / 30f);
            else if (gain > t) gain = Math.max(t, gain - full / 20f);
            this.field_5442 = gain;
            // The small threshold stops the voice once the fade has reached silence.
            if (dying && gain <= 1.0E-4f) kill();
        }

        void kill() { method_24876(); }
    }

    /** A machine's primary cell, its track and the point the sound comes from. */
    @Environment(EnvType.CLIENT)
    record Candidate(class_2338 pos, String track, class_243 at) {}

    /**
     * Keyed by the primary cell's method_10063 value, the same key used by MUTED, RETRY and the
     * keep set.
     */
    private static final Long2ObjectOpenHashMap<Loop> ACTIVE = new Long2ObjectOpenHashMap<>();
    /** Primaries muted by the server: replaced wholesale by {@link AmbientNetworking.MutedPayload},
     *  updated by {@link AmbientNetworking.TogglePayload}; cleared on world change and disconnect. */
    private static final LongOpenHashSet MUTED = new LongOpenHashSet();

    /**
     * Always replaced, never changed in place: rebuilt by a rescan, filtered on chunk unload,
     * emptied on stop.
     */
    private static List<Candidate> nearby = List.of();

    private static int ticks;
    private static boolean rescan;
    /** Retry cooldowns by position key: a loop the sound engine isn't playing after a grace
     *  period is dropped and not restarted before this tick. */
    private static final Long2IntOpenHashMap RETRY = new Long2IntOpenHashMap();

    private static final int VERTICAL = 6;

    @Nullable private static class_304 toggleKey;

    public static void register() {
        toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.minigamesarcade.ambient_toggle", class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(), "key.category.minigamesarcade.arcade"));
        ClientTickEvents.END_CLIENT_TICK.register(AmbientMusicPlayer::tick);
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((mc, level) -> { stopAll(); MUTED.clear(); });
        // The reset is queued onto the client thread, as the payload handlers are, so the maps are
        // only touched there.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> { stopAll(); MUTED.clear(); }));
        ClientChunkEvents.CHUNK_UNLOAD.register(AmbientMusicPlayer::onChunkUnload);
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.MutedPayload.TYPE, (pl, ctx) -> ctx.client().execute(() -> {
            MUTED.clear();
            for (long p : pl.muted()) MUTED.add(p);
        }));
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.TogglePayload.TYPE, (pl, ctx) -> ctx.client().execute(() -> {
            // A single primary changes without replacing the rest of the set.
            if (pl.muted()) MUTED.add(pl.pos().method_10063()); else MUTED.remove(pl.pos().method_10063());
        }));
    }

    /** The loops' sound category, named by {@link ArcadeClientConfig#ambientCategory};
     *  unknown names fall back to records. */
    private static class_3419 category() {
        for (class_3419 s : class_3419.values()) {
            // Matched ignoring case; any name not found gives records.
            if (s.method_14840().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) return s;
        }
        return class_3419.field_15247;
    }

    private static void tick(class_310 mc) {
        // Global toggle hotkey — handled even outside a world; switching off fades every voice out.
        if (toggleKey != null) while (toggleKey.method_1436()) {
            ArcadeClientConfig.ambientMusic = !ArcadeClientConfig.ambientMusic;
            ArcadeClientConfig.save();
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43471(ArcadeClientConfig.ambientMusic
                    ? "minigamesarcade.ambient.all_on" : "minigamesarcade.ambient.all_off"), true);
        }
        class_638 level = mc.field_1687;
        class_746 player = mc.field_1724;
        if (level == null || player == null) {
            // Without a world or player every voice stops at once; there is nothing to fade
            // against.
            if (!ACTIVE.isEmpty()) stopAll();
            return;
        }
        ticks++;
        cleanup(mc, level);   // always — even muted

        if (!ArcadeClientConfig.ambientMusic || ArcadeClientConfig.ambientVolume <= 0f) {
            // Voices fade out rather than stop, and cleanup removes them once they have finished.
            for (Loop l : ACTIVE.values()) l.dying = true;
            nearby = List.of();
            return;
        }

        int range = ArcadeClientConfig.ambientRange;
        if (rescan || ticks % 10 == 0) {
            rescan = false;
            // The box is two blocks wider than the hearing range because it is centred on the
            // player's block, distances are taken from the ear, and it is refreshed only every 10
            // ticks or after a machine changes.
            nearby = scan(level, player.method_24515(), range + 2);
        }

        // Nearest candidates claim the voices.
        class_243 ear = player.method_33571();
        List<Candidate> chosen = new ArrayList<>(ArcadeClientConfig.ambientMaxSources);
        List<Double> dist = new ArrayList<>(ArcadeClientConfig.ambientMaxSources);
        for (Candidate c : nearby) {
            if (MUTED.contains(c.pos.method_10063())) continue; // muted by the server
            double d = c.at.method_1022(ear);
            if (d > range) continue;
            int at = 0;
            while (at < dist.size() && dist.get(at) <= d) at++;
            if (at < ArcadeClientConfig.ambientMaxSources) {
                chosen.add(at, c);
                dist.add(at, d);
                // The list never holds more than ambientMaxSources entries.
                if (chosen.size() > ArcadeClientConfig.ambientMaxSources) {
                    chosen.remove(chosen.size() - 1);
                    dist.remove(dist.size() - 1);
                }
            }
        }

        // While a screen other than chat is open the ambience fades out, and back in on close.
        float duck = 1f;
        if (mc.field_1755 != null && !(mc.field_1755 instanceof class_408)
                && ArcadeClientConfig.ambientDuckScreens) duck = 0f;
        // The machine this client is currently playing, if any.
        class_2338 playing = ClientSkee.playingAt();
        if (playing == null) playing = ClientHoop.playingAt();
        if (playing == null) playing = ClientAirHockey.playingAt();
        if (playing == null) playing = ClientBowling.playingAt();

        var sounds = mc.method_1483();
        LongOpenHashSet keep = new LongOpenHashSet();
        double s = 2.5; // full volume up to this distance
        for (int i = 0; i < chosen.size(); i++) {
            Candidate c = chosen.get(i);
            long key = c.pos.method_10063();
            double d = dist.get(i);
            // Full gain within 2.5 blocks, then a linear drop to zero at range, squared. With
            // range 10 and d = 6.25: t = 1 - 3.75/7.5 = 0.5, so 0.25 × 0.45 = 0.1125 for the
            // nearest voice and about 0.05 for a runner-up.
            double t = d <= s ? 1.0 : Math.max(0.0, 1.0 - (d - s) / Math.max(1.0, range - s));
            float want = (float) (t * t) * ArcadeClientConfig.ambientVolume * duck
                    * (i == 0 ? 1.0f : 0.45f)            // nearest is mix-forward; runners-up quieter
                    * ClientJukebox.ambientDuck();
            // Sources beyond that distance of the machine being played are cut to a quarter.
            if (playing != null) want *= c.pos.method_10262(playing) <= 36.0 ? 0f : 0.25f; // silence sources beside the game being played
            Loop loop = ACTIVE.get(key);
            // A voice that is missing or finished is started afresh; a dying one that is chosen
            // again is revived and fades back up from its current gain.
            if (loop == null || loop.method_4793()) {
                // Keys with no cooldown read as 0, and ticks is already at least 1, so they are
                // never held back.
                if (RETRY.get(key) > ticks) continue; // cooling down after a failed start
                class_3414 ev = AmbientMusic.event(c.track);
                // Tracks with no sound event are skipped on every pass.
                if (ev == null) continue;
                loop = new Loop(ev, category(), c.pos, c.track, c.at, level);
                ACTIVE.put(key, loop);
                sounds.method_4873(loop);
            }
            loop.dying = false;
            loop.target = want;
            keep.add(key);
        }
        for (var e : ACTIVE.long2ObjectEntrySet()) {
            // Voices that lost their place fade out instead of cutting off.
            if (!keep.contains(e.getLongKey())) e.getValue().dying = true;
        }
    }

    private static void cleanup(class_310 mc, class_638 level) {
        if (ACTIVE.isEmpty()) return;
        var sounds = mc.method_1483();
        var it = ACTIVE.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Loop loop = e.getValue();
            // Finished voices and voices from another level are removed first, before any block
            // lookup.
            if (loop.method_4793() || loop.level != level) { sounds.method_4870(loop); it.remove(); continue; }
            // A cell that is no longer loaded counts as a machine that is gone.
            class_2680 st = level.method_8477(loop.pos) ? level.method_8320(loop.pos) : null;
            if (st == null || !AmbientMusic.isPrimary(st, loop.pos) || !loop.track.equals(AmbientMusic.track(st))) {
                rescan = true; // primaries shift as machines change
                loop.kill();
                sounds.method_4870(loop);
                it.remove();
                continue;
            }
            // A voice the sound engine still isn't playing after a grace period is dropped
            // and may be started again once its cooldown has passed.
            if (ticks - loop.born > 40 && ticks % 20 == 0 && !sounds.method_4877(loop)) {
                loop.kill();
                it.remove();
                RETRY.put(e.getLongKey(), ticks + 100);
            }
        }
        // The map is capped by clearing it whole at 65 entries, which also lifts every pending
        // cooldown.
        if (RETRY.size() > 64) RETRY.clear();
    }

    /** One pass over the loaded chunks around the player, entering only sections that may hold a machine. */
    static List<Candidate> scan(class_638 level, class_2338 centre, int range) {
        List<Candidate> out = new ArrayList<>();
        int x0 = centre.method_10263() - range, x1 = centre.method_10263() + range;
        int z0 = centre.method_10260() - range, z1 = centre.method_10260() + range;
        // Vertical reach is only VERTICAL blocks either way, clamped to the level's build height.
        int y0 = Math.max(level.method_31607(), centre.method_10264() - VERTICAL);
        int y1 = Math.min(level.method_31600() - 1, centre.method_10264() + VERTICAL);
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int cx = class_4076.method_18675(x0); cx <= class_4076.method_18675(x1); cx++)
        for (int cz = class_4076.method_18675(z0); cz <= class_4076.method_18675(z1); cz++) {
            class_2818 chunk = level.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
            if (chunk == null) continue; // chunk not loaded on the client
            for (int sy = class_4076.method_18675(y0); sy <= class_4076.method_18675(y1); sy++) {
                int idx = level.method_31603(sy);
                // Skips section indices that fall outside the level's sections.
                if (idx < 0 || idx >= level.method_32890()) continue;
                class_2826 section = chunk.method_38259(idx);
                if (section.method_38292() || !section.method_19523(AmbientMusic::isMachine)) continue;
                // The walk covers only the part of this section that lies inside the search box.
                int ax = Math.max(x0, cx << 4), bx = Math.min(x1, (cx << 4) + 15);
                int ay = Math.max(y0, sy << 4), by = Math.min(y1, (sy << 4) + 15);
                int az = Math.max(z0, cz << 4), bz = Math.min(z1, (cz << 4) + 15);
                for (int y = ay; y <= by; y++) for (int z = az; z <= bz; z++) for (int x = ax; x <= bx; x++) {
                    class_2680 st = section.method_12254(x & 15, y & 15, z & 15);
                    if (!AmbientMusic.isMachine(st)) continue;
                    cursor.method_10103(x, y, z);
                    // Only primary cells become candidates, so a multi-block machine is listed
                    // once.
                    if (!AmbientMusic.primary(st, cursor).equals(cursor)) continue;
                    String track = AmbientMusic.track(st);
                    if (track == null) continue;
                    out.add(new Candidate(cursor.method_10062(), track,
                            new class_243(x + 0.5, y + AmbientMusic.sourceHeight(st), z + 0.5)));
                }
            }
        }
        return out;
    }

    /** Kills the loops and forgets the candidates of a chunk as it unloads. */
    private static void onChunkUnload(class_638 level, class_2818 chunk) {
        if (ACTIVE.isEmpty()) return;
        var sounds = class_310.method_1551().method_1483();
        var it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Loop loop = it.next();
            // Loops and candidates are matched to the chunk by the chunk position of their primary
            // cell.
            if (new class_1923(loop.pos).equals(chunk.method_12004())) {
                loop.kill();
                sounds.method_4870(loop);
                it.remove();
            }
        }
        nearby = nearby.stream()
                .filter(c -> !new class_1923(c.pos).equals(chunk.method_12004()))
                .toList();
    }

    /**
     * Clears cooldowns as well as voices; MUTED is left for the callers that clear it.
     */
    public static void stopAll() {
        var sounds = class_310.method_1551().method_1483();
        for (Loop l : ACTIVE.values()) { l.kill(); sounds.method_4870(l); }
        ACTIVE.clear();
        RETRY.clear();
        nearby = List.of();
    }
}
