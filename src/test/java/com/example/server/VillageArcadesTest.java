package com.example.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.TestGame;
import com.example.world.ArcadeCabinetProcessor;

import java.nio.file.Path;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The village arcade hooks run on a world without generated villages: at server start and on its tick checks. */
class VillageArcadesTest {
    @Test
    void runsWithoutWorldGeneration(@TempDir Path dir) throws Exception {
        try (TestGame g = new TestGame(dir)) {
            // the pool injection ran at SERVER_STARTING (no pools to fill); the "arcade found" check runs every 40 ticks
            String out = g.run("tick 40");
            // Any "Error" in the output fails the test, because the hooks must not fail when there
            // are no villages.
            assertFalse(out.contains("Error"), out);
            // The processor must be registered under minigamesarcade:arcade_cabinets.
            assertSame(ArcadeCabinetProcessor.TYPE,
                    class_7923.field_41161.method_10223(class_2960.method_60655("minigamesarcade", "arcade_cabinets")));
        }
    }
}
