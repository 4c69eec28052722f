package net.minecraft;

/** Stand-in for Minecraft's ModelTransformationMode (class_811): where an item model is shown. */
public enum class_811 {
    field_4317,
    field_4318,
    field_4319
}
