/*
 * Ends a Hoop Shot round with one basket by walking away. After a restart, a leaderboard board
 * placed only then must show that score. This proves the score is kept with the saved world and
 * not only in the running machine.
 */
package com.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.LeaderboardBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.client.main.ServerConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Hoop Shot score is on a leaderboard wall put up after the server restarted. */
class ScoresRestartTest {
    @Test
    void hoopScoreOutlivesARestart(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            // one basket, then walking away ends the round and records its score
            String round = g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:hoop_shot",
                    "place minigamesarcade:hoop_shot 0 -60 0 north", "tp 0.5 -60 1.5", "use 0 -60 0",
                    "look 0.5 -57.38 0.5", "useitem", "release 10", "tick 40", "tp 0.5 -60 20", "tick");
            // One basket is worth 2 points here, so the recorded score is 2.
            assertTrue(round.contains("Time! Score 2: 1 baskets from 1 throws"), round);

            // The 20 ticks after placing give the new board time to fill its boards.
            g.run("restart", "give minigamesarcade:leaderboard_board",
                    "place minigamesarcade:leaderboard_board 0 -60 18 north", "tick 20");
            LeaderboardBlockEntity wall = (LeaderboardBlockEntity) ServerConsole.server().method_30002()
                    .method_8321(new class_2338(0, -60, 18));
            // `orElseThrow` fails the test if the wall has no hoop_shot board.
            List<ScoreEntry> hoop = wall.boards().stream().filter(b -> b.game().equals("hoop_shot")).findFirst()
                    .orElseThrow().entries();
            assertEquals("Player", hoop.get(0).name());
            assertEquals(2, hoop.get(0).score());
        }
    }
}
