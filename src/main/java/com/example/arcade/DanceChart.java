/*
 * Turns one song's JSON text into an immutable Song. Each chart's [beat, lane] pairs become Notes
 * timed in ms, and every music phrase is unrolled into Tones; both lists are sorted by time. Beats
 * convert as offset + beat × 60000 / bpm, so bpm is read before any note. Failed checks and Gson
 * errors both leave parse as IllegalArgumentException. Without an explicit length, the song ends
 * two beats after its last note or tone.
 */
package com.example.arcade;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Dance Dash songs and their step charts, read from JSON:
 * <pre>{"title", "artist", "bpm", "order"?, "offset"? (ms of beat 0), "length"? (beats),
 *  "charts": {"easy"|"normal"|"hard": {"level", "notes": [[beat, lane 0-3], ...]}},
 *  "music"?: [{"every"? (beats), "times"?, "tones": [[beat, instrument, pitch 0-24, volume?], ...]}]}</pre>
 * Times are milliseconds from the end of the lead-in; each music phrase repeats {@code times} times,
 * {@code every} beats apart.
 */
public final class DanceChart {
    /**
     * MAX_ID and MAX_JSON are tested before any parsing. MAX_NOTES bounds each chart, MAX_TONES
     * bounds the unrolled music of all phrases together, and MAX_TEXT bounds the clipped title and
     * artist.
     */
    private static final int MAX_TEXT = 64, MAX_ID = 256, MAX_NOTES = 5000, MAX_JSON = 400_000, MAX_TONES = 20_000;

    private DanceChart() {
    }

    public enum Difficulty {
        EASY, NORMAL, HARD;

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public static Difficulty byIndex(int i) {
            // Out-of-range indexes clamp rather than throw: -1 gives EASY and 5 gives HARD.
            return values()[Math.max(0, Math.min(2, i))];
        }
    }

    public record Song(String id, String title, String artist, double bpm, double lengthMs, int order,
                       Map<Difficulty, Chart> charts, List<Tone> music) {
        public double beatMs() {
            // At 120 bpm a beat lasts 500 ms; parse keeps bpm in 20..400, so a beat is 150..3000
            // ms.
            return 60000.0 / bpm;
        }

        public @Nullable Chart chart(Difficulty d) {
            // Null when the song's JSON had no chart for that difficulty.
            return charts.get(d);
        }
    }

    /** One difficulty's steps, sorted by time. */
    public record Chart(Difficulty difficulty, int level, List<Note> notes) {
        public int size() {
            return notes.size();
        }

        public double lastTimeMs() {
            // The last note is the latest because parse sorts the notes; an empty chart gives 0.
            return notes.isEmpty() ? 0.0 : notes.get(notes.size() - 1).timeMs();
        }
    }

    /** A step: lane 0 left, 1 down, 2 up, 3 right; quant = the beat division it falls on (4, 8, 12, 16, else 32). */
    public record Note(double timeMs, int lane, int quant) {}

    /** A note-block tone of the backing music. */
    public record Tone(double timeMs, String instrument, int pitch, float volume) {}

    /** Note-block pitch factor: 2^((note - 12) / 12). */
    public static float pitch(int note) {
        // Pitch 12 gives 1.0, 0 gives 0.5 and 24 gives 2.0, matching the 0..24 range parse
        // accepts.
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }

