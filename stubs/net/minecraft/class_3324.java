package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's PlayerManager (class_3324): the players online and the operators (by name). */
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<String> ops = new TreeSet<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        return List.copyOf(players);
    }

    public @Nullable class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public @Nullable class_3222 getPlayer(String name) {
        for (class_3222 p : players) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public void method_43514(class_2561 message, boolean overlay) {
        // Only the players get the message; the game's broadcast also logs it to the server
        // console.
        for (class_3222 p : players) {
            p.method_7353(message, overlay);
        }
    }

    public void add(class_3222 player) {
        players.add(player);
    }

    public void remove(class_3222 player) {
        players.remove(player);
    }

    public Set<String> ops() {
        return ops;
    }

    /** 4 for an operator, else 0. */
    public int permissionLevel(class_3222 player) {
        // Every operator gets 4 here, while the game stores a permission level with each operator
        // entry.
        return ops.contains(player.name()) ? 4 : 0;
    }
}
