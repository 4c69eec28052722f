/*
 * Checks that a ball's launch power and aim, read from SkeeMeter, decide the ring where the
 * SkeeBallSim simulation lands, and pins the rings and points of a few fixed throws.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SkeeBallTest {
    /**
     * Steps a new simulation until it reports done, clearing its events before each step, and
     * returns it so the caller can read the final ring and points.
     */
    private static SkeeBallSim roll(float power, float aim) {
        SkeeBallSim sim = new SkeeBallSim(power, aim);
        while (!sim.done()) {
            sim.clearEvents();
            sim.step();
        }
        return sim;
    }

    @Test
    void throwLandsInTheRingItsPowerAndAimGive() {
        SkeeMeter.Spec spec = SkeeMeter.spec(SkeeMeter.ballSeed(99L, 3));
        float power = SkeeMeter.launchPower(spec, 700);
        // The power read at 700 must equal the spec's curve applied to the meter value at that
        // same 700.
        assertEquals(power, (float) SkeeMeter.curve(spec, SkeeMeter.meter(spec, 700), 700));
        float aim = SkeeMeter.launchAim(spec, 0.05F);
        // The ring that ringFor predicts for an aim of 0.05 at this power must match where the
        // simulated throw actually lands.
        assertEquals(SkeeMeter.ringFor(0.05, power), roll(power, aim).ring);

        SkeeBallSim straight = roll(0.5F, 0.0F);
        assertEquals("40", straight.ring);
        assertEquals(40, straight.points);
        SkeeBallSim weak = roll(0.0F, 0.0F);
        assertEquals("miss", weak.ring);
        assertEquals(0, weak.points);
        // A strong throw angled 9 degrees off centre scores 100.
        assertEquals(100, roll(0.9F, (float) Math.toRadians(9)).points);
        assertTrue(SkeeBallSim.maxAim() >= Math.toRadians(12) - 1e-6, "the client aims up to 12°");
    }
}
