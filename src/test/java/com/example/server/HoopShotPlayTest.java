package com.example.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A paid Hoop Shot round thrown with the basketball pays its tickets at the buzzer. */
class HoopShotPlayTest {
    @Test
    void fiveBasketsPayATicket(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:hoop_shot",
                    "place minigamesarcade:hoop_shot 0 -60 0 north", "tp 0.5 -60 1.5", "use 0 -60 0",
                    "look 0.5 -57.38 0.5");
            // a 45 degree lob with half a second of charge banks in (the ticks also keep throws 0.5 s apart, as required)
            for (int i = 0; i < 5; i++) {
                // Every throw must score, or the final count below is off.
                assertTrue(g.run("useitem", "release 10", "tick 40").contains("Basket!"));
            }
            // The test waits up to 800 ticks for the buzzer.
            for (int t = 0; t < 80 && !g.log().contains("Time!"); t++) {
                g.run("tick 10");
            }
            String end = g.run("inv");
            // Five baskets at 2 points each make 10, which pays one ticket.
            assertTrue(g.log().contains("Score 10: 5 baskets from 5 throws, 0 swishes, +1 tickets"), g.log());
            assertTrue(end.contains("1 x minigamesarcade:prize_ticket"), end);
        }
    }
}
