package net.minecraft;

/** Stand-in for Minecraft's BlockRenderView (class_1920): a block view a renderer may light. */
public interface class_1920 extends class_1922 {
}
