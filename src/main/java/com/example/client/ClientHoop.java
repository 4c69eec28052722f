/*
 * Tracks the local player's basketball hoop game on the client from two server packet types and
 * draws it on the HUD. The state handler records the hoop position, whether a game is running and
 * the score. When a game stops it captures the final stats. The effect handler updates flashes and
 * score popups on the hoop's block entity and sets the large result text for the player's own
 * hoop. Both handlers are queued onto the client thread. The HUD callback then reads these static
 * fields each frame to draw either a live panel or a five-second end summary.
 */
package com.example.client;

import com.example.ModItems;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.HoopNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;

/** Client handling for the basketball hoop's HUD, swish popups and the local result text. */
@Environment(EnvType.CLIENT)
public final class ClientHoop {

    /** The hoop from the last server state update, or null. */
    private static @Nullable class_2338 machine;
    /**
     * True while the last state packet reported a running game; the true-to-false edge in onState
     * is what triggers the end summary.
     */
    private static boolean active;
    private static int score;

    /**
     * Wall-clock millis when the result text was last set; 0 means none, and hud shows the burst
     * for 1200 ms after it.
     */
    private static long resultMs;
    private static String resultText = "";
    private static int resultColor;

    /**
     * Wall-clock millis of the last game end; 0 hides the summary, which hud otherwise shows for
     * 5000 ms.
     */
    private static long endShownMs;
    private static int endScore;
    private static int endTickets;
    /**
     * Starts at -1; hud shows the high-score banner only when the rank is exactly 0.
     */
    private static int endRank = -1;
    private static int endBaskets;
    private static int endThrows;

    private ClientHoop() {}

    /**
     * Returns null between games even though the last hoop position is still kept.
     */
    public static @Nullable class_2338 playingAt() {
        return active ? machine : null;
    }

    /**
     * Zeroing both timestamps hides the summary and the result burst; score and the captured end
     * stats are left as they were.
     */
    public static void reset() {
        active = false;
        machine = null;
        endShownMs = 0L;
        resultMs = 0L;
    }

