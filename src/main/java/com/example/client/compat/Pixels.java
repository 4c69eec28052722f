package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/** Per-pixel ARGB accessors for {@code class_1011} images, whose pixels are stored with red and blue swapped. */
@Environment(EnvType.CLIENT)
public final class Pixels {
    private Pixels() {}

    /** ARGB↔ABGR swap — its own inverse. */
    private static int swap(int c) {
        // Keeps alpha and green and exchanges the other two bytes. For example, 0xFF112233 becomes
        // 0xFF332211.
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    /** Writes an ARGB pixel. */
    public static void set(class_1011 img, int x, int y, int argb) {
        img.method_4305(x, y, swap(argb));
    }

    /** Reads a pixel as ARGB. */
    public static int get(class_1011 img, int x, int y) {
        return swap(img.method_4315(x, y));
    }
}
