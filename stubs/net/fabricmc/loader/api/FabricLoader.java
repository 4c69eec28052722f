package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for Fabric Loader: reads fabric.mod.json from the classpath, creates and runs the entrypoints it
 * names, and answers the mod's questions about the game directory and loaded mods.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final JsonObject modJson;
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            this.modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader(Paths.get(System.getProperty("minigamesarcade.gameDir", "run")));
        }
        return instance;
    }

    /** Starts a fresh loader over the given game folder (the launcher's and the tests' start). */
    public static FabricLoader boot(Path gameDir) {
        instance = new FabricLoader(gameDir);
        return instance;
    }

    public String modId() {
        return this.modJson.get("id").getAsString();
    }

    public Path getGameDir() {
        return this.gameDir;
    }

    public Path getConfigDir() {
        Path dir = this.gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return id.equals(modId()) || "minecraft".equals(id) || "fabricloader".equals(id);
    }

    /**
     * Creates the entrypoints of the given key named in fabric.mod.json. A class that is not in the build is
     * reported and skipped, so a staged build still starts.
     */
    public <T> List<T> loadEntrypoints(String key, Class<T> type) {
        List<Object> list = new ArrayList<>();
        JsonObject eps = this.modJson.getAsJsonObject("entrypoints");
        if (eps != null && eps.has(key)) {
            for (JsonElement e : eps.getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    list.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ClassNotFoundException ex) {
                    System.out.println("[loader] entrypoint " + key + " " + name + " is not in the build");
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("cannot create entrypoint " + name, ex);
                }
            }
        }
        this.entrypoints.put(key, list);
        return getEntrypoints(key, type);
    }

    /** The entrypoints of the given key created so far. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : this.entrypoints.getOrDefault(key, List.of())) {
            out.add(type.cast(o));
        }
        return out;
    }
}
