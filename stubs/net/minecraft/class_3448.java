package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's StatType (class_3448): the stats of one kind, one per registry value. */
public final class class_3448<T> {
    private final class_2378<T> registry;
    private final String name;
    private final Map<T, class_3445<T>> stats = new LinkedHashMap<>();

    public class_3448(class_2378<T> registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    public class_3445<T> method_14955(T key, class_3446 formatter) {
        return stats.computeIfAbsent(key, k -> new class_3445<>(this, k, formatter));
    }

    public class_3445<T> method_14956(T key) {
        return method_14955(key, class_3446.field_16975);
    }

    public class_2378<T> getRegistry() {
        return registry;
    }

    /** The name stats files use for this type. */
    public String getName() {
        return name;
    }
}
