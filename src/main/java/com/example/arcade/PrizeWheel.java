package com.example.arcade;

import com.example.arcade.ArcadeEconomy.WheelKind;
import com.example.arcade.ArcadeEconomy.WheelSegment;

import java.util.List;
import java.util.Random;

/**
 * The prize wheel: 16 segments of 22.5° (segment i spans wheel angles [22.5 i, 22.5 (i + 1))), per-tier odds,
 * and the spin's target angle and easing. A wheel turned to angle a shows segment floor(((-a) mod 360) / 22.5)
 * under the pointer.
 */
public final class PrizeWheel {
    private static final float SEGMENT_DEG = 22.5F;

    private static final List<WheelSegment> SEGMENTS = List.of(
            segment("tickets_10", WheelKind.TICKETS, 10, 0xFF3EF0FF),
            segment("tokens", WheelKind.TOKENS, 2, 0xFF39FF6A),
            segment("tickets_5", WheelKind.TICKETS, 5, 0xFFFF3EC8),
            segment("plush", WheelKind.PLUSH, 1, 0xFFFFB74D),
            segment("tickets_20", WheelKind.TICKETS, 20, 0xFF4D7CFF),
            segment("bankrupt", WheelKind.BANKRUPT, 0, 0xFF202028),
            segment("tickets_5", WheelKind.TICKETS, 5, 0xFFFF3EC8),
            segment("spin_again", WheelKind.SPIN_AGAIN, 0, 0xFFB388FF),
            segment("tickets_10", WheelKind.TICKETS, 10, 0xFF3EF0FF),
            segment("diamond", WheelKind.DIAMOND, 1, 0xFF4DD0E1),
            segment("tickets_5", WheelKind.TICKETS, 5, 0xFFFF3EC8),
            segment("skin", WheelKind.SKIN, 1, 0xFFFF5252),
            segment("tickets_50", WheelKind.TICKETS, 50, 0xFFFFA040),
            segment("bankrupt", WheelKind.BANKRUPT, 0, 0xFF202028),
            segment("jackpot", WheelKind.JACKPOT, 1, 0xFFFFD54F),
            segment("tickets_20", WheelKind.TICKETS, 20, 0xFF4D7CFF));

    /** Odds per tier (bronze, silver, gold) in tenths of a percent, by segment; each row sums to 1000. */
    private static final int[][] WEIGHTS = {
            {110, 60, 130, 15, 50, 59, 130, 60, 110, 12, 130, 3, 20, 60, 1, 50},
            {100, 60, 120, 25, 60, 55, 120, 60, 100, 20, 120, 8, 35, 55, 2, 60},
            {90, 60, 105, 40, 70, 50, 105, 60, 90, 35, 105, 15, 50, 50, 5, 70}};

    private PrizeWheel() {
    }

    private static WheelSegment segment(String id, WheelKind kind, int amount, int color) {
        return new WheelSegment(id, kind, amount, "minigamesarcade.wheel.segment." + id, color);
    }

    public static List<WheelSegment> segments() {
        return SEGMENTS;
    }

    /** Bronze, silver and gold. */
    public static int tiers() {
        return WEIGHTS.length;
    }

    /** Chance in percent that a spin of {@code tier} lands on {@code segment}. */
    public static float chance(int segment, int tier) {
        return WEIGHTS[tier][segment] / 10.0F;
    }

    /** A segment drawn with the tier's odds. */
    public static int roll(Random rng, int tier) {
        int r = rng.nextInt(1000);
        int i = 0;
        while (r >= WEIGHTS[tier][i]) {
            r -= WEIGHTS[tier][i++];
        }
        return i;
    }

    /**
     * The cumulative angle a spin from {@code startDeg} stops at: at least {@code turns} full turns on, with
     * {@code segment} under the pointer, {@code jitter} (within ±0.5) of a segment off its centre.
     */
    public static float target(float startDeg, int segment, int turns, float jitter) {
        float want = -(segment + 0.5F + jitter) * SEGMENT_DEG;
        float base = startDeg + turns * 360.0F;
        return base + ((want - base) % 360.0F + 360.0F) % 360.0F;
    }

    /** Angle at progress {@code u} in [0, 1) of a spin, slowing down towards {@code toDeg}. */
    public static float angleAt(float fromDeg, float toDeg, float u) {
        float left = 1.0F - u;
        return fromDeg + (toDeg - fromDeg) * (1.0F - left * left * left);
    }

    /** Progress 0..1 through the current segment since the last peg passed the pointer (angles increase). */
    public static float withinSegment(float angleDeg) {
        return (angleDeg % SEGMENT_DEG + SEGMENT_DEG) % SEGMENT_DEG / SEGMENT_DEG;
    }
}
