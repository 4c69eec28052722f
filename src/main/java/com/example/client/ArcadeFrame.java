package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.GuiGraphicsExtractor;

import java.awt.Color;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;

/**
 * Shared fancy rendering for arcade cabinet screens: cabinet frame, CRT overlay,
 * prize board, wallet, coin slot and high-score table.
 */
@Environment(EnvType.CLIENT)
public final class ArcadeFrame {
    private ArcadeFrame() {
    }

    // ---- palette ----------------------------------------------------------

    public static final int BODY = 0xFF22103C;
    public static final int BODY_DARK = 0xFF120722;
    public static final int NEON_PINK = 0xFFFF3EC8;
    public static final int NEON_CYAN = 0xFF3EF0FF;
    public static final int NEON_GREEN = 0xFF39FF6A;
    public static final int EMERALD = 0xFF2EE87A;
    public static final int AMBER = 0xFFFFB74D;
    public static final int BEZEL = 0xFF07070D;
    public static final int SCREEN = 0xFF030806;
    public static final int TEXT_DIM = 0xFF8A93A8;
    public static final int TEXT = 0xFFE6ECFF;
    public static final int GOLD = 0xFFFFD54F;
    public static final int SILVER = 0xFFCFD8DC;
    public static final int BRONZE = 0xFFE0915A;
    public static final int RED = 0xFFFF5252;

    public static final int MARQUEE_H = 22;
    public static final int SIDE = 8;

    public static long now() {
        // This is a monotonic millisecond clock, not wall time. Callers only use it modulo a
        // period to drive animation phases.
        return System.nanoTime() / 1_000_000L;
    }

