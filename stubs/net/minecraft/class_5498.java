package net.minecraft;

/** Stand-in for Minecraft's Perspective (class_5498): first person, or the camera behind or in front of the player. */
public enum class_5498 {
    field_26664,
    field_26665,
    field_26666
}
