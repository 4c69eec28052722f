package net.minecraft;

/** Stand-in for Minecraft's DataFixTypes (class_4284): the kind of saved data (no data fixing is done here). */
public enum class_4284 {
    field_45083
}
