package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.AirHockeyNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of Air Hockey: state interpolation, local-player look aim,
 * and the scoreboard HUD.
 */
@Environment(EnvType.CLIENT)
public final class ClientAirHockey {

    /**
     * A feed older than this is not trusted. A new sample then replaces the old pose outright
     * instead of blending from it.
     */
    private static final long STALE_MS = 1000L;
    /**
     * Time constant of the puck correction decay: after 70 ms a leftover offset is down to about
     * 37% (e^-1).
     */
    private static final double EASE_MS = 70.0;

    private ClientAirHockey() {}

    /** Client-known current seat. */
    @Nullable private static class_2338 seatPos;
    /**
     * -1 means not seated. It pairs with seatPos, which is null whenever this is negative.
     */
    private static int seatSide = -1;

    @Nullable public static class_2338 playingAt() { return seatPos; }

    public static void reset() { seatPos = null; seatSide = -1; }

    public static void register() {
        // Both handlers hand their work to the client thread because they write block entities and
        // this class's static seat state.
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.StatePayload.TYPE,
                (p, ctx) -> ctx.client().execute(() -> onState(p)));
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.SeatPayload.TYPE,
                (p, ctx) -> ctx.client().execute(() -> { seatSide = p.side();
                seatPos = p.side() >= 0 ? p.pos() : null; }));
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(graphics);
            hud(g, delta);
            g.flushFills();
        });
    }

    /**
     * Returns the seated side only for the exact seated block, and -1 for any other position.
     */
    public static int seatAt(class_2338 pos) {
        return seatPos != null && seatPos.equals(pos) ? seatSide : -1;
    }

    private static void onState(AirHockeyNetworking.StatePayload p) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null
                || !(mc.field_1687.method_8321(p.pos()) instanceof AirHockeyBlockEntity be)) return;
        long now = System.currentTimeMillis();
        // This must be read before recvMs and the samples are overwritten below. Both the drawn
        // puck and the mallet start poses come from the previous sample.
        boolean fresh = be.hasFeed && now - be.recvMs < STALE_MS;
        // Where the puck is drawn right now, so the jump to the new sample can be blended.
        double[] cur = fresh ? puck(be, now) : null;
        // Mallets glide from their current on-screen pose to the new sample.
        for (int i = 0; i < 4; i++)
            be.prevMallets[i] = fresh ? mallet(be, i / 2, now)[i % 2] : p.mallets()[i];
        for (int i = 0; i < 4; i++) {
            be.puck[i] = p.puck()[i];
            be.mallets[i] = p.mallets()[i];
        }
        be.recvMs = now;
        // Cleared first so a snap never keeps an offset from an earlier correction.
        be.offX = 0;
        be.offZ = 0;
        // Small corrections become a decaying offset; larger jumps snap.
        if (cur != null && be.puckLive && p.showPuck()) {
            double ox = cur[0] - be.puck[0], oz = cur[1] - be.puck[1];
            // Compared squared to avoid a root. An offset of (0.3, 0.2) gives 0.13, above 0.1225,
            // so it snaps. An offset of (0.3, 0.1) gives 0.10, so it is eased.
            if (ox * ox + oz * oz < 0.35 * 0.35) { be.offX = ox; be.offZ = oz; }
        }
        // Assigned after the check above, which needs the previous value.
        be.puckLive = p.showPuck();
        be.hasFeed = true;
    }

    /** True while the feed is recent enough to trust. */
    public static boolean fresh(AirHockeyBlockEntity be, long now) {
        return be.hasFeed && now - be.recvMs < STALE_MS;
    }

    /**
     * The visible puck in this table's local plane coordinates: the latest sample predicted
     * forward by the time since it arrived (at most 2.5 ticks), plus the correction offset
     * decayed by {@link #EASE_MS}.
     */
    public static double[] puck(AirHockeyBlockEntity be, long now) {
        // Clamped so a clock stepping backwards never predicts into the past.
        double age = Math.max(0, now - be.recvMs);
        // 50 ms per tick, capped so a late feed is not extrapolated far. An age of 200 ms predicts
        // 2.5 ticks, not 4.
        double dt = Math.min(2.5, age / 50.0);
        double[] p = AirHockeySim.predict(
                be.puck[0], be.puck[1], be.puck[2], be.puck[3], dt);
        // At age 0, k = 1 and the puck is drawn exactly where it was before the sample arrived.
        double k = Math.exp(-age / EASE_MS);
        return new double[] { p[0] + be.offX * k, p[1] + be.offZ * k };
    }

    /**
     * A mallet's visible pose, blended linearly from the previous to the latest sample
     * over one 50 ms interval.
     */
    public static double[] mallet(AirHockeyBlockEntity be, int side, long now) {
        // 0 at arrival and 1 from 50 ms on. At 25 ms the mallet is drawn halfway between the two
        // samples.
        double k = Math.max(0, Math.min(1, (now - be.recvMs) / 50.0));
        int i = side * 2;
        return new double[] {
                be.prevMallets[i] + (be.mallets[i] - be.prevMallets[i]) * k,
                be.prevMallets[i + 1] + (be.mallets[i + 1] - be.prevMallets[i + 1]) * k };
    }

    /**
     * The table-local point the local player is looking at, clamped to the given side,
     * or null if there is no player or they are not looking down at the table.
     */
    public static double @Nullable [] localAim(AirHockeyBlockEntity be, int side, float partialTick) {
        var player = class_310.method_1551().field_1724;
        if (player == null) return null;
        var state = be.method_11010();
        // A state without FACING is treated as facing north.
        class_2350 f = state.method_28498(AirHockeyBlock.FACING)
                ? state.method_11654(AirHockeyBlock.FACING)
                : class_2350.field_11043;
        // Intersect the look ray with the table plane.
        var eye = player.method_5836(partialTick);
        var look = player.method_5828(partialTick);
        double planeY = be.method_11016().method_10264() + 0.75 + 0.02;
        // Also keeps the division below away from a zero or near-zero vertical component.
        if (look.field_1351 > -0.02) return null; // level or climbing: not looking down at the table
        double t = (planeY - eye.field_1351) / look.field_1351;
        // Hits behind the eye, or more than 12 look-vector lengths away, are ignored.
        if (t < 0 || t > 12) return null;
        class_243 c = AirHockeyBlock.centre(be.method_11016(), f);
        double hx = eye.field_1352 + look.field_1352 * t - c.field_1352, hz = eye.field_1350 + look.field_1350 * t - c.field_1350;
        class_2350 r = f.method_10170();
        // x is the hit offset from the table centre measured along r, and z is measured along the
        // facing f.
        double x = hx * r.method_10148() + hz * r.method_10165();
        double z = hx * f.method_10148() + hz * f.method_10165();
        // z is clamped to the given side, so the aim never crosses into the opponent's half.
        return new double[] { AirHockeySim.clampX(x), AirHockeySim.clampZ(side, z) };
    }

    /** Localized client string under {@code minigamesarcade.air_hockey.*}. */
    private static String tr(String key, Object... args) {
        return class_2561.method_43469(
                "minigamesarcade.air_hockey." + key, args).getString();
    }

    /** The scoreboard shown while seated at a table. */
    private static void hud(GuiGraphicsExtractor g, class_9779 delta) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || seatPos == null || seatSide < 0) return;
        if (!(mc.field_1687.method_8321(seatPos) instanceof AirHockeyBlockEntity be)) return;
        long now = System.currentTimeMillis();
        // World ticks remaining in the current phase. This goes negative once the phase end has
        // passed.
        long ticksLeft = be.phaseEnd() - mc.field_1687.method_8510();
        class_327 font = mc.field_1772;
        int w = 180, h = 30, x0 = (g.guiWidth() - w) / 2, y0 = g.guiHeight() - 59 - h - 10;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        int mine = seatSide == 0 ? AirHockeyRenderer.RED : AirHockeyRenderer.BLUE;
        g.outline(x0, y0, w, h, mine);
        String a = shorten(font, be.name(0), 62), b = shorten(font, be.name(1), 62);
        g.text(font, a, x0 + 5, y0 + 4, AirHockeyRenderer.RED, true);
        g.text(font, b, x0 + w - 5 - font.method_1727(b), y0 + 4, AirHockeyRenderer.BLUE, true);
        String sc = be.score(0) + " : " + be.score(1);
        // Toggles every 120 ms while a goal is being shown.
        boolean goalFlash = be.phase() == 4 && now / 120 % 2 == 0;
        g.centeredText(font, sc, x0 + w / 2, y0 + 4, goalFlash ? 0xFFFFFFFF : 0xFFFFD54F);
        String line;
        int color = 0xFF8A93A8;
        switch (be.phase()) {
            case 1 -> { line = tr("hud_waiting",
                    Math.max(0, (ticksLeft + 19) / 20), tr("difficulty." + be.difficulty()));
                color = 0xFF3EF0FF; }
            case 2 -> { line = tr("hud_ready"); color = 0xFFFFD54F; }
            case 4 -> {
                // Goal line in the scoring side's colour.
                line = tr("board_goal");
                color = be.goalSide() == 0 ? AirHockeyRenderer.RED : AirHockeyRenderer.BLUE; }
            default -> line = be.suddenDeath() ? tr("board_sudden") : tr("hud_hint");
        }
        g.centeredText(font, line, x0 + w / 2, y0 + 17, color);
        // Large pulsing countdown in the middle of the screen.
        if (be.phase() == 2 && ticksLeft > 0) {
            String n = String.valueOf((ticksLeft + 19) / 20);
            // ticksLeft % 20 runs from 0 to 19, so the scale stays between 2.53 and 3.1. For
            // example, 30 ticks gives 2.8.
            float pulse = 2.5f + 0.6f * (1f - ticksLeft % 20 / 20f);
            ArcadeFrame.scaledText(g, font, n,
                    g.guiWidth() / 2f, g.guiHeight() / 2f - 40, pulse, 0xFFFFD54F, true);
        } else if (be.phase() == 4) {
            ArcadeFrame.scaledText(g, font, tr("board_goal"), g.guiWidth() / 2f, g.guiHeight() / 2f - 40, 2.4f,
                    be.goalSide() == 0 ? AirHockeyRenderer.RED : AirHockeyRenderer.BLUE, true);
        }
        // Hint above the scoreboard for the whole wait.
        if (be.phase() == 1) {
            ArcadeFrame.scaledText(g, font, tr("hud_waiting_hint"),
                    g.guiWidth() / 2f, y0 - 11, 0.75f, 0xFFE6ECFF, false);
        }
    }

    private static String shorten(class_327 font, String s, int maxW) {
        if (font.method_1727(s) <= maxW) return s;
        // The width of ".." is reserved first, so the result including the dots still fits in
        // maxW.
        return font.method_27523(s, maxW - font.method_1727("..")) + "..";
    }

    static int winScore() {
        return 7;
    }

}
