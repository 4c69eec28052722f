package net.minecraft;

/** Stand-in for Minecraft's EntityDimensions (class_4048): an entity type's box size. */
public record class_4048(float width, float height) {
}
