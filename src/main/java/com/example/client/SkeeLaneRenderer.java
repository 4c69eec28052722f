/*
 * Draws a Skee-Ball lane on the client. extractRenderState copies the block entity's game fields,
 * the current wall-clock time and the still-live score popups into a State, and submit then draws
 * from that State alone. Drawing is turned by the block's facing and runs three passes: two rows
 * of glowing track lights, a three-line text board behind the lane, and rising popup labels. Every
 * animation is computed from State.timeMs, so the end and flash windows, the chasers and the fades
 * all move on real time rather than on the partial tick.
 */
package com.example.client;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class SkeeLaneRenderer implements BlockEntityRenderer<SkeeLaneBlockEntity, SkeeLaneRenderer.State> {
    /**
     * Texture for the track light quads; both light layers sample only its right half, u from 0.5
     * to 1.
     */
    private static final class_2960 GLOW =
            class_2960.method_60655("minigamesarcade", "textures/misc/skee_glow.png");
    /**
     * Lights per row; it also sets the chaser period of LIGHTS + 4 = 16 steps, so the head spends
     * four steps past the far end.
     */
    private static final int LIGHTS = 12;
    /**
     * Popup lifetime in milliseconds: popups older than this are pruned during extraction, and a
     * popup's age fraction is measured against it.
     */
    private static final long POPUP_MS = 1600L;

    private final class_327 font;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        /**
         * Per-frame snapshot of the block entity; flashUntil and endUntil are wall-clock deadlines
         * compared against timeMs.
         */
        float yRot; boolean active; String player = "";
        int score, balls, lastScore; long timeMs, flashUntil, endUntil; int flashColor; int endTickets;
        final List<SkeeLaneBlockEntity.Popup> popups = new ArrayList<>();
    }

    public SkeeLaneRenderer(class_5614.class_5615 context) { this.font = context.method_32143(); }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(SkeeLaneBlockEntity be, State state, float tick, class_243 camera,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, tick, camera, crumbling);
        // A block state without the FACING property falls back to field_11043 instead of failing
        // the lookup.
        class_2350 facing = be.method_11010().method_28498(SkeeBallBlock.FACING)
                ? be.method_11010().method_11654(SkeeBallBlock.FACING)
                : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(facing);
        state.active = be.active(); state.player = be.player();
        state.score = be.score(); state.balls = be.ballsLeft();
        state.lastScore = be.lastScore();
        // The time is sampled once, so every light, board line and popup in one frame agrees on
        // the same instant.
        state.timeMs = System.currentTimeMillis();
        state.flashUntil = be.flashUntilMs; state.flashColor = be.flashColor;
        state.endUntil = be.endUntilMs; state.endTickets = be.endTickets;
        // Clearing first stops popups from an earlier extraction into the same State from piling
        // up.
        state.popups.clear();
        // Expired popups are removed from the block entity's own list, so extraction also prunes
        // that list; the State then holds the survivors.
        be.popups.removeIf(p -> state.timeMs - p.startMs() > POPUP_MS);
        state.popups.addAll(be.popups);
    }

    @Override public boolean shouldRenderOffScreen() { return true; }
    public int method_33893() { return 48; }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.method_22903();
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        // The half-block offset on x and z comes before the rotation, so the lane turns about the
        // block centre and later coordinates are lane-local.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.yRot));
        lights(state, poseStack, collector);
        marquee(state, poseStack, collector);
        popups(state, poseStack, collector);
        poseStack.method_22909();
    }

    // The light track's colour, position-driven so it can chase.
    private int lightColor(State s, int i, int side) {
        // Cases are checked in priority order: end-of-game rainbow, then flash blink, then active
        // chaser, then idle crawl.
        long t = s.timeMs;
        // The hue moves one degree every 15 ms and each light is 30 degrees ahead of the last, so
        // 12 lights span a full wheel; at t=4500 light 2 gets (300+60)%360 = 0.
        if (t < s.endUntil) return ArcadeFrame.hsv((((t / 15L) + i * 30L) % 360L) / 360.0F, 0.75F, 1.0F);
        if (t < s.flashUntil) {
            // Blinks every 90 ms between flashColor and a dark off colour; it is tested after
            // endUntil, so the end rainbow overrides it.
            boolean on = (t / 90L) % 2L == 0;
            return on ? s.flashColor : 0xFF201828;
        }
        if (s.active) {
            // Incoming-ball chaser, both lanes in lockstep.
            int head = (int) ((t / 70L) % (LIGHTS + 4));
            if (i == head || i == head - 1) return i == head ? 0xFFFFFFFF : 0xFFFF3EC8;
            return 0xFF1C8FA0;
        }
        // Idle: slow crawl, offset per side so the two tracks differ.
        boolean on = ((t / 260L) + i + side) % 3L == 0L;
        // The lit colour steps from pink to yellow by (i % 4) / 3, giving 0, 1/3, 2/3, 1 and
        // repeating every four pads.
        return on ? ArcadeFrame.lerpColor(0xFFFF3EC8, 0xFFFFD54F, (i % 4) / 3f) : 0xFF2A2030;
    }

    private void lights(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        int light = 15728880;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            for (int side = 0; side < 2; side++) {
                // The rows sit 7.5/16 of a block either side of the lane centre.
                float x = side == 0 ? -0.46875F : 0.46875F;
                for (int i = 0; i < LIGHTS; i++) {
                    // i=0 is the ball-entry end (z=-0.6); each pad ~0.155 deeper.
                    float z = -0.6F - i * 0.15454546F;
                    // Pads 0 to 5 have z above -1.5 (pad 5 at about -1.373) and sit at 7/16; pads
                    // 6 to 11 (from about -1.527) sit at 12/16. The 0.004 lift keeps the quads
                    // above the surface.
                    float y = (z > -1.5F ? 7 : 12) / 16.0F + 0.004F; // matches channel shape
                    int c = lightColor(s, i, side);
                    float r = 0.030F;
                    // The core pad is a 0.06-wide square. The halo is 2.2 times wider, 0.001
                    // higher, and uses the same RGB at alpha 96.
                    topQuad(pose, vc, x - r, z - r, x + r, z + r, y, c, light, 0.5F, 1.0F);
                    topQuad(pose, vc, x - r * 2.2F, z - r * 2.2F, x + r * 2.2F, z + r * 2.2F, y + 0.001F,
                            ArcadeFrame.withAlpha(c & 0xFFFFFF, 96), light, 0.5F, 1.0F);
                }
            }
        });
    }

    /**
     * Emits one flat quad at height y as four vertices in the order (x0,z1), (x1,z1), (x1,z0),
     * (x0,z0); u runs u0 to u1 across x and v runs 1 at z1 to 0 at z0.
     */
    private static void topQuad(class_4587.class_4665 pose, class_4588 vc, float x0, float z0, float x1, float z1,
                                float y, int color, int light, float u0, float u1) {
        vc.method_56824(pose, x0, y, z1).method_39415(color).method_22913(u0, 1).method_60803(light);
        vc.method_56824(pose, x1, y, z1).method_39415(color).method_22913(u1, 1).method_60803(light);
        vc.method_56824(pose, x1, y, z0).method_39415(color).method_22913(u1, 0).method_60803(light);
        vc.method_56824(pose, x0, y, z0).method_39415(color).method_22913(u0, 0).method_60803(light);
    }

    // --- The sign at the ramp top: score, balls, prompt, flash --------------

    private void marquee(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        poseStack.method_22903();
        poseStack.method_46416(0.0F, 1.3125F, -2.365F); // on the board's rear face

        String l1; String l2; String l3;
        int c1 = 0xFFFF3EC8, c2 = 0xFFFFD54F;
        // The end window wins over an active game, which wins over the idle attract text; each
        // mode sets all three lines and colours.
        if (t < s.endUntil) {
            l1 = class_2561.method_43471("minigamesarcade.skee.board_final").getString();
            l2 = String.valueOf(s.lastScore);
            l3 = class_2561.method_43469("minigamesarcade.skee.board_tickets", s.endTickets).getString();
            c1 = ArcadeFrame.rainbow(t, 0F); c2 = ArcadeFrame.rainbow(t, 0.4F);
        } else if (s.active) {
            // A session with an empty player name still shows a title line.
            l1 = s.player.isEmpty() ? "SKEE-BALL" : s.player;
            // The score is zero-padded to three digits, so 42 shows as 042.
            l2 = String.format("%03d", s.score);
            l3 = class_2561.method_43469("minigamesarcade.skee.board_balls", s.balls).getString();
            c1 = 0xFF3EF0FF;
            // The score line blinks to flashColor every 120 ms, but only while the flash window is
            // open.
            if (t < s.flashUntil && (t / 120L) % 2L == 0) c2 = s.flashColor;
        } else {
            l1 = "SKEE-BALL";
            // alt flips every 2500 ms. With a last score above zero, the board alternates between
            // that score and the insert and cost prompt; with none, it always shows the prompt.
            boolean alt = (t / 2500L) % 2L == 0;
            l2 = !alt && s.lastScore > 0 ? String.valueOf(s.lastScore)
                    : class_2561.method_43471("minigamesarcade.skee.board_insert").getString();
            l3 = !alt && s.lastScore > 0 ? class_2561.method_43471("minigamesarcade.skee.board_last").getString()
                    : class_2561.method_43469("minigamesarcade.skee.board_cost",
                            9, 1).getString();
            c1 = ArcadeFrame.rainbow(t, 0F);
            c2 = (t / 500L) % 2L == 0 ? 0xFFFFD54F : 0xFFFFF3C0;
        }
        // Rows at y 0.19, 0 and -0.20 around the board centre; the middle line gets the largest
        // scale, and all three are capped at 0.9 wide.
        text(poseStack, collector, l1, 0.19F, 0.0085F, 0.9F, c1);
        text(poseStack, collector, l2, 0.00F, 0.0220F, 0.9F, c2);
        text(poseStack, collector, l3, -0.20F, 0.0075F, 0.9F, 0xFFE0E0F0);
        poseStack.method_22909();
    }

    private void text(class_4587 poseStack, SubmitNodeCollector collector, String s, float y,
                      float scale, float maxW, int color) {
        if (s.isEmpty()) return;
        // Math.max(1, ...) keeps the width at least 1, so the maxW / width division cannot divide
        // by zero.
        int width = Math.max(1, font.method_1727(s));
        // Long strings shrink to fit: a 100-unit string with maxW 0.9 gets 0.009 in place of a
        // 0.022 scale, so it ends up 0.9 wide.
        float sc = Math.min(scale, maxW / width);
        poseStack.method_22903();
        poseStack.method_46416(0.0F, y, 0.0F);
        // The negative y scale inverts the font's downward-growing vertical axis.
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(s).method_30937();
        // Starting at -width / 2 centres the string horizontally on the current origin.
        collector.submitText(poseStack, -width / 2.0F, -4,
                seq, false, class_327.class_6415.field_33995,
                15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.30F));
        poseStack.method_22909();
    }

    // --- Rising score popups -------------------------------------------------

    private void popups(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        for (SkeeLaneBlockEntity.Popup p : s.popups) {
            // age is the fraction of POPUP_MS elapsed; values outside 0..1 are skipped.
            float age = (s.timeMs - p.startMs()) / (float) POPUP_MS;
            if (age < 0 || age > 1) continue;
            // Popup x and z are sixteenths of a block from the corner at (-0.5, -2.5) in lane
            // space.
            float x = -0.5F + p.x() / 16.0F;
            float z = -2.5F + p.z() / 16.0F;
            float y = 0.5875F + age * 0.75F;     // rise out of the mouth
            // Grows from 0.6 to 1.2 over the first 12% of life, then shrinks by the age past 0.12
            // until it settles at 1.0 from age 0.32; at age 0.06 it is 0.9.
            float pop = age < 0.12F ? 0.6F + (age / 0.12F) * 0.6F : 1.2F - Math.min(0.2F, age - 0.12F);
            // Fully opaque until age 0.7, then linear to zero at age 1; at age 0.85 the alpha is
            // 127.
            int alpha = age > 0.7F ? (int) (255 * (1 - (age - 0.7F) / 0.3F)) : 255;
            // The alpha is floored at 8 and replaces the popup colour's own alpha byte.
            int color = (Math.max(8, alpha) << 24) | (p.color() & 0xFFFFFF);
            poseStack.method_22903();
            poseStack.method_46416(x, y, z);
            text(poseStack, collector, p.text(), 0.0F, 0.020F * pop, 1.2F, color);
            poseStack.method_22909();
        }
    }

}
