/*
 * Starts the game once for the class, then looks up the arcade owner profession and the server's
 * loot tables. It checks the profession's workstation, its trades at each level, and which chest
 * tables can roll the mod's discs and golden cabinet. The random seeds are fixed, so each check
 * sees the same offers and drops on every run.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.ArcadeDiscs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2246;
import net.minecraft.class_39;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_4158;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.ServerConsole;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The arcade owner villager and the chest loot the mod adds, on a started game. */
class WorldHooksTest {
    @TempDir
    static Path dir;

    /**
     * Started once for all tests in the class, with its console output discarded.
     */
    @BeforeAll
    static void start() throws Exception {
        Main.start(dir, new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    void arcadeOwnerWorksAtThePrizeCounterAndTradesByLevel() {
        class_3852 owner = class_7923.field_41195.method_10223(ModVillagers.ARCADE_OWNER_ID);
        // The workstation test must accept the type found for the prize counter's default state.
        // The second check shows a block state with no such type gives empty.
        assertTrue(owner.acquirableWorkstation().test(class_4158.forState(ModBlocks.PRIZE_COUNTER.method_9564()).orElseThrow()));
        assertTrue(class_4158.forState(class_2246.field_10124.method_9564()).isEmpty());

        Map<Integer, List<class_3853.class_1652>> levels = class_3853.PROFESSION_TO_LEVELED_TRADE.get(owner);
        // Each level's trade list, in the map's order, must have 4, 8, 10, 8 and 4 entries, 34
        // trades in all.
        assertEquals(List.of(4, 8, 10, 8, 4), levels.values().stream().map(List::size).toList());
        // The first level-1 trade, built with seed 1 and no entity, must buy one of that item and
        // sell 4 arcade tokens.
        class_1914 tokens = levels.get(1).get(0).method_7246(null, class_5819.method_43049(1));
        assertEquals(class_1802.field_8687, tokens.getFirstBuyItem().item());
        assertEquals(1, tokens.getFirstBuyItem().count());
        class_1799 sold = tokens.copySellItem();
        assertEquals(ModItems.ARCADE_TOKEN, sold.method_7909());
        assertEquals(4, sold.method_7947());
        // Every trade at every level, built with seed 2, must sell a non-empty stack.
        for (List<class_3853.class_1652> level : levels.values()) {
            for (class_3853.class_1652 factory : level) {
                assertFalse(factory.method_7246(null, class_5819.method_43049(2)).copySellItem().method_7960());
            }
        }
    }

    @Test
    void builtInChestsRollTheModsDiscsAndGoldenCabinet() {
        // The tables come from the running server, so they include whatever the mod added when
        // they loaded.
        Map<class_5321<class_52>, class_52> loot = ServerConsole.server().lootTables();
        List<class_1792> village = roll(loot.get(class_39.field_16748));
        List<class_1792> dungeon = roll(loot.get(class_39.field_356));
        // The golden cabinet may come from the village table only, while the discs must appear in
        // both tables.
        assertTrue(village.contains(ModBlocks.GOLDEN_CABINET.method_8389()));
        assertTrue(village.stream().anyMatch(ArcadeDiscs.items()::contains));
        assertFalse(dungeon.contains(ModBlocks.GOLDEN_CABINET.method_8389()));
        assertTrue(dungeon.stream().anyMatch(ArcadeDiscs.items()::contains));

        // a data pack's own version of a table is left alone
        class_52.class_53 pack = class_52.builder();
        // Handing an empty builder to the MODIFY event with a data-pack source must leave it
        // empty. This shows the mod adds entries to built-in tables only.
        LootTableEvents.MODIFY.invoker().modifyLootTable(class_39.field_16748, pack, LootTableSource.DATA_PACK, null);
        assertEquals(List.of(), roll(pack.build()));
    }

    /**
     * Seed 7 makes the rolls repeatable. One random is shared by all 5000 rolls, which makes rare
     * entries likely to appear in the result.
     */
    private static List<class_1792> roll(class_52 table) {
        class_5819 random = class_5819.method_43049(7);
        return IntStream.range(0, 5000).boxed()
                .flatMap(i -> table.generateLoot(random).stream()).map(class_1799::method_7909).toList();
    }
}
