/*
 * Plays Garden Defense level 1 through a TestGame console. It places and uses the cabinet, starts
 * the level, and runs a small bot that reads the screen's GardenSim each tick to click suns and
 * plant cards until the screen is no longer busy. The chat, screen and inventory output must then
 * report the win, its coins and three prize tickets. After a save and restart, the saved progress
 * must hold the unlock, the best score and the coins, and the shop must refuse TNT for lack of
 * coins.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.client.GardenDefenseScreen;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.ServerConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Level 1 of Garden Defense won through the console; the server refuses runs faster than real time (about 2.5 minutes). */
class GardenRunTest {
    private TestGame g;
    private GardenDefenseScreen screen;

    /** Clicks a point of the screen's 300×180 canvas. */
    private void click(double vx, double vy) {
        // The scale fits the 300×180 canvas inside the screen less 12 px on each axis, with a
        // floor of 0.5, and the canvas is centred. Example: with field_22789 = 640 and field_22790
        // = 360, sc = min(628/300, 348/180) ≈ 1.933, giving x0 = (640-580)/2 = 30 and y0 = 6.
        double sc = Math.max(0.5, Math.min((screen.field_22789 - 12) / 300f, (screen.field_22790 - 12) / 180f));
        int x0 = (int) ((screen.field_22789 - 300 * sc) / 2), y0 = (int) ((screen.field_22790 - 180 * sc) / 2);
        g.run("click " + (x0 + vx * sc) + " " + (y0 + vy * sc));
    }

    /** Plants the card of a hand slot in the leftmost free column from {@code col} down in the row, if there is one. */
    private void plant(GardenSim sim, int slot, int row, int col) {
        // Scans from col down to column 0 and does nothing if every cell in that span is taken.
        for (int c = col; c >= 0; c--) {
            if (sim.grid[row][c] == null) {
                // Hand keys are 1-based. Cells are 27×28 canvas units from the origin (26, 32), so
                // the click lands on a cell's centre.
                g.run("key " + (slot + 1));
                click(26 + 27 * c + 13.5, 32 + 28 * row + 14);
                return;
            }
        }
    }

    /** One look at the lawn: pick up every sun, add an archer to the row most in danger, glowstone while it is calm. */
    private void turn(GardenSim sim) {
        // Iterates over a copy, so the clicks do not walk the live orb list while the game may
        // change it.
        for (GardenSim.Orb o : sim.orbs.toArray(new GardenSim.Orb[0])) {
            click(o.x, o.y);
        }
        double[] threat = new double[GardenSim.ROWS];
        int[] archers = new int[GardenSim.ROWS];
        int glows = 0;
        for (GardenSim.Mob m : sim.mobs) {
            // A row's threat is the summed hp and armor of its living mobs.
            threat[m.row] += m.dead ? 0 : m.hp + m.armor;
        }
        for (GardenSim.Def d : sim.defs) {
            // Only living defenders count: type 0 as archers and type 1 as glowstone.
            archers[d.row] += d.hp > 0 && d.type == 0 ? 1 : 0;
            glows += d.hp > 0 && d.type == 1 ? 1 : 0;
        }
        int row = -1;
        for (int r = 0; r < GardenSim.ROWS; r++) {
            // Picks the row with the highest threat per (archers+1), and the earlier row keeps a
            // tie. Example: 200 threat with one archer gives 100, which loses to 150 threat with
            // none.
            if (threat[r] > 0 && (row < 0 || threat[r] / (archers[r] + 1) > threat[row] / (archers[row] + 1))) {
                row = r;
            }
        }
        // An archer needs its card recharged and 100 sun, and goes into column 2 or the nearest
        // free column left of it.
        if (row >= 0 && sim.recharge[0] == 0 && sim.sun >= 100) {
            plant(sim, 0, row, 2);
        }
        boolean calm = row < 0;
        // Glowstone is planted while fewer than five live: at 150 sun at any time, or at 50 when
        // no row has threat, in the first row whose column 0 is free.
        if (sim.recharge[1] == 0 && glows < 5 && (sim.sun >= 150 || calm && sim.sun >= 50)) {
            for (int r = 0; r < GardenSim.ROWS; r++) {
                if (sim.grid[r][0] == null) {
                    plant(sim, 1, r, 0);
                    break;
                }
            }
        }
    }

    @Test
    void wonRunPaysUnlocksTheNextLevelAndOpensTheShop(@TempDir Path dir) throws Exception {
        g = new TestGame(dir);
        try {
            String menu = g.run("give minigamesarcade:arcade_token 2", "give minigamesarcade:garden_defense", "hold 1",
                    "place minigamesarcade:garden_defense 0 -60 2 south", "hold 0", "use 0 -60 2", "tick", "screen");
            assertTrue(menu.contains("Front Yard") && menu.contains("Cost: 1 tokens"), menu);
            screen = (GardenDefenseScreen) TestGame.screen();
            // Enter starts the level, and the bot then reads the screen's sim field by name.
            g.run("key enter", "tick");
            GardenSim sim = TestGame.get(screen, "sim");
            StringBuilder out = new StringBuilder();
            // Capped at 6000 ticks so a stalled level cannot loop forever.
            for (int t = 0; t < 6000 && screen.busy(); t++) {
                turn(sim);
                out.append(g.run("tick"));
            }
            String result = out + g.run("tick 2", "screen", "inv");
            // Captures the score and coins so they can be compared with the saved progress after
            // the restart.
            Matcher chat = Pattern.compile("level 1 \\(Front Yard\\) won! Score (\\d+), \\+(\\d+) coins, \\+3 tickets").matcher(result);
            assertTrue(chat.find(), result);
            assertTrue(result.contains("LEVEL COMPLETE!") && result.contains("Level 2 unlocked: Vegetable Patch")
                    && result.contains("New card in the shop: TNT") && result.contains("3 x minigamesarcade:prize_ticket"), result);

            // Saving and restarting checks that progress survives on disk.
            String reopened = g.run("save", "restart", "use 0 -60 2", "tick", "screen");
            var progress = GardenProgressSavedData.get(ServerConsole.server()).of(ServerConsole.player().method_5667());
            // Progress counts levels from 0: one unlocked and beat(0) both stand for winning level
            // 1.
            assertEquals(1, progress.unlocked);
            assertTrue(progress.beat(0) && progress.best[0] == Integer.parseInt(chat.group(1)));
            assertEquals(Integer.parseInt(chat.group(2)), progress.coins);
            assertTrue(reopened.contains("Vegetable Patch"), reopened);
            // The shop sells TNT now (150 coins), more than one win pays.
            screen = (GardenDefenseScreen) TestGame.screen();
            // After these canvas clicks the screen must show TNT, its 150-coin price and the
            // refusal.
            click(43, 166);
            g.run("tick");
            click(93, 109);
            click(93, 109);
            String shop = g.run("tick 2", "screen");
            assertTrue(shop.contains("TNT") && shop.contains("150 coins") && shop.contains("Not enough coins."), shop);
        } finally {
            g.close();
        }
    }
}
