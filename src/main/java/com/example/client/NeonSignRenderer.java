/*
 * Two-phase block entity renderer. extractRenderState copies the facing, both lines, the colour
 * index, wall-clock time and jukebox hype into a State, and submit draws from that State alone.
 * submit turns the pose to the sign's facing and moves to its front face. line() then draws each
 * non-empty line shrunk to fit, coloured from the palette or a time-driven hue, and dimmed by
 * flicker or set by the hype level.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the two text lines on the neon sign's face.
 */
@Environment(EnvType.CLIENT)
public class NeonSignRenderer
        implements BlockEntityRenderer<NeonSignBlockEntity, NeonSignRenderer.State> {
    private final class_327 font;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        String line1 = "";
        String line2 = "";
        int color;
        long timeMs;
        /**
         * Negative leaves the normal flicker in line(); every extraction overwrites it.
         */
        float hype = -1F;
    }

    public NeonSignRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NeonSignBlockEntity be, State state, float partialTick, class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Uses a fixed default facing when the block state has no facing property.
        class_2350 facing = be.method_11010().method_28498(NeonSignBlock.field_11177)
                ? be.method_11010().method_11654(NeonSignBlock.field_11177) : class_2350.field_11043;
        state.yRot = yRot(facing);
        state.line1 = be.line(0);
        state.line2 = be.line(1);
        state.color = be.color();
        state.timeMs = System.currentTimeMillis();
        state.hype = ClientJukebox.hype(be.method_11016());
    }

    /** Yaw in degrees for a horizontal facing. */
    static float yRot(class_2350 facing) {
        // Three facings map to 90, 180 and 270 degrees; any other value gives 0.
        return facing == class_2350.field_11034 ? 90F
                : facing == class_2350.field_11035 ? 180F
                : facing == class_2350.field_11039 ? 270F : 0F;
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.method_22903();
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        // Turn to the sign's facing, then step out to its front face.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.yRot + 180F));
        poseStack.method_46416(0.0F, 0.5F, -0.39425F);

        // Lines sit 0.13 above and below the centre; index sets the hue offset and flicker phase.
        line(state, poseStack, collector, state.line1, 0.13F, 0);
        line(state, poseStack, collector, state.line2, -0.13F, 1);

        poseStack.method_22909();
    }

    private void line(State state, class_4587 poseStack, SubmitNodeCollector collector,
                      String text, float y, int index) {
        if (text.isEmpty()) {
            return;
        }
        int width = Math.max(1, font.method_1727(text));
        // Shrink-to-fit against the sign's inner width.
        float scale = Math.min(0.0145F, 0.88F / width);
        int color;
        if (state.color >= NeonPalette.RAINBOW) {
            // Time-driven hue, offset per line.
            float hue = (state.timeMs / 20 % 360) / 360F + index * 0.15F;
            color = 0xFF000000 | Color.HSBtoRGB(hue % 1F, 0.7F, 1F);
        } else {
            color = NeonPalette.COLORS[state.color];
        }
        // Neon flicker: a brief dim moment in a slow, per-line staggered cycle.
        float flicker = (state.timeMs / 90 + index * 7L) % 53L == 0 ? 0.6F : 1F;
        // Music reaction: the jukebox hype drives the brightness.
        if (state.hype >= 0F) {
            // Hype replaces the flicker: 0 gives 0.65 and 1 gives 1.25, which scaleRgb caps per
            // channel at 255.
            flicker = 0.65f + 0.6f * state.hype;
        }
        int lit = scaleRgb(color, flicker);
        // Outline color: the same hue darkened.
        int outline = scaleRgb(color, 0.35F);

        poseStack.method_22903();
        poseStack.method_46416(0.0F, y, 0.0F);
        // The negative Y scale flips the text so it reads upright.
        poseStack.method_22905(scale, -scale, scale);
        class_2561 label = class_2561.method_43470(text);
        class_5481 seq = label.method_30937();
        // Centred at -width/2 and lifted by 4, half the glyph height.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, class_327.class_6415.field_33995,
                15728880, lit, 0, outline);
        poseStack.method_22909();
    }

    static int scaleRgb(int argb, float factor) {
        // Each channel is scaled and capped at 255 on its own, and alpha is forced opaque: 0x80 at
        // 0.35 gives 44.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
