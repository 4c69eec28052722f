/*
 * Keeps one Stacker run where a client can read it to draw the run. begin resets and starts a run,
 * row sets the moving row, place lands a row into the 15-slot tower, and finish ends the run with
 * an outcome and its tick. Every mutator ends in sync, so each change is marked and sent before
 * the method returns. Tower rows are packed into single ints in memory and saved as one character
 * per row.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.Arrays;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Synced state a client reads to draw a Stacker run from the block itself: the player,
 * the current row and its moving width, the placed tower rows and the last outcome.
 */
public class StackerMachineBlockEntity extends CompatBlockEntity {

    //The result of the most recent run, reset when a new run begins.
    public static final int OUTCOME_NONE = 0;
    /**
     * Outcomes are plain int codes, and finish stores any int it is given without checking it.
     */
    public static final int OUTCOME_LOST = 1;
    public static final int OUTCOME_MINOR = 2;
    public static final int OUTCOME_MAJOR = 3;

    private boolean playing;
    private String player = "";
    private long seed;
    private int row;
    private int width;
    private long rowStartTick;
    /**
     * There are 15 tower slots; place ignores any row outside 0..14.
     */
    private final int[] tower = new int[15];
    private int outcome;
    private long outcomeTick;

    public StackerMachineBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.STACKER_MACHINE, pos, state);
    }

    public boolean playing() {
        return playing;
    }

    public String player() {
        return player;
    }

    public long seed() {
        return seed;
    }

    public int row() {
        return row;
    }

    public int width() {
        return width;
    }

    public long rowStartTick() {
        return rowStartTick;
    }

    //Each tower row is packed as `left * 8 + width`.
    public int towerLeft(int r) {
        // For example, a packed 27 gives left 3 and width 3. The packing only holds for widths
        // 0..7: left 2 with width 8 packs to 24 and reads back as left 3, width 0.
        return tower[r] / 8;
    }

    public int towerWidth(int r) {
        return tower[r] % 8;
    }

    public int outcome() {
        return outcome;
    }

    public long outcomeTick() {
        return outcomeTick;
    }

    public void begin(String player, long seed) {
        this.playing = true;
        this.player = player;
        this.seed = seed;
        this.row = 0;
        this.width = 0;
        // This placeholder start lies far beyond any real tick and stays until a row(int, int,
        // long) call supplies one.
        this.rowStartTick = Long.MAX_VALUE / 4;
        // Only the tower and outcome are cleared. outcomeTick keeps the previous run's value until
        // finish runs again.
        Arrays.fill(tower, 0);
        this.outcome = OUTCOME_NONE;
        sync();
    }

    /**
     * This is the setter overload of row; the no-argument row() is the getter.
     */
    public void row(int row, int width, long startTick) {
        this.row = row;
        this.width = width;
        this.rowStartTick = startTick;
        sync();
    }

    //Records a landed row and clears the moving width.
    public void place(int row, int left, int width) {
        // Left 2 with width 3 is stored as 19.
        if (row >= 0 && row < tower.length) tower[row] = left * 8 + width;
        this.width = 0;
        sync();
    }

    public void finish(int outcome) {
        this.playing = false;
        this.width = 0;
        this.outcome = outcome;
        // When there is no level, the tick is stored as 0.
        this.outcomeTick = field_11863 != null ? field_11863.method_8510() : 0L;
        sync();
    }

    /**
     * Shared by every mutator: it marks the entity first, then notifies through the level only
     * when field_11863 is set and method_8608 returns false.
     */
    private void sync() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing row_start loads as 0, unlike begin, which sets a far-future placeholder.
        playing = input.getBooleanOr("playing", false);
        player = input.getStringOr("player", "");
        seed = input.getLongOr("seed", 0L);
        row = input.getIntOr("row", 0);
        width = input.getIntOr("width", 0);
        rowStartTick = input.getLongOr("row_start", 0L);
        //Tower rows are saved as one char per row, offset from '0'
        String t = input.getStringOr("tower", "");
        for (int i = 0; i < tower.length; i++) {
            // Each character minus '0' is the whole packed value, so a saved 'C' restores 19 (left
            // 2, width 3). Characters below '0' clamp to 0.
            tower[i] = i < t.length() ? Math.max(0, t.charAt(i) - '0') : 0;
        }
        outcome = input.getIntOr("outcome", OUTCOME_NONE);
        outcomeTick = input.getLongOr("outcome_tick", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("playing", playing);
        output.putString("player", player);
        output.putLong("seed", seed);
        output.putInt("row", row);
        output.putInt("width", width);
        output.putLong("row_start", rowStartTick);
        StringBuilder sb = new StringBuilder();
        // Packed values 0..63 become the characters '0' through 'o'.
        for (int v : tower) sb.append((char) ('0' + v));
        output.putString("tower", sb.toString());
        output.putInt("outcome", outcome);
        output.putLong("outcome_tick", outcomeTick);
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
