/*
 * Plays Silverfish Smash against the client's view of the board. On each tick it swings at the
 * first hole whose silverfish is up, unhit and inside its up-to-down window, then advances one
 * tick. It stops at "Time!" or after 640 ticks, and it passes only if the log shows a nonzero
 * ticket payout and the tickets are in the inventory.
 */
package com.example.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A paid Silverfish Smash round, smashing what the board shows with looks and attacks, pays its tickets. */
class WhackPlayTest {
    @Test
    void smashingTheSilverfishPaysTickets(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:silverfish_smash",
                    "place minigamesarcade:silverfish_smash 0 -60 0 north", "tick", "tp 1 -60 2", "use 0 -60 0");
            class_2338 master = new class_2338(0, -60, 0);
            // The client world is read so that swings follow what a player would see.
            class_638 seen = class_310.method_1551().field_1687;
            for (int t = 0; t < 640 && !g.log().contains("Time!"); t++) {
                // the board as the client shows it: swing at a silverfish (plain or golden) that is up and not yet hit
                WhackMachineBlockEntity board = (WhackMachineBlockEntity) seen.method_8321(master);
                // The hole times `up` and `down` are compared with this world time.
                long now = seen.method_8510();
                for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
                    int kind = board.kind(i);
                    boolean up = kind == WhackMachineBlockEntity.SILVERFISH || kind == WhackMachineBlockEntity.GOLDEN;
                    // A negative `hit` means the silverfish has not been hit yet. The window is
                    // open at both ends, so the swing lands strictly between `up` and `down`.
                    if (up && board.hit(i) < 0 && now > board.up(i) && now < board.down(i)) {
                        class_243 hole = WhackMachineBlock.holeWorld(master, class_2350.field_11035, i, 0.0);
                        g.run("look " + hole.field_1352 + " " + hole.field_1351 + " " + hole.field_1350, "attack 0 -60 0");
                        // At most one swing per tick: the loop stops at the first target.
                        break;
                    }
                }
                g.run("tick");
            }
            // The ticket group must start with 1 to 9, so a round paying 0 tickets fails.
            Matcher end = Pattern.compile("Time! Score \\d+: \\d+ smashed.*, \\+([1-9]\\d*) tickets").matcher(g.log());
            assertTrue(end.find(), g.log());
            assertTrue(g.run("inv").contains(" x minigamesarcade:prize_ticket"));
        }
    }
}
