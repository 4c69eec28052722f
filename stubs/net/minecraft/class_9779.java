package net.minecraft;

/** Stand-in for Minecraft's RenderTickCounter (class_9779): handed to HUD callbacks, which read nothing from it. */
public interface class_9779 {
}
