package net.minecraft;

/** Stand-in for Minecraft's AbstractTexture (class_1044): a texture the texture manager holds. */
public abstract class class_1044 {
}
