/*
 * Checks StackerRules: the slider's left edge moving over time, the overlap kept when a row stops,
 * and the score.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StackerRulesTest {
    @Test
    void sliderBouncesBetweenTheWallsAndAStopKeepsOnlyTheOverlap() {
        int last = StackerRules.leftAt(42L, 3, 3, 0);
        // Samples the slider every 5 ms for 20 seconds, so a jump of more than one cell or a
        // position outside 0 to 4 would fail.
        for (long t = 0; t < 20_000; t += 5) {
            int left = StackerRules.leftAt(42L, 3, 3, t);
            assertTrue(left >= 0 && left <= 4 && Math.abs(left - last) <= 1, "slider jumped or left the board");
            last = left;
        }
        // Spans 3 to 5 and 1 to 4 overlap on cells 3 and 4, which gives left 3 and width 2.
        assertArrayEquals(new int[] {3, 2}, StackerRules.overlap(3, 3, 1, 4));
        // Spans 0 to 1 and 4 to 6 share no cell, so the width is 0.
        assertEquals(0, StackerRules.overlap(0, 2, 4, 3)[1]);
        // The integer division keeps only the thousands, so any score from 3000 to 3999 passes.
        assertEquals(3, StackerRules.score(3, false, 600_000) / 1000);
    }
}
