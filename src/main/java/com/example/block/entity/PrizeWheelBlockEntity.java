package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.PrizeWheel;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The prize wheel. A synced spin state machine: {@link #startSpin} records when the spin began, its
 * start and target angles and the result; clients animate from that shared origin (decelerating to
 * {@code toDeg}) and the server resolves the payout once {@link #spinEnd} is reached.
 */
public class PrizeWheelBlockEntity extends CompatBlockEntity {

    /**
     * Far in the past, so a fresh wheel is not spinning: spinEnd is -99,999, below any normal game
     * time.
     */
    private long spinStart = -100_000;
    /**
     * Kept at 1 or more wherever it is set, so angle() never divides by zero.
     */
    private int spinTicks = 1;
    private float fromDeg, toDeg;
    private int result = -1;
    private int tier;
    private String spinner = "";
    @Nullable private UUID spinnerId;
    /** False while a spin's payout is pending; true once resolved (or never spun). */
    private boolean paid = true;

    /**
     * Client-only: the peg slot seen last tick, and the wall-clock time (ms) a peg was last passed.
     */
    public int lastPeg = -1;
    public long lastPegMs;
    /** Client-only: whether the landing effect is done; cleared while the wheel spins. */
    public boolean landedFx = true;

    public PrizeWheelBlockEntity(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(ModBlockEntities.PRIZE_WHEEL, pos, state);
    }

    public long spinStart() { return spinStart; }
    public int spinTicks() { return spinTicks; }
    public long spinEnd() { return spinStart + spinTicks; }
    public int result() { return result; }
    public int tier() { return tier; }
    public String spinner() { return spinner; }
    /** Who owns the current spin, or null if unknown. */
    @Nullable public UUID spinnerId() { return spinnerId; }

    /**
     * End is exclusive. A start of 1000 with 60 ticks spins for ticks 1000 to 1059.
     */
    public boolean spinning(long gameTime) { return gameTime < spinEnd(); }
    /** Spinning OR a landed payout not yet resolved. The shared "in use" gate. */
    public boolean busy(long gameTime) { return spinning(gameTime) || !paid; }

    /** The wheel's current angle (degrees) at the given (possibly fractional) world time. */
    public float angle(float time) {
        // u runs from 0 to 1 across the spin. At or past 1 the wheel rests exactly at toDeg.
        float u = (time - spinStart) / Math.max(1, spinTicks);
        return u >= 1f ? toDeg : PrizeWheel.angleAt(fromDeg, toDeg, u);
    }

    /** Resting angle once a spin has fully settled (normalised 0..360). */
    public float restAngle() { return ((toDeg % 360f) + 360f) % 360f; }

    /**
     * Begin a spin (server). Sets the shared animation origin + result and broadcasts.
     *
     * @param ticks total animation length
     * @param from  starting angle
     * @param to    cumulative target angle
     */
    public void startSpin(long gameTime, int ticks, float from, float to, int result, int tier, String spinner, UUID spinnerId) {
        this.spinStart = gameTime;
        this.spinTicks = Math.max(1, ticks);
        this.fromDeg = from;
        this.toDeg = to;
        this.result = result;
        this.tier = tier;
        this.spinner = spinner;
        this.spinnerId = spinnerId;
        // Stays busy after the animation ends until markPaid.
        this.paid = false;
        sync();
    }

    /** Mark the spin resolved (server), clearing the busy flag. */
    public void markPaid() {
        this.paid = true;
        // Only marks the data dirty, since paid is saved. No client update is sent here.
        this.method_5431();
    }

    private void sync() {
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 2);
        }
    }

    public static void serverTick(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, net.minecraft.class_2680 state, PrizeWheelBlockEntity be) {
        // Checked every tick from spinEnd on. This branch runs again each tick while paid stays
        // false.
        if (!be.paid && level instanceof net.minecraft.class_3218 server && level.method_8510() >= be.spinEnd()) {
            // The spin has ended: resolve the payout.
            com.example.network.WheelNetworking.resolve(server, pos, be);
        }
    }

    /** Client: play a click whenever the spinning wheel passes a peg. */
    public static void clientTick(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, net.minecraft.class_2680 state, PrizeWheelBlockEntity be) {
        long gt = level.method_8510();
        float a = be.angle(gt);
        // 360 / 22.5 gives 16 peg slots over the negated angle. An angle of -30 lands in slot 1
        // and 30 lands in slot 14.
        int peg = (int) (((-a % 360f) + 360f) % 360f / 22.5f);
        boolean spinning = be.spinning(gt);
        // While spinning, the landing effect is still to come.
        if (spinning) be.landedFx = false;
        // lastPeg is -1 on the first tick, so the starting slot makes no click.
        if (be.lastPeg >= 0 && peg != be.lastPeg && spinning) {
            float prog = (float) (gt - be.spinStart) / Math.max(1, be.spinTicks);
            // Falls from 1 at the start to 0 at the end, so volume drops from 0.8 to 0.55 and
            // pitch lowers.
            float speed = 1f - prog;
            level.method_45446(pos, net.minecraft.class_3417.field_15204.comp_349(),
                    net.minecraft.class_3419.field_15245, 0.55f + 0.25f * speed, 1.3f + level.method_8409().method_43057() * 0.25f + speed * 0.3f, false);
            // Near the end of the spin, add a second sound.
            if (speed < 0.35f) {
                level.method_45446(pos, net.minecraft.class_3417.field_14808, net.minecraft.class_3419.field_15245, 0.25f, 1.8f, false);
            }
            // Wall-clock milliseconds, not game time.
            be.lastPegMs = System.currentTimeMillis();
        }
        be.lastPeg = peg;
    }

    @Override
    public void preRemoveSideEffects(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        // Destroyed before the payout: resolve it now rather than lose it with the block.
        if (!paid && field_11863 instanceof net.minecraft.class_3218 server) {
            // Resolved before super runs, while this block entity still holds the spin data.
            com.example.network.WheelNetworking.resolve(server, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing fields load as the constructor defaults, so empty data reads as an idle, paid
        // wheel.
        spinStart = input.getLongOr("start", -100_000);
        spinTicks = Math.max(1, input.getIntOr("ticks", 1));
        fromDeg = input.getFloatOr("from", 0f);
        toDeg = input.getFloatOr("to", 0f);
        result = input.getIntOr("result", -1);
        tier = input.getIntOr("tier", 0);
        spinner = input.getStringOr("spinner", "");
        String id = input.getStringOr("spinner_id", "");
        // A blank or malformed id loads as null instead of failing the load.
        try { spinnerId = id.isEmpty() ? null : UUID.fromString(id); } catch (IllegalArgumentException e) { spinnerId = null; }
        paid = input.getBooleanOr("paid", true);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("start", spinStart);
        output.putInt("ticks", spinTicks);
        output.putFloat("from", fromDeg);
        output.putFloat("to", toDeg);
        output.putInt("result", result);
        output.putInt("tier", tier);
        output.putString("spinner", spinner);
        // Null is saved as an empty string, which loads back as null.
        output.putString("spinner_id", spinnerId == null ? "" : spinnerId.toString());
        output.putBoolean("paid", paid);
    }

    @Override
    public net.minecraft.class_2596<net.minecraft.class_2602> method_38235() {
        return net.minecraft.class_2622.method_38585(this);
    }

    @Override
    public net.minecraft.class_2487 method_16887(net.minecraft.class_7225.class_7874 registries) {
        return this.method_58692(registries);
    }
}
