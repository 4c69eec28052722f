/*
 * Checks BowlingScore's ten-pin scoring and BowlingSim's seeded pin physics. A BowlingScore is
 * built from an array of rolls and extended with roll(); the test reads totals, per-frame marks,
 * the current position and whether the next throw meets a full rack. BowlingSim runs once straight
 * to a Result and once tick by tick with frame recording, and both runs must agree on which pins
 * stand.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BowlingTest {
    @Test
    void tenPinScoringWithStrikesSparesAndTheTenthFrame() {
        // Twelve strikes are nine frames plus three balls in the tenth: 300, and a strike run of
        // 12.
        BowlingScore perfect = new BowlingScore(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10});
        assertTrue(perfect.over());
        assertEquals(300, perfect.total());
        assertEquals(12, perfect.currentStrikeRun());

        BowlingScore s = new BowlingScore(new int[] {10, 7, 3, 9, 0});
        // Worked: strike 10+7+3 = 20; spare 7+3 plus the next 9 gives 19, so 39; the open 9+0
        // gives 48. Frames not yet scored read -1. A strike's X sits in the second box, and a
        // gutter ball shows as "-".
        assertArrayEquals(new int[] {20, 39, 48, -1, -1, -1, -1, -1, -1, -1}, s.frameTotals());
        assertArrayEquals(new String[] {"", "X"}, s.marks()[0]);
        assertArrayEquals(new String[] {"7", "/"}, s.marks()[1]);
        assertArrayEquals(new String[] {"9", "-"}, s.marks()[2]);
        // The 4 opens frame four (0-based index 3), so the total is 48+4 = 52. The next ball is
        // index 1 of that frame and faces the same rack.
        s.roll(4);
        assertEquals(52, s.runningTotal());
        assertArrayEquals(new int[] {3, 1}, s.position());
        assertFalse(s.freshRackNext());
        // Only 6 pins were standing, so roll(9) is stored as 6, which makes a spare; the next
        // throw then starts on a fresh rack.
        s.roll(9);
        assertEquals(6, s.rolls()[6], "only six pins stood");
        assertTrue(s.freshRackNext());

        // Eighteen zero rolls fill frames one to nine with gutter balls, so the rolls that follow
        // go to the tenth frame.
        BowlingScore tenth = new BowlingScore(new int[18]);
        tenth.roll(10);
        tenth.roll(7);
        // After a tenth-frame strike the 7 leaves three pins standing, so the game is not over and
        // the rack is not reset until the third ball.
        assertFalse(tenth.over());
        assertFalse(tenth.freshRackNext());
        tenth.roll(3);
        assertTrue(tenth.over());
        assertArrayEquals(new String[] {"X", "7", "/"}, tenth.marks()[9]);
        // Only the tenth frame scores here: 10+7+3 = 20.
        assertEquals(20, tenth.total());
        assertEquals(1, tenth.strikes());

        BowlingScore gutterSpare = new BowlingScore(new int[] {0, 10, 10});
        // The 10 thrown after the 0 is a spare, so only frame two's 10 counts as a strike.
        assertEquals(1, gutterSpare.strikes(), "ten pins after a gutter ball make a spare");
        assertEquals(1, gutterSpare.currentStrikeRun());
    }

    @Test
    void throwGivesTheSamePinsWhenReplayedFromItsSeed() {
        BowlingSim.Throw t = new BowlingSim.Throw(0.05, 0.01, 4.2, 0.3).clamp();
        BowlingSim.Result server = BowlingSim.run(1023, t, 987654321L);
        // The same throw and seed must give an equal Result on every run.
        assertEquals(server, BowlingSim.run(1023, t, 987654321L));
        assertTrue(server.hitTick() > 0 && server.knocked() != 0);

        // The client steps exactly as many ticks as the server reported, recording frames along
        // the way.
        BowlingSim client = new BowlingSim(1023, t, 987654321L, true);
        for (int i = 0; i < server.ticks(); i++) {
            client.step();
        }
        float[] f = client.frames();
        // Each recorded frame holds 53 floats, so the last one starts at (frameCount-1)*53. Pin
        // p's five floats start 3+p*5 into the frame, and the third of them is 0 exactly when the
        // server's standing mask has bit p.
        int last = (client.frameCount() - 1) * 53;
        for (int p = 0; p < 10; p++) {
            assertEquals((server.standing() & 1 << p) != 0, f[last + 3 + p * 5 + 2] == 0.0F, "pin " + p);
        }
        // Pins are bit indexes 0..9: bits 6 and 9 make a split, while bits 3 and 6 do not.
        assertTrue(BowlingSim.isSplit(1 << 6 | 1 << 9));
        assertFalse(BowlingSim.isSplit(1 << 3 | 1 << 6));
    }
}
