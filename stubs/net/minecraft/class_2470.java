package net.minecraft;

/** Stand-in for Minecraft's BlockRotation (class_2470): quarter turns about the vertical axis. */
public enum class_2470 {
    field_11467, field_11463, field_11464, field_11465;

    /** Turns a horizontal direction clockwise by this rotation; up and down stay. */
    public class_2350 method_10503(class_2350 direction) {
        return direction.method_10166().method_10179() ? class_2350.method_10139(direction.method_10161() + ordinal()) : direction;
    }
}
