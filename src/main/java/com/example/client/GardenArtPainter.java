/*
 * Paints sprite-atlas and lawn pixels in memory. Every drawing primitive writes into the shared
 * `out` image: atlas() and lawn() each start a new one, and card() swaps in a scratch image for a
 * moment, so the private painters work only after one of them has set `out`. Textures come through
 * the `vanilla` function once per path and are cached even when null. blit() raises `missed` on a
 * null texture; cell() clears it before a cell and reads it afterwards to swap in the fallback
 * art.
 */
package com.example.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Paints the Garden Defense sprite atlas (512×288, 32-px cells) and lawn (300×180) from vanilla textures;
 * a sprite whose textures are missing is copied from the built-in atlas, or painted in flat colours.
 */
@Environment(EnvType.CLIENT)
final class GardenArtPainter {
    /** ARGB pixels, row-major. */
    static final class Img {
        /**
         * px is indexed as y * w + x, so it must hold at least w * h entries.
         */
        final int w, h;
        final int[] px;

        Img(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }
    }

    /**
     * Cell size in pixels; every cell coordinate is multiplied by it.
     */
    private static final int C = 32;
    private final Function<String, Img> vanilla;
    private final Img fallback;
    /**
     * Null results are cached too, so each path is looked up and counted only once.
     */
    private final Map<String, Img> cache = new HashMap<>();
    /** Vanilla lookups that found nothing. */
    int missingCount;
    private Img out;
    /** Set when a blit found its texture missing. */
    private boolean missed;

    GardenArtPainter(Function<String, Img> vanilla, Img fallbackAtlas) {
        this.vanilla = vanilla;
        this.fallback = fallbackAtlas;
    }

    // ── Pixels ──
    private Img tex(String path) {
        // containsKey rather than a null check, because a cached null means "missing" and must not
        // trigger a new lookup.
        if (!cache.containsKey(path)) {
            Img img = vanilla.apply(path);
            missingCount += img == null ? 1 : 0;
            cache.put(path, img);
        }
        return cache.get(path);
    }

    private void put(int x, int y, int c) {
        // Pixels outside the image and fully transparent colours are skipped; an opaque colour
        // simply overwrites.
        if (x < 0 || y < 0 || x >= out.w || y >= out.h || c >>> 24 == 0) return;
        int i = y * out.w + x, a = c >>> 24, d = out.px[i];
        if (a == 255) {
            out.px[i] = c;
            return;
        }
        // Source-over blending: out alpha is a + da·(255−a)/255, and each channel is the
        // alpha-weighted sum divided by it. For 0x80FF0000 over 0xFF000000, oa = 128 + 127 = 255
        // and red = 255·128/255 = 128, giving 0xFF800000. Math.max keeps oa from being zero.
        int da = d >>> 24, oa = a + da * (255 - a) / 255;
        int rgb = 0;
        for (int s = 0; s < 24; s += 8) {
            int v = ((c >> s & 255) * a + (d >> s & 255) * da * (255 - a) / 255) / Math.max(1, oa);
            rgb |= v << s;
        }
        out.px[i] = oa << 24 | rgb;
    }

    private static int mul(int c, int tint) {
        int r = 0;
        // Multiplies each channel, alpha included, by tint/255. Tint -1 (all 255) returns c
        // unchanged, and 0xFF808080 times 0xFFE0E0E0 gives 128·224/255 = 112 per colour channel.
        for (int s = 0; s < 32; s += 8) r |= ((c >>> s & 255) * (tint >>> s & 255) / 255) << s;
        return r;
    }

