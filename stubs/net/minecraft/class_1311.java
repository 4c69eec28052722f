package net.minecraft;

/** Stand-in for Minecraft's SpawnGroup (class_1311): only the group this mod's entities use. */
public enum class_1311 {
    field_17715
}
