/*
 * Checks several decor blocks in one world, reading block states directly from the server world. A
 * stool seats the player until sneaking. A shift-clicked plush goes from slot 0 to slot 39. Red
 * dye repaints both halves of a cabinet and is used up. The golden cabinet refuses a skin item,
 * which stays in the inventory, and its skin stays CLASSIC.
 */
package com.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.TestGame;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;

import java.nio.file.Path;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.client.main.ServerConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stools seat the player, plushes are placed and worn, dyes and skins repaint cabinets but not the golden one. */
class DecorTest {
    @Test
    void stoolPlushAndPaint(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            // This is the server world, so the block state checks do not wait on the client.
            class_3218 world = ServerConsole.server().method_30002();
            g.run("give minigamesarcade:arcade_stool", "place minigamesarcade:arcade_stool 2 -60 0", "use 2 -60 0",
                    "tick");
            assertTrue(g.run("inv").contains("riding minigamesarcade:seat"));
            // Sneaking gets the player off the seat, and the teleport brings them back to the spot
            // the next placements expect.
            g.run("sneak on", "tick", "sneak off", "tp 0.5 -60 0.5");

            // One plush is placed and the second, left in slot 0, is shift-clicked.
            g.run("give minigamesarcade:creeper_plush 2", "place minigamesarcade:creeper_plush 0 -60 2", "shiftclick 0");
            assertTrue(world.method_8320(new class_2338(0, -60, 2)).method_27852(ModBlocks.CREEPER_PLUSH));
            String worn = g.run("inv");
            // Slot 39 holding the plush while slot 0 is gone from the listing shows the
            // shift-click moved it there.
            assertTrue(worn.contains("39: 1 x minigamesarcade:creeper_plush") && !worn.contains("[inv] 0:"), worn);

            g.run("give minigamesarcade:arcade_cabinet", "place minigamesarcade:arcade_cabinet 0 -60 -2 north",
                    "give minecraft:red_dye", "use 0 -60 -2");
            assertEquals(CabinetSkin.RUBY, skin(world, 0, -60, -2));
            // The cabinet spans two blocks, and the upper half at y -59 is repainted too.
            assertEquals(CabinetSkin.RUBY, skin(world, 0, -59, -2));
            assertFalse(g.run("inv").contains("red_dye"));

            String refused = g.run("give minigamesarcade:golden_arcade_cabinet",
                    "place minigamesarcade:golden_arcade_cabinet -2 -60 0 west", "give minigamesarcade:cabinet_skin_neon",
                    "use -2 -60 0", "inv");
            // The refused skin item is not used up and stays in slot 0.
            assertTrue(refused.contains("[actionbar Player] The golden cabinet can't be repainted.")
                    && refused.contains("0: 1 x minigamesarcade:cabinet_skin_neon"), refused);
            assertEquals(CabinetSkin.CLASSIC, skin(world, -2, -60, 0));
        }
    }

    private static CabinetSkin skin(class_3218 world, int x, int y, int z) {
        // The skin is read from the SKIN property of the block state, not from a block entity.
        return world.method_8320(new class_2338(x, y, z)).method_11654(ArcadeCabinetBlock.SKIN);
    }
}
