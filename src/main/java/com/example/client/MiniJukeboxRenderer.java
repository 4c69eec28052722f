/*
 * Turns a mini jukebox's playback state into a pulsing box model. extractRenderState copies
 * whether the block is playing into a reusable State, along with a beat envelope and a beat
 * counter read from ClientJukebox. submit then builds the geometry from that State alone. While
 * the disc plays, the envelope makes the box taller, narrower and tilted, and the tilt side flips
 * on each beat. Four shaded side faces and one top face go out as custom geometry in two
 * submissions that share one transform and one light value.
 */
package com.example.client;

import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5614;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/**
 * While a disc plays, draws the mini jukebox stretching, squeezing and tilting to the beat.
 * When idle this renderer draws nothing.
 */
@Environment(EnvType.CLIENT)
public class MiniJukeboxRenderer implements BlockEntityRenderer<MiniJukeboxBlockEntity, MiniJukeboxRenderer.State> {

    private static final class_2960 SIDE =
            class_2960.method_60656("textures/block/jukebox_side.png");
    private static final class_2960 TOP =
            class_2960.method_60656("textures/block/jukebox_top.png");

    // Model bounds in block units.
    private static final float X0 = 0.1875f, X1 = 0.8125f;
    /**
     * The box is 10/16 of a block wide and centred, and it rises from 1/16 to 9/16. Y0 is also the
     * pivot height used in submit.
     */
    private static final float Y0 = 0.0625f, Y1 = 0.5625f;

    /**
     * extractRenderState fills this each frame. env and beat are left at zero when the block is
     * not playing.
     */
    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        boolean playing;
        float env;       // beat envelope
        long beat;       // beat counter, alternates the tilt direction
    }

    /**
     * The context is not used, and the renderer keeps no state of its own between frames.
     */
    public MiniJukeboxRenderer(class_5614.class_5615 ctx) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniJukeboxBlockEntity be, State state, float partialTick,
                                   class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.playing = be.isPlaying();
        // Both lookups are skipped when idle, so an idle block carries env 0 and beat 0, and
        // submit draws nothing for it.
        state.env = state.playing ? ClientJukebox.envelope(be.method_11016()) : 0f;
        state.beat = state.playing ? ClientJukebox.beat(be.method_11016()) : 0;
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (!state.playing) return;

        float e = state.env;
        // At env 1 the box grows to 1.14 times its height, shrinks to 0.94 times its width and
        // depth, and tilts 5 degrees. At env 0 all three are neutral.
        float sy = 1.0f + 0.14f * e;                      // vertical stretch
        float sxz = 1.0f - 0.06f * e;                     // horizontal squeeze
        // Even beats tilt one way and odd beats the other. For example, beat 6 gives +5·env
        // degrees and beat 7 gives −5·env.
        float tilt = ((state.beat & 1L) == 0 ? 1f : -1f) * 5f * e;
        int light = state.lightCoords;

        // Scale and tilt about the model's bottom centre.
        poseStack.method_22903();
        // Moving to the pivot, rotating, scaling and moving back keeps the point (0.5, Y0, 0.5)
        // fixed, so the box stays on its base while it stretches.
        poseStack.method_46416(0.5f, Y0, 0.5f);
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(tilt));
        poseStack.method_22905(sxz, sy, sxz);
        poseStack.method_46416(-0.5f, -Y0, -0.5f);

        collector.submitCustomGeometry(poseStack, RenderTypes.text(SIDE), (pose, vc) -> {
            // These U bounds equal X0..X1 in sixteenths, so each side shows the matching texture
            // columns without stretching.
            float u0 = 3f / 16f, u1 = 13f / 16f;
            float v0 = 8f / 16f, v1 = 16f / 16f; // lower half of the texture
            // Faces along z get a lighter grey (0.8) than faces along x (0.6). This gives a fixed
            // shading that multiplies the texture colour.
            int ns = shade(0.8f);
            int ew = shade(0.6f);
            // -z
            quad(pose, vc, X1, Y1, X0, X1, Y0, X0, X0, Y0, X0, X0, Y1, X0, u0, v0, u1, v1, ns, light);
            // +z
            quad(pose, vc, X0, Y1, X1, X0, Y0, X1, X1, Y0, X1, X1, Y1, X1, u0, v0, u1, v1, ns, light);
            // -x
            quad(pose, vc, X0, Y1, X0, X0, Y0, X0, X0, Y0, X1, X0, Y1, X1, u0, v0, u1, v1, ew, light);
            // +x
            quad(pose, vc, X1, Y1, X1, X1, Y0, X1, X1, Y0, X0, X1, Y1, X0, u0, v0, u1, v1, ew, light);
        });
        // Top face.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TOP), (pose, vc) -> {
            float u0 = 3f / 16f, u1 = 13f / 16f;
            // The top uses the same 3/16..13/16 range for both U and V, so it shows the centre
            // square of the top texture. White leaves that texture unshaded.
            quad(pose, vc, X0, Y1, X0, X0, Y1, X1, X1, Y1, X1, X1, Y1, X0, u0, u0, u1, u1, 0xFFFFFFFF, light);
        });

        // Ends the scope of the pivot transform started above the translation.
        poseStack.method_22909();
    }

    /** Opaque grey of the given brightness, used as a vertex colour. */
    private static int shade(float f) {
        // Maps f to a channel value repeated in red, green and blue. shade(0.8) gives 204, which
        // is 0xFFCCCCCC, and shade(0.6) gives 153, which is 0xFF999999.
        int c = Math.round(255 * f);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    /** One quad with a flat vertex colour, the given UV rectangle and light. */
    private static void quad(class_4587.class_4665 pose, class_4588 vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1, int color, int light) {
        // Vertices go a, b, c, d with UV corners (u0,v0), (u0,v1), (u1,v1), (u1,v0). Callers
        // therefore put a and d on the edge that should show v0, as the side faces do with their
        // Y1 corners.
        vc.method_56824(pose, ax, ay, az).method_39415(color).method_22913(u0, v0).method_60803(light);
        vc.method_56824(pose, bx, by, bz).method_39415(color).method_22913(u0, v1).method_60803(light);
        vc.method_56824(pose, cx, cy, cz).method_39415(color).method_22913(u1, v1).method_60803(light);
        vc.method_56824(pose, dx, dy, dz).method_39415(color).method_22913(u1, v0).method_60803(light);
    }
}
