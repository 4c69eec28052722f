/*
 * Holds the state of one Hoop Shot machine and passes every change on through sync(). start()
 * opens a game and resets score and streak, update() records progress, and finish() closes the
 * game and stores its result. All three replace the top list through setTop(), which keeps at most
 * ArcadeScoresSavedData.MAX_ENTRIES entries. loadAdditional and saveAdditional use the same keys,
 * so any field added must go into both under one key.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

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
 * Synced state of the Hoop Shot scoreboard: the running game (player, score, streak, when the clock
 * ends and when the hoop starts moving), the last result and the top scores.
 *
 * The public flash, swish, end-banner and popup fields are client display state only and are not saved.
 */
public class HoopMachineBlockEntity extends CompatBlockEntity {

    /**
     * One floating text on the client: its text, its ARGB colour and the millisecond time it
     * appeared.
     */
    public record Popup(String text, int color, long startMs) {}

    private boolean active;
    private String player = "";
    private int score;
    private int streak;
    private long endTime;
    private long moveStart;
    private int lastScore;
    private int lastTickets;
    /**
     * Replaced only as a whole through setTop(), so it never holds more than MAX_ENTRIES entries.
     */
    private final List<ScoreEntry> top = new ArrayList<>();

    public long endUntilMs;
    public long flashUntilMs;
    public long swishMs;
    public int flashColor;
    public String flashText = "";
    public final List<Popup> popups = new ArrayList<>();

    public HoopMachineBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.HOOP_MACHINE, pos, state);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public int score() {
        return score;
    }

    public int streak() {
        return streak;
    }

    /** World tick the game clock runs out. */
    public long endTime() {
        return endTime;
    }

    /** World tick the hoop starts moving. */
    public long moveStart() {
        return moveStart;
    }

    public int lastScore() {
        return lastScore;
    }

    public int lastTickets() {
        return lastTickets;
    }

    public List<ScoreEntry> top() {
        return top;
    }

    /**
     * lastScore and lastTickets are left alone here, so the previous result stays readable while a
     * new game runs.
     */
    public void start(String player, long endTime, long moveStart, List<ScoreEntry> top) {
        this.active = true;
        this.player = player;
        this.score = 0;
        this.streak = 0;
        this.endTime = endTime;
        this.moveStart = moveStart;
        setTop(top);
        sync();
    }

    public void update(int score, int streak) {
        this.score = score;
        this.streak = streak;
        sync();
    }

    /**
     * score and lastScore both take the final score, so the board can keep showing it after active
     * turns false.
     */
    public void finish(int score, int tickets, List<ScoreEntry> top) {
        this.active = false;
        this.score = score;
        this.streak = 0;
        this.lastScore = score;
        this.lastTickets = tickets;
        setTop(top);
        sync();
    }

    private void setTop(List<ScoreEntry> top) {
        // The copy is taken before clear(), so the caller may pass this.top itself (for example
        // from top()) and still keep its entries. Clearing first would empty the subList view.
        // List.copyOf also throws if any entry is null.
        List<ScoreEntry> copy = List.copyOf(top.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size())));
        this.top.clear();
        this.top.addAll(copy);
    }

    private void sync() {
        // Every mutator ends here, and the second step is skipped when field_11863 is null or
        // method_8608 returns true.
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Each key that is missing falls back to a default, so older data loads as an inactive
        // game with an empty board.
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        score = input.getIntOr("score", 0);
        streak = input.getIntOr("streak", 0);
        endTime = input.getLongOr("end", 0L);
        moveStart = input.getLongOr("move", 0L);
        lastScore = input.getIntOr("last_score", 0);
        lastTickets = input.getIntOr("last_tickets", 0);
        // A missing or unreadable list becomes empty, and a longer one is cut to MAX_ENTRIES by
        // setTop.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("score", score);
        output.putInt("streak", streak);
        output.putLong("end", endTime);
        output.putLong("move", moveStart);
        output.putInt("last_score", lastScore);
        output.putInt("last_tickets", lastTickets);
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }
}
