/*
 * Mirrors a Whack-A-Wool round so clients can draw it. start opens a round for a player between
 * two ticks, update copies scores and every hole's state as play goes on, and finish closes the
 * round, keeping the last score, tickets and finish tick. Each mutator ends in sync. The per-hole
 * arrays are indexed by hole number 0..HOLES-1 and hold int offsets, and the getters add startTick
 * back. The top list is replaced on start, finish and load, and is cut to MAX_ENTRIES each time.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.WhackMachineBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Synced state a client reads to draw the Whack-A-Wool board from the block: the current
 * round, each hole's contents and timing, the last result and the top scores. Hole times
 * are stored relative to startTick; the accessors return absolute world ticks.
 */
public class WhackMachineBlockEntity extends CompatBlockEntity {

    //Hole contents.
    public static final int NONE = 0;
    /**
     * These kind codes go into kind[]; clearHoles resets every hole to NONE.
     */
    public static final int SILVERFISH = 1;
    public static final int GOLDEN = 2;
    public static final int DECOY = 3;

    //Animation lengths in ticks.
    public static final int RISE_TICKS = 3;
    public static final int SINK_TICKS = 4;

    public static final int HIT_SHOW_TICKS = 9;

    private boolean active;
    private String player = "";
    private long startTick;
    private long endTick;
    private int score;
    private int combo;
    private int smashed;
    /**
     * update reads HOLES entries from each argument array, so every array passed to it must be at
     * least that long.
     */
    private final int[] kind = new int[WhackMachineBlock.HOLES];
    private final int[] up = new int[WhackMachineBlock.HOLES];
    private final int[] down = new int[WhackMachineBlock.HOLES];
    private final int[] hit = new int[WhackMachineBlock.HOLES]; //-1 = not hit
    private final int[] points = new int[WhackMachineBlock.HOLES];
    private int lastScore;
    private int lastTickets = -1; //-1 until a round has finished
    private final List<ScoreEntry> top = new ArrayList<>();

    public WhackMachineBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.WHACK_MACHINE, pos, state);
        Arrays.fill(hit, -1);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public long startTick() {
        return startTick;
    }

    public long endTick() {
        return endTick;
    }

    public int score() {
        return score;
    }

    public int combo() {
        return combo;
    }

    public int smashed() {
        return smashed;
    }

    public int kind(int i) {
        return kind[i];
    }

    /**
     * With startTick 1000 and up[i] 40, this returns 1040.
     */
    public long up(int i) {
        return startTick + up[i];
    }

    public long down(int i) {
        return startTick + down[i];
    }

    /**
     * The -1 sentinel passes through unchanged, while a hit at offset 0 returns startTick itself.
     */
    public long hit(int i) {
        return hit[i] < 0 ? -1 : startTick + hit[i];
    }

    public int points(int i) {
        return points[i];
    }

    public int lastScore() {
        return lastScore;
    }

    public int lastTickets() {
        return lastTickets;
    }

    /**
     * Holds -10000 until the first finish and after loads that lack the key.
     */
    private long lastFinish = -10_000L;

    public long finishTick() {
        return lastFinish;
    }

    /**
     * Returns the internal list itself, so a caller sees later replacements made by setTop.
     */
    public List<ScoreEntry> top() {
        return top;
    }

    /**
     * start leaves lastScore, lastTickets and lastFinish alone, so the previous result stays
     * readable during a new round.
     */
    public void start(String name, long start, long end, List<ScoreEntry> top) {
        active = true;
        player = name;
        startTick = start;
        endTick = end;
        score = 0;
        combo = 0;
        smashed = 0;
        clearHoles();
        setTop(top);
        sync();
    }

    //Takes absolute ticks and stores them relative to startTick.
    public void update(int score, int combo, int smashed, int[] kinds, long[] ups, long[] downs, long[] hits, int[] pts) {
        this.score = score;
        this.combo = combo;
        this.smashed = smashed;
        for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
            kind[i] = kinds[i];
            up[i] = (int) (ups[i] - startTick);
            down[i] = (int) (downs[i] - startTick);
            hit[i] = hits[i] < 0 ? -1 : (int) (hits[i] - startTick);
            points[i] = pts[i];
        }
        sync();
    }

    /**
     * This clears the holes but keeps startTick, endTick, score, combo and smashed as they were.
     */
    public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
        active = false;
        lastScore = score;
        lastTickets = tickets;
        lastFinish = now;
        clearHoles();
        setTop(top);
        sync();
    }

    private void clearHoles() {
        Arrays.fill(kind, NONE);
        Arrays.fill(up, 0);
        Arrays.fill(down, 0);
        Arrays.fill(hit, -1);
        Arrays.fill(points, 0);
    }

    /**
     * top must be non-null. Passing the list returned by top() leaves it empty, because it is
     * cleared before the sublist is taken.
     */
    private void setTop(List<ScoreEntry> top) {
        this.top.clear();
        // Keeps the first min(MAX_ENTRIES, size) entries, so a shorter list is taken whole.
        this.top.addAll(top.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size())));
    }

    private void sync() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    //Copies what fits and leaves the rest zero, so saved arrays of another length still load.
    private static void copy(int[] dst, int[] src) {
        // With dst length 9 and src length 6, six values are copied and three stay 0. A src of
        // length 12 gives its first nine.
        Arrays.fill(dst, 0);
        System.arraycopy(src, 0, dst, 0, Math.min(dst.length, src.length));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        startTick = input.getLongOr("start", 0L);
        endTick = input.getLongOr("end", 0L);
        score = input.getIntOr("score", 0);
        combo = input.getIntOr("combo", 0);
        smashed = input.getIntOr("smashed", 0);
        copy(kind, input.getIntArray("kind").orElse(new int[0]));
        copy(up, input.getIntArray("up").orElse(new int[0]));
        copy(down, input.getIntArray("down").orElse(new int[0]));
        // hit is filled with -1, not 0, before its partial copy, so missing entries mean "not hit"
        // instead of a hit at startTick. That is why it does not use copy.
        Arrays.fill(hit, -1);
        int[] h = input.getIntArray("hit").orElse(new int[0]);
        System.arraycopy(h, 0, hit, 0, Math.min(hit.length, h.length));
        copy(points, input.getIntArray("points").orElse(new int[0]));
        lastScore = input.getIntOr("last_score", 0);
        // These defaults match the field initializers, so a save without them reads as "no
        // finished round".
        lastTickets = input.getIntOr("last_tickets", -1);
        lastFinish = input.getLongOr("finish", -10_000L);
        // When read yields nothing, the board shows an empty top list.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putLong("start", startTick);
        output.putLong("end", endTick);
        output.putInt("score", score);
        output.putInt("combo", combo);
        output.putInt("smashed", smashed);
        // Clones are written, so the output gets arrays separate from the live ones.
        output.putIntArray("kind", kind.clone());
        output.putIntArray("up", up.clone());
        output.putIntArray("down", down.clone());
        output.putIntArray("hit", hit.clone());
        output.putIntArray("points", points.clone());
        output.putInt("last_score", lastScore);
        output.putInt("last_tickets", lastTickets);
        output.putLong("finish", lastFinish);
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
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
