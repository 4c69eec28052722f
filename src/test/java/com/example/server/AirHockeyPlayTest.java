package com.example.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A paid air hockey match against the CPU, steering the mallet with looks at the table, pays the winner. */
class AirHockeyPlayTest {
    @Test
    void beatingTheEasyCpuPaysTickets(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            // the second use skips the wait for a rival: the CPU plays at once
            g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:air_hockey_table",
                    "place minigamesarcade:air_hockey_table 0 -60 0 north", "tick", "tp 1 -60 2", "use 0 -60 0",
                    "use 0 -60 0");
            class_2338 master = new class_2338(0, -60, 0);
            // The loop runs 6000 ticks at most and stops once the log shows a result either way.
            for (int t = 0; t < 6000 && !g.log().contains("You won") && !g.log().contains("You lost"); t++) {
                // the puck as the client shows it; the mallet goes where the look meets the table:
                // just behind a puck in our half, else waiting near the centre line
                double[] puck = ((AirHockeyBlockEntity) class_310.method_1551().field_1687.method_8321(master)).puck;
                class_243 aim = AirHockeyBlock.toWorld(master, class_2350.field_11043, puck[0], 0.02,
                        puck[1] > 0 ? -0.3 : puck[1] - 0.1);
                // There is one look per tick, so the mallet follows the puck's latest client
                // position.
                g.run("look " + aim.field_1352 + " " + aim.field_1351 + " " + aim.field_1350, "tick");
            }
            // The winner's line reads 7 against a single digit, and its ticket count must match
            // the tickets held.
            Matcher won = Pattern.compile("You won 7 : \\d! \\+(\\d+) tickets").matcher(g.log());
            assertTrue(won.find(), g.log());
            assertTrue(g.run("inv").contains(won.group(1) + " x minigamesarcade:prize_ticket"));
        }
    }
}