    private void fill(int x, int y, int w, int h, int c) {
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) put(x + i, y + j, c);
    }

    private void disc(float cx, float cy, float r, int c) {
        // A pixel is drawn when its centre lies within r. Rows and columns outside the image are
        // dropped by put().
        for (int y = (int) (cy - r); y <= cy + r; y++) {
            for (int x = (int) (cx - r); x <= cx + r; x++) {
                if ((x + 0.5f - cx) * (x + 0.5f - cx) + (y + 0.5f - cy) * (y + 0.5f - cy) <= r * r) put(x, y, c);
            }
        }
    }

    /** Scales a texture rectangle into a rectangle (flat colour when the texture is missing), tinted. */
    private void blit(String path, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int flat, int tint) {
        // Nearest-neighbour scaling: u = sx + i·sw/dw, so with sw 16 and dw 20, i = 19 samples
        // column 15. Samples outside the texture read as transparent. With no texture every pixel
        // takes the flat colour, so a flat of 0 draws nothing.
        Img src = tex(path);
        missed |= src == null;
        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                int c = flat;
                if (src != null) {
                    int u = sx + i * sw / dw, v = sy + j * sh / dh;
                    c = u < src.w && v < src.h ? src.px[v * src.w + u] : 0;
                }
                put(dx + i, dy + j, mul(c, tint));
            }
        }
    }

    private void blit(String path, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int flat) {
        // Tint -1 leaves every colour as it is.
        blit(path, sx, sy, sw, sh, dx, dy, dw, dh, flat, -1);
    }

    /** Copies one atlas cell onto another, optionally as a white silhouette. */
    private void copyCell(Img src, int col, int row, int toCol, int toRow, boolean white) {
        // Writes raw pixels with no blending and no bounds check, so both cells must lie inside
        // their images. With `white`, any pixel that is not fully transparent becomes opaque
        // white.
        for (int y = 0; y < C; y++) {
            for (int x = 0; x < C; x++) {
                int c = src.px[(row * C + y) * src.w + col * C + x];
                out.px[(toRow * C + y) * out.w + toCol * C + x] = white && c >>> 24 != 0 ? 0xFFFFFFFF : c;
            }
        }
    }

    /** Paints one cell; if it needed a missing texture, the built-in art takes its place. */
    private void cell(int col, int row, Runnable paint) {
        // Cleared per cell, so only this cell's own blits decide whether the fallback is used.
        missed = false;
        paint.run();
        // The fallback must be at least 512×256 so that rows 0–7 can be read; its cell overwrites
        // the painted one outright.
        if (missed && fallback != null && row < 8 && fallback.w >= 512 && fallback.h >= 256) {
            copyCell(fallback, col, row, col, row, false);
        }
    }

    // ── Atlas ──
    Img atlas() {
        // Layout: rows 0–1 hold mob frames, rows 3–4 defender frames, rows 2 and 5 white
        // silhouettes, row 6 cards and icons, row 7 effects and row 8 crack stages.
        out = new Img(512, 288, new int[512 * 288]);
        for (int f = 0; f < 2; f++) {
            for (int mob = 0; mob < 10; mob++) {
                // Copies into locals because the lambda needs effectively final values.
                int m = mob, frame = f;
                cell(mob, f, () -> mob(m, m * C, frame * C, frame));
            }
            for (int def = 0; def < 10; def++) {
                int d = def, frame = f;
                cell(def, 3 + f, () -> defender(d, d * C, (3 + frame) * C, frame));
            }
        }
        // Runs after rows 0 and 3 are finished, so the silhouettes include any fallback cells.
        for (int col = 0; col < 10; col++) {
            copyCell(out, col, 0, col, 2, true);
            copyCell(out, col, 3, col, 5, true);
        }
        for (int card = 0; card < 9; card++) {
            int k = card;
            cell(card, 6, () -> card(k));
        }
        cell(9, 6, () -> lock(9 * C, 6 * C));
        // Centred in its cell with radius 9.
        cell(10, 6, () -> coin(10 * C + 16, 6 * C + 16, 9));
        cell(12, 6, () -> blit("item/iron_shovel", 0, 0, 16, 16, 12 * C + 4, 6 * C + 4, 24, 24, 0xFF9A9A9A));
        cell(13, 6, () -> blit("item/minecart", 0, 0, 16, 16, 13 * C + 4, 6 * C + 6, 24, 24, 0xFF6E6E6E));
        cell(14, 6, () -> flag(14 * C, 6 * C));
        cell(15, 6, () -> trophy(15 * C, 6 * C));
        for (int fx = 0; fx < 16; fx++) {
            int k = fx;
            cell(fx, 7, () -> fx(k, k * C, 7 * C));
        }
        for (int stage = 0; stage < 10; stage++) {
            // Uses the same 20×18 face and 3-pixel top strip as cube(). These cells skip cell(),
            // so a missing texture leaves them blank.
            int ox = stage * C, oy = 8 * C;
            blit("block/destroy_stage_" + stage, 0, 0, 16, 16, ox + 6, oy + 12, 20, 18, 0);
            blit("block/destroy_stage_" + stage, 0, 0, 16, 4, ox + 6, oy + 9, 20, 3, 0);
        }
        return out;
    }

    // ── Mobs (front view, feet at y 30) ──
    private void mob(int type, int ox, int oy, int f) {
        // Types 0, 2 and 8 share one full-size zombie, and type 1 is the same at 0.62 scale. In
        // every case f moves the limbs by a pixel to make a two-frame walk.
        switch (type) {
            case 0, 2, 8 -> biped(ox, oy, "entity/zombie/zombie", 1f, f, 0xFF3E7A3A, false);
            case 1 -> biped(ox, oy, "entity/zombie/zombie", 0.62f, f, 0xFF3E7A3A, false);
            case 3 -> {
                blit("entity/creeper/creeper", 4, 20, 4, 6, ox + 11, oy + 24 - f, 4, 6, 0xFF3DAA3A);
                blit("entity/creeper/creeper", 4, 20, 4, 6, ox + 17, oy + 24 - (1 - f), 4, 6, 0xFF3DAA3A);
                blit("entity/creeper/creeper", 20, 20, 8, 12, ox + 12, oy + 14, 8, 10, 0xFF4CBF45);
                blit("entity/creeper/creeper", 8, 8, 8, 8, ox + 11, oy + 4, 10, 10, 0xFF59C954);
            }
            case 4 -> {
                biped(ox, oy, "entity/skeleton/skeleton", 1f, f, 0xFFC8C8C8, true);
                blit("item/bow", 0, 0, 16, 16, ox + 1, oy + 10, 12, 12, 0xFF7A5A2A);
            }
            case 5 -> {
                blit("entity/phantom", 16, 24, 13, 9, ox + 1, oy + 13 - 2 * f, 14, 5, 0xFF4A5A8A);
                blit("entity/phantom", 16, 24, 13, 9, ox + 17, oy + 13 - 2 * f, 14, 5, 0xFF4A5A8A);
                blit("entity/phantom", 0, 8, 14, 12, ox + 11, oy + 12, 10, 7, 0xFF3A4A7A);
                blit("entity/phantom", 0, 0, 12, 8, ox + 6, oy + 13, 6, 5, 0xFF3A4A7A);
                fill(ox + 7, oy + 14, 2, 1, 0xFF7CF27C);
            }
            case 6 -> {
                String tex = "entity/enderman/enderman";
                blit(tex, 58, 2, 2, 30, ox + 13, oy + 17 - f, 2, 13, 0xFF161616);
                blit(tex, 58, 2, 2, 30, ox + 17, oy + 16 + f, 2, 14, 0xFF161616);
                blit(tex, 36, 20, 8, 12, ox + 13, oy + 8, 6, 9, 0xFF1C1C1C);
                blit(tex, 58, 2, 2, 30, ox + 10, oy + 8 + f, 2, 16, 0xFF161616);
                blit(tex, 58, 2, 2, 30, ox + 20, oy + 9 - f, 2, 16, 0xFF161616);
                blit(tex, 8, 8, 8, 8, ox + 12, oy, 8, 8, 0xFF101010);
                blit("entity/enderman/enderman_eyes", 8, 8, 8, 8, ox + 12, oy, 8, 8, 0);
            }
            case 7 -> {
                String tex = "entity/illager/ravager";
                blit(tex, 104, 8, 8, 37, ox + 12, oy + 23 - f, 4, 7, 0xFF5A5048);
                blit(tex, 104, 8, 8, 37, ox + 24, oy + 22 + f, 4, 8, 0xFF5A5048);
                blit(tex, 0, 75, 34, 16, ox + 10, oy + 9, 20, 14, 0xFF6E655C);
                blit(tex, 16, 16, 16, 20, ox + 1, oy + 7 + f, 13, 15, 0xFF7A7068);
            }
            case 9 -> {
                String tex = "entity/warden/warden";
                blit(tex, 82, 54, 6, 13, ox + 10, oy + 22 - f, 5, 8, 0xFF0E3A40);
                blit(tex, 82, 54, 6, 13, ox + 17, oy + 21 + f, 5, 9, 0xFF0E3A40);
                blit(tex, 11, 11, 18, 21, ox + 8, oy + 10, 16, 12, 0xFF12474F);
                blit(tex, 52, 58, 8, 28, ox + 3, oy + 10 + f, 5, 14, 0xFF0E3A40);
                blit(tex, 52, 58, 8, 28, ox + 24, oy + 11 - f, 5, 14, 0xFF0E3A40);
                blit(tex, 10, 42, 16, 16, ox + 9, oy + 1, 14, 9, 0xFF145560);
                fill(ox + 14, oy + 14, 4, 3, 0xFF39E0E0);
            }
            default -> {
            }
        }
        // Type 2 gets an iron helmet drawn over the zombie head it painted first.
        if (type == 2) {
            blit("models/armor/iron_layer_1", 8, 8, 8, 8, ox + 10, oy + 1, 12, 11, 0, -1);
            blit("models/armor/iron_layer_1", 8, 0, 8, 8, ox + 10, oy, 12, 2, 0xFFC8CCD4);
        }
    }

    /** A biped from a player-style skin, scaled about its feet; thin limbs for skeleton skins. */
    private void biped(int ox, int oy, String skin, float s, int f, int flat, boolean thin) {
        // Thin skins take narrower limb source rectangles and narrower drawn limbs.
        int lw = thin ? 2 : 4, armU = thin ? 42 : 44, armV = thin ? 18 : 20, legU = thin ? 2 : 4, legV = thin ? 18 : 20;
        // Each row holds source u, v, w, h, then a destination x, y, w, h in a 32-pixel cell at
        // scale 1. The head comes last so it is drawn over the body.
        int[][] parts = {
                {legU, legV, lw, 12, 16 - (thin ? 3 : 4), 22 - f, thin ? 2 : 4, 8},
                {legU, legV, lw, 12, 16 + (thin ? 1 : 0), 22 - (1 - f), thin ? 2 : 4, 8},
                {20, 20, 8, 12, 12, 12, 8, 10},
                {armU, armV, lw, 12, thin ? 10 : 9, 12 + f, thin ? 2 : 3, 10},
                {armU, armV, lw, 12, 20, 12 + (1 - f), thin ? 2 : 3, 10},
                {8, 8, 8, 8, 11, 2, 10, 10},
        };
        for (int[] p : parts) {
            // Scales about the feet point (16, 30). At s = 0.62 the head at (11, 2) lands at x =
            // 16 − 5·0.62 ≈ 13 and y = 30 − 28·0.62 ≈ 13, with width round(6.2) = 6. Math.max(1,
            // …) keeps tiny parts at least 1 pixel wide.
            int x = Math.round(16 + (p[4] - 16) * s), y = Math.round(30 - (30 - p[5]) * s);
            blit(skin, p[0], p[1], p[2], p[3], ox + x, oy + y, Math.max(1, Math.round(p[6] * s)),
                    Math.max(1, Math.round(p[7] * s)), flat);
        }
    }

    // ── Defenders (col 9: the frog with a full mouth) ──
    private void cube(String side, String top, int ox, int oy, int flat, int tint) {
        // Draws a side face, then a 3-pixel top strip darkened by multiplying the tint by 0xE0.
        blit(side, 0, 0, 16, 16, ox + 6, oy + 12, 20, 18, flat, tint);
        blit(top == null ? side : top, 0, 0, 16, 4, ox + 6, oy + 9, 20, 3, flat, mul(tint, 0xFFE0E0E0));
    }

    /**
     * f is the frame index, 0 or 1. Glowstone and TNT change only their tint between frames, and
     * the piston moves its head.
     */
    private void defender(int type, int ox, int oy, int f) {
        switch (type) {
            case 0 -> {
                blit("block/flower_pot", 5, 10, 6, 6, ox + 10, oy + 23, 12, 7, 0xFF7A4A30);
                blit(f == 0 ? "item/bow" : "item/bow_pulling_1", 0, 0, 16, 16, ox + 6, oy + 4, 20, 20, 0xFF7A5A2A);
            }
            case 1 -> cube("block/glowstone", null, ox, oy, 0xFFE8C060, f == 0 ? 0xFFD0D0D0 : -1);
            case 2 -> cube("block/cobblestone", null, ox, oy, 0xFF7A7A7A, -1);
            case 3 -> {
                blit("block/snow", 0, 0, 16, 16, ox + 10, oy + 22, 12, 8, 0xFFF0F4F8);
                blit("block/snow", 0, 0, 16, 16, ox + 9, oy + 14 + f, 14, 8, 0xFFF0F4F8);
                fill(ox + 5, oy + 16 + f, 4, 1, 0xFF5A3A1A);
                fill(ox + 23, oy + 15 + f, 4, 1, 0xFF5A3A1A);
                blit("block/carved_pumpkin", 0, 0, 16, 16, ox + 10, oy + 3 + f, 12, 12, 0xFFE08A1A);
            }
            case 4 -> {
                blit("block/amethyst_block", 0, 0, 16, 16, ox + 8, oy + 26, 16, 4, 0xFF8A5AC0);
                blit("block/amethyst_cluster", 0, 0, 16, 16, ox + 4, oy + 4 + f, 24, 22 - f, 0xFFB07AE0);
            }
            case 5 -> {
                blit("block/campfire_fire", 0, 16 * f, 16, 16, ox + 6, oy + 6, 20, 18, 0xFFFF9A2A);
                blit("block/campfire_log", 0, 0, 16, 4, ox + 4, oy + 22, 24, 4, 0xFF6A4A2A);
                blit("block/campfire_log", 0, 0, 16, 4, ox + 4, oy + 26, 24, 4, 0xFF5A3A1A);
            }
            case 6 -> cube("block/tnt_side", "block/tnt_top", ox, oy, 0xFFD03A2A, f == 0 ? -1 : 0xFFFFE0E0);
            case 7, 9 -> {
                // Type 9 draws a wider body and a green fill in the mouth.
                boolean full = type == 9;
                String tex = "entity/frog/temperate_frog";
                blit(tex, 23, 22, 16, 12, ox + (full ? 4 : 6), oy + 17, full ? 24 : 20, 13, 0xFFC8803A);
                for (int e = 0; e < 2; e++) {
                    disc(ox + 10.5f + e * 11, oy + 16 + f * 0.5f, 3, 0xFFF2F2E0);
                    fill(ox + 10 + e * 11, oy + 15 + f, 2, 2, 0xFF101010);
                }
                fill(ox + 9, oy + 24, 14, 1, 0xFF5A3018);
                if (full) fill(ox + 12, oy + 21, 8, 3, 0xFF3E7A3A);
            }
            case 8 -> {
                blit("block/piston_side", 0, 4, 16, 12, ox + 4, oy + 14, 16, 16, 0xFF8A7A5A);
                if (f == 1) fill(ox + 20, oy + 20, 4, 4, 0xFF9A8A6A);
                blit("block/piston_top", 0, 0, 16, 16, ox + (f == 1 ? 24 : 20), oy + 12, 4, 18, 0xFFB09A6A);
            }
            default -> {
            }
        }
    }

    // ── Cards and icons ──
    private void card(int card) {
        // The card is 26×30 pixels, inset by 3 horizontally and 1 vertically in its cell.
        int ox = card * C + 3, oy = 6 * C + 1;
        fill(ox, oy, 26, 30, 0xFF2E4A1E);
        fill(ox + 1, oy + 1, 24, 22, 0xFF6DA543);
        fill(ox + 1, oy + 1, 24, 2, 0xFF8CC45E);
        fill(ox + 1, oy + 23, 24, 6, 0xFF3A5A28);
        // Paints the matching defender (frame 0) into a 32×32 scratch image and then restores
        // `out`. Its blits still set `missed`, so a missing texture makes the whole card cell fall
        // back.
        Img saved = out;
        Img icon = new Img(C, C, new int[C * C]);
        out = icon;
        defender(card, 0, 0, 0);
        out = saved;
        for (int y = 0; y < C; y++) {
            // Shrinks 32 pixels to 24 with x·24/32, so some source pixels share a target and are
            // blended together by put().
            for (int x = 0; x < C; x++) put(ox + 1 + x * 24 / C, oy + y * 24 / C, icon.px[y * C + x]);
        }
    }

    private void lock(int ox, int oy) {
        fill(ox + 11, oy + 6, 10, 3, 0xFF9A9AA0);
        fill(ox + 10, oy + 8, 3, 7, 0xFF9A9AA0);
        fill(ox + 19, oy + 8, 3, 7, 0xFF9A9AA0);
        fill(ox + 8, oy + 14, 16, 13, 0xFFD0A030);
        fill(ox + 15, oy + 18, 2, 5, 0xFF4A3A10);
    }

    private void coin(float cx, float cy, float r) {
        disc(cx, cy, r, 0xFFB8860B);
        disc(cx, cy, r - 1.5f, 0xFFFFD54F);
        fill((int) cx - 1, (int) (cy - r / 2), 2, (int) r, 0xFFB8860B);
    }

    private void flag(int ox, int oy) {
        fill(ox + 9, oy + 4, 2, 26, 0xFF6A4A2A);
        // Triangle pennant: width 14 − 2·|6 − y|, from 2 at y = 0 to 14 at y = 6.
        for (int y = 0; y < 12; y++) fill(ox + 11, oy + 5 + y, 14 - Math.abs(6 - y) * 2, 1, 0xFFE04040);
    }

    private void trophy(int ox, int oy) {
        fill(ox + 8, oy + 4, 16, 10, 0xFFFFC107);
        disc(ox + 16, oy + 14, 8, 0xFFFFC107);
        fill(ox + 4, oy + 6, 4, 6, 0xFFE0A000);
        fill(ox + 24, oy + 6, 4, 6, 0xFFE0A000);
        fill(ox + 14, oy + 20, 4, 6, 0xFFE0A000);
        fill(ox + 9, oy + 26, 14, 4, 0xFF8A6A2A);
        fill(ox + 11, oy + 6, 3, 6, 0xFFFFF0A0);
    }

    // ── Effects ──
    private void fx(int k, int ox, int oy) {
        float cx = ox + 16, cy = oy + 16;
        switch (k) {
            case 0, 3, 4 -> {
                int wood = k == 3 ? 0xFFE0DCD0 : 0xFF8A6A3A, tip = k == 4 ? 0xFFFF8A1A : 0xFFB0B0B0;
                boolean left = k == 3;
                fill(ox + 8, oy + 15, 16, 2, wood);
                fill(left ? ox + 5 : ox + 23, oy + 14, 4, 4, tip);
                fill(left ? ox + 22 : ox + 6, oy + 13, 3, 6, 0xFFF0F0F0);
                if (k == 4) disc(cx + 6, cy, 4, 0xC0FFB030);
            }
            case 1 -> blit("item/snowball", 0, 0, 16, 16, ox + 10, oy + 10, 12, 12, 0xFFF0F8FF);
            case 2 -> blit("item/amethyst_shard", 0, 0, 16, 16, ox + 9, oy + 9, 14, 14, 0xFFC07AE0);
            case 5 -> {
                for (int y = -3; y <= 3; y++) {
                    // Half-widths follow an ellipse: y = 0 gives 11, and y = ±3 gives round(5.5) =
                    // 6.
                    int half = (int) Math.round(11 * Math.sqrt(1 - y * y / 12.0));
                    fill((int) cx - half, (int) cy + y, 2 * half, 1, 0xFF000000);
                }
            }
            case 6, 7, 8 -> {
                // Three puff sizes with radius 4, 7 and 10.
                float r = 4 + (k - 6) * 3;
                disc(cx, cy, r, 0xFFD8D8D8);
                disc(cx - r / 3, cy - r / 3, r / 2, 0xFFFFFFFF);
            }
            case 9, 10 -> {
                float r = k == 9 ? 11 : 15;
                disc(cx, cy, r, k == 9 ? 0xFFFF8A1A : 0xC0A0A0A0);
                disc(cx - 3, cy - 2, r * 0.6f, k == 9 ? 0xFFFFE070 : 0xC0D0D0D0);
            }
            case 11 -> {
                disc(cx, cy, 13, 0x60FFE070);
                disc(cx, cy, 10, 0xFFFFC107);
                disc(cx, cy, 7, 0xFFFFE680);
            }
            case 12 -> blit("item/iron_helmet", 0, 0, 16, 16, ox + 8, oy + 8, 16, 16, 0xFFC8CCD4);
            case 13 -> {
                disc(cx, cy, 14, 0xFF39E0E0);
                disc(cx, cy, 11, 0x8039E0E0);
                for (int y = 0; y < C; y++) {
                    for (int x = 0; x < C; x++) {
                        float dx = x + 0.5f - 16, dy = y + 0.5f - 16;
                        // Writes 0 directly because put() ignores transparent colours; this cuts a
                        // hole of radius 9 to leave a ring.
                        if (dx * dx + dy * dy < 81) out.px[(oy + y) * out.w + ox + x] = 0;
                    }
                }
            }
            case 14 -> {
                for (int i = 0; i < 5; i++) {
                    // Five centred bars that shrink by 4 pixels each step, building a stepped
                    // cross.
                    fill(ox + 14, oy + 4 + i * 2, 4, 24 - i * 4, 0xFFFFE070);
                    fill(ox + 4 + i * 2, oy + 14, 24 - i * 4, 4, 0xFFFFE070);
                }
                disc(cx, cy, 5, 0xFFFFFFFF);
            }
            case 15 -> {
                disc(cx - 4, cy - 3, 5, 0xFFE03050);
                disc(cx + 4, cy - 3, 5, 0xFFE03050);
                for (int y = 0; y < 9; y++) fill(ox + 7 + y, oy + 14 + y, 18 - 2 * y, 1, 0xFFE03050);
            }
            default -> {
            }
        }
    }

    // ── Lawn ──
    Img lawn(Img fallbackLawn) {
        // Has no cells, so `missed` covers the whole lawn. Planks fill the image, and a dirt path
        // covers rows from 32 up to 172.
        out = new Img(300, 180, new int[300 * 180]);
        missed = false;
        for (int ty = 0; ty < 180; ty += 16) {
            for (int tx = 0; tx < 300; tx += 16) {
                blit("block/oak_planks", 0, 0, 16, 16, tx, ty, 16, 16, 0xFF8A6A3A, 0xFF9A9A9A);
                if (ty >= 32 && ty < 172) {
                    blit("block/dirt_path_top", 0, 0, 16, 16, tx, ty, 16, 16, 0xFF9A7A4A, -1);
                }
            }
        }
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 9; c++) {
                int tint = (r + c) % 2 == 0 ? 0xFF7CBD6B : 0xFF6AAA58;
                // A 9×5 grid of 27×28 tiles from (26, 32), reaching x 269 and y 172. Flat -1 makes
                // a missing texture show its checker tint.
                blit("block/grass_block_top", 0, 0, 16, 16, 26 + c * 27, 32 + r * 28, 27, 28, -1, tint);
            }
            fill(26, 32 + r * 28, 243, 1, 0x30000000);
        }
        fill(0, 172, 300, 8, 0xFF1A2A10);
        // The built-in lawn is used only when it is exactly 300×180; otherwise the flat-colour
        // painting is returned.
        if (missed && fallbackLawn != null && fallbackLawn.w == 300 && fallbackLawn.h == 180) {
            return fallbackLawn;
        }
        return out;
    }
}
