/*
 * Holds the Skee-Ball lane's game: whether it runs, the player, the score, the balls left and the
 * score of the last game, all changed only through setGame. setGame writes the new values and then
 * calls method_5431 and, when a level is present, method_8413. That order means whatever those
 * calls act on already carries the new values. The saved fields round-trip through loadAdditional
 * and saveAdditional under short keys.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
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
 * Synced state for the Skee-Ball lane: whether a game is running, its player, score and
 * remaining balls, and the score of the last finished game.
 *
 * The public `popups`, flash and end-banner fields are display state only and are not saved.
 */
public class SkeeLaneBlockEntity extends CompatBlockEntity {

    /**
     * One floating score label: its text, colour, position on the lane and start time in
     * milliseconds.
     */
    public record Popup(String text, int color, float x, float z, long startMs) {}

    private boolean active;
    private String player = "";
    private int score;
    private int ballsLeft;
    private int lastScore;

    public final List<Popup> popups = new ArrayList<>();
    public long flashUntilMs;
    public int flashColor = 0xFFFFFFFF;
    public long endUntilMs;
    public int endTickets;

    public SkeeLaneBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.SKEE_LANE, pos, state);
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

    public int ballsLeft() {
        return ballsLeft;
    }

    public int lastScore() {
        return lastScore;
    }

    /**
     * setGame is the only mutator of the saved fields, and each call ends by notifying through the
     * level.
     */
    public void setGame(boolean active, String player, int score, int ballsLeft) {
        // This reads the outgoing score before it is overwritten, so setGame(false, "", 0, 0)
        // after a 340-point game leaves lastScore 340 and score 0. Call it with false once per
        // finished game, because a second call copies the score that has just been reset.
        if (!active) lastScore = this.score; //keep the finished game's score
        this.active = active;
        this.player = player;
        this.score = score;
        this.ballsLeft = ballsLeft;
        method_5431();
        // The notify step is skipped when field_11863 is null, and also when method_8608 returns
        // true.
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as an idle lane with no player and zero counts. The popup and banner
        // fields are not touched by loading.
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        score = input.getIntOr("score", 0);
        ballsLeft = input.getIntOr("balls", 0);
        lastScore = input.getIntOr("last", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("score", score);
        output.putInt("balls", ballsLeft);
        output.putInt("last", lastScore);
    }

    /**
     * Builds its result with class_2622.method_38585 from this entity, while method_16887 returns
     * method_58692's tag.
     */
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }
}
