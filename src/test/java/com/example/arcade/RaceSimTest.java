/*
 * Drives RaceSim with a scripted rider and records one input byte per tick. RaceSim.replay must
 * reproduce the client's result exactly and must not finish when the last tick is cut. Raced again
 * as a ghost, the recording must finish in the same time.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RaceSimTest {
    /** A simple rider: boosts on straights, weaves round whatever is on its line. */
    private static int drive(RaceSim s) {
        double want = 0.0;
        for (RaceSim.Obstacle o : s.track.obstacles) {
            double ahead = s.track.wrap(o.z() - s.z[0]);
            if (ahead > 0.5 && ahead < 12.0 && Math.abs(want - o.x()) < o.halfW() + 0.3) {
                want = o.x() + (o.x() > 0 ? -1 : 1) * (o.halfW() + 0.4);
            }
        }
        double drift = s.x[0] - s.track.curveAt(s.z[0]) * s.v[0] * 0.012;
        // Bit 2 is set when drift is more than 0.03 below want and bit 1 when more than 0.03
        // above. Bit 4 boosts while stamina is over 20 and the curve's magnitude is under 2.
        return (drift < want - 0.03 ? 2 : drift > want + 0.03 ? 1 : 0)
                | (s.stamina[0] > 20 && Math.abs(s.track.curveAt(s.z[0])) < 2 ? 4 : 0);
    }

    @Test
    void recordedRaceReplaysToTheClientsTime() {
        RaceSim client = new RaceSim(1, 42L, new byte[0]);
        // MAX_TICKS bounds the recording, so a rider that never finished would run past the array.
        byte[] inputs = new byte[RaceSim.MAX_TICKS];
        int n = 0;
        while (!client.finished[0]) {
            inputs[n] = (byte) drive(client);
            client.step(inputs[n++]);
        }
        byte[] run = Arrays.copyOf(inputs, n);
        RaceSim.Result replay = RaceSim.replay(1, 42L, new byte[0], run);
        assertEquals(client.result(), replay);
        assertEquals(n, replay.ticks());
        assertTrue(replay.bestLapCs() > 0 && replay.bestLapCs() < replay.timeCs());
        // Without the last input the replay does not finish, so the time cannot come from a
        // shorter log.
        assertFalse(RaceSim.replay(1, 42L, new byte[0], Arrays.copyOf(run, n - 1)).finished());

        // The recording is passed in as the ghost with a different seed. The racer at index 3 must
        // finish while racer 0 gets no input, and its time in centiseconds must match the
        // replay's.
        RaceSim ghost = new RaceSim(1, 7L, run);
        while (!ghost.finished[3]) {
            ghost.step(0);
        }
        assertEquals(replay.timeCs(), RaceSim.cs(ghost.finishTime[3]));
    }
}
