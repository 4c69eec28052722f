/*
 * Keeps each player's highest score per key in a nested map, keyed by player name and then by key.
 * The codec persists it under "players" and yields an empty map when that field is absent. record
 * only ever raises a stored value, while best reads with a default of 0 and never adds entries.
 */
package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player personal bests, keyed by player name and then by score key.
 */
public final class ArcadePlayerBestsSavedData extends CompatSavedData {
    public static final Codec<ArcadePlayerBestsSavedData> CODEC = RecordCodecBuilder.create((instance) -> {
        return instance.group(Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING,
                        Codec.INT)).optionalFieldOf("players", Map.of())
                .forGetter((data) -> data.players)).apply(instance, ArcadePlayerBestsSavedData::new);
    });
    public static final SavedDataType<ArcadePlayerBestsSavedData> TYPE = new SavedDataType<>(class_2960.method_60655("minigamesarcade", "arcade_player_bests"),
            ArcadePlayerBestsSavedData::new, CODEC, class_4284.field_45083);

    private final Map<String, Map<String, Integer>> players = new HashMap<>();

    public ArcadePlayerBestsSavedData() {
        this(Map.of());
    }

    public ArcadePlayerBestsSavedData(Map<String, Map<String, Integer>> stored) {
        // Copies each inner map into a HashMap this object owns, so record can add to it whatever
        // kind of map was passed in.
        stored.forEach((k, v) -> this.players.put(k, new HashMap<>(v)));
    }

    public static ArcadePlayerBestsSavedData get(MinecraftServer server) {
        return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
    }

    /** Record a score for a key; returns true for the player's first play OR a new personal best. */
    public boolean record(String name, String key, int score) {
        // Non-positive scores are dropped before any player map is created.
        if (score <= 0) {
            return false;
        }
        Map<String, Integer> mine = this.players.computeIfAbsent(name, k -> new HashMap<>());
        Integer prev = mine.get(key);
        // An equal score is not a new best, so false is returned and method_80 is not called.
        if (prev != null && prev >= score) {
            return false;
        }
        mine.put(key, score);
        this.method_80();
        return true;
    }

    /** The player's personal best for a key; 0 if none is recorded. */
    public int best(String name, String key) {
        // An unknown player or key gives 0 and creates no entry.
        Map<String, Integer> mine = this.players.get(name);
        Integer v = mine == null ? null : mine.get(key);
        return v == null ? 0 : v;
    }
}
