/*
 * Plays three cabinets at their own spots of one shared TestGame world through console commands,
 * and checks each chat payout against the player's ticket count. Dance Dash is played with
 * arrow-key presses timed to the chart. Pig Rush is steered each tick from the screen's RaceSim,
 * read by field name. Air Hockey has two console players aim by looking at world points computed
 * from the block entity's puck and mallet state. Tickets are counted before play so the exact
 * amount paid can be checked.
 */
package com.example.arcade;

import static com.example.TestGame.TICKET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.client.PigRushScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Dance Dash, Pig Rush and two-player Air Hockey, each at its own spot of one world, played through the console. */
class MachineGamesTest extends TestGame.Shared {
    @Test
    void easySongClearedOnTheArrowKeysPaysByGrade() throws Exception {
        g.run("tp 0.5 -60 0.5", "give minigamesarcade:arcade_token 4", "give minigamesarcade:dance_dash", "hold 1",
                "place minigamesarcade:dance_dash 0 -60 2 south", "hold 0", "use 0 -60 2", "tick 2");
        int before = g.count(TICKET);
        // After key left the menu must show Easy with its 29 steps.
        String menu = g.run("key left", "tick", "screen");
        assertTrue(menu.contains("29 steps (Easy)"), menu);
        String ready = g.run("key enter", "tick", "screen");
        assertTrue(ready.contains("READY?"), ready);
        // The song clock started in that tick: press each lane as its arrow reaches the top (60000/128 ms a beat).
        double[][] notes = {{4, 2}, {6, 0}, {8, 2}, {10, 3}, {12, 0}, {14, 1}, {16, 3}, {18, 0}, {20, 2}, {22, 3},
                {24, 0}, {26, 3}, {28, 0}, {30, 1}, {32, 0}, {34, 2}, {36, 1}, {38, 0}, {40, 1}, {42, 0}, {44, 3},
                {46, 1}, {48, 0}, {50, 3}, {52, 0}, {54, 1}, {56, 3}, {58, 2}, {60, 3}};
        String[] lanes = {"left", "down", "up", "right"};
        int tick = 0;
        for (double[] note : notes) {
            // The press tick is (3000 ms + beat × 468.75) / 50 ms, rounded. Example: beat 4 gives
            // 4875/50 = 97.5, rounded to 98. The console advances only the difference from the
            // last press.
            int due = (int) Math.round((3000 + note[0] * 468.75) / 50);
            g.run("tick " + (due - tick), "key " + lanes[(int) note[1]]);
            tick = due;
        }
        // Waits up to 60 ticks for the result line in chat.
        String out = g.tickUntil("Dance Dash: Neon Steps", 60) + g.run("tick 2", "screen");
        Matcher chat = Pattern.compile("\\(Easy\\) grade ([SABCD]), score (\\d+), max combo \\d+, \\+(\\d+) tickets").matcher(out);
        assertTrue(chat.find(), out);
        // The output must list the player first as well.
        assertTrue(Integer.parseInt(chat.group(3)) > 0 && out.contains("1. Player"), out);
        assertEquals(before + Integer.parseInt(chat.group(3)), g.count(TICKET));
        assertTrue(g.run("inv").contains("Player at 0.50 -59.81 2.50"), "stood on the pad");
    }

    @Test
    void farmRaceReplayedByTheServerPaysByPlace() throws Exception {
        g.run("tp 20.5 -60 0.5", "give minigamesarcade:arcade_token 2", "give minigamesarcade:pig_rush", "hold 1",
                "place minigamesarcade:pig_rush 20 -60 3 south", "hold 0", "use 20 -60 3", "tick 2");
        int before = g.count(TICKET);
        // Using the cabinet seats the player.
        assertTrue(g.run("inv").contains("riding minigamesarcade:seat"));
        assertTrue(g.run("screen").contains("Ride the pig"));
        // Key 1 starts the race, and after two ticks the screen's sim must exist.
        g.run("key 1", "tick 2");
        RaceSim sim = TestGame.get((PigRushScreen) TestGame.screen(), "sim");
        assertNotNull(sim, "the race started");
        // Hold boost all race; steer as the screen shows the road: round what is ahead, onto a refill when tired.
        String[] keys = {"a", "d"};
        // Bitmask of steering keys now down: bit 0 is a and bit 1 is d.
        int held = 0;
        StringBuilder out = new StringBuilder(g.run("key w down"));
        for (int t = 0; t < 2000 && !out.toString().contains("Pig Rush:"); t++) {
            double want = 0.0;
            // An obstacle 0.5 to 12 ahead whose half width plus 0.3 covers the target line moves
            // the target 0.4 past its far edge, on the side toward 0. Example: x 0.6 with halfW
            // 0.5 covers 0, so want becomes 0.6 - 0.9 = -0.3.
            for (RaceSim.Obstacle o : sim.track.obstacles) {
                double ahead = sim.track.wrap(o.z() - sim.z[0]);
                if (ahead > 0.5 && ahead < 12.0 && Math.abs(want - o.x()) < o.halfW() + 0.3) {
                    want = o.x() + (o.x() > 0 ? -1 : 1) * (o.halfW() + 0.4);
                }
            }
            for (int k = 0; k < sim.track.pickups.length; k++) {
                double ahead = sim.track.wrap(sim.track.pickups[k].z() - sim.z[0]);
                // A pickup that is available, 0.5 to 14 ahead, while stamina is under 70, replaces
                // the target; later pickups in the array win.
                if (sim.pickupAvailable(0, k) && ahead > 0.5 && ahead < 14.0 && sim.stamina[0] < 70) {
                    want = sim.track.pickups[k].x();
                }
            }
            double drift = sim.x[0] - sim.track.curveAt(sim.z[0]) * sim.v[0] * 0.012;
            // in is 2 (d) when drift is more than 0.05 below want, 1 (a) when more than 0.05
            // above, and 0 inside that band.
            int in = drift < want - 0.05 ? 2 : drift > want + 0.05 ? 1 : 0;
            for (int k = 0; k < 2; k++) {
                // XOR with held finds the changed bits, so only key changes are sent, each as down
                // or up.
                if (((in ^ held) >> k & 1) == 1) {
                    out.append(g.run("key " + keys[k] + ((in >> k & 1) == 1 ? " down" : " up")));
                }
            }
            held = in;
            out.append(g.run("tick"));
        }
        String result = out + g.run("tick 2", "screen");
        Matcher chat = Pattern.compile("Pig Rush: (\\d)\\w\\w place, time [0-9:.]+, best lap [0-9:.]+, \\+(\\d+) tickets").matcher(result);
        assertTrue(chat.find(), result);
        assertTrue(result.contains("New track record!"), "the race became the cabinet's ghost");
        assertEquals(before + Integer.parseInt(chat.group(2)), g.count(TICKET));
        assertTrue(Integer.parseInt(chat.group(2)) > 0);
        // Releases the held keys before the shared world moves on to another test.
        g.run("key w up", "key a up", "key d up", "sneak on", "tick", "sneak off");
    }

