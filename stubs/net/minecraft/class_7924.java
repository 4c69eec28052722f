package net.minecraft;

/** Stand-in for Minecraft's RegistryKeys (class_7924): the keys of the registries. */
public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = of("item");
    public static final class_5321<class_2378<class_2248>> field_41254 = of("block");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = of("entity_type");
    public static final class_5321<class_2378<class_3852>> field_41234 = of("villager_profession");
    public static final class_5321<class_2378<class_4158>> field_41212 = of("point_of_interest_type");
    public static final class_5321<class_2378<class_1535>> field_41209 = of("painting_variant");
    public static final class_5321<class_2378<class_9793>> field_52176 = of("jukebox_song");
    public static final class_5321<class_2378<class_3785>> field_41249 = of("worldgen/template_pool");
    public static final class_5321<class_2378<class_3195>> field_41246 = of("worldgen/structure");
    public static final class_5321<class_2378<class_52>> field_50079 = of("loot_table");
    public static final class_5321<class_2378<class_1937>> field_41223 = of("dimension");

    private class_7924() {
    }

    /**
     * Package-private here, and class_7923 uses it for registries with no constant above; in
     * Minecraft RegistryKeys.of is private and those registries have their own constants.
     */
    static <T> class_5321<class_2378<T>> of(String id) {
        return class_5321.ofRegistry(class_2960.method_60656(id));
    }
}
