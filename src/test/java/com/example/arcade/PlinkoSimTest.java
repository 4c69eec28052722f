/*
 * For 200 seeds, the server's resolve and a tick-by-tick replay from the same drop x and seed must
 * land in the same cup, with the ball inside that cup's EDGES bounds. The drop x starts at 8.0 and
 * rises 0.72 per seed, up to 151.28. Each seed is multiplied by a fixed 64-bit constant.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlinkoSimTest {
    @Test
    void serverResultAndClientReplayLandInTheSameCup() {
        for (long seed = 0; seed < 200; seed++) {
            double x = 8.0 + seed * 0.72;
            int slot = PlinkoSim.resolve(x, seed * 0x9E3779B97F4A7C15L);
            PlinkoSim replay = new PlinkoSim(x, seed * 0x9E3779B97F4A7C15L);
            while (!replay.done) {
                replay.step();
            }
            assertEquals(slot, replay.slot);
            // Cup slot spans EDGES[slot] to EDGES[slot+1].
            assertTrue(replay.x >= PlinkoSim.EDGES[slot] && replay.x <= PlinkoSim.EDGES[slot + 1], "ball outside its cup");
        }
    }
}
