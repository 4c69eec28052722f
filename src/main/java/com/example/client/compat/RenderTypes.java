package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

/** Render type helpers. */
@Environment(EnvType.CLIENT)
public final class RenderTypes {
    private RenderTypes() {}

    /** Text render type for the given texture. */
    public static class_1921 text(class_2960 texture) {
        // Returns whatever the vanilla call returns for this texture. Nothing is cached here.
        return class_1921.method_23028(texture);
    }
}
