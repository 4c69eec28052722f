/*
 * Places the air hockey puck by hand and steps the simulation. It checks that a shot off the mouth
 * bounces back from the end rail, and that a shot through it scores for the other side.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AirHockeySimTest {
    /**
     * Holds both paddles at x -0.6 and their home z, capped at speed 0.3. Returns the first side
     * step reports, or -1 if ticks run out.
     */
    private static int play(AirHockeySim sim, int ticks) {
        double[] tx = {-0.6, -0.6}, tz = {AirHockeySim.home(0), AirHockeySim.home(1)}, max = {0.3, 0.3};
        for (int i = 0; i < ticks; i++) {
            int scored = sim.step(tx, tz, max, true);
            if (scored >= 0) {
                return scored;
            }
        }
        return -1;
    }

    @Test
    void puckThroughTheMouthScoresForTheOtherSideAndRailsBounce() {
        AirHockeySim sim = new AirHockeySim(new AirHockeySim.Physics(0.5, 0.995, 0.9));
        sim.px = 0.4;
        sim.pz = 0.0;
        sim.vx = 0.0;
        sim.vz = -0.3;
        // A puck at x 0.4 moving -0.3 in z reaches the rail within 6 ticks without scoring.
        assertEquals(-1, play(sim, 6));
        assertTrue(sim.vz > 0, "bounced off the end rail beside the mouth");

        // After serve(0), a puck at x 0.2 heading the same way scores for side 1 within 20 ticks.
        sim.serve(0);
        sim.vz = -0.25;
        sim.vx = 0.0;
        sim.px = 0.2;
        assertEquals(1, play(sim, 20));
    }
}
