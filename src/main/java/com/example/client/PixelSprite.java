package com.example.client;

import com.example.client.compat.GuiGraphicsExtractor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A small pixel-art sprite from rows of characters: '.' is transparent, any other character a pixel coloured by a palette. */
@Environment(EnvType.CLIENT)
public final class PixelSprite {
    /** The ARGB colour of a pixel character. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Palette {
        int color(char ch);
    }

    private final String[] rows;

    public PixelSprite(String... rows) {
        this.rows = rows;
    }

    public int width() {
        return rows.length == 0 ? 0 : rows[0].length();
    }

    public int height() {
        return rows.length;
    }

    /** Fills one 1×1 cell per pixel at the pose origin, runs of one colour merged; mirrored left-right when flipX. */
    public void draw(GuiGraphicsExtractor g, boolean flipX, Palette palette) {
        int w = width();
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            int x = 0;
            while (x < w) {
                char ch = row.charAt(flipX ? w - 1 - x : x);
                if (ch == '.') {
                    x++;
                    continue;
                }
                int color = palette.color(ch);
                int end = x + 1;
                while (end < w) {
                    char next = row.charAt(flipX ? w - 1 - end : end);
                    if (next == '.' || palette.color(next) != color) break;
                    end++;
                }
                g.fill(x, y, end, y + 1, color);
                x = end;
            }
        }
    }
}
