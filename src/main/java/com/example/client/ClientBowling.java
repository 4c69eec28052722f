package com.example.client;

import com.example.ModItems;
import com.example.arcade.BowlingSim;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.BowlingNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of the bowling feature: keeps the lane machine's live state for the HUD, draws the
 * scoreboard / power + spin meters (and a fading end-of-game "your score" summary once a run wraps),
 * and builds the aimed throw from the player's position and turn.
 */
@Environment(EnvType.CLIENT)
public final class ClientBowling {
    /**
     * Last lane position from the server. It stays set after a run ends, so playingAt also checks
     * active.
     */
    @Nullable private static class_2338 machine;
    private static boolean active;
    private static int score;
    public static @Nullable class_2338 playingAt() { return active ? machine : null; }

    /** Drop any in-progress state. */
    public static void reset() {
        // Score and the end-of-game stats are kept. Zeroing endShownMs hides the summary, and
        // MIN_VALUE makes the next callout count as the first one, so it is skipped.
        active = false;
        machine = null;
        charging = false;
        endShownMs = 0;
        calloutMs = 0;
        seenCalloutTick = Long.MIN_VALUE;
    }
    private static long endShownMs;   // when the run wrapped, for the fading "your score" summary
    private static int endScore, endTickets, endStrikes, endRank = -1;
    private static boolean charging;
    private static float chargeYaw;
    private static long seenCalloutTick = Long.MIN_VALUE;   // last lane callout we showed
    private static long calloutMs;
    private static String calloutText = "";
    private static int calloutColor;

    private ClientBowling() {}

