package net.minecraft;

import java.util.Locale;

/** Stand-in for Minecraft's StatFormatter (class_3446): how a stat value is shown. */
@FunctionalInterface
public interface class_3446 {
    class_3446 field_16975 = value -> String.format(Locale.ROOT, "%,d", value);

    String format(int value);
}
