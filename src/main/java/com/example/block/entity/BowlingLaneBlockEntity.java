/*
 * Holds a bowling lane's game state on the server and mirrors it to clients through the block
 * entity's update packet. Each server-side flow method (start, roll, result, sweep, ready, finish)
 * records the phase and the tick it began through setPhase, then calls sync to mark the entity
 * dirty and push the state. Replay frames are never saved. Instead, frames() lazily re-runs
 * BowlingSim from the stored rack, throw and seed. The top list always holds a trimmed copy of
 * what it was given.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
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

import org.jetbrains.annotations.Nullable;

/**
 * Synced state of a bowling lane: the game (player, rolls so far, standing pins), the lane phase
 * (0 ready, 1 rolling, 2 result, 3 sweep) and when it began, the last throw with its seed and rack so
 * clients replay the exact roll through {@link BowlingSim}, the last callout, the last result and the
 * top scores.
 */
public class BowlingLaneBlockEntity extends CompatBlockEntity {

    /**
     * All ten pins standing, one bit each: 1023 has its low ten bits set.
     */
    private static final int FULL_RACK = 1023;

    private boolean active;
    private String player = "";
    private BowlingScore score = new BowlingScore();
    private int standing = FULL_RACK;
    private int phase;
    private long phaseTick;
    private boolean hasRolled;
    @Nullable
    private BowlingSim.Throw lastThrow;
    private long seed;
    private int rollRack = FULL_RACK;
    /**
     * Default roll length, also the fallback when loading without roll_ticks.
     */
    private int rollTicks = 40;
    private int callout;
    private int calloutValue;
    /**
     * Starts well before any real tick, and load uses the same fallback, so a lane that never
     * showed a callout has a calloutTick far in the past.
     */
    private long calloutTick = -10_000L;
    private int lastScore;
    private int lastTickets;
    private long finishTick = -10_000L;
    private final List<ScoreEntry> top = new ArrayList<>();

    /** Replay of the last throw, made on first use. */
    private float @Nullable [] frames;
    /**
     * Valid only once frames() has built the array; frameCount() forces that first.
     */
    private int frameCount;