    public static void register() {
        // execute hands each payload to the client thread, where tick and the HUD also run, so
        // these static fields are only touched there.
        ClientPlayNetworking.registerGlobalReceiver(BowlingNetworking.StatePayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> onState(payload)));
        // Queued fills are flushed once per frame, including when hud returns early.
        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> { var g = GuiGraphicsExtractor.of(graphics); hud(g, deltaTracker); g.flushFills(); });
        ClientTickEvents.END_CLIENT_TICK.register(ClientBowling::tick);
    }

    /** Resolves a bowling lang key with the given arguments. */
    static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.bowling." + key, args).getString();
    }

    private static void onState(BowlingNetworking.StatePayload payload) {
        // The summary is captured only on the active-to-inactive edge. A repeated inactive payload
        // leaves endShownMs alone, so the 6 s fade is not restarted.
        boolean was = active;
        machine = payload.pos();
        active = payload.active();
        score = payload.score();
        if (was && !active) {
            // run just wrapped: show the final sheet for a few seconds
            endShownMs = System.currentTimeMillis();
            endScore = payload.score();
            endTickets = payload.tickets();
            endStrikes = payload.strikes();
            endRank = payload.rank();
        }
    }

    // ---------------------------------------------------------------- input

    private static void tick(class_310 mc) {
        // Track the facing when the charge begins so the held spin reads as relative to the throw.
        boolean using = mc.field_1724 != null && mc.field_1724.method_6115()
                && mc.field_1724.method_6030().method_31574(ModItems.BOWLING_BALL);
        // Yaw is captured only on the first tick of a charge. aim and spinNow measure spin against
        // this, so it must not follow the player while holding.
        if (using && !charging) chargeYaw = mc.field_1724.method_36454();
        charging = using;

        // A fresh lane callout (three-in-a-row, hambone, gutter …): show it as a big TV beat.
        if (active && machine != null && mc.field_1687 != null
                && mc.field_1687.method_8321(machine) instanceof BowlingLaneBlockEntity be
                && be.calloutTick() != seenCalloutTick) {
            // Callouts already on the lane when we first look, or after reset, belong to an
            // earlier moment and are never shown.
            var first = seenCalloutTick == Long.MIN_VALUE;
            seenCalloutTick = be.calloutTick();
            // Skip the first callout seen and any older than ~2 s of world time — only beat
            // on callouts that *just* fired.
            var sessionStale = first || mc.field_1687.method_8510() - be.calloutTick() >= 40;
            // A callout of 0 gives no beat, but seenCalloutTick still advances, so it is not
            // reconsidered next tick.
            if (!sessionStale && be.callout() != 0) {
                calloutMs = System.currentTimeMillis();
                calloutText = calloutText(be.callout(), be.calloutValue());
                calloutColor = calloutColor(be.callout());
            }
        }
    }

    /**
     * Unknown codes give an empty string. For code 5 the value picks the key: 4 gives hambone, 5
     * or more gives in_a_row with the count, and anything lower gives turkey.
     */
    public static String calloutText(int call, int value) {
        return switch (call) {
            case 1 -> tr("call.gutter");
            case 2 -> tr("call.spare");
            case 3 -> tr("call.strike");
            case 4 -> tr("call.double");
            case 5 -> value >= 5 ? tr("call.in_a_row", value) : (value == 4 ? tr("call.hambone") : tr("call.turkey"));
            case 6 -> tr("call.split");
            case 7 -> tr("call.miss");
            case 8 -> tr(value == 1 ? "call.pin" : "call.pins", value);
            default -> "";
        };
    }

    /**
     * hud compares against this gold value to draw a callout in rainbow, so the two must stay
     * equal.
     */
    public static int calloutColor(int call) {
        return switch (call) {
            case 3, 4, 5 -> 0xFFFFD54F;   // strike / double / turkey: gold
            case 2 -> 0xFF39FF6A;          // spare: green
            case 1, 7 -> 0xFFFF5252;       // gutter / miss: red
            case 6 -> 0xFFFFB74D;          // split: orange
            default -> 0xFF3EF0FF;         // ordinary pin count: blue
        };
    }

    /** 0..1 power charge while holding the ball, else -1. */
    public static float charge() {
        var mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_6115() && mc.field_1724.method_6030().method_31574(ModItems.BOWLING_BALL)) {
            // Full power at 30 and above; 15 gives 0.5.
            return Math.min(1f, mc.field_1724.method_6048() / 30f);
        }
        return -1f;
    }

    /** Builds the throw from the current lateral offset + release angle; null when not charging at this lane. */
    public static BowlingSim.@Nullable Throw aim(class_2338 pos, class_2350 facing) {
        var mc = class_310.method_1551();
        float c = charge();
        // pos must match the lane from the last state payload, and a run must be active. A null
        // machine never equals pos.
        if (c < 0 || mc.field_1724 == null || !pos.equals(machine) || !active) return null;
        // Player offset from the block's centre, not its corner.
        double rx = mc.field_1724.method_23317() - (pos.method_10263() + 0.5), rz = mc.field_1724.method_23321() - (pos.method_10260() + 0.5);
        class_2350 right = facing.method_10170();
        double across = rx * right.method_10148() + rz * right.method_10165();           // metres from centre, +right
        // The release angle is the facing at charge start relative to the lane, capped at ±9°.
        double aimDeg = class_3532.method_15350(class_3532.method_15393(chargeYaw - facing.method_10144()), -9.0, 9.0);
        // A 15° turn during the charge gives 0.5 spin; 30° or more caps at ±1. Keep this in step
        // with spinNow.
        double spin = class_3532.method_15350(class_3532.method_15393(mc.field_1724.method_36454() - chargeYaw) / 30.0, -1.0, 1.0);  // hook/curve
        // c=0 gives 2.4, c=0.5 gives 4.0, c=1 gives 5.6.
        double speed = 2.4 + 3.1999999999999997 * c;
        return new BowlingSim.Throw(across, Math.toRadians(aimDeg), speed, spin).clamp();
    }

    /**
     * Same formula as aim's spin, used for the meter. Returns 0 with no player.
     */
    private static double spinNow(class_310 mc) {
        return mc.field_1724 == null ? 0 : class_3532.method_15350(class_3532.method_15393(mc.field_1724.method_36454() - chargeYaw) / 30.0, -1.0, 1.0);
    }

    // ---------------------------------------------------------------- overlay

    @SuppressWarnings("resource")
    private static void hud(GuiGraphicsExtractor g, class_9779 dt) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        var font = mc.field_1772;

        // endShownMs of 0 means no run has wrapped since reset. Otherwise the summary shows for 6
        // s.
        boolean showEnd = !active && endShownMs > 0 && now - endShownMs < 6000;
        if (!active && !showEnd) return;

        // Scoreboard plate docked just above the hotbar.
        int w = 180, h = 30;
        int x0 = (g.guiWidth() - w) / 2;
        // The plate's top sits 99 px above the bottom edge; on a 240-high GUI, y0 = 141.
        int y0 = g.guiHeight() - 59 - h - 10;
        int accent = 0xFF9B5CFF;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, accent);
        g.text(font, tr("hud_title"), x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0), true);

        if (showEnd) {
            String sc = String.valueOf(endScore);
            g.text(font, sc, x0 + w - 5 - font.method_1727(sc), y0 + 4, 0xFFFFD54F, true);
            String t = tr("hud_end", endTickets, endStrikes);
            g.centeredText(font, t, x0 + w / 2, y0 + 17, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            if (endRank == 0) {   // new local best: flag it with a rainbow banner above the plate
                ArcadeFrame.scaledText(g, font, tr("high_score"), g.guiWidth() / 2f, y0 - 14,
                        1f, ArcadeFrame.rainbow(now, 0.6f), true);
            }
            // The summary replaces the live view, so meters and callouts are not drawn.
            return;
        }

        // Live: running total + the player's frame / status.
        int sc = score;
        String status = tr("hud_hint");
        int statusColor = 0xFF8A93A8;
        // Without the block entity, the plate keeps the payload score and the hint text.
        if (machine != null && mc.field_1687.method_8321(machine) instanceof BowlingLaneBlockEntity be) {
            var s = be.score();
            sc = s.runningTotal();
            int[] p = s.position();
            // The displayed frame is capped at 10 even if the index runs past it.
            status = tr("hud_frame", Math.min(10, p[0] + 1), p[1] + 1);
            // Any nonzero phase shows the wait text in the dim colour.
            if (be.phase() != 0) status = tr("hud_wait");
            else statusColor = 0xFFE6ECFF;
        }
        String scs = String.valueOf(sc);
        g.text(font, scs, x0 + w - 5 - font.method_1727(scs), y0 + 4, 0xFFFFD54F, true);
        g.text(font, status, x0 + 5, y0 + 17, statusColor, false);
        String hint = tr("hud_controls");
        g.text(font, hint, x0 + w - 5 - font.method_1727(hint), y0 + 17, 0xFF8A93A8, false);

        // Power meter + spin meter, below the crosshair, only while gripping the ball.
        float c = charge();
        if (c >= 0) {
            int mw = 90, mh = 5;
            int mx = (g.guiWidth() - mw) / 2, my = g.guiHeight() / 2 + 12;
            g.fill(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 0xC0000000);
            int fillW = Math.round(mw * c);
            // Green to gold over the first half of the charge, gold to red over the second.
            int col = c < 0.5f ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFD54F, c * 2) : ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, (c - 0.5f) * 2);
            g.fill(mx, my, mx + fillW, my + mh, col);
            g.fill(mx, my, mx + fillW, my + 1, 0x60FFFFFF);

            // Spin meter: a centred bar that fills toward the turn direction.
            int sy = my + mh + 4;
            g.fill(mx - 1, sy - 1, mx + mw + 1, sy + 4, 0xC0000000);
            g.fill(mx + mw / 2, sy - 2, mx + mw / 2 + 1, sy + 5, 0xFFFFFFFF);   // centre tick
            double spin = spinNow(mc);
            // Each side holds half the bar. Spin 0.5 fills round(22.5) = 23 px right of the centre
            // tick.
            int sw = (int) Math.round(spin * mw / 2);
            int scol = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8, (float) Math.abs(spin));
            if (sw > 0) g.fill(mx + mw / 2 + 1, sy, mx + mw / 2 + 1 + sw, sy + 3, scol);
            else if (sw < 0) g.fill(mx + mw / 2 + sw, sy, mx + mw / 2, sy + 3, scol);
            String label = tr("power_spin", Math.round(c * 100), spinLabel(spin));
            g.centeredText(font, label, g.guiWidth() / 2, sy + 7, 0xFFFFFFFF);
        }

        // Strike / spare callout: a big TV beat that pops then fades (gold ones in rainbow).
        long age = now - calloutMs;
        if (calloutMs > 0 && age < 1600) {
            // Scale starts at 2.5 and settles to 2.0 by 300 ms.
            float pulse = 2.0f + 0.5f * (float) Math.max(0.0, 1.0 - age / 300.0);
            // Opaque until 1200 ms, then linear to 0 at 1600 ms, so about 127 at 1400 ms. The draw
            // below floors alpha at 8.
            int alpha = age > 1200 ? (int) (255 * (1f - (age - 1200) / 400f)) : 255;
            // Gold callouts (strike, double, turkey) cycle through the rainbow instead.
            int color = calloutColor == 0xFFFFD54F ? ArcadeFrame.rainbow(now, 0) : calloutColor;
            ArcadeFrame.scaledText(g, font, calloutText, g.guiWidth() / 2f, g.guiHeight() / 2f - 46,
                    pulse, ArcadeFrame.withAlpha(color & 0xFFFFFF, Math.max(8, alpha)), true);
        }
    }

    private static String spinLabel(double spin) {
        // Under 8% the label reads as none, though the meter can still show a bar: 0.07 spin fills
        // 3 px.
        if (Math.abs(spin) < 0.08) return tr("spin_none");
        return tr(spin > 0 ? "spin_right" : "spin_left", Math.round(Math.abs(spin) * 100));
    }

    static class_2350 facing(class_2680 state) {
        // States without FACING fall back to field_11043.
        return state.method_28498(BowlingAlleyBlock.FACING) ? state.method_11654(BowlingAlleyBlock.FACING) : class_2350.field_11043;
    }
}
