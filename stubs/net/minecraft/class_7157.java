package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (class_7157): handed to command registration; this mod reads nothing from it. */
public interface class_7157 {
}
