package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's PersistentStateManager (class_26): saved data in {@code <world>/data/<name>.dat}, as {@code {data: ...}}. */
public class class_26 {
    private final Map<String, class_18> loaded = new LinkedHashMap<>();
    private final Path directory;
    private final class_7225.class_7874 registries;

    public class_26(Path directory, class_7225.class_7874 registries) {
        this.directory = directory;
        this.registries = registries;
    }

    /** The loaded or saved state of that name, else a new one (kept, and written on the next save). */
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        T state = method_20786(type, id);
        if (state == null) {
            state = type.constructor().get();
            method_123(id, state);
        }
        return state;
    }

    /** The loaded or saved state of that name, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(class_18.class_8645<T> type, String id) {
        class_18 state = loaded.get(id);
        if (state == null && Files.exists(file(id))) {
            try {
                state = type.deserializer().apply(class_2507.readCompressed(file(id)).getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read saved data " + id, e);
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    public void method_123(String id, class_18 state) {
        loaded.put(id, state);
    }

    /** Writes every dirty state and marks it clean. */
    public void method_125() {
        loaded.forEach((id, state) -> {
            if (state.method_79()) {
                class_2487 nbt = new class_2487();
                nbt.put("data", state.method_75(new class_2487(), registries));
                try {
                    class_2507.writeCompressed(nbt, file(id));
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not save saved data " + id, e);
                }
                state.method_78(false);
            }
        });
    }

    private Path file(String id) {
        return directory.resolve(id + ".dat");
    }
}
