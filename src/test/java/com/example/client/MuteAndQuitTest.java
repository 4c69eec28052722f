/*
 * Runs three steps on one TestGame world, and the order matters because each step starts from the
 * inventory and jackpot the previous step left behind. ArcadeJackpotSavedData is read straight
 * from the running server to check the pot. After the restart, only the output from that point on
 * is searched, so sounds heard before the mute cannot satisfy the checks.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ArcadeJackpotSavedData;

import java.nio.file.Path;

import net.minecraft.client.main.ServerConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Leaving a paid hoop round: before a throw (Esc) the two tokens and the jackpot's share come back, after one (holding sneak) the round is
 * paid out instead. Then a sneak-use with empty hands mutes a cabinet's ambient music, which stays off after a restart.
 */
class MuteAndQuitTest {
    @Test
    void quitRefundsAnUnplayedRoundAndAMutedMachineStaysSilent(@TempDir Path dir) throws Exception {
        // The try-with-resources block makes TestGame.close run even when an assertion throws
        // partway through.
        try (TestGame g = new TestGame(dir)) {
            // Four tokens are given, and the round is left with Esc after 5 ticks, before any
            // throw is made.
            String out = g.run("give minigamesarcade:arcade_token 4", "give minigamesarcade:hoop_shot",
                    "place minigamesarcade:hoop_shot 0 -60 3 south", "use 0 -60 3", "tick 5", "esc", "tick 2", "inv");
            // Getting back to 4 tokens shows that both tokens the round took were returned.
            assertTrue(out.contains("[chat Player] 2 tokens refunded.") && out.contains("0: 4 x minigamesarcade:arcade_token"), out);
            // The pot must read 100 after the refund, so the jackpot share taken when the round
            // started was given back.
            assertEquals(100, ArcadeJackpotSavedData.get(ServerConsole.server()).pot());

            // This second round makes one throw and then holds shift for 35 ticks, which leaves
            // the game through the sneak path instead of Esc.
            out = g.run("esc", "use 0 -60 3", "tick 5", "hold 1", "useitem", "release 15", "tick 5",
                    "key left.shift down", "tick 35", "key left.shift up", "tick 2", "inv");
            assertTrue(out.contains(" from 1 throws") && out.contains("[actionbar Player] You left the game."), out);
            // Once a throw has been made, no refund message may appear at all.
            assertFalse(out.contains("refunded"), out);
            // The inventory falls from 4 tokens to 2, so this round's cost stays spent.
            assertTrue(out.contains("0: 2 x minigamesarcade:arcade_token"), out);

            // The 20 ticks let the new cabinet start its music first, and hotbar slot 2 must be
            // empty because muting needs an empty-handed sneak-use.
            out = g.run("give minigamesarcade:arcade_cabinet", "place minigamesarcade:arcade_cabinet 4 -60 0 east", "tick 20",
                    "hold 2", "sneak on", "use 4 -60 0", "sneak off", "save", "restart", "tick 40");
            assertTrue(out.contains("[actionbar Player] This machine's music is muted."), out);
            // Only output after the restart is searched, so music heard before the mute does not
            // count.
            String restarted = out.substring(out.indexOf("[server] restarting"));
            // The hoop shot still plays after the restart, which shows that client sounds are
            // being logged and that only the cabinet is silent.
            assertTrue(restarted.contains("[client sound] minigamesarcade:ambient.hoop_shot"), out);
            assertFalse(restarted.contains("ambient.cabinet_classic"), out);

            // A second empty-handed sneak-use switches the music back on.
            out = g.run("sneak on", "use 4 -60 0", "sneak off", "tick 20");
            assertTrue(out.contains("This machine's music is on.") && out.contains("[client sound] minigamesarcade:ambient.cabinet_classic"), out);
        }
    }
}
