package com.example.client;

import static com.example.TestGame.TICKET;
import static com.example.TestGame.click;
import static com.example.TestGame.count;
import static com.example.TestGame.get;
import static com.example.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.network.StatsBookNetworking;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A redstone block turns an empty mini jukebox on and off. A disc plays in the mini jukebox beside a cabinet; a
 * Reaction Rush run there, played to its top tier in real time, pays the party's +15 % and grants Lightning Reflexes,
 * which the stats book then shows as done.
 */
class AdvancementBookTest {
    @Test
    void topTierRunDuringAPartyPaysTheBonusAndItsAdvancementShowsInTheStatsBook(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            // A redstone block beside an empty jukebox starts its chiptune and, broken, stops it: the next one restarts it.
            String out = g.run("give minigamesarcade:mini_jukebox", "place minigamesarcade:mini_jukebox -2 -60 0",
                    "give minecraft:redstone_block 2", "place minecraft:redstone_block -2 -60 -1", "tick 2",
                    "break -2 -60 -1", "tick 2", "place minecraft:redstone_block -2 -60 -1", "tick 2", "break -2 -60 -1");
            // Exactly two: each placed block starts the chiptune once, and the breaks start none.
            assertEquals(2L, Pattern.compile("\\[client sound] minigamesarcade:ambient").matcher(out).results().count(), out);
            out = g.run("give minigamesarcade:arcade_token 4", "give minigamesarcade:arcade_cabinet",
                    "place minigamesarcade:arcade_cabinet 0 -60 2 north", "give minigamesarcade:mini_jukebox",
                    "place minigamesarcade:mini_jukebox 2 -60 1", "give minigamesarcade:music_disc_insert_coin",
                    "hold 1", "use 2 -60 1", "tick 2", "use 0 -60 2", "tick 2", "screen");
            // The party bonus below needs this disc playing beside the cabinet before the run.
            assertTrue(out.contains("[sound] minigamesarcade:music_disc.insert_coin"), out);
            g.run(click(out, "Reaction"), "key space");
            ArcadeGameScreen screen = (ArcadeGameScreen) screen();
            long t0 = System.nanoTime();
            // Capped at 90 s of wall time, so a stuck run fails instead of hanging.
            while (screen.state != ArcadeGameScreen.State.OVER && System.nanoTime() - t0 < 90_000_000_000L) {
                g.run("tick");
                if (screen.state == ArcadeGameScreen.State.PLAYING && get(screen, "phase").toString().equals("GO")) {
                    // React 130 ms after the tell: a space for the light, a click on the target or the creeper.
                    Thread.sleep(Math.max(0, (long) get(screen, "phaseStartMs") + 130 - ArcadeFrame.now()));
                    // Target coordinates are relative to the field; gx0 and gy0 move them to
                    // screen pixels.
                    g.run(get(screen, "kind").toString().equals("LIGHT") ? "key space" : "click "
                            + Math.round(screen.gx0 + (float) get(screen, "tx")) + " "
                            + Math.round(screen.gy0 + (float) get(screen, "ty")));
                }
                // 10 ms between loops keeps the reaction timing in real time.
                Thread.sleep(10);
            }
            out = g.run("tick 20", "esc", "give minigamesarcade:stats_book", "inv");
            assertTrue(screen.score >= 750, "score " + screen.score + "\n" + g.log());
            // Top tier: 25 tickets, the party's 15 % on them, the jackpot (100 + 2 from this run), and the daily
            // challenge's bonus on the days (of the world's random seed) it asks for Reaction Rush.
            assertTrue(out.contains("[chat Player] Party hype! +4 bonus tickets"), out);
            Matcher daily = Pattern.compile("Daily challenge beaten! \\+(\\d+)").matcher(out);
            // 25 + 4 + 102 = 131 tickets, plus the daily bonus only when its message appears.
            assertEquals(25 + 4 + 102 + (daily.find() ? Integer.parseInt(daily.group(1)) : 0), count(out, TICKET), out);

            Matcher book = Pattern.compile("\\[inv] (\\d+): 1 x minigamesarcade:stats_book").matcher(out);
            assertTrue(book.find(), out);
            // Holding the book's slot and using it opens the stats book.
            out = g.run("hold " + book.group(1), "useitem", "tick 2", "screen");
            StatsBookScreen stats = assertInstanceOf(StatsBookScreen.class, screen(), out);
            // The ledger marks done ones only by colour: read what the book was sent.
            var advs = ((StatsBookNetworking.BookPayload) get(stats, "data")).advancements();
            assertTrue(advs.stream().anyMatch(a -> a.done() && a.title().getString().equals("Lightning Reflexes")), advs.toString());
            assertTrue(advs.stream().anyMatch(a -> !a.done() && a.title().getString().equals("Arcade Legend")), advs.toString());
        }
    }
}
