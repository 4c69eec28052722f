/*
 * Draws a basketball-hoop arcade machine for a block entity on the client: a rim, a bracket and a
 * net built from custom quads, a three-line scoreboard, and rising score popups.
 * extractRenderState copies the block entity's game state and the wall-clock time into a State,
 * and submit draws from that State alone, rotating the whole scene to the block's facing. Once the
 * moving phase starts, the hoop slides sideways by an offset from HoopSim, and the popups follow
 * the same offset. Flashes, the net swish and popup fades are timed in milliseconds against the
 * copied wall-clock time, while the round clock uses world ticks plus the partial tick.
 */
package com.example.client;

import com.example.arcade.HoopSim;
import com.example.arcade.ScoreEntry;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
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

@Environment(value=EnvType.CLIENT)
public class HoopMachineRenderer
implements BlockEntityRenderer<HoopMachineBlockEntity, HoopMachineRenderer.State> {
    /**
     * Texture shared by all hoop geometry: rim, bracket and frame quads sample U 0 to 0.5, and the
     * net samples U 0.5 to 1.
     */
    private static final class_2960 TEX = class_2960.method_60655("minigamesarcade", "textures/misc/hoop_fx.png");
    private static final int RIM_SEGMENTS = 20;
    private static final int NET_SEGMENTS = 12;
    /**
     * Popup lifetime in milliseconds, used both to prune the block entity's list and to normalize
     * each popup's age to 0..1.
     */
    private static final long POPUP_MS = 1400L;
    private static final int RIM_COLOR = -38374;
    private final class_327 font;

    public HoopMachineRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HoopMachineBlockEntity be, State state, float partialTick, class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Falls back to north when the block state lacks the FACING property.
        class_2350 facing = be.method_11010().method_28498(HoopShotBlock.FACING) ? be.method_11010().method_11654(HoopShotBlock.FACING) : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(facing);
        // Time is counted in ticks, with the partial tick added so motion is smooth between ticks;
        // without a level it is 0.
        double now = be.method_10997() == null ? 0.0 : (double)be.method_10997().method_8510() + (double)partialTick;
        // Stays active for 400 ticks past endTime, so ticksLeft goes negative and the scoreboard
        // can show the buzzer headline.
        state.active = be.active() && now < (double)be.endTime() + 400.0;
        state.player = be.player();
        state.score = be.score();
        state.streak = be.streak();
        state.lastScore = be.lastScore();
        state.lastTickets = be.lastTickets();
        state.ticksLeft = (double)be.endTime() - now;
        state.moving = state.active && now >= (double)be.moveStart();
        // Offset is measured from moveStart and is 0 before moving, so the hoop sits centred until
        // then.
        state.offset = state.moving ? HoopSim.hoopOffset(now - (double)be.moveStart()) : 0.0;
        state.timeMs = System.currentTimeMillis();
        state.flashUntil = be.flashUntilMs;
        state.flashColor = be.flashColor;
        state.flashText = be.flashText;
        state.swishMs = be.swishMs;
        state.endUntil = be.endUntilMs;
        // These lists belong to the reused State, so they are cleared before refilling to avoid
        // stale entries from an earlier frame.
        state.top.clear();
        state.top.addAll(be.top());
        state.popups.clear();
        // drop expired popups from the block entity before copying
        be.popups.removeIf(p -> state.timeMs - p.startMs() > POPUP_MS);
        state.popups.addAll(be.popups);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The rim, scoreboard and popups sit about two blocks back and up from the block origin,
        // well outside its bounds.
        return true;
    }

    public int method_33893() {
        return 48;
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Centres on the block in X and Z and rotates by the facing, so hoop, scoreboard and
        // popups share one frame; the matching call at the end restores the stack.
        poseStack.method_22903();
        poseStack.method_46416(0.5f, 0.0f, 0.5f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.yRot));
        this.hoop(state, poseStack, collector);
        this.scoreboard(state, poseStack, collector);
        this.popups(state, poseStack, collector);
        poseStack.method_22909();
    }

    /**
     * Builds the rim, bracket, net and optional flash frame in a single custom-geometry
     * submission, centred at (cx, ry, cz), where cx follows the sliding offset.
     */
    private void hoop(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        int light = s.lightCoords;
        float cx = (float)s.offset;
        float cz = -2.055f;
        float ry = 1.9f;
        float r = 0.26f;
        float t = 0.02f;
        float swish = 0.0f;
        long since = s.timeMs - s.swishMs;
        // damped wobble of the net after a swish
        if (s.swishMs > 0L && since >= 0L && since < 700L) {
            // k runs 0..1 over 700 ms, and sin(3πk) gives one and a half swings damped by (1 - k);
            // at since = 350, k = 0.5, sin(1.5π) = -1 and swish = -0.5.
            float k = (float)since / 700.0f;
            swish = (float)Math.sin((double)k * Math.PI * 3.0) * (1.0f - k);
        }
        // With swish = -0.5, depth = 0.32 × 1.125 = 0.36 and rb = 0.26 × 0.68 ≈ 0.177, so the net
        // stretches downward while its bottom widens.
        float depth = 0.32f * (1.0f + 0.25f * Math.abs(swish));
        float rb = r * (0.62f - 0.12f * swish);
        // Toggles every 90 ms while timeMs is before flashUntil: on when timeMs / 90 is even.
        boolean flashing = s.timeMs < s.flashUntil && s.timeMs / 90L % 2L == 0L;
        // Rim colour precedence: the flash colour, then a pulsing blend toward -12224 at streak 5
        // or more during play, then the plain rim colour.
        int rimColor = flashing ? s.flashColor : (s.streak >= 5 && s.active ? ArcadeFrame.lerpColor(RIM_COLOR, -12224, 0.5f + 0.5f * (float)Math.sin((double)s.timeMs / 80.0)) : RIM_COLOR);
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // Each of the 20 segments emits three quads: the top face of the ring at ry + t, the
            // outer wall and the inner wall, with the walls blended 15% and 30% toward -16777216
            // for shading.
            for (int i = 0; i < RIM_SEGMENTS; ++i) {
                double a0 = Math.PI * 2 * (double)i / RIM_SEGMENTS;
                double a1 = Math.PI * 2 * (double)(i + 1) / RIM_SEGMENTS;
                float c0 = (float)Math.cos(a0);
                float s0 = (float)Math.sin(a0);
                float c1 = (float)Math.cos(a1);
                float s1 = (float)Math.sin(a1);
                float ro = r + t;
                float ri = r - t;
                HoopMachineRenderer.quad(pose, vc, cx + c0 * ri, ry + t, cz + s0 * ri, cx + c1 * ri, ry + t, cz + s1 * ri, cx + c1 * ro, ry + t, cz + s1 * ro, cx + c0 * ro, ry + t, cz + s0 * ro, rimColor, light, 0.0f, 0.5f);
                HoopMachineRenderer.quad(pose, vc, cx + c0 * ro, ry - t, cz + s0 * ro, cx + c1 * ro, ry - t, cz + s1 * ro, cx + c1 * ro, ry + t, cz + s1 * ro, cx + c0 * ro, ry + t, cz + s0 * ro, ArcadeFrame.lerpColor(rimColor, -16777216, 0.15f), light, 0.0f, 0.5f);
                HoopMachineRenderer.quad(pose, vc, cx + c0 * ri, ry - t, cz + s0 * ri, cx + c1 * ri, ry - t, cz + s1 * ri, cx + c1 * ri, ry + t, cz + s1 * ri, cx + c0 * ri, ry + t, cz + s0 * ri, ArcadeFrame.lerpColor(rimColor, -16777216, 0.3f), light, 0.0f, 0.5f);
            }
            // The bracket runs from bz0 to the rim's back edge (cz - r = -2.315) as a flat top
            // plus an underside that drops 0.06 at the bz0 end.
            float bz0 = -2.375f;
            float bz1 = cz - r;
            HoopMachineRenderer.quad(pose, vc, cx - 0.04f, ry + t, bz0, cx + 0.04f, ry + t, bz0, cx + 0.04f, ry + t, bz1, cx - 0.04f, ry + t, bz1, -5197640, light, 0.0f, 0.5f);
            HoopMachineRenderer.quad(pose, vc, cx - 0.04f, ry - 0.06f, bz0, cx + 0.04f, ry - 0.06f, bz0, cx + 0.04f, ry + t, bz1, cx - 0.04f, ry + t, bz1, -8355704, light, 0.0f, 0.5f);
            // Twelve net panels taper from radius r at rim height down to rb at ry - depth, so the
            // swish values above reshape the net every frame.
            for (int i = 0; i < NET_SEGMENTS; ++i) {
                double a0 = Math.PI * 2 * (double)i / NET_SEGMENTS;
                double a1 = Math.PI * 2 * (double)(i + 1) / NET_SEGMENTS;
                float c0 = (float)Math.cos(a0);
                float s0 = (float)Math.sin(a0);
                float c1 = (float)Math.cos(a1);
                float s1 = (float)Math.sin(a1);
                float yb = ry - depth;
                HoopMachineRenderer.quadUv(pose, vc, cx + c0 * r, ry, cz + s0 * r, 0.5f, 0.0f, cx + c1 * r, ry, cz + s1 * r, 1.0f, 0.0f, cx + c1 * rb, yb, cz + s1 * rb, 1.0f, 1.0f, cx + c0 * rb, yb, cz + s0 * rb, 0.5f, 1.0f, -723724, light);
            }
            // Four strips of width w outline a rectangle spanning x ±0.47 and y 1.44..2.44, placed
            // 0.006 forward of the bracket's back end so they stay in front of it.
            if (flashing) {
                float z = -2.369f;
                float x0 = -0.47f;
                float x1 = 0.47f;
                float y0 = 1.44f;
                float y1 = 2.44f;
                float w = 0.035f;
                int c = s.flashColor;
                HoopMachineRenderer.front(pose, vc, x0, y1 - w, x1, y1, z, c, 15728880);
                HoopMachineRenderer.front(pose, vc, x0, y0, x1, y0 + w, z, c, 15728880);
                HoopMachineRenderer.front(pose, vc, x0, y0, x0 + w, y1, z, c, 15728880);
                HoopMachineRenderer.front(pose, vc, x1 - w, y0, x1, y1, z, c, 15728880);
            }
        });
    }

    /**
     * Spreads U from u0 to u1 across the quad and V from 0 to 1, then emits it through quadUv.
     */
    private static void quad(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, int color, int light, float u0, float u1) {
        HoopMachineRenderer.quadUv(pose, vc, x0, y0, z0, u0, 0.0f, x1, y1, z1, u1, 0.0f, x2, y2, z2, u1, 1.0f, x3, y3, z3, u0, 1.0f, color, light);
    }

    // emits the quad in both windings so it is visible from either side
    private static void quadUv(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float z0, float u0, float v0, float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2, float x3, float y3, float z3, float u3, float v3, int color, int light) {
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(u0, v0).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(u1, v1).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(u2, v2).method_60803(light);
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(u3, v3).method_60803(light);
        // The second winding repeats the vertices in reverse order (3, 2, 1, 0), so whichever side
        // faces the camera still draws.
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(u3, v3).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(u2, v2).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(u1, v1).method_60803(light);
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(u0, v0).method_60803(light);
    }

    /**
     * Emits a single winding only, so these strips show from one side; U covers 0 to 0.5.
     */
    private static void front(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, float z, int color, int light) {
        vc.method_56824(pose, x0, y0, z).method_39415(color).method_22913(0.0f, 1.0f).method_60803(light);
        vc.method_56824(pose, x1, y0, z).method_39415(color).method_22913(0.5f, 1.0f).method_60803(light);
        vc.method_56824(pose, x1, y1, z).method_39415(color).method_22913(0.5f, 0.0f).method_60803(light);
        vc.method_56824(pose, x0, y1, z).method_39415(color).method_22913(0.0f, 0.0f).method_60803(light);
    }

    private static String clock(double ticks) {
        // Rounds up to whole seconds and clamps at 0: for example, 1210 ticks gives 60.5, then 61,
        // then "1:01", and negative ticks give "0:00".
        int secs = (int)Math.ceil(Math.max(0.0, ticks) / 20.0);
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
    }

    /**
     * Three lines at heights 2.91, 2.73 and 2.53 on a plane at z -2.363: a final screen while
     * endUntil is ahead, otherwise the live game, otherwise attract pages.
     */
    private void scoreboard(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        poseStack.method_22903();
        poseStack.method_46416(0.0f, 0.0f, -2.363f);
        // The record is the first entry's score, or 0 when there are no entries.
        int hi = s.top.isEmpty() ? 0 : s.top.get(0).score();
        if (t < s.endUntil) {
            this.text(poseStack, collector, class_2561.method_43471("minigamesarcade.hoop.board_final").getString(), 2.91f, 0.0075f, 0.9f, ArcadeFrame.rainbow(t, 0.0f));
            this.text(poseStack, collector, String.valueOf(s.lastScore), 2.73f, 0.021f, 0.9f, ArcadeFrame.rainbow(t, 0.4f));
            this.text(poseStack, collector, class_2561.method_43469("minigamesarcade.hoop.board_tickets", new Object[]{s.lastTickets}).getString(), 2.53f, 0.0072f, 0.9f, -2039568);
        } else if (s.active) {
            boolean flash = t < s.flashUntil;
            int c1 = -12652289;
            // Headline precedence: flash text, then the buzzer once time is up, then "on fire" at
            // streak 5 or more, then the moving notice, then the player name, or "HOOP SHOT" when
            // the name is empty.
            String l1 = flash && !s.flashText.isEmpty() ? s.flashText : (s.ticksLeft <= 0.0 ? class_2561.method_43471("minigamesarcade.hoop.board_buzzer").getString() : (s.streak >= 5 ? class_2561.method_43471("minigamesarcade.hoop.board_on_fire").getString() : (s.moving ? class_2561.method_43469("minigamesarcade.hoop.board_moving", new Object[]{2}).getString() : (s.player.isEmpty() ? "HOOP SHOT" : s.player))));
            if (flash && !s.flashText.isEmpty()) {
                c1 = t / 120L % 2L == 0L ? s.flashColor : -1;
            } else if (s.ticksLeft <= 0.0) {
                c1 = -44462;
            } else if (s.streak >= 5) {
                c1 = ArcadeFrame.lerpColor(-38374, -12224, 0.5f + 0.5f * (float)Math.sin((double)t / 90.0));
            } else if (s.moving) {
                c1 = ArcadeFrame.rainbow(t, 0.0f);
            }
            this.text(poseStack, collector, l1, 2.91f, 0.0075f, 0.9f, c1);
            // During a flash the score blinks to the flash colour every 120 ms; %02d pads the
            // score, so 7 shows as "07".
            int c2 = flash && t / 120L % 2L == 0L ? s.flashColor : -10929;
            this.text(poseStack, collector, String.format("%02d", s.score), 2.73f, 0.022f, 0.9f, c2);
            // Hurry covers the last 100 ticks, which clock renders as 5 seconds, and alternates
            // colours every 250 ms; HI shows max(hi, score), so a run beating the record shows
            // live.
            boolean hurry = s.ticksLeft > 0.0 && s.ticksLeft <= 100.0;
            int c3 = hurry ? (t / 250L % 2L == 0L ? -44462 : -1) : -2039568;
            this.text(poseStack, collector, HoopMachineRenderer.clock(s.ticksLeft) + "   HI " + Math.max(hi, s.score), 2.53f, 0.0072f, 0.9f, c3);
        } else {
            // idle attract mode cycles through three pages
            int page = (int)(t / 3000L % 3L);
            // The page advances every 3 s (t = 7000 gives page 2); pages 1 and 2 fall back to the
            // insert-coin page when there are no top scores or no last score.
            if (page == 1 && !s.top.isEmpty()) {
                this.text(poseStack, collector, class_2561.method_43471("minigamesarcade.hoop.board_top").getString(), 2.93f, 0.0062f, 0.9f, ArcadeFrame.rainbow(t, 0.0f));
                for (int i = 0; i < s.top.size(); ++i) {
                    ScoreEntry e = s.top.get(i);
                    // Names are cut to 10 characters, and each row sits 0.085 lower than the one
                    // before it.
                    String name = e.name().length() > 10 ? e.name().substring(0, 10) : e.name();
                    this.text(poseStack, collector, i + 1 + ". " + name + "  " + e.score(), 2.84f - (float)i * 0.085f, 0.0056f, 0.9f, i == 0 ? -10929 : -2039568);
                }
            } else if (page == 2 && s.lastScore > 0) {
                this.text(poseStack, collector, class_2561.method_43471("minigamesarcade.hoop.board_last").getString(), 2.91f, 0.0075f, 0.9f, -49464);
                this.text(poseStack, collector, String.valueOf(s.lastScore), 2.73f, 0.021f, 0.9f, -10929);
                this.text(poseStack, collector, "HI " + hi, 2.53f, 0.0072f, 0.9f, -2039568);
            } else {
                this.text(poseStack, collector, "HOOP SHOT", 2.91f, 0.0085f, 0.9f, ArcadeFrame.rainbow(t, 0.0f));
                boolean blink = t / 500L % 2L == 0L;
                this.text(poseStack, collector, class_2561.method_43471("minigamesarcade.hoop.board_insert").getString(), 2.74f, 0.0095f, 0.9f, blink ? -10929 : -3136);
                this.text(poseStack, collector, class_2561.method_43469("minigamesarcade.hoop.board_cost", new Object[]{2, 30}).getString(), 2.55f, 0.0068f, 0.9f, -2039568);
            }
        }
        poseStack.method_22909();
    }

    /**
     * Draws s centred at x 0 and height y; empty strings draw nothing.
     */
    private void text(class_4587 poseStack, SubmitNodeCollector collector, String s, float y, float scale, float maxW, int color) {
        if (s.isEmpty()) {
            return;
        }
        // The width floor of 1 avoids dividing by zero; with maxW 0.9, a width of 100 keeps scale
        // 0.0075 (0.009 is larger), while a width of 150 shrinks it to 0.006.
        int width = Math.max(1, this.font.method_1727(s));
        // shrink to fit maxW, never grow beyond scale
        float sc = Math.min(scale, maxW / (float)width);
        poseStack.method_22903();
        poseStack.method_46416(0.0f, y, 0.0f);
        // The negative Y scale flips the glyphs so the text reads upright in this frame.
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(s).method_30937();
        // Centres horizontally using the unscaled width, and uses a second colour from
        // NeonSignRenderer.scaleRgb(color, 0.3).
        collector.submitText(poseStack, (float)(-width) / 2.0f, -4.0f, seq, false, class_327.class_6415.field_33995, 15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.method_22909();
    }

    /**
     * Each popup rises and fades over POPUP_MS; popups whose age falls outside 0..1 are skipped.
     */
    private void popups(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        for (HoopMachineBlockEntity.Popup p : s.popups) {
            float age = (float)(s.timeMs - p.startMs()) / POPUP_MS;
            if (age < 0.0f || age > 1.0f) continue;
            // Scale grows from 0.6 to 1.2 over the first 12% of life, then shrinks by at most 0.2,
            // reaching 1.0 at age 0.32 and holding there.
            float pop = age < 0.12f ? 0.6f + age / 0.12f * 0.6f : 1.2f - Math.min(0.2f, age - 0.12f);
            // Alpha fades linearly over the last 30% of life: at age 0.85 it is 255 × 0.5 = 127.
            int alpha = age > 0.7f ? (int)(255.0f * (1.0f - (age - 0.7f) / 0.3f)) : 255;
            // Alpha is floored at 8 and replaces the popup colour's top byte, keeping its RGB.
            int color = (Math.max(8, alpha) << 24) | p.color() & 0xFFFFFF;
            poseStack.method_22903();
            // Follows the hoop's sideways offset and sits 0.3 in front of the rim centre, rising
            // 0.6 from height 2.15 over its life.
            poseStack.method_46416((float)s.offset, 0.0f, -1.7550001f);
            this.text(poseStack, collector, p.text(), 2.15f + age * 0.6f, 0.016f * pop, 1.4f, color);
            poseStack.method_22909();
        }
    }

    /**
     * A per-frame snapshot filled by extractRenderState, so that submit and its helpers never read
     * the block entity directly.
     */
    @Environment(value=EnvType.CLIENT)
    public static class State
    extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score;
        int streak;
        int lastScore;
        int lastTickets;
        /**
         * This goes negative during the 400-tick grace period after endTime.
         */
        double ticksLeft;
        double offset;
        boolean moving;
        /**
         * Wall-clock milliseconds at extraction, the base for every flash, blink, swish and popup
         * timing.
         */
        long timeMs;
        long flashUntil;
        int flashColor;
        String flashText = "";
        long swishMs;
        long endUntil;
        final List<ScoreEntry> top = new ArrayList<ScoreEntry>();
        final List<HoopMachineBlockEntity.Popup> popups = new ArrayList<HoopMachineBlockEntity.Popup>();
    }
}
