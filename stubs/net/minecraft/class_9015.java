package net.minecraft;

/** Stand-in for Minecraft's ScoreHolder (class_9015): something with a name to show. */
public interface class_9015 {
    class_2561 method_5476();
}
