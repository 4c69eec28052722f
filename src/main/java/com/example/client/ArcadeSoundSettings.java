package com.example.client;

import com.example.MiniGamesArcade;
import com.example.arcade.AmbientMusic;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1113;
import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_638;
import net.minecraft.class_642;

import org.jetbrains.annotations.Nullable;

/**
 * Per-machine volume tuning for the arcade, set from the Sound Tuner.
 *
 * A machine's volume is the product of three things: the global arcade volume,
 * the matching arcade category (music, effects, attract loops), and the level
 * the player set for that one machine. The levels are a small persisted map
 * keyed by world and dimension.
 */
@Environment(EnvType.CLIENT)
public final class ArcadeSoundSettings {
    private ArcadeSoundSettings() {}

    /** Implemented by arcade sounds that know their kind and the machine they belong to. */
    @Environment(EnvType.CLIENT)
    public interface Tagged {
        /**
         * One of the KIND_ constants; any other value is treated as effects. A null arcadePos
         * means only the global and category volumes apply.
         */
        int arcadeKind();
        @Nullable class_2338 arcadePos();
    }

    public static final int KIND_SFX = 0;
    public static final int KIND_MUSIC = 1;
    public static final int KIND_ATTRACT = 2;

    /** Volume factor per tuner level: 1 = 66%, 2 = 33%, 3 = muted. */
    public static final float[] LEVELS = { 1.0F, 0.66F, 0.33F, 0.0F };
    /**
     * Indexed the same way as LEVELS, for display.
     */
    public static final int[] LEVEL_PERCENT = { 100, 66, 33, 0 };

    /**
     * Distances are compared squared, so 3 blocks means 9.
     */
    private static final double MACHINE_RADIUS = 3.0;
    private static final double SESSION_RADIUS = 11.0;
    private static final int SCAN_RADIUS = 20;
    /**
     * In client ticks between scans of nearby machines.
     */
    private static final int SCAN_INTERVAL = 20;

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("minigamesarcade-machine-volumes.properties");

    private static final Long2ByteOpenHashMap EMPTY = new Long2ByteOpenHashMap();
    // Every machine the player has tuned, across worlds and dimensions, so the
    // file can be written back whole (world|dimension -> pos -> level).
    private static final Map<String, Long2ByteOpenHashMap> SCOPES = new HashMap<>();
    private static boolean loaded;
    // The world|dimension the current map belongs to.
    private static String scope = "";
    private static Long2ByteOpenHashMap current = EMPTY;
    // The level we derived `current` from, so we can tell the player joined another world.
    @Nullable
    private static class_638 scopeLevel;

    // Nothing dulls: the common case is that every slider is untouched.
    private static volatile boolean defaults = true;

    // The machine the player touched last, used for flat sounds when no game is being played.
    @Nullable private static class_2338 lastMachine;

    // Nearby arcade machines from the periodic scan: packed positions and their
    // x, y, z coordinates.
    private static long[] sourcePos = new long[0];
    /**
     * Three doubles per machine, entry i at i*3 to i*3+2. Only the first `sources` entries are
     * valid, because the arrays are reused and never shrunk.
     */
    private static double[] sourceXyz = new double[0];
    private static int sources;
    private static int ticks;

