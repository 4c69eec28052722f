package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's IntegratedServer (class_1132): the single-player server the launcher runs in-process. */
public class class_1132 extends MinecraftServer {
    public class_1132(Path worldDir, Consumer<String> out) {
        super(worldDir, out);
    }
}
