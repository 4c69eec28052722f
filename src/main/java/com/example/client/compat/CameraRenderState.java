package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Camera snapshot for rendering. Carries the camera world position so
 * renderers can compute view offsets without touching the live camera.
 */
@Environment(EnvType.CLIENT)
public final class CameraRenderState {
    /**
     * Single shared instance. BlockEntityRenderer overwrites pos on every vanilla render call, so
     * it is not owned by any one renderer.
     */
    public static final CameraRenderState INSTANCE = new CameraRenderState();

    /** World-space camera position. */
    public class_243 pos = class_243.field_1353;
}
