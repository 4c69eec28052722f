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

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

/**
 * Per-machine leaderboards. Keys combine the game id with the machine's block
 * position (so two physical cabinets of the same game keep separate top-5s).
 * Kept trivially small - a handful of short entries per machine.
 */
public final class ArcadeScoresSavedData extends CompatSavedData {
    public static final int MAX_ENTRIES = 5;

    /** Serializes every board under {@code boards}. */
    public static final Codec<ArcadeScoresSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf())
                    .optionalFieldOf("boards", Map.of()).forGetter(d -> d.boards)
    ).apply(i, ArcadeScoresSavedData::new));

    public static final SavedDataType<ArcadeScoresSavedData> TYPE = new SavedDataType<>(
            class_2960.method_60655("minigamesarcade", "arcade_scores"),
            ArcadeScoresSavedData::new, CODEC,
            class_4284.field_45083);

    private static final Comparator<ScoreEntry> BY_SCORE_DESC = Comparator.comparingInt(ScoreEntry::score).reversed();

    /** board key -> leaderboard rows, kept sorted best-first. */
    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeScoresSavedData() { this(Map.of()); }

    public ArcadeScoresSavedData(Map<String, List<ScoreEntry>> boards) {
        // Each list is copied into an ArrayList, so this object owns the lists it later replaces.
        boards.forEach((key, list) -> this.boards.put(key, new ArrayList<>(list)));
    }

    public static ArcadeScoresSavedData get(class_3218 level) {
        return CompatSavedData.get(level.method_17983(), TYPE);
    }

    private static String posSuffix(class_2338 pos) {
        // Example: (10, 64, -5) gives "@10,64,-5", so game "snake" there keys as "snake@10,64,-5".
        return "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /** Low-level board key: game id suffixed with the machine position. */
    public static String key(class_2338 pos, String game) {
        return game + posSuffix(pos);
    }

    /** Top scores for a machine, best first (empty if none recorded). */
    public List<ScoreEntry> top(class_2338 pos, String game) {
        List<ScoreEntry> list = boards.get(key(pos, game));
        // Returns a copy, so callers cannot reorder or trim the stored board.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Submits a score for a machine. Returns the entry's 0-based rank in the
     * leaderboard, or -1 if it did not make the top {@link #MAX_ENTRIES}.
     */
    public int submit(class_2338 pos, String game, String playerName, int score) {
        String key = key(pos, game);
        // Works on a copy so a score that misses leaves the stored board untouched.
        List<ScoreEntry> list = new ArrayList<>(boards.getOrDefault(key, List.of()));
        ScoreEntry entry = new ScoreEntry(playerName, score);
        list.add(entry);
        // The sort is stable and the new entry is added last, so it ranks below any existing equal
        // score. On a full board, a tie with the fifth score is trimmed and returns -1.
        list.sort(BY_SCORE_DESC);
        while (list.size() > MAX_ENTRIES) {
            list.remove(list.size() - 1);
        }
        int rank = -1;
        for (int i = 0; i < list.size(); i++) {
            // Identity comparison finds this exact entry, even if another row has the same name
            // and score.
            if (list.get(i) == entry) {
                rank = i;
                break;
            }
        }
        // The board is replaced and method_80 called only when the entry placed.
        if (rank >= 0) {
            boards.put(key, list);
            this.method_80();
        }
        return rank;
    }

    /** Personal-best submit: one entry per player, by name. If the player
     *  already has a row for this game, it is replaced only when the new
     *  score beats the stored one, so repeated plays can only raise their
     *  standing. Returns the rank in the trimmed top 5, or -1 when the new
     *  score did not improve their own existing best (or did not place). */
    public int submitBest(class_2338 pos, String game, String playerName, int score) {
        String key = key(pos, game);
        List<ScoreEntry> list = new ArrayList<>(boards.getOrDefault(key, List.of()));
        for (ScoreEntry e : list) {
            // An equal score is not an improvement, so a tie with the stored best returns -1 and
            // changes nothing.
            if (e.name().equals(playerName) && e.score() >= score) {
                return -1; // no new personal best
            }
        }
        // Any rows under this name are removed first, so the player keeps at most one row and
        // indexOf finds only the new one.
        list.removeIf(e -> e.name().equals(playerName));
        ScoreEntry entry = new ScoreEntry(playerName, score);
        list.add(entry);
        list.sort(BY_SCORE_DESC);
        while (list.size() > MAX_ENTRIES) {
            list.remove(list.size() - 1);
        }
        int rank = list.indexOf(entry);
        if (rank >= 0) {
            boards.put(key, list);
            this.method_80();
        }
        return rank;
    }

    /** Wipes every leaderboard tied to a removed machine. */
    public void clear(class_2338 pos) {
        String suffix = posSuffix(pos);
        // The leading '@' anchors the match, so clearing (1,2,3) does not also clear (11,2,3).
        if (boards.keySet().removeIf(k -> k.endsWith(suffix))) {
            this.method_80();
        }
    }
}
