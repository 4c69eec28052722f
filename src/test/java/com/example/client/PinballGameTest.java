package com.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ArcadeScoresSavedData;

import java.nio.file.Path;

import net.minecraft.class_2338;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays a pinball game from the console in real time (the server weighs the score against the time played): the
 * player watches the table, flips when a ball comes down to a flipper until the score is worth tickets, then
 * lets the balls drain. One to two minutes.
 */
class PinballGameTest {
    /** A ball is coming down onto this flipper. */
    private static boolean near(PinballTable t, PinballTable.Flipper f) {
        return t.balls.stream().anyMatch(b -> b.transit == 0 && b.vy > 0 && (b.x - f.px) * f.side > -4
                && (b.x - f.px) * f.side < 38 && b.y > f.py - 45 && b.y < f.py + 10);
    }

    @Test
    void threeBallsPlayedWithTheKeysEndTheGameAndPayTickets(@TempDir Path dir) throws Exception {
        TestGame g = new TestGame(dir);
        g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:pinball_machine",
                "place minigamesarcade:pinball_machine 0 -60 2 north", "use 0 -60 2", "tick");
        PinballScreen screen = (PinballScreen) TestGame.screen();
        g.run("key space", "tick 2");
        long t0 = System.nanoTime();
        int pulling = 0, nudges = 0;
        boolean[] held = new boolean[2];
        for (int tick = 0; tick < 3600 && !g.log().contains("prize_ticket"); tick++) {
            PinballTable t = TestGame.get(screen, "table");
            if (t.waitingPlunge && pulling == 0) {
                g.run("key space down");
                pulling = 1;
            } else if (pulling > 0 && ++pulling > 12) {
                g.run("key space up");
                pulling = 0;
            }
            boolean play = t.score < 80_000;
            for (int s = 0; s < 2; s++) {
                boolean want = play && near(t, s == 0 ? t.left : t.right);
                if (want != held[s]) g.run("key " + (s == 0 ? "a" : "right") + (want ? " down" : " up"));
                held[s] = want;
            }
            if (tick % 400 == 200 && nudges++ < 2) g.run("key w");
            if (t.gameOver && tick % 20 == 0) g.run("inv");
            g.run("tick");
            Thread.sleep(Math.max(0, (t0 + (tick + 1) * 50_000_000L - System.nanoTime()) / 1_000_000));
        }
        PinballTable t = TestGame.get(screen, "table");
        var scores = ArcadeScoresSavedData.get(class_310.method_1551().method_1576().method_30002())
                .top(new class_2338(0, -60, 2), "pinball");
        g.close();

        assertTrue(t.gameOver && t.ball == 3 && t.score >= 50_000, "score " + t.score + ", ball " + t.ball);
        assertTrue(g.log().contains("prize_ticket"), g.log());
        assertTrue(!scores.isEmpty() && scores.get(0).score() == (int) t.score, scores.toString());
    }
}
