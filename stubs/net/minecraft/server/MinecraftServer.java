package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_26;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3324;
import net.minecraft.class_39;
import net.minecraft.class_52;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7654;
import net.minecraft.class_7924;
import net.minecraft.class_9793;

/**
 * Stand-in for Minecraft's MinecraftServer: one world in a folder, the players, the task queue run at the start of
 * each tick, the Fabric server events, the command tree, saved data; {@link #save()} writes the world folder and a new
 * server over the same folder reads it back.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Consumer<String> out;
    private class_5455 registries;
    private final class_3324 playerManager = new class_3324(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private class_26 stateManager;
    private class_3218 overworld;
    private class_2170 commands;
    private class_3300 resources;
    private final class_2989 advancements = new class_2989();
    private Map<class_5321<class_52>, class_52> lootTables;
    private long seed;
    private int ticks;
    private long nextTickNanos;

    public MinecraftServer(Path worldDir, Consumer<String> out) {
        this.worldDir = worldDir;
        this.out = out;
    }

    /** Loads the data packs and the command tree, fires STARTING, loads the world, fires STARTED. */
    public void start() {
        resources = new class_3300(class_3264.field_14190);
        registries = new class_5455(List.of(load(class_7924.field_52176, class_9793.CODEC),
                new class_2378<>(class_7924.field_41249)));
        advancements.load(resources);
        lootTables = class_39.loadAll(registries);
        ResourceManagerHelper.get(class_3264.field_14190).reload(resources, registries);
        commands = new class_2170();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        stateManager = new class_26(worldDir.resolve("data"), registries);
        overworld = new class_3218(this, class_1937.field_25179, registries);
        class_2487 level = read(worldDir.resolve("level.dat"));
        seed = level.contains("seed") ? level.method_10537("seed") : new java.util.Random().nextLong();
        class_2499 ops = level.getList("ops", class_2519.STRING_TYPE);
        for (int i = 0; i < ops.size(); i++) {
            playerManager.ops().add(ops.getString(i));
        }
        if (level.contains("world")) {
            overworld.load(level.getCompound("world"));
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** A data-driven registry from the data packs' {@code <registry path>/**.json} files. */
    private <T> class_2378<T> load(class_5321<class_2378<T>> key, Codec<T> codec) {
        class_2378<T> registry = new class_2378<>(key);
        class_7654 files = class_7654.method_45114(key.method_29177().method_12832());
        files.method_45116(resources).forEach((file, stack) -> {
            try (Reader reader = stack.get(stack.size() - 1).method_43039()) {
                class_2378.method_10230(registry, files.method_45115(file),
                        codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return registry;
    }

    // ── Players ──

    /** A player joins: its saved data is read, it enters the world, and JOIN fires. */
    public class_3222 join(String name, Consumer<class_3244> beforeJoinEvent) {
        class_3222 player = new class_3222(this, overworld, name);
        player.method_5814(0.5, class_1937.FLOOR_Y + 1, 0.5);
        Path file = worldDir.resolve("playerdata/" + player.method_5667() + ".dat");
        if (Files.exists(file)) {
            player.load(read(file));
        }
        class_3244 handler = new class_3244(this, player);
        overworld.method_8649(player);
        playerManager.add(player);
        beforeJoinEvent.accept(handler);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, p -> ServerPlayNetworking.send(player, p), this);
        return player;
    }

    /** A player leaves: DISCONNECT fires while it is still listed, then its data is saved. */
    public void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        savePlayer(player);
        player.setDisconnected();
        playerManager.remove(player);
        overworld.removeEntity(player);
    }

    // ── Ticking ──

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One tick, at most 20 a second of wall-clock time as in the game (the mod checks real time too): the clients'
     * payloads, the queued tasks, the world, END_SERVER_TICK, then the sync to clients.
     */
    public void tick() {
        long now = System.nanoTime();
        boolean waited = now < nextTickNanos;
        for (; now < nextTickNanos; now = System.nanoTime()) {
            LockSupport.parkNanos(nextTickNanos - now);
        }
        // A tick that waited starts on time (the park's oversleep does not add up); a late one starts now, no catch-up.
        nextTickNanos = (waited ? nextTickNanos : now) + 50_000_000L;
        for (class_3222 player : playerManager.method_14571()) {
            player.field_13987.processInbound();
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ticks++;
        overworld.tickWorld();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        overworld.flush();
    }

    // ── Saving and stopping ──

    public void save() {
        class_2487 level = new class_2487();
        level.method_10544("seed", seed);
        class_2499 ops = new class_2499();
        playerManager.ops().forEach(name -> ops.add(class_2519.method_23256(name)));
        level.put("ops", ops);
        level.put("world", overworld.save());
        write(level, worldDir.resolve("level.dat"));
        playerManager.method_14571().forEach(this::savePlayer);
        stateManager.method_125();
    }

    private void savePlayer(class_3222 player) {
        write(player.save(), worldDir.resolve("playerdata/" + player.method_5667() + ".dat"));
    }

    /** STOPPING, every player leaves, the world is saved, STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerManager.method_14571().forEach(this::leave);
        save();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    private static class_2487 read(Path file) {
        try {
            return Files.exists(file) ? class_2507.readCompressed(file) : new class_2487();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(class_2487 nbt, Path file) {
        try {
            Files.createDirectories(file.getParent());
            class_2507.writeCompressed(nbt, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ── What the game asks of the server ──

    /** Prints one console line (chat, action bar, sounds). */
    public void print(String line) {
        out.accept(line);
    }

    public Path method_27050(class_5218 path) {
        return worldDir;
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return key.equals(overworld.method_27983()) ? overworld : null;
    }

    public class_5455 method_30611() {
        return registries;
    }

    public class_3300 method_34864() {
        return resources;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
    }

    public class_2989 method_3851() {
        return advancements;
    }

    public class_2170 method_3734() {
        return commands;
    }

    public Map<class_5321<class_52>, class_52> lootTables() {
        return lootTables;
    }

    public class_26 stateManager() {
        return stateManager;
    }

    public long seed() {
        return seed;
    }
}
