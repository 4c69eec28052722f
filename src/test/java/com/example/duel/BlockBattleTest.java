/*
 * Tests BlockBattle's rules directly. It sets its public `board`, `piece`, `rot` and `px` arrays,
 * drives it with `input` and `step`, and reads the state back from the bytes of `encode`, as a
 * client would. Clearing two lines sends one garbage row to the other side. Topping out loses, and
 * both sides topping out on the same step is a draw.
 */
package com.example.duel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BlockBattleTest {
    /** Side s's {lines, sent, pending} and its bottom visible row, read from the bytes the clients get. */
    private static int[] read(BlockBattle game, int side, int[] bottomRow) {
        DuelBuf b = new DuelBuf(game.encode());
        // Skips the int at the head of the bytes before the two side blocks.
        b.ri();
        int[] out = null;
        // Side 1's block follows side 0's, so side 0 must be read through in full even when only
        // side 1 is wanted.
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 6; i++) b.rb();
            int pending = b.rb(), lines = b.rs(), sent = b.rs();
            b.rb(); b.rb();
            // Each byte packs two cells, high nibble first, so 100 bytes hold 20 rows of 10. Bytes
            // 95 to 99 are the bottom row: for example, byte 95 gives cells 0 and 1.
            for (int i = 0; i < 100; i++) {
                int v = b.rb();
                if (s == side && i >= 95) {
                    bottomRow[(i - 95) * 2] = v >> 4;
                    bottomRow[(i - 95) * 2 + 1] = v & 15;
                }
            }
            if (s == side) out = new int[] {lines, sent, pending};
        }
        return out;
    }

    @Test
    void clearingTwoLinesSendsOneGarbageRowThatRisesOnTheOtherSide() {
        BlockBattle game = new BlockBattle(1, null, null, 42L);
        // Rows 20 and 21 are filled with 8 except column 4, leaving a two-deep well for the I.
        for (int y = 20; y < 22; y++) {
            Arrays.fill(game.board[0][y], 8);
            game.board[0][y][4] = 0;
        }
        game.piece[0] = 0; // I, standing up in column px + 2
        game.rot[0] = 1;
        game.px[0] = 2;
        game.input(0, 7, 0);
        int[] row = new int[10];
        // Expected are 2 lines, 1 row sent and 0 rows pending on the side that cleared.
        assertArrayEquals(new int[] {2, 1, 0}, read(game, 0, row));
        assertArrayEquals(new int[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, row, "both full rows cleared, the rest of the I drops");
        assertEquals(1, read(game, 1, row)[2], "one garbage row waits for the other side");

        game.input(1, 7, 0); // locks without clearing: the garbage row rises from the bottom
        assertEquals(0, read(game, 1, row)[2]);
        // The risen garbage row has nine cells of 8 and a single hole.
        assertEquals(9, Arrays.stream(row).filter(v -> v == 8).count());
        assertEquals(1, Arrays.stream(row).filter(v -> v == 0).count());
    }

    @Test
    void toppingOutLosesAndBothToppingOutTogetherIsADraw() {
        BlockBattle game = new BlockBattle(1, null, null, 7L);
        // Only side 1 drops pieces, for at most 40 steps, so it tops out first and side 0 wins.
        for (int i = 0; i < 40 && game.result() == DuelMatch.RUNNING; i++) {
            game.input(1, 7, 0);
            game.step();
        }
        assertEquals(0, game.result());

        BlockBattle even = new BlockBattle(2, null, null, 7L);
        while (even.result() == DuelMatch.RUNNING) even.step();
        assertEquals(false, even.timedOut());
        assertEquals(DuelMatch.DRAW, even.result());
    }
}