    /**
     * The factor to apply to a sound about to start, from its identity: its
     * location, its source, and whether a game is on the screen. Most sounds
     * cost a branch and return.
     */
    public static float factor(class_1113 s) {
        // This flag is true only when every slider is at full and nothing is tuned, so the common
        // case skips the lookups below.
        if (defaults) return 1.0F;
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return 1.0F;

        int kind;
        class_2338 pos;
        if (s instanceof Tagged t) {
            kind = t.arcadeKind();
            pos = t.arcadePos();
        } else {
            class_2960 id = s.method_4775();
            class_3419 src = s.method_4774();
            boolean flat = s.method_4787() || s.method_4777() == class_1113.class_1114.field_5478;

            // Mod sounds: paths starting "ambient." or "music", or containing "disc", count as
            // music; everything else counts as effects.
            if ("minigamesarcade".equals(id.method_12836())) {
                String p = id.method_12832();
                kind = (p.startsWith("ambient.") || p.startsWith("music") || p.contains("disc"))
                        ? KIND_MUSIC : KIND_SFX;
                // A flat sound has no position worth matching, so it goes to the machine in play
                // or the last one touched.
                pos = flat ? uiMachine(mc) : machineAt(mc, s.method_4784(), s.method_4779(), s.method_4778());
            } else if (src == class_3419.field_15253 || src == class_3419.field_15247
                    || src == class_3419.field_15256 || src == class_3419.field_15252
                    || src == class_3419.field_15246 || src == class_3419.field_15251) {
                // These categories are never claimed by a machine.
                return 1.0F;
            } else if (flat) {
                // A flat vanilla sound (a UI click) only matters while an arcade
                // screen is open or a game is being played.
                if (!arcadeUiActive(mc)) return 1.0F;
                pos = uiMachine(mc);
                kind = KIND_SFX;
            } else {
                // A 3D vanilla sound near the machine being played belongs to it;
                // otherwise only the remaining two categories are judged, and only
                // if a scanned machine is close enough to claim the sound.
                class_2338 session = sessionPos();
                // SESSION_RADIUS is compared squared: a sound 11 blocks from the machine in play
                // (121) still belongs to it.
                if (session != null
                        && session.method_10268(s.method_4784(), s.method_4779(), s.method_4778())
                            <= SESSION_RADIUS * SESSION_RADIUS) {
                    pos = session;
                } else if (src == class_3419.field_15245 || src == class_3419.field_15254) {
                    pos = machineAt(mc, s.method_4784(), s.method_4779(), s.method_4778());
                    if (pos == null) return 1.0F;
                } else {
                    return 1.0F;
                }
                kind = KIND_SFX;
            }
        }
        // A null pos here still gets the global and category factors, just not a per-machine
        // level.
        return volume(kind, pos);
    }

    /**
     * The volume for a sound of the given kind; the machine's own level applies
     * only when a machine is given.
     */
    public static float volume(int kind, @Nullable class_2338 pos) {
        // Mute wins over every other setting, including an untouched machine.
        if (ArcadeClientConfig.muteAllMachines) return 0.0F; // one switch gates everything
        // Example: arcade 0.5, music 0.8 and tuner level 2 give 0.5 * 0.8 * 0.33 = 0.132.
        float v = ArcadeClientConfig.arcadeVolume * switch (kind) {
            case KIND_MUSIC -> ArcadeClientConfig.musicVolume;
            case KIND_ATTRACT -> ArcadeClientConfig.attractVolume;
            default -> ArcadeClientConfig.sfxVolume;
        };
        if (pos != null && !current.isEmpty()) {
            // An untouched machine reads as 0 (full); Math.min keeps any larger stored value
            // inside the table.
            v *= LEVELS[Math.min(LEVELS.length - 1, current.get(pos.method_10063()))];
        }
        return v;
    }

    /** The tuner's current level for a block, 0-3. */
    public static int level(class_2338 primary) {
        ensureLoaded();
        // Untouched machines read as 0.
        return current.get(primary.method_10063());
    }

    /**
     * True when an arcade screen other than the tuner or the stats book is open,
     * or, with no screen open, while a game is being played. Matching by package
     * includes every arcade screen.
     */
    private static boolean arcadeUiActive(class_310 mc) {
        class_437 s = mc.field_1755;
        if (s != null) {
            // Prefix match on the package, so every arcade screen counts without listing them.
            return s.getClass().getName().startsWith("com.example.client.")
                    && !(s instanceof SoundTunerScreen) && !(s instanceof StatsBookScreen);
        }
        return sessionPos() != null;
    }

    /** The machine a flat sound belongs to: the one being played, else the last touched. */
    @Nullable
    private static class_2338 uiMachine(class_310 mc) {
        class_2338 session = sessionPos();
        return session != null ? session : lastMachine;
    }

