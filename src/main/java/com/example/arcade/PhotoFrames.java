/*
 * Paints into a 128x128 canvas held as a row-major byte array of map palette ids, where pixel (x,
 * y) sits at y * SIZE + x. A static table built once records, for each of the 256 byte values,
 * whether a map can draw it and its ARGB colour; sanitize, valid and argb all read that table.
 * apply reduces the style number into range, lets one border painter draw over the edges and
 * return its border width, then places the caption inside that border. collage samples up to four
 * finished canvases into a new 2x2 grid. Every pixel write goes through set, which ignores
 * coordinates off the canvas.
 */
package com.example.arcade;

import java.util.List;

import net.minecraft.class_3620;

/**
 * Paints photo frames, bitmap text and collages straight into a 128x128
 * canvas of map colour ids: a neon strip, a film roll, or a creeper-green
 * noise border.
 *
 * <p>Everything here works in palette ids, not colours; sanitize() blacks
 * out every id a map can't draw. Style painters are whole-frame and
 * deterministic, so painting again with the same seed gives the same frame.
 */
public final class PhotoFrames {
    public static final int SIZE = 128;

    /**
     * apply switches on these indices after reducing the style with floorMod; any reduced value
     * other than FILM or CREEPER paints the neon frame.
     */
    public static final int NEON = 0, FILM = 1, CREEPER = 2;

