package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's PlayerAdvancementTracker (class_2985): one player's advancement progress, kept in
 * a JSON file ({@code {"ns:id": ["criterion", ...]}}) read at creation and written by {@link #save()}.
 */
public final class class_2985 {
    private final Path file;
    private final Map<String, class_167> progress = new LinkedHashMap<>();
    private final JsonObject saved;

    public class_2985(Path file) {
        this.file = file;
        JsonObject read = new JsonObject();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.saved = read;
    }

    /** Obtains the criterion; true when it was newly obtained. */
    public boolean method_12878(class_8779 advancement, String criterionName) {
        return method_12882(advancement).obtain(criterionName);
    }

    public class_167 method_12882(class_8779 advancement) {
        return progress.computeIfAbsent(advancement.comp_1919().toString(), id -> {
            class_167 p = new class_167(advancement.comp_1920().requirements());
            if (saved.has(id)) {
                saved.getAsJsonArray(id).forEach(name -> p.obtain(name.getAsString()));
            }
            return p;
        });
    }

    /** Writes the obtained criteria of every advancement, those not looked at this session included. */
    public void save() {
        JsonObject out = saved.deepCopy();
        progress.forEach((id, p) -> {
            JsonArray names = new JsonArray();
            p.method_734().forEach(names::add);
            out.add(id, names);
        });
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Gson().toJson(out, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
