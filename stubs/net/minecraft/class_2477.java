package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's Language (class_2477): the mod's en_us.json translations from the classpath; unknown keys stay as they are. */
public final class class_2477 {
    private static class_2477 instance;
    private final Map<String, String> translations = new HashMap<>();

    private class_2477() {
        try (InputStream in = class_2477.class.getResourceAsStream("/assets/minigamesarcade/lang/en_us.json")) {
            if (in != null) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().entrySet()) {
                    translations.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477();
        }
        return instance;
    }

    public boolean method_4678(String key) {
        return translations.containsKey(key);
    }

    /**
     * The translation, or the key itself when there is none. The game's own language file is not here, so its keys
     * read as their last word (item.minecraft.gold_block → Gold Block).
     */
    public String get(String key) {
        String text = translations.get(key);
        if (text != null || key.contains("minigamesarcade") || !key.matches("[a-z0-9_]+(\\.[a-z0-9_]+)+")) {
            return text != null ? text : key;
        }
        StringBuilder out = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