    public static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 so a larger value cannot shift into the sign bit, and rgb's
        // own alpha is dropped. For example, withAlpha(NEON_PINK, 0x30) gives 0x30FF3EC8.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    public static int lerpColor(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Shifts bind tighter than &, and >>> keeps the alpha positive. Because t is clamped,
        // every channel stays within 0..255, so the packing below needs no masks.
        int aa = a >>> 24 & 0xFF, ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF, br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        // Each channel is interpolated on its own and truncated by the int cast. For example,
        // lerpColor(NEON_PINK, NEON_CYAN, 0.5f) gives 0xFF9E97E3.
        int al = (int) (aa + (ba - aa) * t);
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }

    /** Opaque ARGB from hue/sat/val. */
    public static int hsv(float h, float s, float v) {
        // Hue values outside 0..1 wrap because HSBtoRGB uses only the fraction of h, so offsets
        // added to the hue are harmless. The OR forces full alpha.
        return 0xFF000000 | Color.HSBtoRGB(h, s, v);
    }

    /** Slow full-spectrum cycle. */
    public static int rainbow(long nowMs, float offset) {
        // One full hue cycle takes 3000 ms. An offset of 0.4 runs 1200 ms ahead of offset 0.
        return hsv((nowMs % 3000L) / 3000f + offset, 0.60f, 1f);
    }

    // ---- primitives -------------------------------------------------------

    /** Filled disc (alpha respected). */
    public static void disc(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        if (r <= 0.5f) {
            // Radii of 0.5 or less draw a single pixel instead of running the row loop.
            g.fill(Math.round(cx - 0.5f), Math.round(cy - 0.5f), Math.round(cx + 0.5f), Math.round(cy + 0.5f), color);
            return;
        }
        // Bigger discs get 2px rows to halve the fill calls.
        int step = r > 10f ? 2 : 1;
        int top = Math.round(cy - r);
        int bottom = Math.round(cy + r);
        for (int y = top; y < bottom; y += step) {
            // Each row is sampled at its vertical middle, so 2px rows take the width at their
            // centre line.
            float dy = y + step * 0.5f - cy;
            float span = (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
            if (span <= 0f) {
                continue;
            }
            // Math.min keeps the last 2px row from extending past the rounded bottom edge.
            g.fill(Math.round(cx - span), y, Math.round(cx + span), Math.min(bottom, y + step), color);
        }
    }

    /** Text with a soft 4-direction glow. */
    public static void glowText(GuiGraphicsExtractor g, class_327 font, String s, int x, int y, int color, int glowAlpha) {
        int glow = withAlpha(color, glowAlpha);
        g.text(font, s, x - 1, y, glow, false);
        g.text(font, s, x + 1, y, glow, false);
        g.text(font, s, x, y - 1, glow, false);
        g.text(font, s, x, y + 1, glow, false);
        // The main copy is drawn last with a shadow, so it sits above the four shadowless glow
        // copies.
        g.text(font, s, x, y, color, true);
    }

    /** Centered text with soft glow. */
    public static void glowTextCentered(GuiGraphicsExtractor g, class_327 font, String s, int cx, int y, int color, int glowAlpha) {
        glowText(g, font, s, cx - font.method_1727(s) / 2, y, color, glowAlpha);
    }

    /** Text scaled around a center point. */
    public static void scaledText(GuiGraphicsExtractor g, class_327 font, String s, float cx, float y, float scale, int color, boolean glow) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        // Centering is computed before scaling, so the offset is in unscaled units and the text
        // stays centered on cx at any scale.
        int x = -font.method_1727(s) / 2;
        if (glow) {
            // Glow alpha is a third of the color's alpha, so an opaque color glows at 85 (0x55).
            glowText(g, font, s, x, 0, color, Math.min(96, (color >>> 24) / 3));
        } else {
            g.text(font, s, x, 0, color, true);
        }
        g.pose().popMatrix();
    }

    private static class_1799 tokenStack;
    private static class_1799 prizeStack;

    /** The play-cost item icon. */
    public static void playIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        // The stack is cached across frames and rebuilt only when method_31574 rejects the current
        // playItem(), so a changed play item appears on the next draw.
        if (tokenStack == null || !tokenStack.method_31574(ArcadeEconomy.playItem())) {
            tokenStack = new class_1799(ArcadeEconomy.playItem());
        }
        itemIcon(g, tokenStack, x, y, size);
    }

    /** The prize currency item icon. */
    public static void prizeIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        if (prizeStack == null || !prizeStack.method_31574(ArcadeEconomy.prizeItem())) {
            prizeStack = new class_1799(ArcadeEconomy.prizeItem());
        }
        itemIcon(g, prizeStack, x, y, size);
    }

    /** Alias for the play token icon. */
    public static void emeraldIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        playIcon(g, x, y, size);
    }

    public static void itemIcon(GuiGraphicsExtractor g, class_1799 stack, float x, float y, float size) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Scales the native 16px item to the requested size. For example, size 10 draws at 0.625.
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    // ---- cabinet ----------------------------------------------------------

    /**
     * Draws a full arcade cabinet around the screen that occupies
     * ({@code sx0,sy0}-{@code sx1,sy1}): animated neon bezel, neon marquee
     * banner with bulb chase lights, screen mask, and a panel under it.
     */
    public static void drawCabinet(GuiGraphicsExtractor g, class_327 font, int sx0, int sy0, int sx1, int sy1, String marqueeText, int doorHeight) {
        long t = now();
        int x0 = sx0 - SIDE;
        int x1 = sx1 + SIDE;
        // The frame reserves MARQUEE_H + 6 px above the screen and doorHeight + 6 px below it.
        int y0 = sy0 - MARQUEE_H - 6;
        int y1 = sy1 + doorHeight + 6;

        // pulse runs from 0 to 1 with a period of about 2.64 s (2π × 420 ms).
        float pulse = 0.5f + 0.5f * (float) Math.sin(t / 420.0);

        // Soft drop shadow behind body.
        g.fill(x0 + 4, y0 + 4, x1 + 4, y1 + 4, 0x70000000);
        // Body + subtle vertical gradient.
        g.fillGradient(x0, y0, x1, y1, BODY, BODY_DARK);

        // Heavy colored outer glow: side light-tubes that breathe pink/cyan,
        // plus three concentric outline halos.
        int glowA = lerpColor(NEON_PINK, NEON_CYAN, pulse);
        // The right tube uses the reversed blend, so the two sides always show opposite colors.
        int glowB = lerpColor(NEON_CYAN, NEON_PINK, pulse);
        g.fill(x0 + 2, y0 + 6, x0 + 3, y1 - 6, withAlpha(glowA, 0xD0));
        g.fill(x1 - 3, y0 + 6, x1 - 2, y1 - 6, withAlpha(glowB, 0xD0));
        g.fill(x0 + 1, y0 + 6, x0 + 4, y1 - 6, withAlpha(glowA, 0x30));
        g.fill(x1 - 4, y0 + 6, x1 - 1, y1 - 6, withAlpha(glowB, 0x30));
        // outline takes x, y, width and height, unlike fill's corner pair. Alpha divided by i
        // makes the outer halos fainter: at full pulse, i=1 gives 50 and i=3 gives 16.
        for (int i = 3; i >= 1; i--) {
            g.outline(x0 - i, y0 - i, x1 - x0 + 2 * i, y1 - y0 + 2 * i, withAlpha(NEON_PINK, (int) ((20 + 30 * pulse) / i)));
        }
        g.outline(x0, y0, x1 - x0, y1 - y0, NEON_PINK);
        g.outline(x0 + 1, y0 + 1, x1 - x0 - 2, y1 - y0 - 2, 0x803EF0FF);

        // ---- Marquee banner ----
        int mb0 = y0 + 3;
        // The banner runs from y0 + 3 down to 5 px above the screen. With MARQUEE_H = 22 that
        // makes it 20 px tall.
        int mb1 = sy0 - 5;
        g.fillGradient(sx0 - 2, mb0, sx1 + 2, mb1, 0xFFC0168A, 0xFF5A0C96);
        // A highlight on the top half only gives the banner a glossy look.
        g.fillGradient(sx0 - 2, mb0, sx1 + 2, mb0 + (mb1 - mb0) / 2, 0x40FFFFFF, 0x00FFFFFF);
        g.outline(sx0 - 3, mb0 - 1, sx1 - sx0 + 6, mb1 - mb0 + 2, 0xFF2A0A3A);

        // Chasing bulbs top & bottom.
        chaseLights(g, sx0 - 2, mb0, sx1 + 2, mb1, t);

        neonTitle(g, font, marqueeText, (sx0 + sx1) / 2f, (mb0 + mb1) / 2f, 1.35f, t);

        // ---- Screen bezel + screen ----
        g.fill(sx0 - 4, sy0 - 4, sx1 + 4, sy1 + 4, BEZEL);
        g.outline(sx0 - 5, sy0 - 5, sx1 - sx0 + 10, sy1 - sy0 + 10, 0xFF3A2A55);
        // Pulsing green phosphor edge.
        g.outline(sx0 - 1, sy0 - 1, sx1 - sx0 + 2, sy1 - sy0 + 2, withAlpha(NEON_GREEN, (int) (0x30 + 0x20 * pulse)));
        // The screen is filled after the bezel so the bezel shows only as a 4px border.
        g.fill(sx0, sy0, sx1, sy1, SCREEN);

        // ---- Panel under the screen ----
        int d0 = sy1 + 6;
        // The panel ends 4 px above the cabinet's bottom edge y1.
        int d1 = sy1 + doorHeight + 2;
        g.fillGradient(sx0 - 2, d0, sx1 + 2, d1, 0xFF1C1C2A, 0xFF0E0E16);
        g.fill(sx0 - 2, d0, sx1 + 2, d0 + 1, 0x30FFFFFF);
        g.outline(sx0 - 2, d0, sx1 - sx0 + 4, d1 - d0, 0xFF3A3A50);
    }

    /** Neon title with a rainbow gradient across the letters, a slow hue drift,
     *  a gentle per-letter bob and a rare flicker. */
    public static void neonTitle(GuiGraphicsExtractor g, class_327 font, String text, float cx, float cy, float scale, long t) {
        // Rare flicker.
        boolean flicker = (t % 5200L) < 90 || ((t % 5200L) > 160 && (t % 5200L) < 210);
        // Scale drawn around the center so it stays centered.
        g.pose().pushMatrix();
        // The text is raised by 4 scaled pixels before scaling so the label stays centered around
        // cy.
        g.pose().translate(cx, cy - 4f * scale);
        g.pose().scale(scale, scale);
        int x = -font.method_1727(text) / 2;
        float phase = (t % 4000L) / 4000f;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            int color = Color.HSBtoRGB(phase + i * 0.06f, 0.55f, flicker ? 0.45f : 1f) | 0xFF000000;
            // The 0.6 amplitude is rounded, so a letter only moves by 1 px while |sin| is at least
            // about 0.83.
            int bob = (int) Math.round(Math.sin(t / 260.0 + i * 0.55) * 0.6);
            glowText(g, font, ch, x, bob, color, flicker ? 0x10 : 0x50);
            // Letters are drawn one at a time so each gets its own hue and bob. The x position
            // advances by each letter's own method_1727 value.
            x += font.method_1727(ch);
        }
        g.pose().popMatrix();
    }

    private static void chaseLights(GuiGraphicsExtractor g, int left, int top, int right, int bottom, long t) {
        int spacing = 6;
        // A 3-step chase that walks along the strip.
        int phase = (int) ((t / 110) % 3);
        int i = 0;
        for (int x = left + 2; x < right - 2; x += spacing) {
            boolean lit = (i++ % 3) == phase;
            int color = lit ? 0xFFFFF59D : 0xFF7A4A10;
            if (lit) {
                // Bulb glow halo.
                g.fill(x - 1, top, x + 3, top + 4, 0x40FFF59D);
                g.fill(x - 1, bottom - 4, x + 3, bottom, 0x40FFF59D);
            }
            g.fill(x, top + 1, x + 2, top + 3, color);
            g.fill(x, bottom - 3, x + 2, bottom - 1, color);
        }
    }

    /** Paints a CRT overlay over what is already drawn inside the screen
     *  {@code (sx0,sy0)-(sx1,sy1)} — call it after the game content: scanlines,
     *  a slow phosphor sweep band, a glass highlight and a dark edge vignette. */
    public static void drawCrt(GuiGraphicsExtractor g, int sx0, int sy0, int sx1, int sy1) {
        long t = now();
        int w = sx1 - sx0;
        int h = sy1 - sy0;

        g.nextStratum();

        // CRT scanlines — a faint horizontal-hatch wash.
        for (int y = sy0; y < sy1; y += 2) {
            g.fill(sx0, y, sx1, y + 1, 0x22000000);
        }

        // Phosphor sweep — one slow bright band moving down the screen.
        float sweep = (t % 5600L) / 5600f;
        // The 10px band starts 12 px above the screen and travels h + 24 px, so it enters and
        // leaves fully off-screen. The clamps below clip it to the screen, and one pass takes 5.6
        // s.
        int sb = sy0 - 12 + (int) (sweep * (h + 24));
        int b0 = Math.max(sy0, sb);
        int b1 = Math.min(sy1, sb + 10);
        if (b1 > b0) {
            g.fillGradient(sx0, b0, sx1, b1, 0x00FFFFFF, 0x0EFFFFFF);
        }

        // Glass highlight across the top of the screen.
        g.fillGradient(sx0, sy0, sx1, sy0 + h / 3, 0x12FFFFFF, 0x00FFFFFF);
        g.fill(sx0 + 3, sy0 + 2, sx0 + w / 3, sy0 + 3, 0x10FFFFFF);

        // Vignette rings — darkness gathers at the edges.
        for (int i = 0; i < 8; i++) {
            // Alpha falls off quadratically: ring 0 is 0x78, ring 4 is 30 and ring 7 is 1.
            float f = 1f - i / 8f;
            g.outline(sx0 + i, sy0 + i, w - 2 * i, h - 2 * i, withAlpha(0x000000, (int) (0x78 * f * f)));
        }
        // Darkened corners.
        int c = Math.min(10, Math.min(w, h) / 6);
        for (int i = 0; i < c; i++) {
            int a = (int) (0x3C * (1f - i / (float) c));
            // Each row is one pixel shorter, which darkens a triangular corner.
            int len = c - i;
            g.fill(sx0 + i, sy0 + i, sx0 + i + len, sy0 + i + 1, withAlpha(0, a));
            g.fill(sx1 - i - len, sy0 + i, sx1 - i, sy0 + i + 1, withAlpha(0, a));
            g.fill(sx0 + i, sy1 - i - 1, sx0 + i + len, sy1 - i, withAlpha(0, a));
            g.fill(sx1 - i - len, sy1 - i - 1, sx1 - i, sy1 - i, withAlpha(0, a));
        }
    }

    // ---- coin slot --------------------------------------------------------

    /**
     * Draws a coin slot with a glowing opening and a blinking label, above the
     * slot or, in compact mode, beside it.
     */
    public static void drawCoinSlot(GuiGraphicsExtractor g, class_327 font, int cx, int y, boolean enabled, boolean unlimited, boolean compact) {
        // Falls back to a spend of 1.
        drawCoinSlot(g, font, cx, y, enabled, unlimited, compact, 1);
    }

    /** @param spend the cost shown in the slot label. */
    public static void drawCoinSlot(GuiGraphicsExtractor g, class_327 font, int cx, int y, boolean enabled, boolean unlimited, boolean compact, int spend) {
        long t = now();
        // Toggles every 500 ms.
        boolean blink = (t / 500L) % 2 == 0;
        int color = enabled ? NEON_GREEN : AMBER;
        String label = unlimited
                ? class_2561.method_43471("minigamesarcade.coin.free_short").getString()
                : class_2561.method_43469(enabled ? "minigamesarcade.coin.slot" : "minigamesarcade.coin.insert_short", spend).getString();
        // Non-compact mode reserves 10 px above the slot for the label.
        int slotY = compact ? y : y + 10;

        // Blinking "INSERT COIN" above the slot (inline mode has the label beside instead).
        if (!compact && (blink || !enabled)) {
            glowTextCentered(g, font, label, cx, y, unlimited ? rainbow(t, 0f) : color, 0x50);
        }

        // Slot body.
        int sw = 30;
        int sh = 10;
        g.fillGradient(cx - sw / 2, slotY, cx + sw / 2, slotY + sh, 0xFF4A4A5C, 0xFF24242E);
        g.outline(cx - sw / 2, slotY, sw, sh, 0xFF707088);
        int ga = blink ? 0xC0 : 0x60;
        g.fill(cx - 9, slotY + 3, cx + 9, slotY + sh - 3, withAlpha(color, ga / 2));
        g.fill(cx - 8, slotY + 4, cx + 8, slotY + sh - 4, 0xFF050505);
        g.fill(cx - 8, slotY + 4, cx + 8, slotY + 5, withAlpha(color, ga));

        if (compact && (blink || !enabled)) {
            g.text(font, label, cx + sw / 2 + 4, slotY + 1, unlimited ? rainbow(t, 0f) : color, true);
        }
    }

    // ---- prize board ------------------------------------------------------

    /**
     * Neon marquee sign: every prize tier on the game's ladder with its ticket
     * count. Reached tiers are lit, the current one pulses and the jackpot rung
     * gets a rainbow glow. Chase lights run along the top and bottom edges.
     * Returns the board height.
     */
    public static int drawPrizeBoard(GuiGraphicsExtractor g, class_327 font, int x, int y, int w, int score, boolean unlimited) {
        // Uses the SNAKE ladder.
        return drawPrizeBoard(g, font, ArcadeGame.SNAKE, x, y, w, score, unlimited);
    }

    /** Game-aware variant: rows and jackpot emphasis come from the game's ladder. */
    public static int drawPrizeBoard(GuiGraphicsExtractor g, class_327 font, ArcadeGame game, int x, int y, int w, int score, boolean unlimited) {
        long t = now();
        List<ArcadeEconomy.Tier> tiers = game.tiers();
        int rowH = 12;
        // The height is an 18px header plus 12 px per tier plus a 16px footer. For example, 5
        // tiers give 94.
        int h = 18 + tiers.size() * rowH + 16;
        float pulse = 0.5f + 0.5f * (float) Math.sin(t / 300.0);

        // Outer drop shadow + body + neon gold border.
        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x70000000);
        g.fillGradient(x, y, x + w, y + h, 0xF0180A2C, 0xF00A0514);
        for (int i = 2; i >= 1; i--) {
            g.outline(x - i, y - i, w + 2 * i, h + 2 * i, withAlpha(GOLD, (int) ((25 + 25 * pulse) / i)));
        }
        g.outline(x, y, w, h, GOLD);

        // Marquee chase lights along the top and bottom edges, inside the border.
        int phase = (int) ((t / 120) % 4);
        int k = 0;
        for (int bx = x + 3; bx < x + w - 3; bx += 5) {
            boolean lit = (k++ % 4) == phase;
            int c = lit ? 0xFFFFF59D : 0xFF6A4A10;
            g.fill(bx, y + 2, bx + 2, y + 3, c);
            g.fill(bx, y + h - 3, bx + 2, y + h - 2, c);
        }

        glowTextCentered(g, font, "PRIZE BOARD", x + w / 2, y + 6, GOLD, 0x40);

        // Tier rows, highest first. Reached rungs glow green; the next rung to
        // chase gets a pulsing amber outline.
        int reached = score >= 0 ? game.tierIndex(score) : -1;
        ArcadeEconomy.Tier next = score >= 0 ? game.nextTier(score) : null;
        int ry = y + 18;
        // Indices at or below tierIndex count as reached, so the list is ascending. Walking it
        // backwards puts the highest rung on top.
        for (int i = tiers.size() - 1; i >= 0; i--) {
            ArcadeEconomy.Tier tier = tiers.get(i);
            boolean jackpot = game.isJackpot(i);
            boolean got = score >= 0 && i <= reached;
            // This is an identity comparison, so nextTier must return the same instance held in
            // tiers().
            boolean isNext = next != null && next == tier;
            if (got) {
                // Only the current rung pulses, while lower reached rungs get a flat 0x20 wash.
                g.fill(x + 2, ry - 1, x + w - 2, ry + rowH - 2, withAlpha(EMERALD, i == reached ? (int) (0x30 + 0x30 * pulse) : 0x20));
            } else if (isNext) {
                g.outline(x + 2, ry - 1, w - 4, rowH - 1, withAlpha(AMBER, (int) (0x50 + 0x70 * pulse)));
            }
            int color = jackpot ? rainbow(t, 0f) : (got ? NEON_GREEN : TEXT);
            String scoreText = tier.minScore() + "+";
            g.text(font, scoreText, x + 5, ry + 1, color, true);
            if (jackpot) {
                g.pose().pushMatrix();
                g.pose().translate(x + 7 + font.method_1727(scoreText), ry + 2.5f);
                g.pose().scale(0.6f, 0.6f);
                g.text(font, "JACKPOT", 0, 0, rainbow(t, 0.4f), true);
                g.pose().popMatrix();
            }
            String amount = String.valueOf(tier.tickets());
            int iconX = x + w - 14;
            // The amount is right-aligned so it ends 1 px left of the icon, which sits 14 px
            // inside the right edge.
            g.text(font, amount, iconX - 1 - font.method_1727(amount), ry + 1, got ? GOLD : 0xFFB0F0C8, true);
            prizeIcon(g, iconX, ry, 10);
            ry += rowH;
        }

        // Footer: cost line.
        g.fill(x + 4, ry, x + w - 4, ry + 1, 0x40FFD54F);
        String foot = unlimited ? "FREE PLAY" : "1 PLAY = " + game.cost();
        // 11 px are reserved for the 10px play icon plus a 1px gap, so text and icon are centered
        // together.
        int fw = font.method_1727(foot) + (unlimited ? 0 : 11);
        int fx = x + w / 2 - fw / 2;
        g.text(font, foot, fx, ry + 4, unlimited ? rainbow(t, 0.2f) : TEXT_DIM, true);
        if (!unlimited) {
            playIcon(g, fx + font.method_1727(foot) + 1, ry + 3, 10);
        }
        return h;
    }

    // ---- prize wallet -----------------------------------------------------

    /**
     * Player coin wallet: the play token icon with the wallet count, or —
     * in unlimited mode — a rainbow "FREE PLAY" ribbon.
     */
    public static void drawWallet(GuiGraphicsExtractor g, class_327 font, int x, int y, int w, int balance, boolean unlimited) {
        long t = now();
        int h = 20;
        // Panel with an emerald-lit border.
        g.fillGradient(x, y, x + w, y + h, 0xF0102018, 0xF0060C08);
        g.outline(x, y, w, h, withAlpha(EMERALD, 0xC0));

        // The icon bobs within ±1 px.
        float bob = (float) Math.sin(t / 300.0) * 1f;
        emeraldIcon(g, x + 3, y + 2 + bob, 16);
        if (unlimited) {
            g.text(font, "FREE PLAY", x + 22, y + 6, rainbow(t, 0f), true);
        } else {
            String s = "x " + balance;
            // A zero or negative balance shows in amber.
            glowText(g, font, s, x + 22, y + 6, balance > 0 ? NEON_GREEN : AMBER, 0x40);
        }
    }

    // ---- high scores ------------------------------------------------------

    /** High-score list: medal discs for the top three, the leader's color
     *  shimmers and the row at {@code highlightRank} blinks cyan. */
    public static void drawScoreTable(GuiGraphicsExtractor g, class_327 font, List<ScoreEntry> scores, int cx, int y, int highlightRank) {
        if (scores.isEmpty()) {
            g.centeredText(font, class_2561.method_43471("minigamesarcade.scores.empty").getString(), cx, y, TEXT_DIM);
            return;
        }
        long t = now();
        boolean blink = (t / 300L) % 2 == 0;
        for (int i = 0; i < scores.size(); i++) {
            ScoreEntry e = scores.get(i);
            // 0 means no medal. No palette medal color is 0 because all carry full alpha.
            int medal = i == 0 ? GOLD : i == 1 ? SILVER : i == 2 ? BRONZE : 0;
            int color = medal != 0 ? medal : TEXT;
            if (i == 0) {
                // The leader's medal color is replaced by a gold shimmer.
                color = lerpColor(GOLD, 0xFFFFF8E1, 0.5f + 0.5f * (float) Math.sin(t / 250.0));
            }
            // highlightRank is a 0-based list index, so -1 highlights nothing. While lit, the
            // blink overrides the leader shimmer.
            if (i == highlightRank) {
                g.fill(cx - 72, y - 1, cx + 72, y + 9, withAlpha(NEON_CYAN, blink ? 0x40 : 0x18));
                if (blink) {
                    color = NEON_CYAN;
                }
            }
            if (medal != 0) {
                // Medal disc with shadow, highlight and a small rank number.
                disc(g, cx - 64, y + 3.5f, 4.5f, withAlpha(0, 0x80));
                disc(g, cx - 64, y + 3.5f, 4f, medal);
                disc(g, cx - 65, y + 2.5f, 1.5f, 0x80FFFFFF);
                g.pose().pushMatrix();
                g.pose().translate(cx - 64, y + 1.5f);
                g.pose().scale(0.6f, 0.6f);
                String n = String.valueOf(i + 1);
                g.text(font, n, -font.method_1727(n) / 2, 0, 0xFF2A1A00, false);
                g.pose().popMatrix();
            } else {
                String rank = (i + 1) + ".";
                g.text(font, rank, cx - 64 - font.method_1727(rank) / 2, y, TEXT_DIM, true);
            }
            // Names are cut to 16 characters to fit between the rank marker and the right-aligned
            // score.
            String name = e.name().length() > 16 ? e.name().substring(0, 16) : e.name();
            String score = String.valueOf(e.score());
            g.text(font, name, cx - 54, y, color, true);
            g.text(font, score, cx + 70 - font.method_1727(score), y, color, true);
            // Rows are 10 px apart, and list order is taken as rank order.
            y += 10;
        }
    }
}