    public BowlingLaneBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.BOWLING_LANE, pos, state);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public BowlingScore score() {
        return score;
    }

    /** Pins standing (bit per pin). */
    public int standing() {
        return standing;
    }

    public int phase() {
        return phase;
    }

    /** World tick the current phase began. */
    public long phaseTick() {
        return phaseTick;
    }

    public boolean hasRolled() {
        return hasRolled;
    }

    /** Pins standing when the last throw was made. */
    public int rollRack() {
        return rollRack;
    }

    /** Length of the last roll in ticks. */
    public int rollTicks() {
        return rollTicks;
    }

    public int callout() {
        return callout;
    }

    public int calloutValue() {
        return calloutValue;
    }

    public long calloutTick() {
        return calloutTick;
    }

    public int lastScore() {
        return lastScore;
    }

    public int lastTickets() {
        return lastTickets;
    }

    public long finishTick() {
        return finishTick;
    }

    public List<ScoreEntry> top() {
        return top;
    }

    /** The recorded frames of the last throw (see {@link BowlingSim}), replayed on first call. */
    public float[] frames() {
        // frames stays null until first use and is reset to null by roll and by load, so each
        // throw is simulated once rather than on every call.
        if (frames == null) {
            if (lastThrow == null) {
                // With no throw yet, an empty replay is cached so this branch isn't re-entered.
                frames = new float[0];
                frameCount = 0;
            } else {
                // Starts from rollRack, the pins standing when the ball left the hand, not the
                // current standing, which result may already have changed.
                BowlingSim sim = new BowlingSim(rollRack, lastThrow, seed, true);
                // Steps exactly rollTicks times, e.g. 40 steps with the default, matching the
                // length the server passed to roll.
                for (int i = 0; i < rollTicks; i++) {
                    sim.step();
                }
                frames = sim.frames();
                frameCount = sim.frameCount();
            }
        }
        return frames;
    }

    public int frameCount() {
        // Called for its side effect: it fills frameCount if the replay wasn't built yet.
        frames();
        return frameCount;
    }

    // ── Game flow (server) ──

    public void start(String player, List<ScoreEntry> top, long now) {
        this.active = true;
        this.player = player;
        // A fresh game: empty score, full rack, no roll and no callout. lastScore, lastTickets and
        // finishTick from the previous game are kept.
        this.score = new BowlingScore();
        this.standing = FULL_RACK;
        this.hasRolled = false;
        this.callout = 0;
        setPhase(0, now);
        setTop(top);
        sync();
    }

    /** A throw left the hand: clients replay it from the same rack and seed for {@code ticks} ticks. */
    public void roll(BowlingSim.Throw t, long seed, int ticks, long now) {
        this.lastThrow = t;
        this.seed = seed;
        this.rollTicks = ticks;
        // Snapshot the pins before result changes standing, since the replay must start from this
        // rack.
        this.rollRack = standing;
        this.hasRolled = true;
        // Drop the cached replay so the next frames() call simulates the new throw.
        this.frames = null;
        setPhase(1, now);
        sync();
    }

    /** The roll settled: the game's rolls so far, the pins left and the callout to show. */
    public void result(int[] rolls, int standing, int callout, int calloutValue, long now) {
        // Rebuilt from the whole rolls array the server sends, not appended to, so the score
        // always equals that array.
        this.score = new BowlingScore(rolls);
        this.standing = standing;
        this.callout = callout;
        this.calloutValue = calloutValue;
        this.calloutTick = now;
        setPhase(2, now);
        sync();
    }

    /** The sweep clears the deck and sets {@code rack} for the next ball. */
    public void sweep(int rack, long now) {
        this.standing = rack;
        setPhase(3, now);
        sync();
    }

    public void ready(long now) {
        setPhase(0, now);
        sync();
    }

    public void finish(int score, int tickets, List<ScoreEntry> top, long now) {
        this.active = false;
        this.lastScore = score;
        this.lastTickets = tickets;
        this.finishTick = now;
        // Resets the lane for the next player, while lastScore, lastTickets and finishTick
        // describe the game just ended.
        this.standing = FULL_RACK;
        this.hasRolled = false;
        setPhase(0, now);
        setTop(top);
        sync();
    }

    /**
     * Only stores the fields. Each public caller follows with sync, so a phase change is sent
     * together with its other field changes.
     */
    private void setPhase(int phase, long now) {
        this.phase = phase;
        this.phaseTick = now;
    }

    private void setTop(List<ScoreEntry> top) {
        // Trims to at most MAX_ENTRIES: if that were 10, a 15-entry list keeps its first 10.
        // Copying before clearing keeps this working even when the argument is this.top itself,
        // because the subList view would otherwise be emptied by clear.
        List<ScoreEntry> copy = List.copyOf(top.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size())));
        this.top.clear();
        this.top.addAll(copy);
    }

    private void sync() {
        // Marks the entity dirty for saving and, only on the server, notifies the world with the
        // unchanged state so the new data goes out to clients.
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    // ── Persistence and sync ──

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        // A missing rolls array loads as an empty game.
        score = new BowlingScore(input.getIntArray("rolls").orElse(new int[0]));
        standing = input.getIntOr("standing", FULL_RACK);
        phase = input.getIntOr("phase", 0);
        phaseTick = input.getLongOr("phase_tick", 0L);
        hasRolled = input.getBooleanOr("rolled", false);
        // Doubles travel as their exact bits: the replay must match the server's verdict.
        lastThrow = hasRolled ? new BowlingSim.Throw(
                Double.longBitsToDouble(input.getLongOr("start_c", 0L)),
                Double.longBitsToDouble(input.getLongOr("angle", 0L)),
                Double.longBitsToDouble(input.getLongOr("speed", 0L)),
                Double.longBitsToDouble(input.getLongOr("spin", 0L))) : null;
        seed = input.getLongOr("seed", 0L);
        rollRack = input.getIntOr("roll_rack", FULL_RACK);
        rollTicks = input.getIntOr("roll_ticks", 40);
        callout = input.getIntOr("callout", 0);
        calloutValue = input.getIntOr("callout_value", 0);
        calloutTick = input.getLongOr("callout_tick", -10_000L);
        lastScore = input.getIntOr("last_score", 0);
        lastTickets = input.getIntOr("last_tickets", 0);
        finishTick = input.getLongOr("finish_tick", -10_000L);
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
        // Loaded throw data invalidates the cached replay, so frames() rebuilds it from the new
        // rack, throw and seed.
        frames = null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putIntArray("rolls", score.rolls());
        output.putInt("standing", standing);
        output.putInt("phase", phase);
        output.putLong("phase_tick", phaseTick);
        // rolled is written true only when a throw exists, so load never builds a Throw from
        // absent fields.
        output.putBoolean("rolled", hasRolled && lastThrow != null);
        if (lastThrow != null) {
            output.putLong("start_c", Double.doubleToLongBits(lastThrow.startC()));
            output.putLong("angle", Double.doubleToLongBits(lastThrow.angle()));
            output.putLong("speed", Double.doubleToLongBits(lastThrow.speed()));
            output.putLong("spin", Double.doubleToLongBits(lastThrow.spin()));
        }
        output.putLong("seed", seed);
        output.putInt("roll_rack", rollRack);
        output.putInt("roll_ticks", rollTicks);
        output.putInt("callout", callout);
        output.putInt("callout_value", calloutValue);
        output.putLong("callout_tick", calloutTick);
        output.putInt("last_score", lastScore);
        output.putInt("last_tickets", lastTickets);
        output.putLong("finish_tick", finishTick);
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // Reuses the entity's saved form, so what clients receive holds the same fields
        // saveAdditional writes, including the throw the replay needs.
        return method_58692(registries);
    }
}
