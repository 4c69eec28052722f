package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for the game's client main class: loads the mod through fabric.mod.json, runs its entrypoints and then
 * takes the player's actions as console commands on standard input until {@code quit} or end of input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get(args.length > 0 ? args[0] : System.getProperty("minigamesarcade.gameDir", "run"));
        Console console = start(gameDir, System.out);
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        console.stop();
    }

    /** Boots the loader over a game folder and runs the main, then the client entrypoints. */
    public static Console start(Path gameDir, PrintStream out) throws Exception {
        FabricLoader loader = FabricLoader.boot(gameDir);
        Console console = new Console(out);
        ServerConsole.install(gameDir);
        ClientConsole.install(console);
        out.println("[launcher] loading " + loader.modId());
        for (ModInitializer init : loader.loadEntrypoints("main", ModInitializer.class)) {
            init.onInitialize();
        }
        for (ClientModInitializer init : loader.loadEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        Console.fireStarted(console);
        return console;
    }
}