    /** Reads a song; any bad data is reported as an IllegalArgumentException. */
    public static Song parse(String id, String json) throws IllegalArgumentException {
        // Runs outside the try, so these limits apply before the text reaches Gson.
        if (id.length() > MAX_ID || json.length() > MAX_JSON) {
            throw new IllegalArgumentException("song id or file too long");
        }
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            double bpm = o.get("bpm").getAsDouble();
            // A NaN bpm fails too, since every comparison with NaN is false.
            check(bpm >= 20 && bpm <= 400, "bpm must be 20..400");
            double beat = 60000.0 / bpm, offset = o.has("offset") ? o.get("offset").getAsDouble() : 0.0;
            double end = 0.0;
            Map<Difficulty, Chart> charts = new EnumMap<>(Difficulty.class);
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("charts").entrySet()) {
                // An unknown key makes valueOf throw IllegalArgumentException, which the first
                // catch passes on unchanged.
                Difficulty d = Difficulty.valueOf(e.getKey().toUpperCase(java.util.Locale.ROOT));
                JsonObject c = e.getValue().getAsJsonObject();
                JsonArray raw = c.getAsJsonArray("notes");
                int level = c.get("level").getAsInt();
                // Checked before the notes are read, so an oversized array is refused without
                // building any Note.
                check(level > 0 && raw.size() <= MAX_NOTES, "chart " + e.getKey() + ": level or note count out of range");
                List<Note> notes = new ArrayList<>();
                for (JsonElement n : raw) {
                    JsonArray a = n.getAsJsonArray();
                    double b = a.get(0).getAsDouble();
                    int lane = a.get(1).getAsInt();
                    check(b >= 0 && lane >= 0 && lane < 4, "bad note " + n);
                    // Example at 120 bpm with offset 100: beat 2.5 lands at 100 + 2.5 × 500 = 1350
                    // ms, and quant(2.5) gives 8.
                    notes.add(new Note(offset + b * beat, lane, quant(b)));
                }
                // Sorting by time lets lastTimeMs take the final element; equal times keep file
                // order because List.sort is stable.
                notes.sort(Comparator.comparingDouble(Note::timeMs));
                Chart chart = new Chart(d, level, List.copyOf(notes));
                // end follows the latest note of any chart, for the default length below.
                end = Math.max(end, chart.lastTimeMs());
                charts.put(d, chart);
            }
            check(!charts.isEmpty(), "no charts");
            List<Tone> music = new ArrayList<>();
            if (o.has("music")) {
                for (JsonElement p : o.getAsJsonArray("music")) {
                    JsonObject phrase = p.getAsJsonObject();
                    // Without every, each repeat lands on the same beats as the first.
                    double every = phrase.has("every") ? phrase.get("every").getAsDouble() : 0.0;
                    int times = phrase.has("times") ? phrase.get("times").getAsInt() : 1;
                    // A times of 0 or less adds no tones for that phrase.
                    for (int k = 0; k < times; k++) {
                        for (JsonElement t : phrase.getAsJsonArray("tones")) {
                            JsonArray a = t.getAsJsonArray();
                            double b = a.get(0).getAsDouble() + k * every;
                            String instrument = a.get(1).getAsString();
                            int pitch = a.get(2).getAsInt();
                            // The size test runs before each add, so a huge times fails here at
                            // MAX_TONES tones instead of growing the list further.
                            check(b >= 0 && instrument.length() <= 32 && pitch >= 0 && pitch <= 24
                                    && music.size() < MAX_TONES, "bad tone " + t);
                            float volume = a.size() > 3 ? Math.max(0.0F, Math.min(1.0F, a.get(3).getAsFloat())) : 1.0F;
                            music.add(new Tone(offset + b * beat, instrument, pitch, volume));
                        }
                    }
                }
                // Phrases overlap in time, so the combined list is sorted once, after unrolling.
                music.sort(Comparator.comparingDouble(Tone::timeMs));
                end = Math.max(end, music.isEmpty() ? 0.0 : music.get(music.size() - 1).timeMs());
            }
            // Example: a last event at 10000 ms at 120 bpm with no length gives 11000 ms; an
            // explicit length counts beats from the offset.
            double length = o.has("length") ? offset + o.get("length").getAsDouble() * beat : end + 2 * beat;
            String artist = o.has("artist") ? o.get("artist").getAsString() : "";
            return new Song(id, clip(o.get("title").getAsString()), clip(artist), bpm, length,
                    o.has("order") ? o.get("order").getAsInt() : 0, charts, List.copyOf(music));
        } catch (IllegalArgumentException e) {
            // Rethrown as is, so check messages, valueOf failures and NumberFormatException (a
            // subclass) keep their own text.
            throw e;
        } catch (RuntimeException e) {
            // Missing fields (get returns null), wrong JSON types and Gson syntax errors arrive
            // here and are wrapped with their cause.
            throw new IllegalArgumentException("bad song data: " + e, e);
        }
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Titles and artists are sent with a 64-character limit. */
    private static String clip(String s) {
        // Cuts at 64 UTF-16 chars.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    /**
     * Uses only the fractional part and tries q = 1..4, returning 4q for the first q that makes f
     * × q whole within 1e-3. So 3.0 gives 4, 0.5 gives 8, 1/3 gives 12, 0.25 or 0.75 gives 16, and
     * 0.2 falls through to 32.
     */
    private static int quant(double beat) {
        double f = beat - Math.floor(beat);
        for (int q = 1; q <= 4; q++) {
            if (Math.abs(f * q - Math.rint(f * q)) < 1e-3) {
                return 4 * q;
            }
        }
        return 32;
    }
}
