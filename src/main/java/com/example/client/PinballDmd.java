package com.example.client;

import com.example.client.compat.GuiGraphicsExtractor;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The pinball's 128×32 dot-matrix display: a frame of brightness levels 0..15 with a 5-px font and its 7-px bold
 * form, painted in one tint.
 */
@Environment(EnvType.CLIENT)
final class PinballDmd {
    static final int W = 128, H = 32;

    /**
     * Glyphs, 7 characters each and one space apart: the character, its width (1-5), then its five rows as base-32
     * digits whose highest bit is the left column. Characters not listed draw blank, 3 wide.
     */
    private static final String FONT = "A325755 B365656 C334443 D365556 E374647 F374644 G334553 H355755 I372227 "
            + "J311152 K355655 L344447 M5hrlhh N49db99 O325552 P365644 Q325563 R365655 S334216 T372222 U355557 "
            + "V355552 W5hhlrh X355255 Y355222 Z371247 0375557 1326227 2361247 3361216 4355711 5374616 6334757 "
            + "7371222 8375757 9375716  200000 ,200012 .100001 -300700 :101010 !111101 +302720 /311244";
    /** Bold column maps by normal width: 3-wide glyphs widen to 5. */
    private static final int[][] BOLD_COLS = {{}, {0, 0}, {0, 1, 1}, {0, 1, 1, 1, 2}, {0, 1, 2, 2, 3}, {0, 1, 2, 3, 4}};
    /** Bold rows: the five rows stretched to seven. */
    private static final int[] BOLD_ROWS = {0, 1, 1, 2, 3, 3, 4};
    private static final int[][] GLYPHS = new int[128][];

    static {
        for (int at = 0; at < FONT.length(); at += 8) {
            String g = FONT.substring(at, at + 7);
            int[] rows = new int[6];
            rows[0] = g.charAt(1) - '0';
            for (int i = 0; i < 5; i++) rows[i + 1] = Character.digit(g.charAt(i + 2), 32);
            GLYPHS[g.charAt(0)] = rows;
        }
    }

    private final byte[] dots = new byte[W * H];

    void clear() {
        Arrays.fill(dots, (byte) 0);
    }

    private static int[] glyph(char c) {
        c = Character.toUpperCase(c);
        return c < 128 && GLYPHS[c] != null ? GLYPHS[c] : null;
    }

    private static int glyphWidth(char c, boolean bold) {
        int[] g = glyph(c);
        int w = g == null ? 3 : g[0];
        return bold ? BOLD_COLS[w].length : w;
    }

    /** Pixel width of the text. */
    static int width(String s, boolean bold, int scale) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += glyphWidth(s.charAt(i), bold) + 1;
        return Math.max(0, w - 1) * scale;
    }

    /** Draws the text with its top-left corner at (x, y); bold glyphs are 7 rows tall, normal ones 5. */
    void text(String s, int x, int y, boolean bold, int scale, int level) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int[] g = glyph(c);
            int w = glyphWidth(c, bold);
            if (g != null) {
                int gw = g[0];
                for (int row = 0; row < (bold ? 7 : 5); row++) {
                    int bits = g[1 + (bold ? BOLD_ROWS[row] : row)];
                    for (int col = 0; col < w; col++) {
                        int src = bold ? BOLD_COLS[gw][col] : col;
                        if ((bits >> (gw - 1 - src) & 1) != 0) block(x + col * scale, y + row * scale, scale, level);
                    }
                }
            }
            x += (w + 1) * scale;
        }
    }

    void center(String s, int cx, int y, boolean bold, int scale, int level) {
        text(s, cx - width(s, bold, scale) / 2, y, bold, scale, level);
    }

    /** Centres the text in the largest style that fits maxW: bold ×2, bold, then normal. */
    void fit(String s, int cx, int y, int maxW, int level) {
        if (width(s, true, 2) <= maxW) center(s, cx, y, true, 2, level);
        else if (width(s, true, 1) <= maxW) center(s, cx, y + 3, true, 1, level);
        else center(s, cx, y + 4, false, 1, level);
    }

    /** Fills a rectangle, overwriting what is there (level 0 blanks it). */
    void rect(int x, int y, int w, int h, int level) {
        for (int j = Math.max(0, y); j < Math.min(H, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(W, x + w); i++) dots[j * W + i] = (byte) level;
        }
    }

    void frame(int x, int y, int w, int h, int level) {
        rect(x, y, w, 1, level);
        rect(x, y + h - 1, w, 1, level);
        rect(x, y, 1, h, level);
        rect(x + w - 1, y, 1, h, level);
    }

    /** Lights one dot, keeping the brighter level; off-screen dots and levels ≤ 0 are ignored. */
    void dot(int x, int y, int level) {
        if (x < 0 || y < 0 || x >= W || y >= H || level <= 0) return;
        int i = y * W + x;
        dots[i] = (byte) Math.max(dots[i], Math.min(15, level));
    }

    private void block(int x, int y, int scale, int level) {
        for (int j = 0; j < scale; j++) {
            for (int i = 0; i < scale; i++) dot(x + i, y + j, level);
        }
    }

    /** Draws rows of hex levels ('.' is transparent), each dot scale×scale, brightened by boost. */
    void sprite(String[] rows, int x, int y, int scale, int boost) {
        for (int j = 0; j < rows.length; j++) {
            for (int i = 0; i < rows[j].length(); i++) {
                int v = Character.digit(rows[j].charAt(i), 16);
                if (v >= 0) block(x + i * scale, y + j * scale, scale, Math.min(15, v + boost));
            }
        }
    }

    /** Paints the frame into the w×h rect in the tint; unlit dots glow faintly. */
    void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, int tint, long now) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / (float) W, h / (float) H);
        g.fill(0, 0, W, H, shade(tint, 0));
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; ) {
                int level = dots[j * W + i], end = i + 1;
                while (end < W && dots[j * W + end] == level) end++;
                if (level > 0) g.fill(i, j, end, j + 1, shade(tint, level));
                i = end;
            }
        }
        g.pose().popMatrix();
    }

    /** The tint scaled for a level; level 0 is the faint unlit dot. */
    private static int shade(int tint, int level) {
        float k = level == 0 ? 0.07f : 0.2f + 0.8f * level / 15f;
        return 0xFF000000 | (int) ((tint >> 16 & 0xFF) * k) << 16 | (int) ((tint >> 8 & 0xFF) * k) << 8
                | (int) ((tint & 0xFF) * k);
    }
}
