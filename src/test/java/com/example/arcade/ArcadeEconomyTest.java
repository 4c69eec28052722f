/*
 * Checks the ticket economy that the cabinets share: each game's payout tiers and the Plinko cup
 * multipliers. The first test walks SNAKE's curve from a score that pays nothing up to the jackpot
 * tier. It then requires every cabinet game to have at least three tiers with strictly rising
 * minimum scores. The second test ties the cups PlinkoSim treats as jackpot cups to the
 * multipliers of 100 or more.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ArcadeEconomyTest {
    @Test
    void payoutCurvePaysTheTierReachedAndShowsTheNext() {
        ArcadeGame snake = ArcadeGame.SNAKE;
        assertEquals(0, snake.payoutFor(90));
        assertEquals(3, snake.payoutFor(260));
        assertEquals(1, snake.tierIndex(260));
        assertEquals(500, snake.nextTier(260).minScore());
        // 1190 falls short of the jackpot and 1200 reaches it, so the jackpot tier's minimum lies
        // above 1190 and at most 1200; a null next tier at 1200 makes it the last tier.
        assertFalse(snake.isJackpot(snake.tierIndex(1190)));
        assertTrue(snake.isJackpot(snake.tierIndex(1200)));
        assertNull(snake.nextTier(1200));
        for (ArcadeGame game : ArcadeGame.cabinetGames()) {
            // the daily challenge and the snake screen read tiers 1 and 2
            assertTrue(game.tiers().size() >= 3, game.id());
            assertTrue(IntStream.range(1, game.tiers().size())
                    .allMatch(i -> game.tiers().get(i).minScore() > game.tiers().get(i - 1).minScore()), game.id());
        }
    }

    @Test
    void goldCupsAreTheJackpotCupsAndPayDoubleForGoldenBalls() {
        // IntStream.range yields indexes in ascending order, so CUP_SLOTS must list exactly the
        // slots with a multiplier of at least 100, sorted.
        assertArrayEquals(PlinkoSim.CUP_SLOTS, IntStream.range(0, ArcadeEconomy.PLINKO_MULTIPLIERS.length)
                .filter(s -> ArcadeEconomy.PLINKO_MULTIPLIERS[s] >= 100).toArray());
        assertEquals(400, ArcadeEconomy.plinkoTickets(PlinkoSim.CUP_SLOTS[0], true));
        // Slot -1 is a ball that landed in no cup and pays nothing.
        assertEquals(0, ArcadeEconomy.plinkoTickets(-1, false));
        // The screen's legend offers a 5× cup: 10 tickets, 20 for a golden ball.
        int five = IntStream.range(0, ArcadeEconomy.PLINKO_MULTIPLIERS.length)
                .filter(s -> ArcadeEconomy.PLINKO_MULTIPLIERS[s] == 5).findFirst().orElseThrow();
        // The 5× cup paying 10 is two tickets per unit of multiplier, and the golden ball doubles
        // it to 20.
        assertEquals(10, ArcadeEconomy.plinkoTickets(five, false));
        assertEquals(20, ArcadeEconomy.plinkoTickets(five, true));
    }
}
