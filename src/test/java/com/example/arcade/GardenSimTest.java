/*
 * Plays GardenSim level 0 headless with a scripted player and checks the win, the loss and replay
 * validation. Each tick, play() builds action codes to collect every sun orb and plant at most one
 * card. It applies them, logs a (tick, code) pair for each accepted code, and steps. In idle mode
 * nothing is applied, so the lawn stays bare. The logged array is what GardenSim.replay checks
 * against the seed, the cards and the claimed end tick.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GardenSimTest {
    /** Plays level 0 with the starter hand: takes every sun, plants glowstone then archers row by row. */
    private static int[] play(GardenSim sim, boolean idle) {
        List<Integer> log = new ArrayList<>();
        while (!sim.over()) {
            List<Integer> codes = new ArrayList<>();
            sim.orbs.forEach(o -> codes.add(GardenSim.collect(o.id)));
            for (int i = 0; i < 15; i++) {
                // Rows go 2,1,3,0,4 by i%5. Column 0 is used for i<5, then i/5*2-1 gives column 1
                // for i 5..9 and column 3 for i 10..14. Example: i=7 is row 3, column 1. Card 1
                // goes in column 0, card 0 everywhere else.
                int row = new int[] {2, 1, 3, 0, 4}[i % 5], col = i / 5 == 0 ? 0 : i / 5 * 2 - 1;
                if (sim.grid[row][col] == null) {
                    codes.add(GardenSim.plant(col == 0 ? 1 : 0, row, col));
                    // At most one planting per tick.
                    break;
                }
            }
            for (int code : idle ? List.<Integer>of() : codes) {
                if (sim.apply(code)) {
                    // Only accepted codes are logged, each with the tick before the step, as flat
                    // pairs.
                    log.add(sim.tick);
                    log.add(code);
                }
            }
            sim.step();
        }
        return log.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    void levelIsWonByDefendingAndLostWhenLeftBare() {
        GardenSim win = new GardenSim(0, 1L, GardenSim.cardsOf(7));
        play(win, false);
        assertTrue(win.won);
        assertEquals(3, win.wavesCleared);
        // The score must lie above 1000 and at most scoreCap(0).
        assertTrue(win.score > 1000 && win.score <= GardenSim.scoreCap(0), "score " + win.score);

        GardenSim lose = new GardenSim(0, 1L, GardenSim.cardsOf(7));
        play(lose, true);
        assertTrue(lose.lost && !lose.won);
        // At least one row's cart must have been used up.
        assertFalse(lose.cartReady[0] && lose.cartReady[1] && lose.cartReady[2] && lose.cartReady[3] && lose.cartReady[4]);
        assertTrue(lose.endTick < GardenSim.MAX_TICKS);
    }

    @Test
    void recordedRunReplaysToTheSameEndAndTamperingIsRefused() {
        int[] cards = GardenSim.cardsOf(7);
        GardenSim sim = new GardenSim(0, 5L, cards);
        int[] actions = play(sim, false);
        var result = GardenSim.replay(0, 5L, cards, actions, sim.endTick);
        assertTrue(result.valid(), result.reason());
        assertEquals(List.of(sim.tick, sim.score, sim.won, sim.wavesCleared, sim.kills),
                List.of(result.ticks(), result.score(), result.won(), result.wavesCleared(), result.killCoins()));
        assertEquals(20, result.winCoins());

        // Another seed drops different sun, so the recorded collect codes no longer apply.
        assertFalse(GardenSim.replay(0, 6L, cards, actions, sim.endTick).valid(), "another seed drops other sun");
        assertFalse(GardenSim.replay(0, 5L, cards, actions, sim.endTick + 1).valid(), "claims to outlast the game");
        int[] swapped = actions.clone();
        // actions[0] is the first logged tick, and setting it past the second entry's tick puts
        // the log out of order.
        swapped[0] = actions[2] + 1;
        assertFalse(GardenSim.replay(0, 5L, cards, swapped, sim.endTick).valid(), "out of order");
        // Keeping only the first two actions and claiming an end 100 ticks after the second is a
        // valid, lost run that lasts exactly that long.
        var gaveUp = GardenSim.replay(0, 5L, cards, Arrays.copyOf(actions, 4), actions[2] + 100);
        assertTrue(gaveUp.valid() && !gaveUp.won() && gaveUp.ticks() == actions[2] + 100);
    }
}
