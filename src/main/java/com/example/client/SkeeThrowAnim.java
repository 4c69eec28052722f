package com.example.client;

import com.example.network.SkeeNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Model pose for the Skee-Ball over-hand throw. Three phases:
 *
 *   1 WIND — ball in hand, arm raised, rocking idly (held until release).
 *   2 THROW — the wind-up arm whips forward over the top (~0.8 s).
 *   0 stop — restore the static pose.
 */
@Environment(EnvType.CLIENT)
public final class SkeeThrowAnim {
    private SkeeThrowAnim() {}

    // x rad = forward/back swing (−forward, +back); z rad = sideways roll.
    private static final float WIND_BACK = 1.15F;    // raised, behind the shoulder
    private static final float FOLLOW    = -1.3F;    // forward past overhead
    private static final float WIND_S  = 0.45F;
    private static final float SWING_S = 0.20F;      // whip over before release
    private static final float HOLD_S  = 0.20F;      // follow-through hold
    private static final float SETTLE_S = 0.40F;     // ease back to idle

    @Environment(EnvType.CLIENT)
    private record Anim(int phase, long startMs, float fromBack) {}
    /**
     * Keyed by entity id. Entries leave on phase stop, when pose() returns null, or on clear().
     */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    public static void set(int entityId, int phase) {
        long now = System.currentTimeMillis();
        Anim old = ANIMS.get(entityId);
        switch (phase) {
            case SkeeNetworking.ANIM_CHARGE ->
                    ANIMS.put(entityId, new Anim(phase, now, 0.0F));
            // When a charge was running, the throw starts from the arm's current wind angle so it
            // doesn't jump. Otherwise it starts from WIND_BACK.
            case SkeeNetworking.ANIM_THROW ->
                    ANIMS.put(entityId, new Anim(phase, now,
                            old != null && old.phase == SkeeNetworking.ANIM_CHARGE
                                    ? windAngle(now - old.startMs) : WIND_BACK));
            default -> ANIMS.remove(entityId);
        }
    }

    public static void clear() { ANIMS.clear(); }

    private static float easeOut(float t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
    private static float easeInOut(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    // Idle wind-up: smooth rise to back, then a gentle slow rock while waiting.
    private static float windAngle(long ms) {
        float t = ms / 1000.0F;
        // After the 0.45 s rise, the arm rocks ±0.06 rad with a period of about 1.26 s (2π / 5).
        float sway = t > WIND_S ? 0.06F * (float) Math.sin((t - WIND_S) * 5F) : 0F;
        return WIND_BACK * easeInOut(t / WIND_S) + sway;
    }

    private static float[] pose(Anim a, long now) {
        long ms = now - a.startMs;
        if (a.phase == SkeeNetworking.ANIM_CHARGE) {
            // A charge held past 22 s is dropped, releasing the arm.
            if (ms > 22000L) return null;                     // safety net
            // Blend weight ramps from 0 to 1 over 150 ms, so the pose fades in from the model's
            // own angles.
            return new float[] { windAngle(ms), easeInOut(ms / 1000.0F / 0.15F) };
        }
        float t = ms / 1000.0F;
        // The full throw lasts 0.2 + 0.2 + 0.4 = 0.8 s, after which pose() returns null.
        if (t < SWING_S) {                                    // whip forward over the top
            float u = easeOut(t / SWING_S);
            return new float[] { a.fromBack + (FOLLOW - a.fromBack) * u, 1.0F };
        }
        if (t < SWING_S + HOLD_S) return new float[] { FOLLOW, 1.0F }; // follow-through
        if (t < SWING_S + HOLD_S + SETTLE_S) {            // ease back to idle
            float u = easeInOut((t - SWING_S - HOLD_S) / SETTLE_S);
            // The weight also goes to 0, handing the arm back to the normal pose.
            return new float[] { FOLLOW * (1 - u), 1.0F - u };
        }
        return null;
    }

    /** Applies the throw pose to the entity's throwing arm, counter-balances
     *  the other arm and copies both arms onto their sleeves. */
    public static void apply(class_1309 entity, class_591<?> model) {
        // Cheap exit for the usual case of no animations at all.
        if (ANIMS.isEmpty()) return;
        int id = entity.method_5628();
        Anim a = ANIMS.get(id);
        if (a == null) return;
        long now = System.currentTimeMillis();
        float[] p = pose(a, now);
        if (p == null) { ANIMS.remove(id); return; }

        // Anything but a left main arm counts as right-handed.
        boolean right = entity.method_6068() != class_1306.field_6182;
        class_630 arm = right ? model.field_3401 : model.field_27433;
        class_630 other = right ? model.field_27433 : model.field_3401;
        float side = right ? 1.0F : -1.0F;
        float k = p[1]; float angle = p[0];

        // Each angle blends from what the model already set, by weight k.
        arm.field_3654 = lerp(arm.field_3654, angle, k);   // windup/whip pitch
        arm.field_3675 = lerp(arm.field_3675, 0.0F, k);
        // Slight outward roll of the throwing arm.
        arm.field_3674 = lerp(arm.field_3674, side * 0.12F, k);
        other.field_3654 = lerp(other.field_3654, -angle * 0.35F, k); // counter-balance
        other.field_3674 = lerp(other.field_3674, -side * 0.18F, k);

        // Sleeves copy the arms, so this must run after the arm angles are changed.
        model.field_3486.method_17138(model.field_3401);
        model.field_3484.method_17138(model.field_27433);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
