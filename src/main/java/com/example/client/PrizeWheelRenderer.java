/*
 * Draws a prize-wheel block entity on the client in two stages. extractRenderState samples the
 * block entity's spin timing, result, tier, light and pointer motion into a State and resolves one
 * item icon per segment. submit then draws from that State and the static PrizeWheel segment list.
 * The fixed frame lights come first, then the face, labels and icons under the spin rotation, then
 * the hub and pointer outside it. Each State field read during submit is written during
 * extraction, so extraction must run first for every frame.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/**
 * The spinning prize wheel.
 *
 * States:
 *  • idle – the rim lights blink slowly.
 *  • spin – the rim lights chase, slowing as the spin runs out; the pointer
 *           is deflected by each peg it passes.
 *  • WIN  – the winning segment strobes while the others dim, the rim lights race
 *           rainbow (or flash on a bankrupt) and the hub shows the prize – for WIN_FX_MS.
 */
@Environment(EnvType.CLIENT)
public class PrizeWheelRenderer implements BlockEntityRenderer<PrizeWheelBlockEntity, PrizeWheelRenderer.State> {
    /**
     * Texture bound by every custom-geometry submission here through RenderTypes.text(GLOW); the
     * UV choices in ring, disc, dot and quad pick regions of it.
     */
    private static final class_2960 GLOW = class_2960.method_60655(
            "minigamesarcade", "textures/misc/skee_glow.png");

    private static final float R_WHEEL = 1.24F;     // segment ring outer radius
    private static final float R_RIM_OUT = 1.42F;   // chase-light rim outer radius
    private static final float R_LIGHTS = 1.33F;    // chase-light ring centre radius
    /**
     * Number of frame lights, spaced 360/24 = 15 degrees apart on the R_LIGHTS circle.
     */
    private static final int LIGHTS = 24;
    /**
     * Compared against State.sinceLandMs in winFx, so win effects last five seconds of landing
     * time.
     */
    private static final long WIN_FX_MS = 5000L;
    private static final float D2R = (float) (Math.PI / 180D);

    /**
     * Used only to measure text width, so labels and the hub callout can be scaled to fit.
     */
    private final class_327 font;
    private final ItemModelResolver itemModelResolver;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        float angle;            // current wheel rotation, degrees
        boolean spinning;
        float speed;            // 1 = fresh spin, 0 = settling
        /**
         * -1 means no result; winFx and the bankrupt lookup both require result >= 0 before
         * indexing the segment list.
         */
        int result = -1;
        int tier;
        /**
         * Long.MAX_VALUE is the "not landed" value; it keeps winFx false because it always fails
         * the < WIN_FX_MS test.
         */
        long sinceLandMs = Long.MAX_VALUE;
        float pointer;          // pointer deflection, degrees
        /**
         * Wall-clock milliseconds, so blinking, strobes and hue sweeps run on real time while the
         * wheel angle follows game time.
         */
        long timeMs;
        int itemLight;
        /**
         * One reusable icon state per segment, allocated once in the constructor, then cleared and
         * refilled on every extraction.
         */
        final ItemStackRenderState[] icons = new ItemStackRenderState[16];

