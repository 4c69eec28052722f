package net.minecraft;

/** Stand-in for Minecraft's SkinTextures (class_8685): the texture of a player's skin. */
public record class_8685(class_2960 comp_1626) {
}
