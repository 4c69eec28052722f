/*
 * Plays a generated chart through DancePlay, then checks its submission against DanceRules.replay,
 * which must derive the same tally and grade and refuse malformed submissions. chart() writes note
 * i at beat i in lane i%4 at 60 bpm, so the notes fall 1000 ms apart.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DancePlayTest {
    private static DanceChart.Chart chart(int notes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < notes; i++) {
            b.append(i == 0 ? "" : ",").append('[').append(i).append(',').append(i % 4).append(']');
        }
        return DanceChart.parse("t", "{\"title\":\"t\",\"bpm\":60,\"charts\":{\"normal\":{\"level\":3,\"notes\":[" + b + "]}}}")
                .chart(DanceChart.Difficulty.NORMAL);
    }

    @Test
    void chartIsJudgedByItsTimingWindowsAndGraded() {
        DanceChart.Chart c = chart(4);                  // one note a second, lanes 0..3
        DancePlay play = new DancePlay(c);
        // A press in a lane with no note due returns null.
        assertNull(play.press(1, 0.0), "wrong lane is a stray step");
        // Offsets are press time minus note time in ms: 10 is PERFECT, 940-1000 = -60 is GREAT,
        // and 2120-2000 = +120 is GOOD.
        assertEquals(new DancePlay.Hit(DanceRules.Judge.PERFECT, 10), play.press(0, 10.0));
        assertEquals(DanceRules.Judge.GREAT, play.press(1, 940.0).judge());
        assertEquals(DanceRules.Judge.GOOD, play.press(2, 2120.0).judge());
        // At 3100 the last note, due at 3000, can still be hit; by 3136 it has expired, update
        // reports one miss, and play ends.
        assertEquals(0, play.update(3100.0));
        assertEquals(1, play.update(3136.0));
        assertTrue(play.finished());
        // The submission is one signed offset per note, with MISSED for a note never hit.
        assertArrayEquals(new int[] {10, -60, 120, DanceRules.MISSED}, play.submission());
        assertEquals(3, play.tally.maxCombo);
        assertFalse(play.tally.fullCombo());

        DanceRules.Verdict v = DanceRules.replay(c, DanceChart.Difficulty.NORMAL, play.submission());
        assertTrue(v.valid());
        assertEquals(play.tally.score(), v.tally().score());
        // This tally scores 450_000 and maps to grade index 4.
        assertEquals(450_000, v.tally().score());
        assertEquals(ArcadeEconomy.DDR_GRADES[4], DanceRules.grade(v.tally().gradeIndex()));
        // Offsets of 0, 1, -2 and 3 ms all judge PERFECT, which earns the top grade.
        DanceRules.Tally best = DanceRules.replay(c, DanceChart.Difficulty.NORMAL, new int[] {0, 1, -2, 3}).tally();
        assertTrue(best.allPerfect());
        assertEquals(ArcadeEconomy.DDR_GRADES[0], DanceRules.grade(best.gradeIndex()));

        // Two entries for the four-note chart are refused, and so are five.
        assertFalse(DanceRules.replay(c, DanceChart.Difficulty.NORMAL, new int[] {0, 500}).valid());
        assertFalse(DanceRules.replay(c, DanceChart.Difficulty.NORMAL, new int[] {0, 0}).valid());
        assertFalse(DanceRules.replay(c, DanceChart.Difficulty.NORMAL, new int[5]).valid());
        int[] missed = new int[9];
        java.util.Arrays.fill(missed, DanceRules.MISSED);
        // Nine misses on a twelve-note chart form a valid but failed run, graded F, so a failed
        // submission may stop short of the last note.
        DanceRules.Verdict failed = DanceRules.replay(chart(12), DanceChart.Difficulty.NORMAL, missed);
        assertTrue(failed.valid() && failed.tally().failed);
        assertEquals("F", DanceRules.grade(failed.tally().gradeIndex()));
    }
}