    // ARGB of every legal map colour byte — (byte & 0xFF) indexes directly
    private static final int[] ARGB = new int[256];
    /**
     * Indexed by the unsigned byte value, like ARGB.
     */
    private static final boolean[] VALID = new boolean[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each byte packs a base colour id in its upper six bits and a shade in the low two,
            // so byte 77 reads as id 19, shade 1.
            int id = i >> 2;
            class_3620 c = id < 64 ? class_3620.method_38479(id) : null;
            // A slot counts as drawable only when a colour exists for the id, it is not
            // field_16008, and its field_16011 is nonzero.
            VALID[i] = c != null && c != class_3620.field_16008 && c.field_16011 != 0;
            // unprintable slots paint black instead of leaking another colour's id
            ARGB[i] = VALID[i] ? (class_3620.method_38480(i) | 0xFF000000) : 0xFF000000;
        }
    }

    private PhotoFrames() {}

    public static int styles() { return ArcadeEconomy.PHOTO_STYLES.length; }

    /**
     * floorMod wraps any int into range, so with three styles a style of -1 yields index 2 and 4
     * yields index 1.
     */
    public static String styleKey(int style) {
        return ArcadeEconomy.PHOTO_STYLES[Math.floorMod(style, styles())];
    }

    /**
     * Masking turns the signed byte into an index from 0 to 255, so byte -1 reads slot 255.
     */
    public static int argb(byte b) { return ARGB[b & 0xFF]; }

    /** Is this palette id one a map can actually draw? */
    public static boolean valid(byte b) { return VALID[b & 0xFF]; }

    private static byte c(class_3620 color, class_3620.class_6594 b) { return color.method_38481(b); }

    /** Black out every pixel a map can't draw. */
    public static void sanitize(byte[] px) {
        // Pixels are replaced in place, and only those whose slot was marked invalid.
        byte black = c(class_3620.field_16009, class_3620.class_6594.field_34759);
        for (int i = 0; i < px.length; i++) if (!valid(px[i])) px[i] = black;
    }

    // -- painter -------------------------------------------------------------------

    private static void set(byte[] px, int x, int y, byte v) {
        // Out-of-range coordinates are dropped, which lets text, shadows and tile edges be drawn
        // partly off the canvas.
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) px[y * SIZE + x] = v;
    }

    /**
     * Bounds are half-open: x1 and y1 are excluded, and nothing is drawn when x1 <= x0 or y1 <=
     * y0.
     */
    private static void rect(byte[] px, int x0, int y0, int x1, int y1, byte v) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) set(px, x, y, v);
    }

    /**
     * Paints four edge strips; the corners are covered by both a horizontal and a vertical strip.
     */
    private static void band(byte[] px, int top, int side, int bottom, byte v) {
        rect(px, 0, 0, SIZE, top, v);
        rect(px, 0, SIZE - bottom, SIZE, SIZE, v);
        rect(px, 0, 0, side, SIZE, v);
        rect(px, SIZE - side, 0, SIZE, SIZE, v);
    }

    /**
     * Draws a one-pixel ring inset pixels from every edge, so inset 1 covers rows and columns 1
     * and 126.
     */
    private static void outline(byte[] px, int inset, byte v) {
        rect(px, inset, inset, SIZE - inset, inset + 1, v);
        rect(px, inset, SIZE - inset - 1, SIZE - inset, SIZE - inset, v);
        rect(px, inset, inset, inset + 1, SIZE - inset, v);
        rect(px, SIZE - inset - 1, inset, SIZE - inset, SIZE - inset, v);
    }

    // -- bitmap text (3x5 glyphs, 4 pixels per character) ---------------------------

    private static final String[] GLYPHS = {
            "0", "111101101101111", "1", "010110010010111", "2", "111001111100111",
            "3", "111001111001111", "4", "101101111001001", "5", "111100111001111",
            "6", "111100111101111", "7", "111001010010010", "8", "111101111101111",
            "9", "111101111001111", ".", "000000000000010", "/", "001001010100100",
            ":", "000010000010000", "-", "000000111000000", "'", "010010000000000",
            " ", "000000000000000",
            "A", "010101111101101", "B", "110101110101110", "C", "011100100100011",
            "D", "110101101101110", "E", "111100110100111", "F", "111100110100100",
            "G", "011100101101011", "H", "101101111101101", "I", "111010010010111",
            "J", "001001001101010", "K", "101110100110101", "L", "100100100100111",
            "M", "101111111101101", "N", "110101101101101", "O", "010101101101010",
            "P", "110101110100100", "Q", "010101101110011", "R", "110101110101101",
            "S", "011100010001110", "T", "111010010010010", "U", "101101101101111",
            "V", "101101101101010", "W", "101101111111101", "X", "101101010101101",
            "Y", "101101010010010", "Z", "111001010100111",
    };

    /**
     * GLYPHS alternates a character and its 15-bit pattern; input is upper-cased first, so
     * lowercase prints as capitals, and any character not listed draws as blank space.
     */
    private static String glyph(char ch) {
        char u = Character.toUpperCase(ch);
        for (int i = 0; i < GLYPHS.length; i += 2) if (GLYPHS[i].charAt(0) == u) return GLYPHS[i + 1];
        return "000000000000000";
    }

    /**
     * Each glyph is 3 pixels wide plus a 1-pixel gap, with the final gap dropped: "24A" is 3 * 4 -
     * 1 = 11 pixels.
     */
    public static int textWidth(String s) { return s.isEmpty() ? 0 : s.length() * 4 - 1; }

    /** Block text, optionally with a drop shadow one pixel down-right. */
    public static void text(byte[] px, String s, int x, int y, byte color, byte shadow, boolean withShadow) {
        // With a shadow, pass 0 draws the shadow colour offset one pixel down-right before pass 1
        // draws the main colour over it; without, only pass 1 runs and the shadow argument is
        // unused.
        for (int pass = withShadow ? 0 : 1; pass < 2; pass++) {
            int ox = pass == 0 ? 1 : 0, oy = pass == 0 ? 1 : 0;
            byte v = pass == 0 ? shadow : color;
            int cx = x;
            for (int i = 0; i < s.length(); i++) {
                String g = glyph(s.charAt(i));
                for (int gy = 0; gy < 5; gy++) for (int gx = 0; gx < 3; gx++) {
                    // Patterns are read row by row, three bits per row, top row first.
                    if (g.charAt(gy * 3 + gx) == '1') set(px, cx + gx + ox, y + gy + oy, v);
                }
                cx += 4;
            }
        }
    }

    // -- frame styles --------------------------------------------------------------

    private static int hash(int x, int y, long seed) {
        // Mixes the seed with both coordinates so equal inputs always give the same value.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        // Clearing the sign bit keeps the result non-negative, so callers can use it modulo an
        // array length as an index.
        return (int) (h & 0x7FFFFFFF);
    }

    /**
     * Dress a straight capture in the chosen style. {@code date} gets
     * printed in the bottom-right corner of the picture.
     */
    public static void apply(byte[] px, int style, String date, long seed) {
        byte black = c(class_3620.field_16009, class_3620.class_6594.field_34762);
        byte orange = c(class_3620.field_15987, class_3620.class_6594.field_34761);
        byte shadow = c(class_3620.field_16009, class_3620.class_6594.field_34759);
        // Each painter returns its border width, which positions the caption below.
        int inner = switch (Math.floorMod(style, styles())) {
            case FILM -> film(px, black);
            case CREEPER -> creeper(px, seed);
            default -> neon(px, black);
        };
        if (date != null && !date.isEmpty()) {
            int w = textWidth(date);
            // The caption ends 3 pixels inside the right border and sits 8 pixels above the bottom
            // border; with the neon border of 11 and a five-character caption 19 pixels wide, it
            // starts at x = 128 - 11 - 3 - 19 = 95, y = 109.
            text(px, date, SIZE - inner - 3 - w, SIZE - inner - 8, orange, shadow, true);
        }
    }

    /** Black band, pink outer / purple inner cords, cyan inner edge, marquee bulbs and the arcade name. */
    private static int neon(byte[] px, byte black) {
        final int b = 11;
        byte pink = c(class_3620.field_15998, class_3620.class_6594.field_34761);
        byte cyan = c(class_3620.field_15983, class_3620.class_6594.field_34761);
        byte bulbOn = c(class_3620.field_15994, class_3620.class_6594.field_34761);
        byte bulbOff = c(class_3620.field_15987, class_3620.class_6594.field_34759);
        byte purple = c(class_3620.field_16014, class_3620.class_6594.field_34759);
        band(px, b, b, b, black);
        outline(px, 1, pink);
        outline(px, 2, purple);
        // The cyan ring sits at inset 9, just inside the band of width 11.
        outline(px, b - 2, cyan);
        int i = 0;
        // p runs 8, 16, ..., 112, giving 14 bulbs per edge that alternate on and off along the
        // left, right and bottom; the top edge carries the name instead.
        for (int p = 8; p < 120; p += 8) {
            byte bulb = (i++ % 2 == 0) ? bulbOn : bulbOff;
            rect(px, 4, p, 7, p + 2, bulb);
            rect(px, 121, p, 124, p + 2, bulb);
            rect(px, p, 121, p + 2, 124, bulb);
        }
        String name = "PIPS' ARCADE";
        // The 12-character name is 47 pixels wide, so it starts at x = (128 - 47) / 2 = 40.
        text(px, name, (SIZE - textWidth(name)) / 2, 3, bulbOn, pink, false);
        return b;
    }

    /** A film strip: black edges, sprocket holes down both sides, amber captions. */
    private static int film(byte[] px, byte black) {
        // The sides are wider than the top and bottom bands, and the side width is what gets
        // returned, so the caption is placed 13 pixels in on both axes.
        final int side = 13;
        final int tb = 8;
        byte hole = c(class_3620.field_16022, class_3620.class_6594.field_34760);
        byte amber = c(class_3620.field_15987, class_3620.class_6594.field_34760);
        byte gray = c(class_3620.field_15978, class_3620.class_6594.field_34759);
        rect(px, 0, 0, SIZE, tb, black);
        rect(px, 0, SIZE - tb, SIZE, SIZE, black);
        rect(px, 0, 0, side, SIZE, black);
        rect(px, SIZE - side, 0, SIZE, SIZE, black);
        // Holes are 5x5 every 9 rows from y = 3; the last starts at y = 120, giving 14 holes per
        // side.
        for (int y = 3; y < SIZE - 4; y += 9) {
            rect(px, 4, y, 9, y + 5, hole);
            rect(px, SIZE - 9, y, SIZE - 4, y + 5, hole);
        }
        outline(px, tb - 1, gray);
        // The caption sits at y = 122 in the bottom band and the frame number at y = 1 in the top
        // band.
        text(px, "ARCADE 400", side + 2, SIZE - 6, amber, black, false);
        text(px, "24A", SIZE - side - 2 - textWidth("24A"), 1, amber, black, false);
        return side;
    }

    /**
     * A green noise border seeded per photo, with a blocky creeper face in
     * the top-right corner.
     */
    private static int creeper(byte[] px, long seed) {
        final int b = 10;
        byte[] greens = {
                c(class_3620.field_15997, class_3620.class_6594.field_34761),
                c(class_3620.field_15997, class_3620.class_6594.field_34760),
                c(class_3620.field_15999, class_3620.class_6594.field_34760),
                c(class_3620.field_15999, class_3620.class_6594.field_34761),
                c(class_3620.field_15995, class_3620.class_6594.field_34760),
                c(class_3620.field_16004, class_3620.class_6594.field_34760),
        };
        byte dark = c(class_3620.field_16009, class_3620.class_6594.field_34760);
        byte gray = c(class_3620.field_15978, class_3620.class_6594.field_34759);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Halving the coordinates before hashing makes the noise in 2x2 pixel blocks.
                if (x >= b && y >= b && x < SIZE - b && y < SIZE - b) continue; // keep the shot
                int h = hash(x / 2, y / 2, seed);
                set(px, x, y, greens[h % greens.length]);
            }
        }
        outline(px, b - 1, c(class_3620.field_15995, class_3620.class_6594.field_34759));
        String[] face = {
                "00000000", "01100110", "01100110", "00011000",
                "00111100", "00111100", "00100100", "00000000",
        };
        // The 8x8 face is scaled to 3-pixel cells, covering x 102 to 125 and y 2 to 25, so it
        // reaches past the 10-pixel border into the picture.
        int fx = 102, fy = 2;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            // Blank cells hash with seed + 7, so their greens differ from the border noise at the
            // same spot.
            byte v = face[y].charAt(x) == '1' ? dark : greens[hash(x, y, seed + 7) % greens.length];
            rect(px, fx + x * 3, fy + y * 3, fx + x * 3 + 3, fy + y * 3 + 3, v);
        }
        outline(px, 0, gray);
        return b;
    }

    // -- strips --------------------------------------------------------------------

    /** Up to four shots in a 2x2 grid on black, with a date caption below. */
    public static byte[] collage(java.util.List<byte[]> shots, String date) {
        byte[] px = new byte[SIZE * SIZE];
        byte black = c(class_3620.field_16009, class_3620.class_6594.field_34762);
        byte pink = c(class_3620.field_15998, class_3620.class_6594.field_34761);
        byte cyan = c(class_3620.field_15983, class_3620.class_6594.field_34761);
        byte orange = c(class_3620.field_15987, class_3620.class_6594.field_34761);
        rect(px, 0, 0, SIZE, SIZE, black);
        final int t = 56;
        // Tile origins for the 2x2 grid; each tile is 56 pixels with a 1-pixel edge, so the right
        // column spans 67 to 122.
        int[] ox = {5, 67, 5, 67}, oy = {5, 5, 62, 62};
        for (int i = 0; i < 4 && i < shots.size(); i++) {
            byte[] src = shots.get(i);
            for (int y = 0; y < t; y++) for (int x = 0; x < t; x++) {
                // nearest neighbour from the inner 112x112, skipping the frame border
                int sx = 8 + x * 112 / t, sy = 8 + y * 112 / t;
                set(px, ox[i] + x, oy[i] + y, src[sy * SIZE + sx]);
            }
            // Left-column tiles get a pink edge and right-column tiles a cyan one.
            byte edge = (i % 2 == 0) ? pink : cyan;
            rect(px, ox[i] - 1, oy[i] - 1, ox[i] + t + 1, oy[i], edge);
            rect(px, ox[i] - 1, oy[i] + t, ox[i] + t + 1, oy[i] + t + 1, edge);
            rect(px, ox[i] - 1, oy[i], ox[i], oy[i] + t, edge);
            rect(px, ox[i] + t, oy[i], ox[i] + t + 1, oy[i] + t, edge);
        }
        // A null date still leaves the trailing space; a long label runs past the canvas edges and
        // is clipped by set.
        String label = "PHOTO STRIP " + (date == null ? "" : date);
        text(px, label, (SIZE - textWidth(label)) / 2, SIZE - 8, orange, black, false);
        return px;
    }
}
