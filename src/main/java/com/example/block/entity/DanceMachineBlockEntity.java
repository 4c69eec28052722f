/*
 * A block entity holding a dance machine's current run, its last result and a list of best scores,
 * all mirrored to clients. start fills the run fields and sets active. finish records the result
 * fields and then calls idle, which clears active and replaces the bests; a finished run keeps its
 * player, song and timing fields until the next start. Every change ends in sync, which marks the
 * entity dirty and, on the server, sends a block update whose tag is the whole saved data. The
 * public panel and live fields sit outside that data and are used directly by the client.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Synced state of the Dance Dash screen: the song being danced (player, song, difficulty, beat clock),
 * the last result and this machine's best score per song and difficulty.
 *
 * The public panel and live-score fields are client display state only and are not saved.
 */
public class DanceMachineBlockEntity extends CompatBlockEntity {

    /** Best score of a song at one difficulty. */
    public record Best(String song, int difficulty, String name, int score) {
        static final Codec<Best> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("song").forGetter(Best::song),
                Codec.INT.fieldOf("difficulty").forGetter(Best::difficulty),
                Codec.STRING.fieldOf("name").forGetter(Best::name),
                Codec.INT.fieldOf("score").forGetter(Best::score)
        ).apply(i, Best::new));
    }

    /**
     * active is true from start until finish or idle. The other run fields are not cleared when it
     * turns false.
     */
    private boolean active;
    private String player = "";
    private String song = "";
    private int difficulty;
    /**
     * These are the run's timing: the world tick of the first beat and the song length in
     * milliseconds. Both are saved, so a reload in the middle of a song keeps the same anchor.
     */
    private long beatZeroTick;
    private long lengthMs;
    /**
     * The last* fields are written only by finish; start and idle leave them untouched.
     */
    private String lastPlayer = "";
    private String lastSong = "";
    private int lastDifficulty;
    private int lastScore;
    /** Grade of the last finished song: -1 failed, below -1 none yet. */
    private int lastGrade = -2;
    private final List<Best> bests = new ArrayList<>();

    /** Client: when each arrow panel last lit (ms). */
    public final long[] panelMs = new long[4];
    /**
     * These are live figures for the client display. No method here writes them, and they are
     * neither saved nor part of the update tag.
     */
    public int liveScore;
    public int liveCombo;
    public int liveLife;
    public int liveJudge;
    public long liveJudgeMs;

    public DanceMachineBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.DANCE_MACHINE, pos, state);
    }

    public boolean active() {
        return active;
    }

    /** World tick of the song's first beat. */
    public long beatZeroTick() {
        return beatZeroTick;
    }

    public long lengthMs() {
        return lengthMs;
    }

    public String player() {
        return player;
    }

    public String song() {
        return song;
    }

    public int difficulty() {
        return difficulty;
    }

    public String lastPlayer() {
        return lastPlayer;
    }

    public String lastSong() {
        return lastSong;
    }

    public int lastDifficulty() {
        return lastDifficulty;
    }

    public int lastScore() {
        return lastScore;
    }

    public int lastGrade() {
        return lastGrade;
    }

    public List<Best> bests() {
        return bests;
    }

    /**
     * Starting a run leaves the last result and the bests untouched; only the run fields are
     * overwritten.
     */
    public void start(String player, String song, int difficulty, long beatZeroTick, long lengthMs) {
        this.active = true;
        this.player = player;
        this.song = song;
        this.difficulty = difficulty;
        this.beatZeroTick = beatZeroTick;
        this.lengthMs = lengthMs;
        sync();
    }

    /**
     * The grade follows lastGrade's scale, where -1 means failed. A grade below -1 would read back
     * as "no result yet".
     */
    public void finish(String player, String song, int difficulty, int score, int grade, List<Best> bests) {
        this.lastPlayer = player;
        this.lastSong = song;
        this.lastDifficulty = difficulty;
        this.lastScore = score;
        this.lastGrade = grade;
        // idle makes the state change and the single sync call, so finish sends one update that
        // carries the result and the bests together.
        idle(bests);
    }

    /** Back to the attract screen with fresh best scores. */
    public void idle(List<Best> bests) {
        this.active = false;
        // The bests are copied in as given and in that order; this class neither sorts them nor
        // merges entries for the same song and difficulty.
        this.bests.clear();
        this.bests.addAll(bests);
        sync();
    }

    private void sync() {
        method_5431();
        // Only the server sends a block update; on the client, the call just marks the entity as
        // changed.
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to the field defaults, including -2 for lastGrade, so data with
        // no keys loads as idle with no result.
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        song = input.getStringOr("song", "");
        difficulty = input.getIntOr("difficulty", 0);
        beatZeroTick = input.getLongOr("beat_zero", 0L);
        lengthMs = input.getLongOr("length_ms", 0L);
        lastPlayer = input.getStringOr("last_player", "");
        lastSong = input.getStringOr("last_song", "");
        lastDifficulty = input.getIntOr("last_difficulty", 0);
        lastScore = input.getIntOr("last_score", 0);
        lastGrade = input.getIntOr("last_grade", -2);
        bests.clear();
        bests.addAll(input.read("bests", Best.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putString("song", song);
        output.putInt("difficulty", difficulty);
        output.putLong("beat_zero", beatZeroTick);
        output.putLong("length_ms", lengthMs);
        output.putString("last_player", lastPlayer);
        output.putString("last_song", lastSong);
        output.putInt("last_difficulty", lastDifficulty);
        output.putInt("last_score", lastScore);
        output.putInt("last_grade", lastGrade);
        output.store("bests", Best.CODEC.listOf(), List.copyOf(bests));
    }

    @Override
    public class_2596<class_2602> method_38235() {
        // Clients receive this entity through the standard block entity update packet, whose data
        // comes from the update tag below.
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // The update tag is the full saved data, so the bests and the last result reach clients
        // along with the run fields.
        return method_58692(registries);
    }
}
