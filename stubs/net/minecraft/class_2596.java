package net.minecraft;

/** Stand-in for Minecraft's Packet (class_2596): a message for a listener of type T. */
public interface class_2596<T> {
}
