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
 * Synced state of an air hockey table's light board: the match phase (0 idle, 1 lobby, 2 countdown,
 * 3 play, 4 goal, 5 over) and when it ends, both sides' names and scores, the CPU side and level, the
 * last goal, the winner and the top scores. Puck and mallets travel in their own payload.
 *
 * The public puck/mallet feed fields are client display state only and are not saved.
 */
public class AirHockeyBlockEntity extends CompatBlockEntity {

    private int difficulty;
    private int phase;
    private long phaseEnd;
    private final String[] names = {"", ""};
    private final int[] scores = new int[2];
    /**
     * -1 means no CPU side. The load default is the same.
     */
    private int cpuSide = -1;
    /**
     * This starts far before tick zero, and the load default is the same.
     */
    private long goalTick = -10_000L;
    private int goalSide = -1;
    private int winner = -1;
    private boolean suddenDeath;
    private final List<ScoreEntry> top = new ArrayList<>();

    /** Client: latest puck sample {x, z, vx, vz}, table-local. */
    public double[] puck = new double[4];
    /** Client: latest mallet samples {x0, z0, x1, z1} and the poses they glide from. */
    public double[] mallets = new double[4];
    /**
     * Same layout as mallets.
     */
    public double[] prevMallets = new double[4];
    /** Client: decaying puck correction offset. */
    public double offX;
    public double offZ;
    /** Client: when the last sample arrived (ms). */
    public long recvMs;
    public boolean hasFeed;
    public boolean puckLive;

    public AirHockeyBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.AIR_HOCKEY, pos, state);
    }

    /** CPU level. */
    public int difficulty() {
        return difficulty;
    }

    public int phase() {
        return phase;
    }

    /** World tick the current phase ends. */
    public long phaseEnd() {
        return phaseEnd;
    }

    public String name(int side) {
        // The side must be 0 or 1. Any other value throws.
        return names[side];
    }

    public int score(int side) {
        return scores[side];
    }

    /** Side the CPU plays, -1 for none. */
    public int cpuSide() {
        return cpuSide;
    }

    public long goalTick() {
        return goalTick;
    }

    /** Side that scored the last goal. */
    public int goalSide() {
        return goalSide;
    }

    public int winner() {
        return winner;
    }

    public boolean suddenDeath() {
        return suddenDeath;
    }

    public List<ScoreEntry> top() {
        // This is the live list. setTop replaces its contents in place.
        return top;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        // Every setter ends in sync(), so each change is saved and, on the server, pushed to
        // clients.
        sync();
    }

    /** Seats of a new match (lobby or countdown): names, CPU side and phase; the scores start over.
     *  The player ids are not shown. */
    public void setMatch(int phase, String nameA, String uuidA, String nameB, String uuidB, int cpuSide, long phaseEnd) {
        // The uuid arguments are never stored. Difficulty, goalTick and a previous top list are
        // kept.
        this.phase = phase;
        this.names[0] = nameA;
        this.names[1] = nameB;
        this.cpuSide = cpuSide;
        this.phaseEnd = phaseEnd;
        this.scores[0] = 0;
        this.scores[1] = 0;
        this.goalSide = -1;
        this.winner = -1;
        this.suddenDeath = false;
        sync();
    }

    public void setPhase(int phase, long phaseEnd) {
        this.phase = phase;
        this.phaseEnd = phaseEnd;
        sync();
    }

    public void setSuddenDeath(boolean suddenDeath) {
        this.suddenDeath = suddenDeath;
        sync();
    }

    /** {@code scorer} scored at {@code goalTick}; the goal pause lasts until {@code phaseEnd}. */
    public void goal(int scorer, int scoreA, int scoreB, long goalTick, long phaseEnd) {
        // Phase 4 is the goal pause.
        this.phase = 4;
        this.goalSide = scorer;
        this.scores[0] = scoreA;
        this.scores[1] = scoreB;
        this.goalTick = goalTick;
        this.phaseEnd = phaseEnd;
        sync();
    }

    public void finish(int winner, long phaseEnd, List<ScoreEntry> top) {
        // Phase 5 is the end of the match.
        this.phase = 5;
        this.winner = winner;
        this.phaseEnd = phaseEnd;
        setTop(top);
        sync();
    }

    /** Back to the attract board. */
    public void idle(List<ScoreEntry> top) {
        // phaseEnd, goalTick, goalSide and difficulty keep their values.
        this.phase = 0;
        this.names[0] = "";
        this.names[1] = "";
        this.scores[0] = 0;
        this.scores[1] = 0;
        this.cpuSide = -1;
        this.winner = -1;
        this.suddenDeath = false;
        setTop(top);
        sync();
    }

    private void setTop(List<ScoreEntry> top) {
        // The copy is taken before clear() so that passing this.top, or a view of it, does not
        // empty the source. A longer list keeps only its first MAX_ENTRIES entries in order.
        // List.copyOf throws on null entries.
        List<ScoreEntry> copy = List.copyOf(top.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size())));
        this.top.clear();
        this.top.addAll(copy);
    }

    private void sync() {
        // The change is saved first. Then, only on the server, the unchanged state is re-sent with
        // flag 2, so watching clients receive the new update packet.
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The defaults match the field initializers, so a missing key loads as a fresh table.
        difficulty = input.getIntOr("difficulty", 0);
        phase = input.getIntOr("phase", 0);
        phaseEnd = input.getLongOr("phase_end", 0L);
        names[0] = input.getStringOr("name_a", "");
        names[1] = input.getStringOr("name_b", "");
        scores[0] = input.getIntOr("score_a", 0);
        scores[1] = input.getIntOr("score_b", 0);
        cpuSide = input.getIntOr("cpu", -1);
        goalTick = input.getLongOr("goal_tick", -10_000L);
        goalSide = input.getIntOr("goal_side", -1);
        winner = input.getIntOr("winner", -1);
        suddenDeath = input.getBooleanOr("sudden_death", false);
        // A missing list loads as empty. A long one is cut to MAX_ENTRIES.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("difficulty", difficulty);
        output.putInt("phase", phase);
        output.putLong("phase_end", phaseEnd);
        output.putString("name_a", names[0]);
        output.putString("name_b", names[1]);
        output.putInt("score_a", scores[0]);
        output.putInt("score_b", scores[1]);
        output.putInt("cpu", cpuSide);
        output.putLong("goal_tick", goalTick);
        output.putInt("goal_side", goalSide);
        output.putInt("winner", winner);
        output.putBoolean("sudden_death", suddenDeath);
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // Clients get the full saved data, so everything in saveAdditional is synced as well as
        // stored.
        return method_58692(registries);
    }
}
