package net.minecraft;

/** Stand-in for Minecraft's Arm (class_1306): left or right arm. */
public enum class_1306 {
    field_6182, field_6183
}
