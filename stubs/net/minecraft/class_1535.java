package net.minecraft;

/** Stand-in for Minecraft's PaintingVariant (class_1535): a painting's size in blocks and its texture id. */
public record class_1535(int width, int height, class_2960 assetId) {
}