    public static void register() {
        // execute queues each handler onto the client thread, so the static fields are only
        // written there.
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.StatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.FxPayload.TYPE,
                (payload, context) -> context.client().execute(() -> onFx(payload)));
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(graphics);
            hud(g, delta);
            // Called once per frame, after all of hud's drawing.
            g.flushFills();
        });
    }

    private static String tr(String key, Object... args) {
        // Prefixes the key with the hoop namespace and resolves the translation, with arguments,
        // to a plain string.
        return class_2561.method_43469("minigamesarcade.hoop." + key, args).getString();
    }

    private static void onState(HoopNetworking.StatePayload p) {
        // The previous value is kept so a game ending can be detected as a falling edge.
        boolean was = active;
        machine = p.pos();
        active = p.active();
        score = p.score();
        // Only the running-to-stopped transition restarts the 5 s summary, so repeated inactive
        // updates don't extend it.
        if (was && !active) {
            endShownMs = System.currentTimeMillis();
            endScore = p.score();
            endTickets = p.tickets();
            endRank = p.rank();
            endBaskets = p.baskets();
            endThrows = p.throwsMade();
        }
    }

    private static void onFx(HoopNetworking.FxPayload p) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // Only an effect at the tracked hoop during a running game counts as the player's own.
        boolean mine = p.pos().equals(machine) && active;

        // Fx kinds: 0 swish, 1 basket, 4 board moving, 5 buzzer, 6 game end, 7 on fire.
        String text = "";
        // Kind 6 and any unlisted kind leave the text empty and flash at 0, so they set no flash.
        int color = 0xFFFFFFFF;
        long flash = 0L;
        switch (p.kind()) {
            case 0 -> { text = tr("swish"); color = 0xFFFFD54F; flash = 1400L; }
            case 1 -> { text = tr("basket"); color = 0xFF39FF6A; flash = 900L; }
            case 4 -> { text = tr("board_moving", 2); color = 0xFFFF3EC8; flash = 1600L; }
            case 5 -> { text = tr("board_buzzer"); color = 0xFFFF5252; flash = 1500L; }
            case 7 -> { text = tr("board_on_fire"); color = 0xFFFF8A1A; flash = 1800L; }
            default -> { }
        }

        // Runs only when the block entity at the effect position is loaded and is a hoop machine.
        if (mc.field_1687.method_8321(p.pos()) instanceof HoopMachineBlockEntity be) {
            if (p.kind() == 6) {
                // Game end only arms the end display and leaves any current flash unchanged.
                be.endUntilMs = now + 5000L; // end-of-game display for 5s
            } else if (flash > 0L) {
                be.flashUntilMs = now + flash;
                be.flashColor = color;
                be.flashText = text;
            }
            if (p.kind() == 0 || p.kind() == 1) {
                be.swishMs = now;
                be.popups.add(new HoopMachineBlockEntity.Popup("+" + p.points(), color, now));
                // Keeps at most 6 popups by dropping the oldest one, at index 0.
                if (be.popups.size() > 6) be.popups.remove(0);
            }
        }

        // Only the local player's own hoop makes the big on-screen result text.
        if (mine && (p.kind() == 0 || p.kind() == 1)) {
            // For example, a swish worth 3 points produces the swish text followed by "  +3".
            resultMs = now;
            resultText = text + "  +" + p.points();
            resultColor = color;
        } else if (mine && (p.kind() == 4
                || p.kind() == 7)) {
            resultMs = now;
            resultText = text;
            resultColor = color;
        }
    }

    /** Charge 0..1 of the held arcade ball, or -1 when it is not being charged. */
    private static float charge(class_310 mc) {
        // Requires an active use with the arcade basketball; 24 use ticks is full charge, so 12
        // ticks gives 0.5.
        if (mc.field_1724 != null && mc.field_1724.method_6115()
                && mc.field_1724.method_6030().method_31574(ModItems.ARCADE_BASKETBALL)) {
            return Math.min(1f, mc.field_1724.method_6048() / 24f);
        }
        return -1f;
    }

    private static void hud(GuiGraphicsExtractor g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        long now = System.currentTimeMillis();
        class_327 font = mc.field_1772;
        // True only while no game runs and less than 5 s have passed since the last recorded end.
        boolean showEnd = !active && endShownMs > 0L && now - endShownMs < 5000L;
        if (!active && !showEnd) return;

        int w = 170;
        int h = 30;
        int x0 = (g.guiWidth() - w) / 2;
        // Places the panel 99 px above the bottom edge; a GUI height of 240 gives y0 = 141.
        int y0 = g.guiHeight() - 59 - h - 10;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, ArcadeFrame.withAlpha(0xFF6A1A, 255));

        g.text(font, tr("hud_title"), x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0f), true);

        if (showEnd) {
            String sc = String.valueOf(endScore);
            // Right-aligns the score 5 px inside the panel by subtracting the string's pixel
            // width.
            g.text(font,sc, x0 + w - 5 - font.method_1727(sc), y0 + 4, 0xFFFFD54F, true);
            String t = tr("hud_end", endTickets, endBaskets, endThrows);
            // Rainbow text when tickets were won, grey otherwise.
            g.centeredText(font,t, x0 + w / 2, y0 + 17, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            if (endRank == 0) {
                ArcadeFrame.scaledText(g, font, tr("high_score"), g.guiWidth() / 2f, y0 - 14, 1.0f,
                        ArcadeFrame.rainbow(now, 0.6f), true);
            }
            // Returning here also skips the clock, the charge meter and the result burst while the
            // summary is up.
            return;
        }

        // Live: score pushes up from the server; the board's countdown / streak read straight off the BE.
        int sc = score;
        long left = 0L;
        int streak = 0;
        boolean moving = false;
        if (machine != null && mc.field_1687.method_8321(machine) instanceof HoopMachineBlockEntity be) {
            // Shows whichever is higher, the server's pushed score or the block entity's own.
            sc = Math.max(sc, be.score());
            // Ticks remaining, as end time minus current world time.
            left = be.endTime() - mc.field_1687.method_8510();
            streak = be.streak();
            moving = mc.field_1687.method_8510() >= be.moveStart();
        }
        String scs = String.valueOf(sc);
        g.text(font,scs, x0 + w - 5 - font.method_1727(scs), y0 + 4, 0xFFFFD54F, true);

        // Rounds ticks up to whole seconds; 1210 ticks is 60.5 s, rounded to 61, which shows as
        // "1:01".
        int secs = (int) Math.ceil(Math.max(0L, left) / 20.0);
        String clock = left > 0L ? (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60)
                : tr("board_buzzer");
        // The last 100 ticks (5 s) blink red, switching every 250 ms.
        boolean hurry = left > 0L && left <= 100L;
        g.text(font,clock, x0 + 5, y0 + 17, hurry && now / 250L % 2L == 0L ? 0xFFFF5252 : 0xFFFFFFFF, true);

        // Priority order: a streak of 5 or more, then a moving board with time left, then the
        // hint.
        String tag = streak >= 5 ? tr("board_on_fire")
                : moving && left > 0L ? tr("board_moving", 2) : tr("hud_hint");
        int tagColor = streak >= 5 ? 0xFFFF8A1A : moving ? ArcadeFrame.rainbow(now, 0.2f) : 0xFF8A93A8;
        g.text(font,tag, x0 + w - 5 - font.method_1727(tag), y0 + 17, tagColor, false);

        // Release meter mid-windup.
        float c = charge(mc);
        if (c >= 0f) {
            int mw = 80;
            int mh = 5;
            int mx = (g.guiWidth() - mw) / 2;
            int my = g.guiHeight() / 2 + 12;
            g.fill(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 0xC0000000);
            // For example, a charge of 0.75 fills 60 of the 80 px.
            int fillW = Math.round(mw * c);
            // green → yellow → red
            int col = c < 0.5f ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFD54F, c * 2f)
                    : ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, (c - 0.5f) * 2f);
            g.fill(mx, my, mx + fillW, my + mh, col);
            g.fill(mx, my, mx + fillW, my + 1, 0x60FFFFFF); // gloss
            for (int i = 1; i < 4; i++) { // quarter ticks
                // Draws dark ticks at 20, 40 and 60 px.
                g.fill(mx + mw * i / 4, my, mx + mw * i / 4 + 1, my + mh, 0x80000000);
            }
            String pct = tr("power", Math.round(c * 100f));
            g.centeredText(font,pct, g.guiWidth() / 2, my + mh + 3, 0xFFFFFFFF);
        }

        // Big result burst: punch-in scale, then fade-out.
        long age = now - resultMs;
        if (resultMs > 0L && age < 1200L) {
            // The scale starts at 2.0 and eases to 1.6 over the first 300 ms, then stays there.
            float pulse = 1.6f + 0.4f * (float) Math.max(0, 1.0 - age / 300.0);
            // Fully opaque until 900 ms, then linear toward 0 at 1200 ms; at 1050 ms alpha is 127,
            // and it is clamped to at least 8.
            int alpha = age > 900L ? (int) (255 * (1f - (age - 900L) / 300f)) : 255;
            ArcadeFrame.scaledText(g, font, resultText, g.guiWidth() / 2f, g.guiHeight() / 2f - 40f,
                    pulse, ArcadeFrame.withAlpha(resultColor & 0xFFFFFF, Math.max(8, alpha)), true);
        }
    }
}
