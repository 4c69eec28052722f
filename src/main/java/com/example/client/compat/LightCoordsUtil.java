/*
 * Packs, merges and looks up combined block and sky light values, handing the packing and the
 * per-position lookup to vanilla helpers; it holds only static methods and cannot be instantiated.
 */
package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_761;
import net.minecraft.class_765;

/**
 * Packed light-coordinate helpers.
 */
@Environment(EnvType.CLIENT)
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = 15728880;

    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return class_765.method_23687(block, sky);
    }

    public static int max(int first, int second) {
        // Takes the maximum of each channel separately and repacks the two, so the result can take
        // its block level from one input and its sky level from the other.
        return class_765.method_23687(Math.max(class_765.method_24186(first), class_765.method_24186(second)), Math.max(class_765.method_24187(first), class_765.method_24187(second)));
    }

    /**
     * Returns the packed block/sky light for a position.
     */
    public static int getLightCoords(class_1920 level, class_2338 pos) {
        return class_761.method_23794(level, pos);
    }
}
