package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Minecraft's ServerStatHandler (class_3442): a player's stats kept in a JSON file
 * ({@code {"stats": {"<type>": {"<id>": count}}}}) read at creation and written by {@link #save()}.
 */
public final class class_3442 extends class_3469 {
    private final Path file;

    public class_3442(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject all = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("stats");
                for (class_3448<?> type : class_3468.TYPES) {
                    if (all.has(type.getName())) {
                        read(type, all.getAsJsonObject(type.getName()));
                    }
                }
            } catch (IOException e) {
                // A failed read is thrown here; the game logs it and leaves the player's stats
                // empty.
                throw new UncheckedIOException(e);
            }
        }
    }

    private <T> void read(class_3448<T> type, JsonObject values) {
        values.keySet().forEach(key -> {
            T value = type.getRegistry().method_10223(class_2960.method_60654(key));
            if (value != null) {
                stats.put(type.method_14956(value), values.get(key).getAsInt());
            }
        });
    }

    public void save() {
        JsonObject all = new JsonObject();
        stats.forEach((stat, count) -> add(all, stat, count));
        JsonObject root = new JsonObject();
        // Only the stats object is written; the game's file also holds a DataVersion entry, used
        // to upgrade old files when read.
        root.add("stats", all);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Gson().toJson(root, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> void add(JsonObject all, class_3445<T> stat, int count) {
        String type = stat.getType().getName();
        if (!all.has(type)) {
            all.add(type, new JsonObject());
        }
        all.getAsJsonObject(type).addProperty(stat.getType().getRegistry().method_10221(stat.getValue()).toString(), count);
    }
}
