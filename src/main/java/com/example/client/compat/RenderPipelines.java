package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Pipeline token accepted by {@link GuiGraphicsExtractor#blit} and {@link GuiGraphicsExtractor#blitSprite}, which ignore it. */
@Environment(EnvType.CLIENT)
public final class RenderPipelines {
    private RenderPipelines() {}

    /** The textured-GUI pipeline token. */
    public static final RenderPipelines GUI_TEXTURED = new RenderPipelines();
}
