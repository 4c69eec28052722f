/*
 * Holds the client options as public static fields that other client code reads directly, and that
 * AmbientMusicPlayer also writes when its hotkey flips ambientMusic. load fills every field from
 * the properties file, clamping numbers to fixed ranges and falling back to the defaults on
 * missing or unparsable text, then calls save. save rewrites the whole file from the current field
 * values, so a field changed in memory is persisted only once save runs.
 */
package com.example.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Client-only options, in config/minigamesarcade-client.properties. */
@Environment(EnvType.CLIENT)
public final class ArcadeClientConfig {
    public static boolean attractMode = true;
    /**
     * Clamped to 4..128 on load.
     */
    public static int attractDistance = 32; // blocks

    /** Dance timing offset in milliseconds, clamped to ±400 on load. */
    public static int danceOffsetMs = 0;
    /** Dance speed multiplier, clamped to 1..5 on load. */
    public static double danceSpeed = 2.0;

    // ───────── World ambient music ─────────
    /** Master switch for world ambient music. */
    public static boolean ambientMusic = true;
    /** Ambient voice volume, 0..1. */
    public static float ambientVolume = 0.45f;
    /** Hearing distance in blocks (4..16). */
    public static int ambientRange = 10;
    /** Nearest-N records play together; beyond that the farther ones stand down. */
    public static int ambientMaxSources = 2;
    /** Sound category name for the ambient loops; unknown names fall back to records. */
    public static String ambientCategory = "records";
    /** Fade the ambient voices out while a screen other than chat is open. */
    public static boolean ambientDuckScreens = true;

    /** Whether Escape quits arcade sessions. */
    public static boolean escQuitsSessions = true;

    // ── Arcade audio mix sliders, 0..1 ──
    public static float arcadeVolume = 1.0f;
    public static float musicVolume = 1.0f;
    public static float sfxVolume = 1.0f;
    public static float attractVolume = 1.0f;
    /** Mute switch for all machine audio. */
    public static boolean muteAllMachines = false;

    private ArcadeClientConfig() {}

    /**
     * Should run before other code reads the fields; until then they hold the defaults written in
     * their declarations.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        // With no file the Properties stay empty, so every getProperty below returns its default.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                // A read failure is only logged; loading goes on, and any key not read takes its
                // default.
                MiniGamesArcadeClient.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
        // turns the option off rather than keeping the default.
        attractMode = Boolean.parseBoolean(props.getProperty("attract_mode", "true").trim());
        // The value is trimmed before parsing: " 200 " gives 128 after clamping, while "abc"
        // throws and resets the field to 32.
        try { attractDistance = Math.max(4, Math.min(128, Integer.parseInt(props.getProperty("attract_distance", "32").trim()))); }
        catch (NumberFormatException e) { attractDistance = 32; }
        try { danceOffsetMs = Math.max(-400, Math.min(400, Integer.parseInt(props.getProperty("dance_offset_ms", "0").trim()))); }
        catch (NumberFormatException e) { danceOffsetMs = 0; }
        try { danceSpeed = Math.max(1.0, Math.min(5.0, Double.parseDouble(props.getProperty("dance_speed", "2.0").trim()))); }
        catch (NumberFormatException e) { danceSpeed = 2.0; }
        ambientMusic = Boolean.parseBoolean(props.getProperty("ambient_music", String.valueOf(true)).trim());
        try { ambientVolume = Math.max(0f, Math.min(1f, Float.parseFloat(props.getProperty("ambient_volume", String.valueOf(0.45f)).trim()))); }
        catch (NumberFormatException e) { ambientVolume = 0.45f; }
        // Range 4..16; AmbientMusicPlayer scans range + 2 blocks around the player, for example 12
        // for the default 10.
        try { ambientRange = Math.max(4, Math.min(16, Integer.parseInt(props.getProperty("ambient_range", String.valueOf(10)).trim()))); }
        catch (NumberFormatException e) { ambientRange = 10; }
        // Held to 1..4, so AmbientMusicPlayer always gets at least one voice.
        try { ambientMaxSources = Math.max(1, Math.min(4, Integer.parseInt(props.getProperty("ambient_max_sources", String.valueOf(2)).trim()))); }
        catch (NumberFormatException e) { ambientMaxSources = 2; }
        // Lowercased but not checked against the known categories; AmbientMusicPlayer compares
        // names ignoring case and falls back to records when none matches.
        ambientCategory = props.getProperty("ambient_category", "records").trim().toLowerCase(Locale.ROOT);
        ambientDuckScreens = Boolean.parseBoolean(props.getProperty("ambient_duck_screens", "true").trim());
        escQuitsSessions = Boolean.parseBoolean(props.getProperty("esc_quits_sessions", "true").trim());
        // The keys here carry an arcade_ prefix that the field names lack, so these four key
        // strings must stay matched with the ones in save.
        arcadeVolume = unit(props, "arcade_volume");
        musicVolume = unit(props, "arcade_music_volume");
        sfxVolume = unit(props, "arcade_sfx_volume");
        attractVolume = unit(props, "arcade_attract_volume");
        muteAllMachines = Boolean.parseBoolean(props.getProperty("mute_all_machines", "false").trim());
        // Saving straight after loading writes the clamped values back and adds any missing keys,
        // which also creates the file on first run.
        save();
    }

    /** Reads a 0..1 slider value, clamped; unparsable text falls back to 1.0. */
    private static float unit(Properties props, String key) {
        // A missing key defaults to "1.0"; "1.5" clamps to 1.0, "-0.2" to 0.0, and unparsable text
        // such as "loud" gives 1.0.
        try { return Math.max(0f, Math.min(1f, Float.parseFloat(props.getProperty(key, "1.0").trim()))); }
        catch (NumberFormatException e) { return 1f; }
    }

    /** Writes every option to config/minigamesarcade-client.properties. */
    public static void save() {
        // Must resolve the same file name as load, or saved options would never be read back.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        props.setProperty("attract_mode", String.valueOf(attractMode));
        props.setProperty("attract_distance", String.valueOf(attractDistance));
        props.setProperty("dance_offset_ms", String.valueOf(danceOffsetMs));
        props.setProperty("dance_speed", String.valueOf(danceSpeed));
        props.setProperty("ambient_music", String.valueOf(ambientMusic));
        props.setProperty("ambient_volume", String.valueOf(ambientVolume));
        props.setProperty("ambient_range", String.valueOf(ambientRange));
        props.setProperty("ambient_max_sources", String.valueOf(ambientMaxSources));
        props.setProperty("ambient_category", ambientCategory);
        props.setProperty("ambient_duck_screens", String.valueOf(ambientDuckScreens));
        props.setProperty("esc_quits_sessions", String.valueOf(escQuitsSessions));
        props.setProperty("arcade_volume", String.valueOf(arcadeVolume));
        props.setProperty("arcade_music_volume", String.valueOf(musicVolume));
        props.setProperty("arcade_sfx_volume", String.valueOf(sfxVolume));
        props.setProperty("arcade_attract_volume", String.valueOf(attractVolume));
        props.setProperty("mute_all_machines", String.valueOf(muteAllMachines));
        try {
            // Creates the config directory first so the writer does not fail when it is missing.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "Tokenbox client options");
            }
        } catch (IOException e) {
            // A write failure is only logged; the values stay in effect for this session but are
            // not on disk for the next load.
            MiniGamesArcadeClient.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
