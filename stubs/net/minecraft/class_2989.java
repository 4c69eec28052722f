package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Minecraft's ServerAdvancementLoader (class_2989): the advancements of
 * {@code data/<ns>/advancement/**.json}, read by {@link #load(class_3300)}.
 */
public final class class_2989 {
    private static final class_7654 FILES = class_7654.method_45114("advancement");

    private final Map<class_2960, class_8779> advancements = new LinkedHashMap<>();

    public class_8779 method_12896(class_2960 id) {
        return advancements.get(id);
    }

    public Collection<class_8779> method_12893() {
        return advancements.values();
    }

    /** Replaces the advancements with those of the resources; a broken file is reported and skipped. */
    public void load(class_3300 manager) {
        advancements.clear();
        FILES.method_45116(manager).forEach((file, stack) -> {
            class_2960 id = FILES.method_45115(file);
            try (Reader reader = stack.get(stack.size() - 1).method_43039()) {
                advancements.put(id, new class_8779(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (Exception e) {
                System.out.println("[server] skipped advancement " + id + ": " + e);
            }
        });
    }

    private static class_161 parse(JsonObject json) {
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                group.getAsJsonArray().forEach(name -> names.add(name.getAsString()));
                requirements.add(names);
            }
        } else {
            json.getAsJsonObject("criteria").keySet().forEach(name -> requirements.add(List.of(name)));
        }
        // Only the title, description, frame and hidden are read. Minecraft's advancement display
        // also has an icon, a background and the show_toast and announce_to_chat flags, which are
        // all ignored here.
        Optional<class_185> display = Optional.ofNullable(json.getAsJsonObject("display")).map(d -> new class_185(
                text(d.get("title")), text(d.get("description")),
                class_189.byId(d.has("frame") ? d.get("frame").getAsString() : "task"),
                d.has("hidden") && d.get("hidden").getAsBoolean()));
        Optional<class_2960> parent = Optional.ofNullable(json.get("parent")).map(p -> class_2960.method_60654(p.getAsString()));
        // minecraft:inventory_changed criteria in the one form this mod writes: {"items": [{"items": "<item id>"}]}.
        Map<String, class_2960> inventoryChanged = new LinkedHashMap<>();
        // Minecraft decodes each criterion's conditions through its trigger's codec. Here only
        // inventory_changed criteria with a single item entry keep a condition, and every other
        // criterion is just a name in the requirements.
        json.getAsJsonObject("criteria").entrySet().forEach(entry -> {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            if (criterion.get("trigger").getAsString().equals("minecraft:inventory_changed")) {
                JsonArray items = criterion.getAsJsonObject("conditions").getAsJsonArray("items");
                if (items.size() == 1) {
                    inventoryChanged.put(entry.getKey(),
                            class_2960.method_60654(items.get(0).getAsJsonObject().get("items").getAsString()));
                }
            }
        });
        return new class_161(parent, display, requirements, inventoryChanged);
    }

    /** A text component in its JSON form: a plain string, or an object with "translate" or "text". */
    private static class_2561 text(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return class_2561.method_43470(json.getAsString());
        }
        JsonObject o = json.getAsJsonObject();
        return o.has("translate") ? class_2561.method_43471(o.get("translate").getAsString())
                : class_2561.method_43470(o.get("text").getAsString());
    }
}
