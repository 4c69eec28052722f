package com.example.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A paid bowling game rolled with the ball from the approach pays its tickets at the tenth frame. */
class BowlingPlayTest {
    @Test
    void fullGameInThePocketPaysTickets(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:bowling_alley",
                    "place minigamesarcade:bowling_alley 0 -60 0 north", "tp 0.55 -60 1.5", "use 0 -60 0",
                    "look 0.55 -58.38 -5");
            // each time the ball is back in hand: a full-speed roll straight down the lane, just right of the head pin
            for (int i = 0; i < 1000 && !g.log().contains("Game over"); i++) {
                // CONSUME from useitem means the ball is in hand; otherwise the test waits five
                // ticks. It gives up after 1000 tries.
                g.run(g.run("useitem").contains("CONSUME") ? "release 30" : "tick 5");
            }
            Matcher over = Pattern.compile("Game over: (\\d+) points, \\d+ strikes, \\+(\\d+) tickets").matcher(g.log());
            assertTrue(over.find(), g.log());
            // Rolling into the pocket every time must reach at least 60 points and pay some
            // tickets.
            assertTrue(Integer.parseInt(over.group(1)) >= 60 && Integer.parseInt(over.group(2)) > 0, over.group());
            String inv = g.run("inv");
            assertTrue(inv.contains(" x minigamesarcade:prize_ticket"), inv);
        }
    }
}
