package net.minecraft;

/** Stand-in for Minecraft's ClientPlayPacketListener (class_2602): the client side that packets go to. */
public interface class_2602 {
}
