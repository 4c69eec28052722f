/*
 * Checks DanceChart.parse on the song shipped as a classpath resource and on hand-built JSON,
 * including inputs it must reject with IllegalArgumentException.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DanceChartTest {
    @Test
    void shippedSongParsesAndBadDataIsAnIllegalArgument() throws IOException {
        String json;
        try (InputStream in = getClass().getResourceAsStream("/data/minigamesarcade/dance_songs/neon_steps.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        DanceChart.Song song = DanceChart.parse("neon_steps", json);
        assertEquals(3, song.charts().size());
        for (DanceChart.Chart c : song.charts().values()) {
            // Every chart of the shipped song needs a positive level, at least one note, and a
            // last note that ends no later than the song length.
            assertTrue(c.level() > 0 && c.size() > 0 && c.lastTimeMs() <= song.lengthMs());
        }
        assertTrue(!song.music().isEmpty());

        // Fragment without the opening brace and title; each case below prepends one. Notes are
        // [beat, lane] pairs, and at 120 bpm a beat is 500 ms, so beat 1.5 becomes 750 ms. The
        // [0,0] note is listed second but comes out first, so notes are sorted by time.
        String chart = "\"bpm\":120,\"charts\":{\"easy\":{\"level\":1,\"notes\":[[1.5,1],[0,0]]}}}";
        DanceChart.Song s = DanceChart.parse("t", "{\"title\":\"" + "x".repeat(80) + "\"," + chart);
        // An 80-character title is cut to 64 characters.
        assertEquals(64, s.title().length());
        assertEquals(new DanceChart.Note(0.0, 0, 4), s.chart(DanceChart.Difficulty.EASY).notes().get(0));
        assertEquals(new DanceChart.Note(750.0, 1, 8), s.chart(DanceChart.Difficulty.EASY).notes().get(1));
        // Refused inputs: truncated JSON, a song with no bpm or charts, lane 4, the difficulty
        // "expert", and a bpm given as a string.
        for (String bad : new String[] {"[1,2", "{\"title\":\"t\"}", "{\"title\":\"t\"," + chart.replace("[0,0]", "[0,4]"),
                "{\"title\":\"t\"," + chart.replace("easy", "expert"), "{\"title\":\"t\"," + chart.replace("120", "\"fast\"")}) {
            assertThrows(IllegalArgumentException.class, () -> DanceChart.parse("t", bad), bad);
        }
    }
}