    @Test
    void twoPlayerMatchToSevenPaysTheWinner() {
        class_2338 master = new class_2338(40, -60, 2);
        g.run("tp 40.5 -60 0.5", "give minigamesarcade:arcade_token 2", "give minigamesarcade:air_hockey_table", "hold 1",
                "place minigamesarcade:air_hockey_table 40 -60 2 south", "hold 0");
        int before = g.count(TICKET);
        String waiting = g.run("use 40 -60 2");
        // With no second player yet the table waits 8 seconds for a rival.
        assertTrue(waiting.contains("Waiting 8 seconds for a rival"), waiting);
        // Rival uses the block at 40 -60 4 while the table is waiting and is given the Blue side.
        String joined = g.run("as Rival", "give minigamesarcade:arcade_token 2", "tp 40 -60 6", "use 40 -60 4", "as Player", "tick");
        assertTrue(joined.contains("[chat Rival] You play Blue against Player"), joined);
        AirHockeySim.AiParams hand = new AirHockeySim.AiParams(1, 0.0, 0.45);
        StringBuilder out = new StringBuilder();
        for (int t = 0; t < 2400 && !out.toString().contains("You won"); t++) {
            // Each player aims the mallet by looking at the table, as the puck is seen: Player strikes at the blue
            // goal, Rival sends a puck at rest in its half down the middle and keeps to the side otherwise.
            AirHockeyBlockEntity be = (AirHockeyBlockEntity) class_310.method_1551().field_1687.method_8321(master);
            double[] p = be.puck;
            // mallets holds both players' positions in pairs, Player's first, so Player plays side
            // 0 and Rival side 1. Player always aims with aiTarget; Rival does so only while the
            // puck is at rest in its half, and otherwise stays at (0.76, 0.6).
            double[] a = AirHockeySim.aiTarget(0, hand, p[0], p[1], p[2], p[3], be.mallets[0], be.mallets[1], 0, 0);
            double[] b = p[1] > 0 && Math.hypot(p[2], p[3]) < 0.06
                    ? AirHockeySim.aiTarget(1, hand, p[0], p[1], p[2], p[3], be.mallets[2], be.mallets[3], 0, 0)
                    : new double[] {0.76, 0.6};
            // Converts each table-space target to a world point relative to the master block for
            // the look command.
            class_243 wa = AirHockeyBlock.toWorld(master, class_2350.field_11035, a[0], 0.02, a[1]);
            class_243 wb = AirHockeyBlock.toWorld(master, class_2350.field_11035, b[0], 0.02, b[1]);
            // Both players look once and then a single tick runs, so each tick sees fresh aims.
            out.append(g.run("look " + wa.field_1352 + " " + wa.field_1351 + " " + wa.field_1350, "as Rival",
                    "look " + wb.field_1352 + " " + wb.field_1351 + " " + wb.field_1350, "as Player", "tick"));
        }
        String log = out + g.run("tick 5");
        Matcher win = Pattern.compile("\\[chat Player\\] You won 7 : (\\d)! \\+(\\d+) tickets").matcher(log);
        assertTrue(win.find(), log);
        assertTrue(log.contains("[chat Rival] You lost " + win.group(1) + " : 7."), log);
        assertEquals(before + Integer.parseInt(win.group(2)), g.count(TICKET));
        // A win against a player pays 6 tickets, or 16 when the rival scored 0.
        assertEquals(win.group(1).equals("0") ? 16 : 6, Integer.parseInt(win.group(2)), "6 against a player, 10 more for a shutout");
    }
}
