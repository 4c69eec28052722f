package net.minecraft;

/** Stand-in for Minecraft's Style (class_2583): colour, text styles and click/hover events; null means "inherit". */
public record class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                         Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null, null, null, null);

    public class_2583 withColor(Integer rgb) {
        return new class_2583(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10977(class_124 color) {
        // Here a style code such as bold is applied as a style. Minecraft's
        // Style.withColor(Formatting) only sets the colour, and a code that is not a colour clears
        // it.
        return color == null ? withColor((Integer) null) : withFormatting(color);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, bold, italic, underline, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** Applies a colour or a style code; RESET clears the style. */
    public class_2583 withFormatting(class_124 f) {
        return switch (f) {
            case field_1070 -> EMPTY;
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> new class_2583(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case field_1051 -> new class_2583(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            default -> withColor(f.getColorValue());
        };
    }
}
