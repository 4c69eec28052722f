package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

/**
 * Each player's Garden Defense progress: unlocked levels, bought cards, coin balance, loadout slots,
 * chosen loadout, beaten levels and best scores.
 */
public final class GardenProgressSavedData extends CompatSavedData {
    /**
     * Written as element 0 of every player's list.
     */
    private static final int VERSION = 1;

    // [version, unlocked, bought, coins, slots, loadout, beaten], then one best score per level
    private static final int HEADER = 7;

    /**
     * Keys are player UUID strings and values the encoded int lists.
     */
    public static final Codec<GardenProgressSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT.listOf()).optionalFieldOf("players", Map.of())
                    .forGetter(data -> data.raw())
    ).apply(instance, GardenProgressSavedData::new));

    public static final SavedDataType<GardenProgressSavedData> TYPE = new SavedDataType<>(
            class_2960.method_60655("minigamesarcade", "garden_defense_progress"),
            GardenProgressSavedData::new,
            CODEC,
            class_4284.field_45083);

    public static final class Progress {
        /** The highest level index the player can start. */
        public int unlocked;
        /** Owned cards, bitmask by card id. */
        public int cards = 7;
        public int coins;
        /**
         * decode clamps the stored value to 5-8.
         */
        public int slots = 5;
        /** The chosen loadout, bitmask by card id. */
        public int loadout = 7;
        /** Levels beaten at least once, bitmask by level; later wins pay half the win coins. */
        public int beaten;
        public final int[] best = new int[GardenSim.LEVEL_COUNT];

        public boolean owns(int card) {
            return owns(cards, card);
        }

        public boolean beat(int level) {
            return beat(beaten, level);
        }

        /** The ownership test on a card mask, shared with the client's view. */
        public static boolean owns(int cards, int card) {
            // Ids outside 0-8 are never owned, which also keeps the shift within the mask.
            return card >= 0 && card < 9 && (cards & (1 << card)) != 0;
        }

        public static boolean beat(int beaten, int level) {
            return (beaten & (1 << level)) != 0;
        }

        /** Could the card be sold to this player right now: not yet bought, and its level cleared. */
        public boolean forSale(int card) {
            if (card < 0 || card >= 9 || owns(card)) {
                return false;
            }
            // The first level that unlocks this card decides whether it is for sale.
            for (int level = 0; level < GardenSim.LEVEL_COUNT; level++) {
                if (GardenSim.LEVELS[level].unlockCard() == card) {
                    return beat(level);
                }
            }
            // a card no level unlocks is always for sale
            return true;
        }

        /** The owned cards of the requested loadout, cut to the slot count. */
        public int validLoadout(int mask) {
            int out = 0;
            int count = 0;
            // Lower card ids win when the mask exceeds the slots. Example: 5 slots and mask
            // 0b111111 with all owned keep cards 0-4.
            for (int card = 0; card < 9; card++) {
                if ((mask & (1 << card)) != 0 && owns(card) && count < slots) {
                    out |= 1 << card;
                    count++;
                }
            }
            return out;
        }

        List<Integer> encode() {
            // The element order must match the indices read in decode.
            var list = new ArrayList<Integer>(List.of(VERSION, unlocked, cards, coins, slots, loadout, beaten));
            for (int s : best) {
                list.add(s);
            }
            return list;
        }

        static Progress decode(List<Integer> values) {
            var result = new Progress();
            // A list shorter than the header leaves every default in place.
            if (values.size() >= HEADER) {
                // Clamped to a valid level index.
                result.unlocked = Math.max(0, Math.min(GardenSim.LEVEL_COUNT - 1, values.get(1)));
                // the starter cards are always owned
                result.cards = values.get(2) | 7;
                result.coins = Math.max(0, values.get(3));
                result.slots = Math.max(5, Math.min(8, values.get(4)));
                // start() runs this through validLoadout again before using it.
                result.loadout = values.get(5);
                result.beaten = values.get(6);
                // Missing best scores stay 0; entries beyond LEVEL_COUNT are ignored.
                for (int level = 0; level < GardenSim.LEVEL_COUNT && HEADER + level < values.size(); level++) {
                    result.best[level] = Math.max(0, values.get(HEADER + level));
                }
            }
            return result;
        }
    }

    private final Map<String, Progress> players = new HashMap<>();

    public GardenProgressSavedData() {
    }

    public GardenProgressSavedData(Map<String, List<Integer>> raw) {
        raw.forEach((key, values) -> players.put(key, Progress.decode(values)));
    }

    public static GardenProgressSavedData get(MinecraftServer server) {
        return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
    }

    private Map<String, List<Integer>> raw() {
        var out = new HashMap<String, List<Integer>>();
        players.forEach((key, progress) -> out.put(key, progress.encode()));
        return out;
    }

    public Progress of(UUID player) {
        // A player seen for the first time gets default progress, kept in the map.
        return players.computeIfAbsent(player.toString(), key -> new Progress());
    }

    public void changed() {
        // Callers change Progress fields directly, then call this once.
        method_80();
    }
}
