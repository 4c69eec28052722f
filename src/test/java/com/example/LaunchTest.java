/*
 * Starts the program through the launcher's Main.start in a temporary folder and feeds it console
 * lines. It then checks that exactly one main entrypoint is registered, that it is the mod, and
 * that no line was rejected.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchTest {
    @Test
    void launcherRunsTheMainEntrypointAndEndsOnQuit(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so printed text reaches bytes before it is read back.
        PrintStream out = new PrintStream(bytes, true);
        Console console = Main.start(dir, out);
        // "quit" ends reading. If "never run" were executed, it would print "Unknown command" and
        // fail the last assertion.
        console.run(new BufferedReader(new StringReader("tick 3\nquit\nnever run\n")));
        console.stop();

        var mains = FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class);
        assertEquals(1, mains.size());
        assertTrue(mains.get(0) instanceof MiniGamesArcade);
        assertTrue(console.quit());
        assertTrue(!bytes.toString().contains("Unknown command"), bytes.toString());
    }
}
