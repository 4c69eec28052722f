/*
 * Plays three decorative blocks through the console of the shared TestGame `g`: each `g.run` sends
 * console commands in order and returns their output, which the assertions search. A neon sign is
 * edited through its screen and must keep the new text and colour. A two-tile leaderboard wall is
 * configured by its owner, refused to another player, and then shows a Plinko score. A photo booth
 * takes a token per take, prints a map that outlives a restart, and refunds a take cancelled
 * before the shutter.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** A neon sign, a leaderboard wall and the photo booth, played from the console. */
class WallAndBoothJobsTest extends TestGame.Shared {
    @Test
    void aNeonSignKeepsItsNewTextAndColour() {
        g.run("give minigamesarcade:neon_sign", "place minigamesarcade:neon_sign 2 -60 2 north");
        // The two ticks let the edit screen open before `screen` dumps it. That dump must still
        // hold both default lines, which the edit below erases.
        String edit = g.run("use 2 -60 2", "tick 2", "screen");
        assertTrue(edit.contains("MAPLES'") && edit.contains("ARCADE"), edit);
        // Seven Backspaces clear the first default line and six clear the second, matching their
        // lengths, so the typed words replace the old text instead of being appended. The two
        // clicks are screen positions, and the colour check below depends on them.
        g.run("key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace",
                "key backspace", "type HIGH SCORE", "key enter", "key backspace", "key backspace", "key backspace",
                "key backspace", "key backspace", "key backspace", "type ZONE", "click 167 154", "click 169 177", "tick 3");

        // The screen is reopened and closed with `esc` without edits, so this dump shows only what
        // the sign stored.
        String again = g.run("use 2 -60 2", "tick 2", "screen", "esc");
        assertTrue(again.contains("HIGH SCORE") && again.contains("ZONE") && !again.contains("MAPLES"), again);
        // The block entity is read through the `method_1576` chain rather than from the screen, so
        // colour 2 is the value held in the world.
        var sign = (NeonSignBlockEntity) class_310.method_1551().method_1576().method_30002().method_8321(new class_2338(2, -60, 2));
        assertEquals(2, sign.color());
    }

    @Test
    void aLeaderboardWallShowsTheChosenBoardsTopScores() {
        // Boards placed side by side at x -2 and -1 join into one wall, which is why the second
        // tile later reports "Wall: 2 x 1".
        g.run("give minigamesarcade:leaderboard_board 2", "place minigamesarcade:leaderboard_board -2 -60 3 north",
                "place minigamesarcade:leaderboard_board -1 -60 3 north");
        // Only Plinko, 5 rows, 8 seconds a board.
        String saved = g.run("use -2 -60 3", "tick 2", "click 212 119", "click 148 180", "click 148 180",
                "click 277 198", "click 148 221", "tick 2", "use -1 -60 3", "tick 2", "screen", "esc");
        // The config was saved from the first tile, but this dump comes from using the second
        // tile, so the settings belong to the wall and not to one tile.
        assertTrue(saved.contains("Leaderboard saved.") && saved.contains("Wall: 2 x 1"), saved);
        assertTrue(saved.contains("Plinko  ✔") && saved.contains("Rows: 5") && saved.contains("Cycle: 8 s"), saved);
        // Bob, in survival, neither owner nor operator, is refused the config screen.
        String refused = g.run("as Bob", "use -2 -60 3", "tick 2", "as Player");
        assertTrue(refused.contains("[actionbar Bob] You can't change this leaderboard."), refused);

        // Plinko balls until one pays: its tickets go on the plinko board.
        g.run("give minigamesarcade:arcade_token 8", "give minigamesarcade:plinko_machine",
                "place minigamesarcade:plinko_machine -2 -60 0 west", "use -2 -60 0", "tick 2");
        // Up to eight balls are dropped, one per token given, and the loop stops once the
        // inventory listing shows a prize ticket. If no ball pays, the board stays empty and the
        // entry check fails.
        String balls = "";
        for (int ball = 0; ball < 8 && !balls.contains("prize_ticket"); ball++) {
            balls = g.run("key space", "tick 10", "inv");
        }
        // The 30 ticks give the score time to reach the wall before it is read.
        g.run("esc", "tick 30");
        // This reads the client world, so the checks cover what reached the client, not only the
        // server state.
        var world = class_310.method_1551().field_1687;
        var tile = (LeaderboardBlockEntity) world.method_8321(new class_2338(-1, -60, 3));
        // A tile only points at its controller through `controllerPos`, and the boards are read
        // from that controller entity.
        var wall = (LeaderboardBlockEntity) world.method_8321(tile.controllerPos());
        // Only Plinko was ticked in the config, so exactly one board is expected.
        assertEquals(1, wall.boards().size());
        assertEquals("plinko", wall.boards().get(0).game());
        List<ScoreEntry> top = wall.boards().get(0).entries();
        assertTrue(top.size() == 1 && top.get(0).name().equals("Player"), top.toString());
    }

    @Test
    void aPhotoCostsATokenAndATakeWithNoShotIsRefunded() {
        int tokens = tokens(g.run("give minigamesarcade:photo_booth", "place minigamesarcade:photo_booth 0 -60 -2 north",
                "give minigamesarcade:arcade_token 3", "inv"));
        // The token is taken when the take starts: with 3 given, the count drops to `tokens - 1`
        // while the shutter is still pending.
        String shot = g.run("use 0 -60 -2", "tick 2", "screen", "key space", "tick 2", "inv");
        assertTrue(shot.contains("PhotoBoothScreen") && tokens(shot) == tokens - 1, shot);
        // The 80 ticks cover the time until the print lands in the inventory as a filled map.
        String printed = g.run("tick 80", "inv");
        assertTrue(printed.contains("1 x minecraft:filled_map \"Photo Snapshot\""), printed);
        // The map's name and its "Taken by" and "Frame" lines must survive a save and a restart.
        String restarted = g.run("save", "restart", "inv");
        assertTrue(restarted.contains("\"Photo Snapshot\"") && restarted.contains("Taken by Player")
                && restarted.contains("Frame: Neon"), restarted);

        // The next take is paid, then cancelled (Backspace held) before the shutter: the token comes back.
        String paid = g.run("tick 20", "use 0 -60 -2", "tick 2", "key space", "tick 10", "inv");
        // The second take is paid before the cancel, so the count first falls to `tokens - 2`.
        assertEquals(tokens - 2, tokens(paid), paid);
        // Backspace is held down for two ticks before being released. The refund then brings the
        // count back to `tokens - 1`, one below the start.
        String cancelled = g.run("key backspace down", "tick 2", "key backspace up", "tick 3", "screen", "inv");
        assertTrue(cancelled.contains("Photo session cancelled.") && tokens(cancelled) == tokens - 1, cancelled);
        // Still exactly one map: the cancelled take printed nothing.
        assertTrue(cancelled.contains("1 x minecraft:filled_map"), cancelled);
    }

    /** Tokens in the last inventory listing of the output. */
    private static int tokens(String out) {
        // Output can hold several inventory listings, so only the last one is counted. If there is
        // none, `lastIndexOf` gives -1 and `substring` throws, failing the test.
        return TestGame.count(out.substring(out.lastIndexOf("[inv] Player at")), TestGame.TOKEN);
    }
}
