package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (class_7157): the registries commands may look up. */
public interface class_7157 {
    class_7225.class_7874 registries();
}
