package net.minecraft;

/** Stand-in for Minecraft's MapColor (class_3620): the map palette entries this mod names, with their ids. */
public final class class_3620 {
    private static final class_3620[] COLORS = new class_3620[64];

    public static final class_3620 field_16008 = new class_3620(0, 0);
    public static final class_3620 field_15999 = new class_3620(1, 0x7FB238);
    public static final class_3620 field_16005 = new class_3620(6, 0xA7A7A7);
    public static final class_3620 field_16004 = new class_3620(7, 0x007C00);
    public static final class_3620 field_16022 = new class_3620(8, 0xFFFFFF);
    public static final class_3620 field_16000 = new class_3620(10, 0x976D4D);
    public static final class_3620 field_15996 = new class_3620(13, 0x8F7748);
    public static final class_3620 field_16025 = new class_3620(14, 0xFFFCF5);
    public static final class_3620 field_15987 = new class_3620(15, 0xD87F33);
    public static final class_3620 field_15998 = new class_3620(16, 0xB24CD8);
    public static final class_3620 field_16024 = new class_3620(17, 0x6699D8);
    public static final class_3620 field_16010 = new class_3620(18, 0xE5E533);
    public static final class_3620 field_15997 = new class_3620(19, 0x7FCC19);
    public static final class_3620 field_16030 = new class_3620(20, 0xF27FA5);
    public static final class_3620 field_15978 = new class_3620(21, 0x4C4C4C);
    public static final class_3620 field_15993 = new class_3620(22, 0x999999);
    public static final class_3620 field_16026 = new class_3620(23, 0x4C7F99);
    public static final class_3620 field_16014 = new class_3620(24, 0x7F3FB2);
    public static final class_3620 field_15984 = new class_3620(25, 0x334CB2);
    public static final class_3620 field_15977 = new class_3620(26, 0x664C33);
    public static final class_3620 field_15995 = new class_3620(27, 0x667F33);
    public static final class_3620 field_16020 = new class_3620(28, 0x993333);
    public static final class_3620 field_16009 = new class_3620(29, 0x191919);
    public static final class_3620 field_15994 = new class_3620(30, 0xFAEE4D);
    public static final class_3620 field_15983 = new class_3620(31, 0x5CDBD5);

    public final int id;
    public final int field_16011;

    private class_3620(int id, int color) {
        this.id = id;
        this.field_16011 = color;
        COLORS[id] = this;
    }

    /** The colour with this palette id, or null for an unused id. */
    public static class_3620 method_38479(int id) {
        // Ids with no named entry give null here, while the game's palette fills ids 0 to 61.
        return COLORS[id];
    }

    /** RGB of a map byte: palette id in the high six bits, brightness in the low two. */
    public static int method_38480(int colorByte) {
        class_3620 color = COLORS[(colorByte & 0xFF) >> 2];
        return color == null ? 0 : class_6594.values()[colorByte & 3].shade(color.field_16011);
    }

    public byte method_38481(class_6594 brightness) {
        return (byte) (id << 2 | brightness.ordinal());
    }

    /** Stand-in for MapColor.Brightness (class_6594): how much a palette colour is darkened. */
    public enum class_6594 {
        /** LOW. */
        field_34759(180),
        /** NORMAL. */
        field_34760(220),
        /** HIGH. */
        field_34761(255),
        /** LOWEST. */
        field_34762(135);

        private final int factor;

        class_6594(int factor) {
            this.factor = factor;
        }

        int shade(int rgb) {
            return (rgb >> 16 & 0xFF) * factor / 255 << 16 | (rgb >> 8 & 0xFF) * factor / 255 << 8
                    | (rgb & 0xFF) * factor / 255;
        }
    }
}
