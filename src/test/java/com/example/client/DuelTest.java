package com.example.client;

import static com.example.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player challenges Bob to a Snake Duel from the cabinet's duel lobby; Bob accepts in chat and lets his snake run
 * into the wall while Player steers clear, so Player takes the 12-ticket pot, each having paid a token. A second
 * challenge Bob denies, and Player is told so. An operator lists the running duel; Bob may not.
 */
class DuelTest {
    @Test
    void acceptedDuelPaysTheWinnerAndADenialReachesTheChallenger(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            String out = g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:arcade_cabinet",
                    "place minigamesarcade:arcade_cabinet 0 -60 2 north", "as Bob", "give minigamesarcade:arcade_token 1",
                    "as Player", "use 0 -60 2", "tick 2", "screen");
            out = g.run(click(out, "Duel a friend"), "tick 2", "screen");
            assertTrue(out.contains("[screen] DuelLobbyScreen"), out);
            out = g.run(click(out, "Bob"), "tick 2", "as Bob", "chat /arcade duel accept", "as Player", "tick 2", "screen");
            assertTrue(out.contains("[chat Bob] Player challenges you to a duel of Snake Duel!")
                    && out.contains("[screen] DuelScreen"), out);
            // Operators list the running duel; for anyone else the command is not there.
            out = g.run("op Player", "chat /arcade duel list", "as Bob", "chat /arcade duel list", "as Player");
            assertTrue(out.matches("(?s).*\\[chat Player] #\\d+ \\S+ Player vs Bob t=\\d+.*")
                    && out.contains("[chat Bob] Unknown or incomplete command"), out);
            // After the 3 s countdown: Player's snake turns down, then right along an empty row; Bob's runs on.
            out = g.run("tick 63", "key s", "tick 27", "key d", "tick 60", "inv", "as Bob", "inv", "as Player");
            assertTrue(out.contains("[chat Player] You beat Bob! +12") && out.contains("[chat Bob] You lost your duel with Player."), out);
            assertTrue(out.contains("0: 1 x minigamesarcade:arcade_token") && out.contains(": 12 x minigamesarcade:prize_ticket"), out);
            assertFalse(out.substring(out.indexOf("[inv] Bob")).contains("arcade_token"), "Bob paid his token: " + out);

            out = g.run("esc", "use 0 -60 2", "tick 2", "screen");
            out = g.run(click(out, "Duel a friend"), "tick 2", "screen");
            out = g.run(click(out, "Bob"), "tick 2", "as Bob", "chat /arcade duel deny", "as Player", "tick 2", "screen");
            assertTrue(out.contains("[chat Player] Bob denied your duel.") && out.contains("Bob said no."), out);
        }
    }
}
