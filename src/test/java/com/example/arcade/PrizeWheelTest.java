/*
 * Checks PrizeWheel's 16-segment roll odds for tier 2 against chance() over 200,000 seeded spins.
 * It then checks that target() returns an angle three full turns on whose rest position puts the
 * rolled segment under the pointer.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class PrizeWheelTest {
    @Test
    void rollsFollowTheTierOdds() {
        Random rng = new Random(7);
        int spins = 200_000;
        int[] hits = new int[16];
        for (int i = 0; i < spins; i++) {
            hits[PrizeWheel.roll(rng, 2)]++;
        }
        for (int s = 0; s < 16; s++) {
            // chance() is a percentage, and each segment's measured rate must come within 0.5
            // points of it.
            assertEquals(PrizeWheel.chance(s, 2), 100.0 * hits[s] / spins, 0.5, "segment " + s);
        }
    }

    @Test
    void theSpinStopsOnTheRolledSegment() {
        Random rng = new Random(3);
        for (int s = 0; s < 16; s++) {
            for (float jitter : new float[] {-0.38F, 0.0F, 0.38F}) {
                float start = rng.nextFloat() * 360.0F;
                float to = PrizeWheel.target(start, s, 3, jitter);
                // The target lies in [start+1080, start+1440), three full turns plus less than one
                // more.
                assertTrue(to >= start + 3 * 360.0F && to < start + 4 * 360.0F);
                // as PrizeWheelBlockEntity reads it: the rest angle, and the peg under the pointer
                float rest = (to % 360.0F + 360.0F) % 360.0F;
                // Each segment spans 22.5 degrees, 360/16, read from the negated rest angle.
                // Example: a rest of 350 gives -350 mod 360 = 10, segment 0.
                assertEquals(s, (int) (((-rest % 360.0F) + 360.0F) % 360.0F / 22.5F));
                // Near the end of the spin, angleAt must have reached the target within 0.01
                // degrees.
                assertEquals(to, PrizeWheel.angleAt(start, to, 0.999999F), 0.01F);
            }
        }
    }
}
