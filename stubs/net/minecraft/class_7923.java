package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's Registries (class_7923): the game's static registries, open until frozen. */
public final class class_7923 {
    /**
     * Holds only the eleven registries declared below, keyed by registry key; Minecraft's
     * Registries declares far more and keeps them in a root registry of registries rather than a
     * map.
     */
    private static final Map<class_5321<?>, class_2378<?>> ALL = new LinkedHashMap<>();
    public static final class_7922<class_2248> field_41175 = add(new class_7922<>("air", class_7924.field_41254));
    public static final class_7922<class_1792> field_41178 = add(new class_7922<>("air", class_7924.field_41197));
    public static final class_7922<class_1299<?>> field_41177 = add(new class_7922<>("pig", class_7924.field_41266));
    public static final class_7922<class_3852> field_41195 = add(new class_7922<>("none", class_7924.field_41234));
    public static final class_2378<class_4158> field_41128 = add(new class_2378<>(class_7924.field_41212));
    public static final class_2378<class_3414> field_41172 = add(new class_2378<>(class_7924.of("sound_event")));
    public static final class_2378<class_2591<?>> field_41181 = add(new class_2378<>(class_7924.of("block_entity_type")));
    public static final class_2378<class_9331<?>> field_49658 = add(new class_2378<>(class_7924.of("data_component_type")));
    public static final class_2378<class_1761> field_44687 = add(new class_2378<>(class_7924.of("item_group")));
    public static final class_2378<class_2960> field_41183 = add(new class_2378<>(class_7924.of("custom_stat")));
    public static final class_2378<class_3828<?>> field_41161 = add(new class_2378<>(class_7924.of("worldgen/structure_processor")));

    private class_7923() {
    }

    private static <R extends class_2378<?>> R add(R registry) {
        ALL.put(registry.getKey(), registry);
        return registry;
    }

    /** The static registry with this key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> class_2378<T> get(class_5321<? extends class_2378<? extends T>> key) {
        return (class_2378<T>) ALL.get(key);
    }

    /** Freezes every static registry: registering afterwards throws. */
    public static void freezeAll() {
        ALL.values().forEach(class_2378::freeze);
    }
}
