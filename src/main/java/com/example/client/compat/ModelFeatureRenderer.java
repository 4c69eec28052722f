package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Holder type for {@link CrumblingOverlay}; not instantiable. */
@Environment(EnvType.CLIENT)
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** Crumbling overlay handle; cannot be created, so callers pass {@code null}. */
    @Environment(EnvType.CLIENT)
    public static final class CrumblingOverlay {
        /**
         * With only a private constructor and no factory, null is the only value callers can pass.
         */
        private CrumblingOverlay() {}
    }
}
