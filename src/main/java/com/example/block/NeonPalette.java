package com.example.block;

import org.jetbrains.annotations.Nullable;

/** Neon sign colours and text rules shared by the sign, its payloads and its edit screen. */
public final class NeonPalette {
    private NeonPalette() {
    }

    /** Fixed tube colours, ARGB: pink, cyan, lime, yellow, purple, red, orange, white. */
    public static final int[] COLORS = {0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F,
            0xFFB388FF, 0xFFFF5252, 0xFFFF8A3D, 0xFFFFFFFF};
    /** Colour index of the animated rainbow, after the fixed colours. */
    public static final int RAINBOW = COLORS.length;
    /** Number of selectable colours, the rainbow included. */
    public static final int COUNT = COLORS.length + 1;
    /** Longest sign line. */
    private static final int MAX_LENGTH = 16;

    /** The line as a sign shows it: control and formatting characters dropped, trimmed, at most 16 characters. */
    public static String sanitize(@Nullable String line) {
        if (line == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c >= ' ' && c != '\u007F' && c != '\u00A7') out.append(c);
        }
        String s = out.toString().trim();
        return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH).trim() : s;
    }
}