    /** The machine this client is playing right now, if any. */
    @Nullable
    private static class_2338 sessionPos() {
        // The first game that reports a machine wins.
        class_2338 p = ClientSkee.playingAt();
        if (p == null) p = ClientHoop.playingAt();
        if (p == null) p = ClientBowling.playingAt();
        if (p == null) p = ClientAirHockey.playingAt();
        return p;
    }

    @Nullable
    private static class_2338 machineAt(class_310 mc, double x, double y, double z) {
        // Nearest scanned machine within MACHINE_RADIUS; with no scan results this returns null.
        // On equal distances the later entry wins.
        double best = MACHINE_RADIUS * MACHINE_RADIUS;
        int found = -1;
        for (int i = 0; i < sources; i++) {
            double dx = sourceXyz[i * 3] - x, dy = sourceXyz[i * 3 + 1] - y, dz = sourceXyz[i * 3 + 2] - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d <= best) { best = d; found = i; }
        }
        return found < 0 ? null : class_2338.method_10092(sourcePos[found]);
    }

    // =========================================================
    //  Sound Tuner actions
    // =========================================================

    /** Remember the machine the player is working on. */
    public static void noteMachine(class_2338 primary) {
        lastMachine = primary.method_10062();
    }

    /** Cycle a machine's level and persist it. Returns the new level (0-3). */
    public static int cycle(class_2338 primary) {
        ensureLoaded();
        // The scope is refreshed first, so the level is written under the world actually held.
        refreshScope(class_310.method_1551()); // work against the world actually held, not a stale scope
        noteMachine(primary);
        // Level 3 wraps to (3 + 1) % 4 = 0, and a 0 is removed rather than stored, so untouched
        // machines take no space.
        int next = (current.get(primary.method_10063()) + 1) % LEVELS.length;
        // Registered in SCOPES, so save() writes this world's map too.
        if (current == EMPTY) { current = new Long2ByteOpenHashMap(); SCOPES.put(scope, current); }
        if (next == 0) current.remove(primary.method_10063());
        else current.put(primary.method_10063(), (byte) next);
        recompute();
        save();
        return next;
    }

    public static void recompute() {
        // Values within 0.001 of full count as full.
        defaults = !ArcadeClientConfig.muteAllMachines
                && ArcadeClientConfig.arcadeVolume >= 0.999F
                && ArcadeClientConfig.musicVolume >= 0.999F
                && ArcadeClientConfig.sfxVolume >= 0.999F
                && ArcadeClientConfig.attractVolume >= 0.999F
                && current.isEmpty();
    }

    /** Per client tick: remember nearby machines, and follow the world it is read against. */
    public static void tick(class_310 mc) {
        class_638 level = mc.field_1687;
        if (level == null) {
            // Cleared once on leaving a world; later ticks with no world return early.
            if (scopeLevel != null) {
                scopeLevel = null;
                current = EMPTY;
                sources = 0;
                lastMachine = null;
                recompute();
            }
            return;
        }
        // Compared by identity, so any new level object, even for the same world, reselects the
        // scope and drops the old scan.
        if (level != scopeLevel) {
            ensureLoaded();
            refreshScope(mc);
            sources = 0;
            // Reaching the interval makes the increment below trigger a scan on this same tick.
            ticks = SCAN_INTERVAL; // new world: scan right away
        }

        // No scan while defaults holds, since factor ignores positions then.
        if (defaults || mc.field_1724 == null) return;
        if (++ticks < SCAN_INTERVAL) return;
        ticks = 0;

        List<AmbientMusicPlayer.Candidate> found =
                AmbientMusicPlayer.scan(level, mc.field_1724.method_24515(), SCAN_RADIUS);
        int n = found.size();
        if (sourcePos.length < n) {
            // Grown with 8 spare slots: 5 machines give 13 positions and 39 coordinates.
            sourcePos = new long[n + 8];
            sourceXyz = new double[(n + 8) * 3];
        }
        for (int i = 0; i < n; i++) {
            AmbientMusicPlayer.Candidate c = found.get(i);
            sourcePos[i] = c.pos().method_10063();
            sourceXyz[i * 3] = c.at().field_1352;
            sourceXyz[i * 3 + 1] = c.at().field_1351;
            sourceXyz[i * 3 + 2] = c.at().field_1350;
        }
        sources = n;
    }

    /** Select the per-machine map for the loaded world and dimension. */
    private static void refreshScope(class_310 mc) {
        class_638 level = mc.field_1687;
        scopeLevel = level;
        if (level == null) return;
        // In singleplayer the save folder's name identifies the world; otherwise
        // the server address does.
        class_1132 server = mc.method_1576();
        class_642 data = mc.method_1558();
        String world;
        if (server != null) {
            Path root = server.method_27050(class_5218.field_24188)
                    .toAbsolutePath().normalize();
            // A root with no file name falls back to "world".
            world = "sp:" + (root.getFileName() == null ? "world" : root.getFileName().toString());
        } else if (data != null) {
            // Lowercased, so the same address typed in different case shares its levels.
            world = "mp:" + data.field_3761.toLowerCase(Locale.ROOT);
        } else {
            world = "mp:unknown";
        }
        scope = world + "|" + level.method_27983().method_29177();
        current = SCOPES.getOrDefault(scope, EMPTY);
        recompute();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a missing or unreadable file is tried once, not on every call.
        loaded = true;
        if (!Files.exists(FILE)) return;

        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            MiniGamesArcade.LOGGER.warn("Could not read {}: {}", FILE, e.toString());
            return;
        }
        for (String key : p.stringPropertyNames()) {
            // lastIndexOf lets the scope itself contain '@'; a key with no scope or no '@' is
            // skipped.
            int at = key.lastIndexOf('@');
            if (at <= 0) continue;
            try {
                String[] xyz = key.substring(at + 1).split(",");
                int v = Integer.parseInt(p.getProperty(key).trim());
                // Only levels 1 to 3 are kept, matching what cycle stores.
                if (xyz.length == 3 && v > 0 && v < LEVELS.length) {
                    class_2338 pos = new class_2338(
                            Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                    SCOPES.computeIfAbsent(key.substring(0, at), k -> new Long2ByteOpenHashMap())
                            .put(pos.method_10063(), (byte) v);
                }
            } catch (NumberFormatException ignored) {
                // A malformed line is not worth losing the rest of the file
            }
        }
    }

    private static void save() {
        // Sorted, so the file is written in a stable order.
        TreeMap<String, String> out = new TreeMap<>();
        for (Map.Entry<String, Long2ByteOpenHashMap> e : SCOPES.entrySet()) {
            for (Long2ByteMap.Entry v : e.getValue().long2ByteEntrySet()) {
                class_2338 pos = class_2338.method_10092(v.getLongKey());
                out.put(e.getKey() + "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(),
                        Integer.toString(v.getByteValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# Mini Games Arcade: per-machine volume set with the Sound Tuner (1 = 66%, 2 = 33%, 3 = muted).\n");
        sb.append("# key = world|dimension@x,y,z of the machine's main block. Delete a line to reset that machine.\n");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append(escape(e.getKey())).append('=').append(e.getValue()).append('\n');
        }
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
        } catch (IOException e) {
            MiniGamesArcade.LOGGER.warn("Could not write {}: {}", FILE, e.toString());
        }
    }

    // Escapes the characters Properties treats as separators or comment markers in a key.
    private static String escape(String key) {
        StringBuilder sb = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Example: "sp:My World" is written as "sp\:My\ World", which Properties.load reads
            // back unchanged.
            if (c == ':' || c == '=' || c == ' ' || c == '\\' || c == '#' || c == '!') sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /** Whether the block at the given position is an arcade machine. */
    public static boolean isMachine(class_638 level, class_2338 pos) {
        return AmbientMusic.isMachine(level.method_8320(pos));
    }
}