        State() {
            for (int i = 0; i < icons.length; i++) icons[i] = new ItemStackRenderState();
        }
    }

    public PrizeWheelRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
        this.itemModelResolver = ItemModelResolver.INSTANCE;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int method_33893() {
        return 96;
    }

    /** Representative stack drawn standing in each segment's icon slot. */
    private static class_1799 icon(ArcadeEconomy.WheelSegment segment, int index, long timeMs) {
        return switch (segment.kind()) {
            case TICKETS -> new class_1799(ModItems.PRIZE_TICKET);
            case TOKENS -> new class_1799(ModItems.ARCADE_TOKEN);
            case PLUSH -> {
                List<class_2248> plushies = ModBlocks.PLUSHIES;
                if (plushies.isEmpty()) yield new class_1799(ModItems.PRIZE_TICKET);
                // The plush shown changes every 1400 ms and neighbours are offset by 5 picks.
                // Example: with 6 plushies, timeMs 14000 and index 2 give (10 + 10) % 6 = 4.
                int pick = (int) ((timeMs / 1400L + index * 5L) % plushies.size());
                yield new class_1799(plushies.get(pick).method_8389());
            }
            case SKIN -> new class_1799(ModItems.SKIN_GOLD);
            case DIAMOND -> new class_1799(class_1802.field_8477);
            case JACKPOT -> new class_1799(ModBlocks.GOLDEN_CABINET.method_8389());
            case SPIN_AGAIN -> new class_1799(class_1802.field_8137);
            case BANKRUPT -> new class_1799(class_1802.field_8713);
        };
    }

    @Override
    public void extractRenderState(PrizeWheelBlockEntity blockEntity, State state, float partialTick,
                                   class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, crumbling);
        // Falls back to a fixed direction when the block state has no facing property.
        class_2350 facing = blockEntity.method_11010().method_28498(PrizeWheelBlock.field_11177)
                ? blockEntity.method_11010().method_11654(PrizeWheelBlock.field_11177) : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(facing);

        // One timestamp feeds timeMs, the spring timer and the plush cycling, so all three agree
        // within a frame.
        long now = System.currentTimeMillis();
        state.timeMs = now;
        state.result = blockEntity.result();
        // Clamps the tier into 0..tiers()-1 so later WHEEL_TIER_MULT lookups use an index in that
        // range; with three tiers, a tier of 5 becomes 2 and -1 becomes 0.
        state.tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, blockEntity.tier()));
        // Without a level, angle, spinning, speed and sinceLandMs are not assigned here, and only
        // the item light gets a value.
        if (blockEntity.method_10997() != null) {
            long gameTime = blockEntity.method_10997().method_8510();
            // Adding partialTick to the game time gives a fractional tick, so the angle moves
            // smoothly between ticks.
            float time = gameTime + partialTick;
            state.angle = blockEntity.angle(time);
            state.spinning = blockEntity.spinning(gameTime);
            // Math.max(1, ...) prevents division by zero when spinTicks is 0. Example: spinStart
            // 100, spinTicks 80 and time 140 give progress 0.5, so speed is 0.5.
            float progress = (time - blockEntity.spinStart()) / Math.max(1, blockEntity.spinTicks());
            state.speed = state.spinning ? Math.max(0F, 1F - progress) : 0F;
            float ticksSinceEnd = time - blockEntity.spinEnd();
            // A tick is 50 ms. Thirty ticks after spinEnd gives 1500 ms, which is within
            // WIN_FX_MS. Before spinEnd, while spinning, or with no result, the "not landed" value
            // is kept.
            state.sinceLandMs = (!state.spinning && ticksSinceEnd >= 0F && blockEntity.result() >= 0)
                    ? (long) (ticksSinceEnd * 50F) : Long.MAX_VALUE;
            // Light the icons by the block in front of the wheel, never dimmer than block light 13.
            int worldLight = LightCoordsUtil.getLightCoords(blockEntity.method_10997(),
                    blockEntity.method_11016().method_10093(facing));
            state.itemLight = LightCoordsUtil.max(worldLight, LightCoordsUtil.pack(13, 0));
        } else {
            // Fixed light value used when no level is available to sample.
            state.itemLight = 0xF000F0;
        }

        // Pointer: while spinning it is pushed aside by the peg it is passing (hardest
        // right after a segment boundary); otherwise a decaying spring kick after the
        // last peg hit.
        float within = PrizeWheel.withinSegment(state.angle);
        // Contact pushes only while spinning and while within is below 0.20, and it scales
        // linearly to 26 degrees. Example: within 0.05 gives (0.15 / 0.20) * 26 = 19.5 degrees.
        float contact = (state.spinning && within < 0.20F) ? (0.20F - within) / 0.20F * 26F : 0F;
        // lastPegMs is subtracted from System.currentTimeMillis, so it is treated as a wall-clock
        // timestamp.
        long dt = now - blockEntity.lastPegMs;
        // A damped cosine: 24 degrees at dt 0, about 24 * 0.37 * cos(3.44) ≈ -8.4 at dt 110, and
        // cut to 0 from 700 ms on.
        float spring = dt < 700L ? 24F * (float) Math.exp(-dt / 110D) * (float) Math.cos(dt / 32D) : 0F;
        // Peg contact overrides the spring; the two are never added together.
        state.pointer = contact > 0F ? contact : spring;

        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        // Assumes the segment list has at least 16 entries, matching the 16 icon slots and the
        // 22.5-degree sector width used when drawing.
        for (int i = 0; i < 16; i++) {
            state.icons[i].clear();
            // The icon is recomputed with the current time on every frame, which is what makes the
            // plush segment cycle.
            itemModelResolver.updateForTopItem(state.icons[i], icon(segs.get(i), i, now),
                    class_811.field_4319, blockEntity.method_10997(), null, i);
        }
    }

    private boolean winFx(State state) {
        // True only for the first WIN_FX_MS after landing on a valid result; both the frame,
        // wheel, hub and pointer effects key off this.
        return state.sinceLandMs < WIN_FX_MS && state.result >= 0;
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.method_22903();
        // Moves to the block's horizontal centre so the facing rotation turns around that centre.
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.yRot + 180F)); // content faces local +Z
        poseStack.method_46416(0F, 0.5F, -0.22F);                                           // wheel plane
        frame(state, poseStack, collector);
        poseStack.method_22903();
        // Only wheel, labels and icons are submitted under this rotation; hub and pointer are
        // submitted after the inner scope closes, so they keep the frame orientation.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(-state.angle));       // client-side spin
        wheel(state, poseStack, collector);
        labels(state, poseStack, collector);
        icons(state, poseStack, collector);
        poseStack.method_22909();
        hub(state, poseStack, collector);
        pointer(state, poseStack, collector);
        poseStack.method_22909();
    }

    /** Polar to local XY: 0° is "up" (+Y), growing towards +X. */
    private static float px(float r, float aDeg) {
        // Example: px(1, 90) = 1 and py(1, 90) = 0, so 90 degrees lies on +X; at 0 degrees the
        // point is (0, r).
        return (float) Math.sin(aDeg * D2R) * r;
    }

    private static float py(float r, float aDeg) {
        return (float) Math.cos(aDeg * D2R) * r;
    }

    /** Annular sector between two angles and two radii. */
    private static void ring(class_4587.class_4665 pose, class_4588 vc, float r0, float r1,
                             float a0, float a1, int cIn, int cOut, float z) {
        // One quad per call with straight edges, so wide angle spans show as chords rather than
        // arcs; callers split sectors to keep the edges round.
        int light = 0xF000F0;
        // Vertices go inner a1, outer a1, outer a0, inner a0; cIn colours the inner edge and cOut
        // the outer, giving a radial gradient.
        vc.method_56824(pose, px(r0, a1), py(r0, a1), z).method_39415(cIn).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, px(r1, a1), py(r1, a1), z).method_39415(cOut).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, px(r1, a0), py(r1, a0), z).method_39415(cOut).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, px(r0, a0), py(r0, a0), z).method_39415(cIn).method_22913(0.25F, 0.5F).method_60803(light);
    }

    /** Polygonal disc (or annulus) built from annular sectors. */
    private static void disc(class_4587.class_4665 pose, class_4588 vc, float cx, float cy, float r0,
                             float r1, int cIn, int cOut, float z, int steps) {
        int light = 0xF000F0;
        // Each step covers 360/steps degrees. With r0 = 0 the inner vertices meet at (cx, cy),
        // which gives a filled polygon instead of an annulus.
        for (int i = 0; i < steps; i++) {
            float a0 = 360F * i / steps;
            float a1 = 360F * (i + 1) / steps;
            vc.method_56824(pose, cx + px(r0, a1), cy + py(r0, a1), z).method_39415(cIn).method_22913(0.25F, 0.5F).method_60803(light);
            vc.method_56824(pose, cx + px(r1, a1), cy + py(r1, a1), z).method_39415(cOut).method_22913(0.25F, 0.5F).method_60803(light);
            vc.method_56824(pose, cx + px(r1, a0), cy + py(r1, a0), z).method_39415(cOut).method_22913(0.25F, 0.5F).method_60803(light);
            vc.method_56824(pose, cx + px(r0, a0), cy + py(r0, a0), z).method_39415(cIn).method_22913(0.25F, 0.5F).method_60803(light);
        }
    }

    private static void dot(class_4587.class_4665 pose, class_4588 vc, float cx, float cy, float r, int color, float z) {
        int light = 0xF000F0;
        // An axis-aligned square of side 2r; unlike the other helpers it maps the full u range 0.5
        // to 1 and v range 0 to 1 of GLOW.
        vc.method_56824(pose, cx - r, cy - r, z).method_39415(color).method_22913(0.5F, 1F).method_60803(light);
        vc.method_56824(pose, cx + r, cy - r, z).method_39415(color).method_22913(1F, 1F).method_60803(light);
        vc.method_56824(pose, cx + r, cy + r, z).method_39415(color).method_22913(1F, 0F).method_60803(light);
        vc.method_56824(pose, cx - r, cy + r, z).method_39415(color).method_22913(0.5F, 0F).method_60803(light);
    }

    /** Solid quad from CCW-or-CW corners (winding order detected). */
    private static void quad(class_4587.class_4665 pose, class_4588 vc, float[] xy, int color, float z) {
        // The shoelace sum gives twice the signed area; its sign tells which way the four corners
        // wind.
        float area = 0F;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            area += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1];
        }
        int light = 0xF000F0;
        for (int k = 0; k < 4; k++) {
            // A negative area replays the corners in reverse, so every quad is emitted with the
            // same winding whichever order the caller gave.
            int i = area >= 0F ? k : 3 - k;
            vc.method_56824(pose, xy[i * 2], xy[i * 2 + 1], z).method_39415(color).method_22913(0.25F, 0.5F).method_60803(light);
        }
    }

    private static int shade(int argb, float f) {
        return NeonSignRenderer.scaleRgb(argb, f);
    }

    /* ------------------------------------------------------------------
     * Frame chasing lights (static plane)
     * ------------------------------------------------------------------ */

    private void frame(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = state.timeMs;
        boolean spinning = state.spinning;
        float speed = state.speed;
        boolean win = winFx(state);
        // Safe to index by result here because winFx already requires result >= 0.
        boolean bankrupt = win && PrizeWheel.segments().get(state.result).kind()
                == ArcadeEconomy.WheelKind.BANKRUPT;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // Dark backing plate + the lit rim bands the wheel sits proud of.
            disc(pose, vc, 0F, 0F, 1.22F, R_RIM_OUT + 0.04F, 0xFF1A1020, 0xFF1A1020, -0.004F, 64);
            disc(pose, vc, 0F, 0F, R_WHEEL, 1.27F, 0xFFFFF3B0, 0xFFE0A526, 0F, 64);   // gold inlay
            disc(pose, vc, 0F, 0F, 1.27F, 1.39F, 0xFFB57A12, 0xFFF2C14E, 0F, 64);     // amber ring
            disc(pose, vc, 0F, 0F, 1.39F, R_RIM_OUT, 0xFFFFE9A0, 0xFF8A5A08, 0F, 64); // outer gold band

            for (int i = 0; i < LIGHTS; i++) {
                float a = 360F * i / LIGHTS;
                float x = px(R_LIGHTS, a);
                float y = py(R_LIGHTS, a);
                int c;
                if (win && !bankrupt) {
                    // Winner's victory lap: a hot rainbow sweep.
                    float hue = ((t / 6L + i * 15L) % 360L) / 360F;
                    // Neighbouring lights take opposite on/off phases, and the pattern flips every
                    // 120 ms.
                    boolean on = (t / 120L + i) % 2 == 0;
                    c = on ? ArcadeFrame.hsv(hue, 0.6F, 1F) : 0xFF6A5030;
                } else if (win) {
                    c = (t / 250L) % 2 == 0 ? 0xFFFF3030 : 0xFF401010;   // bust: angry bars
                } else if (spinning) {
                    // Fast chase that slows with the wheel.
                    long step = (long) (t / (40D + (1D - speed) * 140D));
                    // Repeats every four lights, giving six white heads around the ring with a
                    // yellow trailer and two dim lights behind each.
                    c = (step + i) % 4 == 0 ? 0xFFFFFFFF : ((step + i) % 4 == 1 ? 0xFFFFE070 : 0xFF8A6A30);
                } else {
                    boolean on = (t / 450L + i) % 2 == 0;                // calm slow blink
                    c = on ? 0xFFFFE9A8 : 0xFFB08A50;
                }
                // Chunky emissive pegs: a translucent glow halo + a round core.
                dot(pose, vc, x, y, 0.075F,
                        ArcadeFrame.withAlpha(c & 0xFFFFFF, 112), 0.006F);
                // The core sits at z 0.008, in front of its halo at 0.006, so it is not hidden by
                // the translucent square.
                disc(pose, vc, x, y, 0F, 0.034F, 0xFFFFFFFF, c, 0.008F, 10);
            }
        });
    }

    /* ------------------------------------------------------------------
     * The wheel face: 16 sectors, a sweeping band on the jackpot, spokes,
     * winner strobe and rim pegs. Rides the rotating node.
     * ------------------------------------------------------------------ */

    private void wheel(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        boolean win = winFx(state);
        int result = state.result;
        long t = state.timeMs;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // 360 / 16 degrees per sector; sector i spans i * 22.5 to (i + 1) * 22.5 on the
            // rotating face.
            float w = 22.5F;
            for (int i = 0; i < 16; i++) {
                ArcadeEconomy.WheelSegment seg = segs.get(i);
                float a0 = i * w;
                float a1 = (i + 1) * w;
                int base = seg.color();
                boolean lit = win && i == result;
                // Winner strobe pops on/off fast; losers dim during a win.
                float bright = lit ? ((t / 140L) % 2 == 0 ? 1.45F : 1.10F) : (win ? 0.55F : 1.0F);
                int inner = shade(base, 0.55F * bright);
                int outer = shade(base, 1.00F * bright);
                int edge = shade(base, 1.25F * bright);
                // Bevel in three nested bands: inner shade / fill / bright rim.
                for (int k = 0; k < 3; k++) {
                    // Each sector is drawn as three 7.5-degree slices because ring emits
                    // straight-edged quads.
                    float b0 = a0 + (a1 - a0) * k / 3F;
                    float b1 = a0 + (a1 - a0) * (k + 1) / 3F;
                    ring(pose, vc, 0F, 0.55F, b0, b1, shade(inner, 0.8F), inner, 0F);                 // inner iris
                    ring(pose, vc, 0.55F, R_WHEEL - 0.06F, b0, b1, inner, outer, 0F);                 // lower band
                    ring(pose, vc, R_WHEEL - 0.06F, R_WHEEL, b0, b1, edge, outer, 0F);                // upper rim band
                }
                // Jackpot sector: a band sweeping outward.
                if (seg.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                    // sp rises from 0 to 1 every 1200 ms, moving the band from radii 0.30–0.36 out
                    // to 1.20–1.26, inset one degree from each sector edge.
                    float sp = (t % 1200L) / 1200F;
                    ring(pose, vc, 0.30F + sp * 0.9F, 0.36F + sp * 0.9F, a0 + 1F, a1 - 1F,
                            0x90FFFFFF, 0x30FFFFFF, 0.002F);
                }
                if (lit) {
                    // Victory flood over just the winning sector.
                    ring(pose, vc, 0.2F, R_WHEEL, a0, a1, 0x00FFFFFF, 0x50FFFFFF, 0.003F);
                }
                // Spoke along the sector's leading edge.
                float dx = px(1F, a0);
                float dy = py(1F, a0);
                // (nx, ny) is the spoke direction turned a quarter turn and scaled to 0.012, so
                // the spoke is 0.024 wide and runs from radius 0.2 to R_WHEEL.
                float nx = dy * 0.012F;
                float ny = -dx * 0.012F;
                quad(pose, vc, new float[]{
                        dx * 0.2F - nx, dy * 0.2F - ny,
                        dx * R_WHEEL - nx, dy * R_WHEEL - ny,
                        dx * R_WHEEL + nx, dy * R_WHEEL + ny,
                        dx * 0.2F + nx, dy * 0.2F + ny
                }, 0xFFF5D06A, 0.004F);
                // Peg near the wheel's outer edge.
                disc(pose, vc, px(1.205F, a0), py(1.205F, a0),
                        0F, 0.032F, 0xFFFFFFFF, 0xFFB0B0B8, 0.010F, 8);
            }
        });
    }

    /* ------------------------------------------------------------------
     * Segment labels + item icons (ride the rotating node)
     * ------------------------------------------------------------------ */

    private static String label(ArcadeEconomy.WheelSegment seg, int mult) {
        return switch (seg.kind()) {
            // Amounts are multiplied by the tier multiplier; for example a 10-ticket segment with
            // multiplier 2 reads "20".
            case TICKETS -> String.valueOf(seg.amount() * mult);
            case TOKENS -> (seg.amount() * mult) + " TOK";
            // Count words appear only when the multiplier exceeds 1; otherwise the plain name is
            // shown, as in "PLUSH" versus "3 PLUSH".
            case PLUSH -> mult > 1 ? mult + " PLUSH" : "PLUSH";
            case SKIN -> mult > 1 ? mult + " SKINS" : "SKIN";
            case DIAMOND -> mult > 1 ? mult + " GEMS" : "DIAMOND";
            case JACKPOT -> "JACKPOT";
            case SPIN_AGAIN -> "SPIN AGAIN";
            case BANKRUPT -> "BANKRUPT";
        };
    }

    private void labels(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        // Relies on the tier clamp in extractRenderState to keep this index within tiers().
        int mult = ArcadeEconomy.WHEEL_TIER_MULT[state.tier];
        for (int i = 0; i < 16; i++) {
            ArcadeEconomy.WheelSegment seg = segs.get(i);
            String text = label(seg, mult);
            float c = (i + 0.5F) * 22.5F;
            // Keep each label inside its sector: cap the glyph size so long strings
            // shrink to fit.
            int width = Math.max(1, font.method_1727(text));
            // Caps the label at 0.60 units wide. Example: width 20 gives 0.03, capped to 0.0185,
            // or 0.37 wide; width 60 gives 0.01, or exactly 0.60.
            float sc = Math.min(0.0185F, 0.60F / width);
            int color = seg.kind() == ArcadeEconomy.WheelKind.BANKRUPT ? 0xFFFF5050
                    : seg.kind() == ArcadeEconomy.WheelKind.JACKPOT ? 0xFF3A2000 : 0xFFFFFFFF;
            int outline = seg.kind() == ArcadeEconomy.WheelKind.JACKPOT ? 0xFFFFF6C0 : 0xFF000000;
            poseStack.method_22903();
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(-c));     // label at sector centreline
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(90F));    // flow radially outward, left→right
            // Applied after the two rotations, so the 0.66 offset runs outward along the sector
            // centreline; z 0.012 lifts the text above the face geometry.
            poseStack.method_46416(0.66F, 0.0F, 0.012F);
            // The negative Y scale turns the font's downward y axis upright in this y-up frame.
            poseStack.method_22905(sc, -sc, sc);
            class_5481 seq = class_2561.method_43470(text).method_30937();
            // An x of -width/2 centres the string on the anchor point.
            collector.submitText(poseStack, -width / 2F, -4F, seq, false,
                    class_327.class_6415.field_33995, 0xF000F0, color, 0, outline);
            poseStack.method_22909();
        }
    }

    private void icons(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        for (int i = 0; i < 16; i++) {
            // Slots with nothing resolved are skipped.
            if (state.icons[i].isEmpty()) continue;
            float c = (i + 0.5F) * 22.5F;
            poseStack.method_22903();
            // Places the icon at radius 1.08 on the sector centreline, 0.05 in front of the face.
            poseStack.method_46416(px(1.08F, c), py(1.08F, c), 0.05F);
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(-c));     // aligned with its sector
            // A thin z scale keeps the item model from standing far out of the wheel.
            poseStack.method_22905(0.24F, 0.24F, 0.06F);
            state.icons[i].submit(poseStack, collector, state.itemLight, class_4608.field_21444, 0);
            poseStack.method_22909();
        }
    }

    /* ------------------------------------------------------------------
     * Hub lamp + prize callout
     * ------------------------------------------------------------------ */

    private void hub(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = state.timeMs;
        boolean win = winFx(state);
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // Gold hub rim with a dark centre, plus a pulsing emissive bloom.
            disc(pose, vc, 0F, 0F, 0F, 0.25F, 0xFFFFF2B0, 0xFFC08A1C, 0.016F, 32);
            disc(pose, vc, 0F, 0F, 0F, 0.2F, 0xFF2A1638, 0xFF140A1C, 0.018F, 32);
            // Pulse goes 0 to 1 with a period of about 2π * 220 ≈ 1382 ms, driving halo alpha
            // between 48 and 112.
            float pulse = 0.5F + 0.5F * (float) Math.sin(t / 220D);
            dot(pose, vc, 0F, 0F, 0.32F,
                    ArcadeFrame.withAlpha(win ? 0xFFE070 : 0xFF60C0, (int) (48 + 64 * pulse)), 0.014F);
        });

        String text;
        int color;
        if (win) {
            ArcadeEconomy.WheelSegment seg = PrizeWheel.segments().get(state.result);
            // The callout reuses the segment label with the current tier multiplier, so it matches
            // the text on the winning sector.
            text = label(seg, ArcadeEconomy.WHEEL_TIER_MULT[state.tier]);
            color = (t / 160L) % 2 == 0 ? 0xFFFFE070 : 0xFFFFFFFF;   // gold ↔ white flash
        } else if (state.spinning) {
            text = switch (state.tier) {
                // Tier 0 and tier 1 have their own names; any other clamped tier falls to the
                // default.
                case 0 -> "BRONZE";
                case 1 -> "SILVER";
                default -> "GOLD";
            };
            color = 0xFFFFC0E0;
        } else {
            text = "SPIN!";
            color = ArcadeFrame.rainbow(t, 0F);
        }
        int width = Math.max(1, font.method_1727(text));
        // Same fitting rule as the labels, with the callout capped at 0.34 units wide.
        float sc = Math.min(0.016F, 0.34F / width);
        // Callout just in front of the hub discs.
        poseStack.method_22903();
        // z 0.022 puts the text in front of both hub discs (0.016 and 0.018) and the halo (0.014).
        poseStack.method_46416(0F, 0F, 0.022F);
        poseStack.method_22905(sc, -sc, sc);
        collector.submitText(poseStack, -width / 2F, -4F,
                class_2561.method_43470(text).method_30937(), false,
                class_327.class_6415.field_33995, 0xF000F0, color, 0, 0xFF000000);
        poseStack.method_22909();
    }

    /* ------------------------------------------------------------------
     * Pointer (its own spring stage): fixed on the case, so it never
     * spins with the wheel.
     * ------------------------------------------------------------------ */

    private void pointer(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        poseStack.method_22903();
        // The pivot sits on the top of the outer rim, 0.20 in front of the wheel plane, so the
        // arrow hangs over the spinning face.
        poseStack.method_46416(0F, R_RIM_OUT, 0.20F);
        // A positive deflection from peg contact or the spring swings the arrow about this pivot.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(state.pointer));

        boolean win = winFx(state);
        long t = state.timeMs;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            float len = 0.27F;
            // Little red arrow hanging over the rim (tip pointing inward).
            quad(pose, vc, new float[]{
                    -0.11F, 0.02F, 0.11F, 0.02F, 0.025F, -len, -0.025F, -len
            }, 0xFF7A0C10, 0F);
            // The inner fill flashes gold every 150 ms during win effects; otherwise it stays red.
            quad(pose, vc, new float[]{
                    -0.085F, 0.0F, 0.085F, 0.0F, 0.015F, -len + 0.04F, -0.015F, -len + 0.04F
            }, win && (t / 150L) % 2 == 0 ? 0xFFFFE070 : 0xFFE53935, 0.002F);
            // Glint on the bevel + mount boss.
            quad(pose, vc, new float[]{
                    -0.05F, -0.01F, -0.02F, -0.01F, -0.008F, -len + 0.08F, -0.02F, -len + 0.08F
            }, 0x80FFFFFF, 0.004F);
            // The mount boss is centred on the rotation pivot, so it stays still while the arrow
            // swings.
            disc(pose, vc, 0F, 0F, 0F, 0.055F, 0xFFFFF6C0, 0xFFC08A1C, 0.006F, 16);
        });
        poseStack.method_22909();
    }
}
