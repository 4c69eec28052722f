package com.mojang.blaze3d.systems;

/** Stand-in for blaze3d's RenderSystem: GPU state the stand-in, having no GPU, does not keep. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void disableBlend() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
