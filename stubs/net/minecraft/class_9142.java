package net.minecraft;

/** Stand-in for Minecraft's PacketEncoder (class_9142): writes a value to a buffer. */
@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
