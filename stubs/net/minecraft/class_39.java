package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;

/**
 * Stand-in for Minecraft's LootTables (class_39): the keys of the built-in chest tables this mod names. The
 * stand-in has no vanilla loot data, so each built-in table starts empty and holds what MODIFY adds.
 */
public final class class_39 {
    private static final Set<class_5321<class_52>> ALL = new LinkedHashSet<>();

    public static final class_5321<class_52> field_356 = key("chests/simple_dungeon");
    public static final class_5321<class_52> field_472 = key("chests/abandoned_mineshaft");
    public static final class_5321<class_52> field_484 = key("chests/woodland_mansion");
    public static final class_5321<class_52> field_38438 = key("chests/ancient_city");
    public static final class_5321<class_52> field_38439 = key("chests/ancient_city_ice_box");
    public static final class_5321<class_52> field_434 = key("chests/village/village_weaponsmith");
    public static final class_5321<class_52> field_17107 = key("chests/village/village_toolsmith");
    public static final class_5321<class_52> field_17009 = key("chests/village/village_armorer");
    public static final class_5321<class_52> field_16751 = key("chests/village/village_cartographer");
    public static final class_5321<class_52> field_17109 = key("chests/village/village_temple");
    public static final class_5321<class_52> field_16748 = key("chests/village/village_plains_house");
    public static final class_5321<class_52> field_16752 = key("chests/village/village_desert_house");
    public static final class_5321<class_52> field_16753 = key("chests/village/village_savanna_house");
    public static final class_5321<class_52> field_16754 = key("chests/village/village_snowy_house");
    public static final class_5321<class_52> field_16749 = key("chests/village/village_taiga_house");

    private class_39() {
    }

    private static class_5321<class_52> key(String path) {
        class_5321<class_52> key = class_5321.method_29179(class_7924.field_50079, class_2960.method_60656(path));
        ALL.add(key);
        return key;
    }

    /** Builds every built-in table, letting each MODIFY listener add its pools (the server's load at start). */
    public static Map<class_5321<class_52>, class_52> loadAll(class_7225.class_7874 registries) {
        Map<class_5321<class_52>, class_52> tables = new LinkedHashMap<>();
        for (class_5321<class_52> key : ALL) {
            class_52.class_53 builder = class_52.builder();
            // Every table is passed to MODIFY with the VANILLA source here, while Fabric picks
            // VANILLA, REPLACED, DATA_PACK or MOD from where the loaded table actually came from.
            LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, registries);
            tables.put(key, builder.build());
        }
        return tables;
    }
}
