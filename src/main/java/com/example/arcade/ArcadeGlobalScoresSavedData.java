package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

/**
 * Server-wide high scores, one top-{@value #MAX_ENTRIES} board per game id, plus per-dimension
 * and daily boards.
 */
public final class ArcadeGlobalScoresSavedData extends CompatSavedData {
    /**
     * This cap applies to every board, including the world and daily ones.
     */
    public static final int MAX_ENTRIES = 20;
    /** The server-wide board. */
    public static final int SCOPE_SERVER = 0;

    /** The current dimension's board. */
    public static final int SCOPE_WORLD = 1;
    /** "Today" — the current daily window. */
    public static final int SCOPE_DAILY = 2;
    public static final Codec<ArcadeGlobalScoresSavedData> CODEC = RecordCodecBuilder.create((instance) -> {
            return instance.group(Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf()).optionalFieldOf("boards", Map.of()).forGetter((data) -> {
                return data.boards;
            })).apply(instance, ArcadeGlobalScoresSavedData::new);
        });
    public static final SavedDataType<ArcadeGlobalScoresSavedData> TYPE = new SavedDataType<>(class_2960.method_60655("minigamesarcade", "arcade_global_scores"), ArcadeGlobalScoresSavedData::new, CODEC, class_4284.field_45083);
    /** Change counter, bumped whenever a board changes. */
    private static volatile int version = 1;

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeGlobalScoresSavedData() {
        this(Map.of());
    }

    /**
     * Copies each stored list, so the map owns its lists rather than sharing the decoded ones.
     */
    public ArcadeGlobalScoresSavedData(Map<String, List<ScoreEntry>> stored) {
        stored.forEach((id, entries) -> {
            this.boards.put(id, new ArrayList<>(entries));
        });
    }

    public static ArcadeGlobalScoresSavedData get(MinecraftServer server) {
        return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
    }

    public static int version() {
        return version;
    }

    /** Immutable snapshot of one game's board, highest score first. */
    public List<ScoreEntry> top(String id) {
        List<ScoreEntry> entries = this.boards.get(id);
        return entries == null ? List.of() : List.copyOf(entries);
    }

    private static String worldKey(String dimension, String id) {
        return "@w:" + dimension + "|" + id;
    }

    private static String dailyKey(long day, String id) {
        return "@d:" + day + "|" + id;
    }

    /** Scoped read for the scope tabs — {@code dimension} selects the world board. */
    public List<ScoreEntry> top(int scope, String id, String dimension) {
        List<ScoreEntry> list;
        switch (scope) {
            case SCOPE_WORLD:
                list = this.top(worldKey(dimension, id));
                break;
            case SCOPE_DAILY:
                list = this.top(dailyKey(ArcadeDailySavedData.today(), id));
                break;
            // Any unknown scope falls back to the server board.
            default:
                list = this.top(id);
        }

        return list;
    }

    /**
     * Submit a score: all scopes (server, dimension, daily) AND the per-player best ledger get
     * the score. Returns the rank in the SERVER board, -1 if no server rank.
     */
    public int submit(String id, String name, int score, class_1937 level) {
        // The returned rank comes from the server board alone. The world and daily results are
        // ignored.
        int rank = this.submit(id, name, score);
        // Non-positive scores skip the bests, world and daily boards, and pruning.
        if (score > 0) {
            if (level.method_8503() != null) {
                ArcadePlayerBestsSavedData.get(level.method_8503()).record(name, id, score);
            }

            this.submitKey(worldKey(level.method_27983().method_29177().toString(), id), name, score);
            long today = ArcadeDailySavedData.today();
            this.submitKey(dailyKey(today, id), name, score);
            // Prune daily boards older than yesterday.
            if (this.boards.keySet().removeIf((key) -> key.startsWith("@d:") && dayOf(key) < today - 1L)) {
                this.method_80();
                ++version;
            }
        }

        return rank;
    }

    /** The day a "@d:<day>|<id>" key was written for; junk keys read as very old. */
    private static long dayOf(String key) {
        // 124 is '|'. substring(3) skips the "@d:" prefix, and a key without a bar is parsed to
        // its end.
        int bar = key.indexOf(124);

        try {
            return Long.parseLong(key.substring(3, bar < 0 ? key.length() : bar));
        } catch (NumberFormatException e) {
            // A junk key counts as the oldest possible day, so the next prune removes it.
            return Long.MIN_VALUE;
        }
    }

    /** Server-board-only submission. */
    public int submit(String id, String name, int score) {
        return this.submitKey(id, name, score);
    }

    /**
     * Each board has one entry per name. This returns the 0-based rank, or -1 when the score is
     * not positive, does not beat the player's own entry, or falls off the cap. The board is
     * edited on a copy and only stored on success.
     */
    private int submitKey(String id, String name, int score) {
        if (score <= 0) {
            return -1;
        }

        List<ScoreEntry> entries = new ArrayList<>(this.boards.getOrDefault(id, List.of()));

        for (ScoreEntry existing : entries) {
            if (existing.name().equals(name) && existing.score() >= score) {
                return -1;
            }
        }

        entries.removeIf((entry) -> {
            return entry.name().equals(name);
        });
        ScoreEntry entry = new ScoreEntry(name, score);
        entries.add(entry);
        // The sort is stable and the new entry was appended last, so it ranks below existing equal
        // scores. At the cap, that tie is cut first.
        entries.sort(Comparator.comparingInt(ScoreEntry::score).reversed());

        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }

        // This is -1 when trimming removed the new entry, which leaves the stored board untouched.
        int rank = entries.indexOf(entry);
        if (rank >= 0) {
            this.boards.put(id, entries);
            this.method_80();
            ++version;
        }

        return rank;
    }
}
