package net.minecraft;

/** Stand-in for Minecraft's NarrationMessageBuilder (class_6382): what a narrator would read; the stand-in has none. */
public interface class_6382 {
}
