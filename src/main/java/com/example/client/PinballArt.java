/*
 * Paints the pinball table's textures into ARGB int arrays on the CPU and draws them scaled back
 * to engine units. ensure must run before drawing. It paints the playfield from the table's walls,
 * slings, gates and bumpers, the ramp overlay from the ramp path, and a 224×32 sprite sheet. It
 * then hands each array to register, which copies it into a class_1011 and passes it with a fixed
 * id to method_4616. Every draw goes through blit, which does nothing while an id is null, so
 * drawing before ensure or after a failed build shows nothing. The private Canvas record holds the
 * soft-edged line, disc and triangle rasterisers the painters share.
 */
package com.example.client;

import com.example.MiniGamesArcade;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.Pixels;
import com.example.client.compat.RenderPipelines;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Pinball textures, painted once from the table's geometry: the playfield, the ramp overlay drawn above the
 * balls, and a sheet of sprites. Everything is drawn in the table's 220×415 engine units.
 */
@Environment(EnvType.CLIENT)
final class PinballArt {
    private PinballArt() {}

    /** Sprite regions {u, v, w, h} in the sheet. */
    static final int[] LAMP = {0, 0, 16, 16}, ARROW = {16, 0, 16, 16}, SHADOW = {32, 0, 16, 16},
            RING = {48, 0, 16, 16}, CREEPER = {64, 0, 16, 16}, CREEPER_HOT = {80, 0, 16, 16}, BALL = {96, 0, 16, 16},
            ORE = {128, 0, 16, 16};
    /**
     * The last 32×32 cell of the sheet, painted as a white radial falloff and coloured only
     * through the argb multiplier when glow draws it.
     */
    private static final int[] GLOW = {192, 0, 32, 32};
    /** Texture pixels per engine unit for the playfield and overlay. */
    private static final int PX = 2, FW = 220 * PX, FH = 415 * PX, SW = 224, SH = 32;

    /**
     * Set before painting starts, so a build that throws is not retried on later frames; the ids
     * then stay null and every draw skips.
     */
    private static boolean built;
    private static class_2960 playfield, overlay, sheet;

    // ── Drawing ──
    static void ensure(PinballTable table) {
        if (built) return;
        built = true;
        try {
            // Only the playfield needs the table, for its bumper positions; the overlay and the
            // sheet use static data alone.
            playfield = register("playfield", FW, FH, paintPlayfield(table));
            overlay = register("overlay", FW, FH, paintOverlay());
            sheet = register("sprites", SW, SH, paintSheet());
        } catch (Exception e) {
            MiniGamesArcade.LOGGER.warn("Pinball: could not build the table textures", e);
        }
    }

    /**
     * The texture is FW×FH pixels; scaling by 1/PX shrinks it to 220×415 engine units at the
     * origin, so the caller's pose decides where the table lands.
     */
    static void drawPlayfield(GuiGraphicsExtractor g) {
        blit(g, playfield, FW, FH, 0, 0, FW, FH, 0, 0, 1f / PX, 1f / PX, 0xFFFFFFFF);
    }

    static void drawOverlay(GuiGraphicsExtractor g, int alpha) {
        // Alpha is clamped into the tint's top byte with white colour, so only opacity changes:
        // alpha 300 draws fully opaque, -5 draws nothing.
        blit(g, overlay, FW, FH, 0, 0, FW, FH, 0, 0, 1f / PX, 1f / PX, clamp(alpha) << 24 | 0xFFFFFF);
    }

    /** A soft round glow of the colour (no alpha in rgb) centred at (x, y). */
    static void glow(GuiGraphicsExtractor g, float x, float y, float radius, int rgb, int alpha) {
        // The glow cell is 32 px, so size radius*2 gives k = radius/16; rgb's own top byte is
        // masked off so only the alpha argument sets opacity.
        sprite(g, GLOW, x, y, radius * 2, clamp(alpha) << 24 | rgb & 0xFFFFFF);
    }

    /** Draws a sheet region centred at (cx, cy), size units wide, multiplied by the tint. */
    static void sprite(GuiGraphicsExtractor g, int[] region, float cx, float cy, float size, int argb) {
        sprite(g, region, region[0], cx, cy, size, argb);
    }

