package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

/**
 * Geometry submit collector that draws directly into the current buffer
 * source: {@code submitCustomGeometry} resolves the {@code class_4588} and
 * calls the renderer in place.
 */
@Environment(EnvType.CLIENT)
public final class SubmitNodeCollector {
    /**
     * One shared collector. Each of() call rebinds it, so any earlier reference also draws into
     * the newest buffer source.
     */
    private static final SubmitNodeCollector SHARED = new SubmitNodeCollector();

    /**
     * Null until the first of() call. The draw methods need it bound.
     */
    private class_4597 buffers;

    private SubmitNodeCollector() {
    }

    /** Returns the shared collector bound to the given buffer source. */
    public static SubmitNodeCollector of(class_4597 buffers) {
        SHARED.buffers = buffers;
        return SHARED;
    }

    /** Raw buffer source the collector draws into. */
    public class_4597 buffers() {
        return buffers;
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface CustomGeometryRenderer {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }

    public void submitCustomGeometry(class_4587 pose, class_1921 renderType, CustomGeometryRenderer renderer) {
        // Draws immediately rather than queuing. The consumer is fetched from the bound buffer
        // source on every call.
        renderer.render(pose.method_23760(), buffers.getBuffer(renderType));
    }

    /**
     * Draws text immediately with the client font. A non-zero
     * {@code outlineColor} selects the outlined draw, which ignores the shadow,
     * display mode and background color.
     */
    public void submitText(class_4587 pose, float x, float y, class_5481 sequence, boolean dropShadow,
            class_327.class_6415 displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        class_327 font = class_310.method_1551().field_1772;
        // Only zero means no outline. Any non-zero value, even a fully transparent one, selects
        // the outlined draw.
        if (outlineColor != 0) {
            font.method_37296(sequence, x, y, color, outlineColor,
                    pose.method_23760().method_23761(), buffers, lightCoords);
        } else {
            font.method_22942(sequence, x, y, color, dropShadow, pose.method_23760().method_23761(),
                    buffers, displayMode, backgroundColor, lightCoords);
        }
    }
}
