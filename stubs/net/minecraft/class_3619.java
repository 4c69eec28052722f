package net.minecraft;

/** Stand-in for Minecraft's PistonBehavior (class_3619): how pistons treat a block. */
public enum class_3619 {
    /** BLOCK: pistons cannot move it. */
    field_15972
}