    /**
     * u replaces region[0] while v, width and height come from the region, so a caller can step
     * across neighbouring cells of equal size, such as the four 16-px cells painted from u 128. k
     * is engine units per sheet pixel: BALL at size 12 gives k 0.75, a 12×12 quad starting at
     * (cx-6, cy-6).
     */
    static void sprite(GuiGraphicsExtractor g, int[] region, int u, float cx, float cy, float size, int argb) {
        float k = size / region[2];
        blit(g, sheet, SW, SH, u, region[1], region[2], region[3], cx - size / 2, cy - region[3] * k / 2, k, k, argb);
    }

    private static void blit(GuiGraphicsExtractor g, class_2960 id, int texW, int texH, int u, int v, int w, int h,
                             float x, float y, float sx, float sy, int argb) {
        if (id == null) return;
        // Translate then scale, so texture pixel (0,0) lands on (x, y) and the w×h region covers
        // w*sx by h*sy; popping restores the caller's pose.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sx, sy);
        g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, u, v, w, h, w, h, texW, texH, argb);
        g.pose().popMatrix();
    }

    private static int clamp(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }

    /**
     * Copies the row-major array (index y*w+x, at least w*h entries) into a new w×h class_1011
     * through Pixels.set, wraps it in a class_1043 and passes that with the id to method_4616.
     */
    private static class_2960 register(String name, int w, int h, int[] px) {
        class_2960 id = class_2960.method_60655("minigamesarcade", "dynamic/pinball_" + name);
        class_1011 img = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) Pixels.set(img, x, y, px[y * w + x]);
        class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
        return id;
    }

    // ── Painting (ARGB arrays) ──
    /** A canvas with its scale: shapes are given in engine units (sprites use scale 1). */
    private record Canvas(int[] px, int w, int h, float scale) {
        /**
         * Alpha-over blend of a non-premultiplied colour whose alpha is scaled by cover (capped at
         * 1); off-canvas pixels and cover ≤ 0 are skipped. Example: opaque white at cover 0.5 over
         * opaque black gives a 0.5, outA 255, each channel (255·0.5 + 0)/1 = 127.5, rounded to
         * 128, so 0xFF808080.
         */
        void blend(int x, int y, int argb, float cover) {
            if (x < 0 || y < 0 || x >= w || y >= h || cover <= 0) return;
            float a = (argb >>> 24) / 255f * Math.min(1, cover);
            int d = px[y * w + x], da = d >>> 24;
            int outA = Math.min(255, Math.round(a * 255 + da * (1 - a)));
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                // Dividing by the output alpha un-premultiplies the mix; the 1e-3 floor avoids
                // dividing by zero when both colours are fully transparent.
                float mix = ((argb >> s & 0xFF) * a + (d >> s & 0xFF) * (da / 255f) * (1 - a)) / Math.max(1e-3f, outA / 255f);
                c |= Math.min(255, Math.round(mix)) << s;
            }
            px[y * w + x] = outA << 24 | c;
        }

        /** A segment of the given half width with soft edges. */
        void line(float x0, float y0, float x1, float y1, float half, int argb) {
            // len2's floor lets a zero-length segment act as a disc. The pixel box is widened by
            // half plus one unit on every side, so the soft rim is never clipped.
            float dx = x1 - x0, dy = y1 - y0, len2 = Math.max(1e-4f, dx * dx + dy * dy);
            int ax = (int) ((Math.min(x0, x1) - half - 1) * scale), bx = (int) ((Math.max(x0, x1) + half + 1) * scale);
            int ay = (int) ((Math.min(y0, y1) - half - 1) * scale), by = (int) ((Math.max(y0, y1) + half + 1) * scale);
            for (int y = ay; y <= by; y++) {
                for (int x = ax; x <= bx; x++) {
                    float px = (x + 0.5f) / scale, py = (y + 0.5f) / scale;
                    // Clamping the projection to the segment's ends makes rounded caps.
                    float k = Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / len2));
                    float d = (float) Math.hypot(px - x0 - dx * k, py - y0 - dy * k);
                    // Coverage is 0.5 exactly on the edge and reaches 1 half a pixel inside,
                    // giving a rim about one pixel wide at any scale.
                    blend(x, y, argb, (half - d) * scale + 0.5f);
                }
            }
        }

        /**
         * A zero-length line: k is always 0, so each pixel's distance is measured from the centre.
         */
        void disc(float cx, float cy, float r, int argb) {
            line(cx, cy, cx, cy, r, argb);
        }

        /**
         * Hard-edged fill of p = {x0,y0,x1,y1,x2,y2} over its pixel box. A pixel centre is inside
         * when every edge's cross product has the opposite sign to the triangle's signed area, or
         * is zero. This makes the test work for either winding order.
         */
        void triangle(float[] p, int argb) {
            int x0 = (int) (Math.min(p[0], Math.min(p[2], p[4])) * scale), x1 = (int) (Math.max(p[0], Math.max(p[2], p[4])) * scale);
            int y0 = (int) (Math.min(p[1], Math.min(p[3], p[5])) * scale), y1 = (int) (Math.max(p[1], Math.max(p[3], p[5])) * scale);
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    float px = (x + 0.5f) / scale, py = (y + 0.5f) / scale;
                    boolean in = true;
                    for (int i = 0; i < 3 && in; i++) {
                        float ex = p[(i * 2 + 2) % 6] - p[i * 2], ey = p[(i * 2 + 3) % 6] - p[i * 2 + 1];
                        float s = (px - p[i * 2]) * ey - (py - p[i * 2 + 1]) * ex;
                        in = s * ((p[2] - p[0]) * (p[5] - p[1]) - (p[3] - p[1]) * (p[4] - p[0])) <= 0;
                    }
                    if (in) blend(x, y, argb, 1);
                }
            }
        }
    }

    /**
     * A deterministic integer hash of a position, masked to 0..255, so every build paints the same
     * grain. Callers pass coarse coordinates such as x/3, y/40 to get blocks of equal value
     * instead of per-pixel speckle.
     */
    private static int noise(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return (h ^ h >>> 16) & 0xFF;
    }

    /**
     * Adds delta to each channel, clamps to 0..255 and forces full opacity; shade(0x2E333B, -12)
     * is 0xFF22272F.
     */
    private static int shade(int rgb, int delta) {
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 0xFF) + delta));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 0xFF) + delta));
        int b = Math.max(0, Math.min(255, (rgb & 0xFF) + delta));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int[] paintPlayfield(PinballTable table) {
        int[] px = new int[FW * FH];
        Canvas c = new Canvas(px, FW, FH, PX);
        for (int y = 0; y < FH; y++) {
            for (int x = 0; x < FW; x++) {
                float ux = (x + 0.5f) / PX, uy = (y + 0.5f) / PX;
                // Matches the WALLS outline: between the side walls at 6 and 211, and either below
                // y 110 or inside the arch of radius 102.5 centred on (108.5, 110).
                boolean inside = ux > 6 && ux < 211 && (uy >= 110 || Math.hypot(ux - 108.5, uy - 110) < 102.5);
                // noise % 12 - 6 gives a grain of -6..5 for every region.
                int n = noise(x, y) % 12 - 6;
                int color;
                // Regions are tested in order: outside the table, the strip below y 391, the
                // plunger lane right of 195, then the portal and ramp pockets, whose boxes match
                // the capture zones in PinballTable.triggers, and otherwise a tiled floor.
                if (!inside) {
                    color = shade(0x2A1B12, n + (noise(x / 3, y / 40) % 10));
                } else if (uy > 391) {
                    color = shade(noise(x / 6, y / 6) % 3 == 0 ? 0x8A3A08 : 0x5A1A05, n * 2);
                } else if (ux > 195) {
                    color = shade(0x1C2026, n + (x % 6 == 0 ? -8 : 0));
                } else if (ux > 28 && ux < 48 && uy > 150 && uy < 205) {
                    color = shade(0x1A1025, n + (int) ((205 - uy) * 0.6f) + (noise(x / 4, y / 4) % 4 == 0 ? 18 : 0));
                } else if (ux > 154 && ux < 174 && uy > 150 && uy < 205) {
                    color = shade(y / 10 % 2 == 0 ? 0x4A3222 : 0x3E2A1C, n);
                } else {
                    // Tiles are 10 units with 0.6-unit seams darkened by 12, each tile offset by
                    // its own noise, and the floor darkens one step per 40 units down the table.
                    int bx = (int) ux / 10, by = (int) (uy / 10);
                    boolean seam = ux % 10 < 0.6f || uy % 10 < 0.6f;
                    color = shade(0x2E333B, n + noise(bx, by) % 14 - 7 - (int) (uy / 40) - (seam ? 12 : 0));
                }
                px[y * FW + x] = color;
            }
        }
        // Unlit inserts for the lamps and shot arrows the screen lights.
        for (int i = 0; i < 3; i++) c.disc(73 + 28 * i, 49, 4.4f, 0xFF4A1A16);
        for (int m = 0; m < 5; m++) c.disc(61 + 20 * m, 290, 4.4f, 0xFF4A3A16);
        for (int i = 0; i < 4; i++) c.line(79.5f + 15 * i, 260, 79.5f + 15 * i, 266, 1.2f, 0xFF5A3A1A);
        c.disc(38, 230, 4.4f, 0xFF2E1640);
        c.disc(38, 242, 4.4f, 0xFF2E1640);
        c.disc(185, 254, 4.8f, 0xFF163A1E);
        c.disc(164, 230, 4.4f, 0xFF4A3016);
        c.disc(101, 386, 5.2f, 0xFF163A1E);
        // These are the points where orbit and capture shots report their events, 17/185 at y 236
        // and 38/164 at y 214; each gets an upward arrow 10 units tall.
        for (float[] a : new float[][] {{17, 236}, {38, 214}, {164, 214}, {185, 236}}) {
            c.triangle(new float[] {a[0], a[1] - 8, a[0] - 5, a[1] + 2, a[0] + 5, a[1] + 2}, 0xFF30363E);
        }
        // Dark bases 2.5 units wider than each bumper, painted before the walls so the wall
        // strokes stay on top.
        for (PinballTable.Circle b : table.bumpers) c.disc(b.x(), b.y(), b.r() + 2.5f, 0xFF15181C);
        c.line(72, 226, 130, 226, 2.5f, 0xFF111417);
        // Slings: a coloured body and a white rubber along the kicker face.
        c.triangle(new float[] {44, 280, 60, 330, 44, 330}, 0xFF6A1A34);
        c.triangle(new float[] {158, 280, 142, 330, 158, 330}, 0xFF6A1A34);
        for (PinballTable.Segment s : PinballTable.SLINGS) c.line(s.x0(), s.y0(), s.x1(), s.y1(), 1.3f, 0xFFF2F2F2);
        // Walls take three passes in this order: a wide dark outline, a narrower metal stroke,
        // then a thin highlight shifted 0.4 units up and left; a different order would hide the
        // highlight.
        for (PinballTable.Segment s : PinballTable.WALLS) c.line(s.x0(), s.y0(), s.x1(), s.y1(), 2f, 0xFF1B2228);
        for (PinballTable.Segment s : PinballTable.WALLS) c.line(s.x0(), s.y0(), s.x1(), s.y1(), 1.3f, 0xFF9AA7B0);
        for (PinballTable.Segment s : PinballTable.WALLS) {
            c.line(s.x0() - 0.4f, s.y0() - 0.4f, s.x1() - 0.4f, s.y1() - 0.4f, 0.45f, 0xFFE0E6EA);
        }
        for (PinballTable.Segment s : PinballTable.GATES) c.line(s.x0(), s.y0(), s.x1(), s.y1(), 0.8f, 0xFFD4B04A);
        return px;
    }

    /** The minecart ramp: rails and ties along the ramp path, drawn above the balls. */
    private static int[] paintOverlay() {
        // Starts fully transparent, so only rails and ties cover the balls when the overlay is
        // drawn above them.
        int[] px = new int[FW * FH];
        Canvas c = new Canvas(px, FW, FH, PX);
        float[] prev = PinballTable.transitPath(2, 0);
        float run = 0;
        // Samples the ramp path at 121 evenly spaced u values. Each step's unit normal (nx, ny)
        // offsets the two rails 4.5 units to either side. A 12-unit tie is laid once at least 6
        // units of path have passed since the last one. Zero-length steps are skipped before
        // dividing by len.
        for (int i = 1; i <= 120; i++) {
            float[] p = PinballTable.transitPath(2, i / 120f);
            float dx = p[0] - prev[0], dy = p[1] - prev[1], len = (float) Math.hypot(dx, dy);
            if (len < 1e-3f) continue;
            float nx = -dy / len, ny = dx / len;
            run += len;
            if (run >= 6) {
                run = 0;
                c.line(p[0] - nx * 6, p[1] - ny * 6, p[0] + nx * 6, p[1] + ny * 6, 1.1f, 0xFF6D4C33);
            }
            for (int s = -1; s <= 1; s += 2) {
                c.line(prev[0] + nx * 4.5f * s, prev[1] + ny * 4.5f * s, p[0] + nx * 4.5f * s, p[1] + ny * 4.5f * s,
                        0.9f, 0xFF8D99A3);
            }
            prev = p;
        }
        return px;
    }

    /**
     * Each sprite fills the cell its region constant names; white sprites take their colour from
     * the tint at draw time.
     */
    private static int[] paintSheet() {
        int[] px = new int[SW * SH];
        Canvas c = new Canvas(px, SW, SH, 1);
        c.disc(8, 8, 7.5f, 0xFFFFFFFF);
        c.triangle(new float[] {24, 1, 17, 9, 31, 9}, 0xFFFFFFFF);
        c.line(24, 8, 24, 14, 2.2f, 0xFFFFFFFF);
        // Eight stacked black discs at alpha 0.18, radius 8 down to 1: the centre is covered eight
        // times and the rim once, so the shadow darkens toward the middle.
        for (int r = 8; r > 0; r--) c.disc(40, 8, r, (int) (255 * 0.18f) << 24);
        c.disc(56, 8, 7.6f, 0xFFB0B8C0);
        // Punches a transparent hole of radius 5.2 in the disc, leaving a ring.
        clearDisc(px, 56, 8, 5.2f);
        c.line(51, 4, 61, 4, 0.6f, 0xFFFFFFFF);
        // Two creeper cells, the normal one at u 64 and the brighter hot one at u 80. Each is a
        // noisy green disc with a face drawn from the same rectangles, in dark or in orange.
        for (int k = 0; k < 2; k++) {
            int ox = 64 + 16 * k;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    if (Math.hypot(x - 7.5, y - 7.5) > 7.8) continue;
                    int n = noise(x / 2 + k * 31, y / 2) % 40;
                    px[y * SW + ox + x] = k == 0 ? shade(0x4CAF50, n - 20) : shade(0x9CFF7A, n - 10);
                }
            }
            int face = k == 0 ? 0xFF0B130B : 0xFFFF6A2A;
            for (int[] r : new int[][] {{3, 4, 4, 4}, {9, 4, 4, 4}, {6, 8, 4, 2}, {4, 10, 8, 3}, {4, 13, 2, 1}, {10, 13, 2, 1}}) {
                for (int y = r[1]; y < r[1] + r[3]; y++) {
                    for (int x = r[0]; x < r[0] + r[2]; x++) px[y * SW + ox + x] = face;
                }
            }
        }
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // A grey sphere that darkens by 9 per pixel of distance from the centre, with a
                // bright spot of radius 2.5 around (5, 5).
                double d = Math.hypot(x - 7.5, y - 7.5), h = Math.hypot(x - 5, y - 5);
                if (d <= 7.6) px[y * SW + 96 + x] = shade(0x8C96A0, (int) (60 - d * 9 + (h < 2.5 ? 90 : 0)));
            }
        }
        int[][] ores = {{0x3EE8F0, 0x1A9AA8}, {0xFFD54F, 0xB8860B}, {0x3DDC6A, 0x178A3A}};
        // Four 16-px cells from u 128: the first three are stone flecked with one ore colour pair
        // each, the fourth is dark and bare. Every cell's border is darkened by 40.
        for (int f = 0; f < 4; f++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int n = noise(x + f * 16, y) % 24 - 12;
                    int col = f == 3 ? shade(0x1E1E22, n / 2) : shade(0x7E7E7E, n);
                    if (f < 3 && noise(x / 3 + f * 7, y / 3 + 5) % 5 == 0) col = shade(ores[f][(x + y) % 2], n / 2);
                    if (x == 0 || y == 0 || x == 15 || y == 15) col = shade(col & 0xFFFFFF, -40);
                    px[y * SW + 128 + f * 16 + x] = col;
                }
            }
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Alpha falls off as (1 - d)²: at half the radius, d 0.5, alpha is 63; pixels
                // beyond the radius stay transparent.
                double d = Math.hypot(x - 15.5, y - 15.5) / 16;
                if (d < 1) px[y * SW + 192 + x] = (int) (255 * (1 - d) * (1 - d)) << 24 | 0xFFFFFF;
            }
        }
        return px;
    }

    /**
     * Zeroes pixels, alpha included, within r of (cx, cy); scans only the sheet's top 16 rows.
     */
    private static void clearDisc(int[] px, float cx, float cy, float r) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < SW; x++) {
                if (Math.hypot(x + 0.5 - cx, y + 0.5 - cy) < r) px[y * SW + x] = 0;
            }
        }
    }
}
