package net.minecraft;

/** Stand-in for Minecraft's OrderedText (class_5481): text laid out for drawing, here its plain characters. */
@FunctionalInterface
public interface class_5481 {
    String asString();
}
