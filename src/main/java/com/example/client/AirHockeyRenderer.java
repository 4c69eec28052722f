/*
 * Turns an air hockey block entity into rink geometry and a four-sided score board each frame.
 * extractRenderState copies the game state into a reusable State: phase, names, scores, the
 * top-score list, and timers measured against world time plus the partial tick. Puck and mallet
 * positions come from ClientAirHockey when the phase is 2, 3 or 4 and its data is fresh; otherwise
 * the puck is centred and the mallets sit at home. submit then reads only that State: rink draws
 * the rails, goal lines, markings, puck and mallets, and board draws the sign with three text
 * lines chosen by phase. The static helpers flat, quad, ring and cylinder write coloured quads
 * into the vertex consumer supplied by each custom-geometry pass.
 */
package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.arcade.ScoreEntry;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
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

/**
 * Renders the air hockey rink with its puck and mallets, plus the score board
 * above it.
 */
@Environment(EnvType.CLIENT)
public class AirHockeyRenderer implements BlockEntityRenderer<AirHockeyBlockEntity, AirHockeyRenderer.State> {

    /**
     * Side colours as opaque ARGB, red for side 0 and blue for side 1. They are used for goal
     * lines, mallets, goal flashes and winner text.
     */
    public static final int RED = 0xFFFF3B4E;
    public static final int BLUE = 0xFF3B8BFF;

    /**
     * Bound for both custom-geometry passes. Every vertex here uses UV (0,0), so the geometry
     * samples only that single texel.
     */
    private static final class_2960 TEX =
            class_2960.method_60655("minigamesarcade", "textures/misc/air_hockey_fx.png");

    /**
     * The board box spans from BOARD_Y up to 0.50 above it, and BOARD_HALF out from the centre on
     * x and z.
     */
    private static final float BOARD_Y = 1.05f;
    private static final float BOARD_H = 0.50f;
    private static final float BOARD_HALF = 0.45f;
    /**
     * A goal flash lasts while sinceGoal is in [0, 30) game ticks. Phase 4 flashes no matter what
     * sinceGoal holds.
     */
    private static final long GOAL_FLASH_TICKS = 30L;

    private final class_327 font;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        int phase;
        String nameA = "";
        String nameB = "";
        int scoreA;
        int scoreB;
        int cpuSide;
        int difficulty;
        /**
         * Fractional because the partial tick is added to world time; negative once phaseEnd has
         * passed. Likewise sinceGoal is negative before goalTick.
         */
        double ticksLeft;
        double sinceGoal;
        int goalSide;
        int winner;
        boolean suddenDeath;
        long timeMs;
        boolean showPuck;
        double puckX;
        double puckZ;
        /**
         * Holds x,z pairs: side 0 at indexes 0 and 1, side 1 at indexes 2 and 3.
         */
        final double[] mallets = new double[4];
        final List<ScoreEntry> top = new ArrayList<>();
    }

    public AirHockeyRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AirHockeyBlockEntity be, State s, float pt,
            class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cameraPos, crumbling);
        // Falls back to field_11043 when the block state has no FACING property, so yRot is always
        // defined.
        class_2350 f = be.method_11010().method_28498(AirHockeyBlock.FACING)
                ? be.method_11010().method_11654(AirHockeyBlock.FACING) : class_2350.field_11043;
        s.yRot = NeonSignRenderer.yRot(f);

        // Wall-clock milliseconds drive the animation (pulse, blink, rainbow, board paging) and
        // ClientAirHockey's interpolation. Game time drives the countdowns and is 0 when there is
        // no level.
        long now = System.currentTimeMillis();
        double gameNow = be.method_10997() == null ? 0.0 : be.method_10997().method_8510() + pt;
        s.phase = be.phase();
        s.nameA = be.name(0);
        s.nameB = be.name(1);
        s.scoreA = be.score(0);
        s.scoreB = be.score(1);
        s.cpuSide = be.cpuSide();
        s.difficulty = be.difficulty();
        // Example: phaseEnd 1200, world time 1150 and pt 0.5 give ticksLeft 49.5, which boardLines
        // shows as ceil(49.5 / 20) = 3.
        s.ticksLeft = be.phaseEnd() - gameNow;
        s.sinceGoal = gameNow - be.goalTick();
        s.goalSide = be.goalSide();
        s.winner = be.winner();
        s.suddenDeath = be.suddenDeath();
        s.timeMs = now;
        s.top.clear();
        s.top.addAll(be.top());

        // Phases 2, 3 and 4 have moving pieces. Any other phase, or stale client data, falls back
        // to the static layout in the else branch.
        boolean live = s.phase == 2
                || s.phase == 3
                || s.phase == 4;
        if (live && ClientAirHockey.fresh(be, now)) {
            double[] puck = ClientAirHockey.puck(be, now);
            s.puckX = puck[0];
            s.puckZ = puck[1];
            // The puck stays hidden during phase 4 even while the simulation reports it live.
            s.showPuck = be.puckLive && s.phase != 4;
            for (int side = 0; side < 2; side++) {
                double[] mallet = ClientAirHockey.mallet(be, side, now);
                s.mallets[side * 2] = mallet[0];
                s.mallets[side * 2 + 1] = mallet[1];
            }
            // When the local player sits at this table, their mallet is overwritten with the
            // locally aimed position for pt. A null aim keeps the synced position.
            int mine = ClientAirHockey.seatAt(be.method_11016());
            if (mine >= 0) {
                double[] aim = ClientAirHockey.localAim(be, mine, pt);
                if (aim != null) {
                    s.mallets[mine * 2] = aim[0];
                    s.mallets[mine * 2 + 1] = aim[1];
                }
            }
        } else {
            // Static layout: the puck at the origin, hidden in phase 4, and each mallet at x 0 and
            // its side's home z from AirHockeySim.
            s.showPuck = s.phase != 4;
            s.puckX = 0.0;
            s.puckZ = 0.0;
            for (int side = 0; side < 2; side++) {
                s.mallets[side * 2] = 0.0;
                s.mallets[side * 2 + 1] = AirHockeySim.home(side);
            }
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int method_33893() {
        return 48;
    }

    @Override
    public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Rink and board both draw in the frame built here: a rotation by -yRot about the block
        // centre, then a fixed offset, so the layout follows the block's facing.
        poseStack.method_22903();
        poseStack.method_46416(0.5f, 0f, 0.5f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.yRot));
        poseStack.method_46416(0.5f, 0.75f, -1.0f);
        rink(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.method_22909();
    }

    /** Playfield geometry: rails, goal lines, markings, puck and mallets. */
    private void rink(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        // Mallets use the block's light, raised to at least LightCoordsUtil.pack(10, 0) by max.
        // Rails, markings and puck use the constant full instead.
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(10, 0));
        final int full = 15728880;
        // hw and hl are the playfield's half width on x and half length on z. gh is half the goal
        // opening, which is left unmarked on each end line.
        final float hw = 0.875f;
        final float hl = 1.375f;
        final float gh = 0.29f;
        float t = s.timeMs / 1000.0f;
        // pulse swings between 0.5 and 1.0 with a period of about 2.6 s (2π / 2.4). That scales
        // the rail alpha from 127 up to 255.
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 2.4f);
        int cyan = ArcadeFrame.withAlpha(0x3EF0FF, (int) (255.0f * pulse));
        boolean flash = s.phase == 4
                || (s.sinceGoal >= 0.0 && s.sinceGoal < GOAL_FLASH_TICKS);
        // Toggles every 110 ms of wall time.
        boolean blink = (s.timeMs / 110L) % 2 == 0;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            final float ry = 0.126f;
            float rc = hw + 0.0625f;
            float sw = 0.022f;
            // Side rails are strips 0.044 wide at rc = hw + 0.0625 on each side, extended 0.12
            // past both ends.
            flat(pose, vc, -rc - sw, ry, -hl - 0.12f, -rc + sw, ry, hl + 0.12f, cyan, full);
            flat(pose, vc, rc - sw, ry, -hl - 0.12f, rc + sw, ry, hl + 0.12f, cyan, full);

            float ec = hl + 0.0625f;
            // End 0 lies at -z and is red; end 1 lies at +z and is blue. A flash lights the end
            // where end == 1 - goalSide, so goalSide 0 flashes the blue end.
            for (int end = 0; end < 2; end++) {
                int col = end == 0 ? RED : BLUE;
                if (flash && s.goalSide == 1 - end && blink) {
                    col = 0xFFFFFFFF;
                }
                float z = end == 0 ? -ec : ec;
                flat(pose, vc, -hw - 0.12f, ry, z - sw, -gh, ry, z + sw, col, full);
                flat(pose, vc, gh, ry, z - sw, hw + 0.12f, ry, z + sw, col, full);
                // The glow strip on the inner goal line alternates between white and the end
                // colour while flashing. Otherwise it is the end colour at alpha 0x90.
                int glow = flash && s.goalSide == 1 - end
                        ? (blink ? 0xFFFFFFFF : col)
                        : ArcadeFrame.withAlpha(col & 0xFFFFFF, 0x90);
                float zin = end == 0 ? -hl : hl;
                flat(pose, vc, -gh, 0.004f, zin - 0.05f, gh, 0.004f, zin + 0.05f, glow, full);
            }

            // Floor markings sit at y 0.003, just under the goal glow at 0.004. They are a centre
            // line, a centre circle, and a half circle at each end that bulges toward the centre.
            float y = 0.003f;
            flat(pose, vc, -hw, y, -0.012f, hw, y, 0.012f, 0xD0FF5A6E, full);
            ring(pose, vc, 0f, 0f, 0.22f, 0.012f, 0.0, Math.PI * 2.0, 18, y, 0xC03EF0FF, full);
            ring(pose, vc, 0f, -hl, 0.32f, 0.012f, 0.0, Math.PI, 10, y,
                    ArcadeFrame.withAlpha(0xFF3B4E, 0xC0), full);
            ring(pose, vc, 0f, hl, 0.32f, 0.012f, Math.PI, Math.PI * 2.0, 10, y,
                    ArcadeFrame.withAlpha(0x3B8BFF, 0xC0), full);

            // The puck is a disc of radius 0.08 and height 0.025, with an orange band at 0.0255,
            // just above its top.
            if (s.showPuck) {
                cylinder(pose, vc, (float) s.puckX, (float) s.puckZ,
                        0.08f, 0f, 0.025f, 10, 0xFFFFE14D, 0xFFB89A20, full);
                ring(pose, vc, (float) s.puckX, (float) s.puckZ,
                        0.048f, 0.008f, 0.0, Math.PI * 2.0, 10,
                        0.0255f, 0xFFFF8A1A, full);
            }
            // Each mallet is a wide base (r 0.11, height 0.035) under a narrow handle (r 0.042,
            // rising to 0.095). The colours are mixed 45% toward black and 35% toward white for
            // shading.
            for (int side = 0; side < 2; side++) {
                float mx = (float) s.mallets[side * 2];
                float mz = (float) s.mallets[side * 2 + 1];
                int col = side == 0 ? RED : BLUE;
                int dark = ArcadeFrame.lerpColor(col, 0xFF000000, 0.45f);
                int lite = ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.35f);
                cylinder(pose, vc, mx, mz, 0.11f, 0f, 0.035f, 14, col, dark, light);
                cylinder(pose, vc, mx, mz, 0.042f,
                        0.035f, 0.095f, 8, lite, col, light);
            }
        });
    }

    private static void flat(class_4587.class_4665 pose, class_4588 vc,
            float x0, float y, float z0, float x1, float y1, float z1, int color, int light) {
        // Writes a rectangle spanning x0..x1 and z0..z1, with y along the z0 edge and y1 along the
        // z1 edge. z is negated here, as in ring and cylinder, so callers place geometry in a
        // z-flipped frame.
        quad(pose, vc, x0, y, -z0, x1, y, -z0, x1, y1, -z1, x0, y1, -z1, color, light);
    }

    private static void quad(class_4587.class_4665 pose, class_4588 vc,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            int color, int light) {
        // Every quad is written twice, the second time in reverse winding order, so it shows from
        // both sides whatever face culling the render type applies.
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0f, 0f).method_60803(light);
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0f, 0f).method_60803(light);
    }

    private static void ring(class_4587.class_4665 pose, class_4588 vc,
            float cx, float cz, float r, float w, double a0, double a1, int seg,
            float y, int color, int light) {
        for (int i = 0; i < seg; i++) {
            // Segment angles step evenly from a0 to a1; for example a0 0, a1 π and seg 10 give
            // steps of π/10. Each step becomes a quad between r - w and r + w, so w is half the
            // band width.
            double b0 = a0 + (a1 - a0) * i / seg;
            double b1 = a0 + (a1 - a0) * (i + 1) / seg;
            float c0 = (float) Math.cos(b0);
            float s0 = (float) Math.sin(b0);
            float c1 = (float) Math.cos(b1);
            float s1 = (float) Math.sin(b1);
            float ri = r - w;
            float ro = r + w;
            quad(pose, vc,
                    cx + c0 * ri, y, -(cz + s0 * ri),
                    cx + c1 * ri, y, -(cz + s1 * ri),
                    cx + c1 * ro, y, -(cz + s1 * ro),
                    cx + c0 * ro, y, -(cz + s0 * ro),
                    color, light);
        }
    }

    private static void cylinder(class_4587.class_4665 pose, class_4588 vc,
            float cx, float cz, float r, float y0, float y1, int seg,
            int top, int side, int light) {
        for (int i = 0; i < seg; i++) {
            // Each of the seg slices becomes a top triangle and a side wall. The triangle is
            // written as a quad whose first and last corners both sit at the centre.
            double b0 = Math.PI * 2.0 * i / seg;
            double b1 = Math.PI * 2.0 * (i + 1) / seg;
            float x0 = cx + (float) Math.cos(b0) * r;
            float z0 = cz + (float) Math.sin(b0) * r;
            float x1 = cx + (float) Math.cos(b1) * r;
            float z1 = cz + (float) Math.sin(b1) * r;
            quad(pose, vc, cx, y1, -cz, x0, y1, -z0, x1, y1, -z1, cx, y1, -cz, top, light);
            // Side shade ranges from 0.5 to 1.0 by the slice's middle angle and peaks at 0.8 rad,
            // giving fixed directional shading.
            float shade = 0.75f + 0.25f * (float) Math.cos((b0 + b1) * 0.5 - 0.8);
            quad(pose, vc, x0, y0, -z0, x1, y0, -z1, x1, y1, -z1, x0, y1, -z0,
                    NeonSignRenderer.scaleRgb(side, shade), light);
        }
    }

    /** Four lit light-board faces around the playfield. */
    private void board(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        final int full = 15728880;
        boolean goalFlash = s.phase == 4
                || (s.sinceGoal >= 0.0 && s.sinceGoal < GOAL_FLASH_TICKS);
        boolean blink = (t / 120L) % 2 == 0;
        // The frame shows the goalSide colour while a goal flash is in its blink-on half, a
        // rainbow in phase 5, and cyan otherwise. Here blink toggles every 120 ms.
        int frame = goalFlash && blink
                ? (s.goalSide == 0 ? RED : BLUE)
                : s.phase == 5 ? ArcadeFrame.rainbow(t, 0.0f) : 0xFF3EF0FF;

        final float y0 = BOARD_Y;
        final float y1 = BOARD_Y + 0.50f;
        final float h = BOARD_HALF;
        final float rc = 0.9375f;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // A metal post stands at x = rc, from 0.125 up to just above the board. A crossbar
            // runs from its top back to x 0, and a short stub drops from the crossbar to the board
            // top. The metal uses the block's own light, not full.
            int metal = 0xFF8A8FA0;
            int metalDark = 0xFF5A5E6C;
            float pw = 0.025f;
            quad(pose, vc, rc - pw, 0.125f, -pw, rc + pw, 0.125f, -pw,
                    rc + pw, y1 + 0.12f, -pw, rc - pw, y1 + 0.12f, -pw, metal, s.lightCoords);
            quad(pose, vc, rc - pw, 0.125f, pw, rc + pw, 0.125f, pw,
                    rc + pw, y1 + 0.12f, pw, rc - pw, y1 + 0.12f, pw, metal, s.lightCoords);
            quad(pose, vc, rc - pw, 0.125f, -pw, rc - pw, 0.125f, pw,
                    rc - pw, y1 + 0.12f, pw, rc - pw, y1 + 0.12f, -pw, metalDark, s.lightCoords);
            quad(pose, vc, rc + pw, 0.125f, -pw, rc + pw, 0.125f, pw,
                    rc + pw, y1 + 0.12f, pw, rc + pw, y1 + 0.12f, -pw, metalDark, s.lightCoords);
            quad(pose, vc, 0f, y1 + 0.12f, -pw, rc + pw, y1 + 0.12f, -pw,
                    rc + pw, y1 + 0.16f, -pw, 0f, y1 + 0.16f, -pw, metal, s.lightCoords);
            quad(pose, vc, 0f, y1 + 0.12f, pw, rc + pw, y1 + 0.12f, pw,
                    rc + pw, y1 + 0.16f, pw, 0f, y1 + 0.16f, pw, metal, s.lightCoords);
            quad(pose, vc, -pw, y1, -pw, pw, y1, -pw,
                    pw, y1 + 0.12f, -pw, -pw, y1 + 0.12f, -pw, metal, s.lightCoords);

            int panel = 0xF00A0A14;
            // Faces run through corners 0→1→2→3→0, because corner wraps k with k % 4, so k = 3
            // closes the loop. Each face gets a 0.02-tall frame strip along its top and bottom
            // edges.
            for (int k = 0; k < 4; k++) {
                float[] a = corner(k, h);
                float[] b = corner(k + 1, h);
                quad(pose, vc, a[0], y0, a[1], b[0], y0, b[1], b[0], y1, b[1], a[0], y1, a[1],
                        panel, full);
                float e = 0.02f;
                quad(pose, vc, a[0], y1 - e, a[1], b[0], y1 - e, b[1],
                        b[0], y1, b[1], a[0], y1, a[1], frame, full);
                quad(pose, vc, a[0], y0, a[1], b[0], y0, b[1],
                        b[0], y0 + e, b[1], a[0], y0 + e, a[1], frame, full);
            }
            // Top and bottom caps of the board.
            quad(pose, vc, -h, y1, -h, h, y1, -h, h, y1, h, -h, y1, h, panel, full);
            quad(pose, vc, -h, y0, -h, h, y0, -h, h, y0, h, -h, y0, h, panel, full);
        });

        String[] lines = boardLines(s);
        int c1 = lineColor(s, 0, t);
        int c2 = goalFlash && blink ? 0xFFFFFFFF : 0xFFFFD54F;
        int c3 = lineColor(s, 2, t);
        // The same three lines are drawn on all four faces, turning 90° per face and sitting 0.004
        // outside the panel so the text is not hidden in it.
        for (int k = 0; k < 4; k++) {
            poseStack.method_22903();
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(k * 90.0f));
            poseStack.method_46416(0f, 0f, h + 0.004f);
            // Max width h * 1.8 = 0.81 keeps each line inside the 0.9-wide face.
            text(poseStack, collector, lines[0], y1 - 0.09f, 0.0062f, h * 1.8f, c1);
            text(poseStack, collector, lines[1], y0 + 0.24f, 0.017f, h * 1.8f, c2);
            text(poseStack, collector, lines[2], y0 + 0.08f, 0.0055f, h * 1.8f, c3);
            poseStack.method_22909();
        }
    }

    private static float[] corner(int k, float h) {
        // Corners go round the square in order, and any k is reduced with % 4.
        return switch (k % 4) {
            case 0 -> new float[] { -h, h };
            case 1 -> new float[] { h, h };
            case 2 -> new float[] { h, -h };
            default -> new float[] { -h, -h };
        };
    }

    private static String tr(String key, Object... args) {
        // Keys get the prefix minigamesarcade.air_hockey., and args fill the translation's
        // placeholders.
        return class_2561.method_43469("minigamesarcade.air_hockey." + key, args).getString();
    }

    private static String clip(String s, int max) {
        // Truncates to at most max characters; shorter strings come back unchanged.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private String[] boardLines(State s) {
        long t = s.timeMs;
        String names = clip(s.nameA, 10) + "  vs  " + clip(s.nameB, 10);
        switch (s.phase) {
            case 1: {
                // Shows nameA if it is set, else nameB. This countdown can reach 0.
                String who = s.nameA.isEmpty() ? s.nameB : s.nameA;
                return new String[] {
                        tr("board_waiting"),
                        String.valueOf(Math.max(0, (int) Math.ceil(s.ticksLeft / 20.0))),
                        clip(who, 12) + "  -  " + tr("cpu", tr("difficulty." + s.difficulty))
                };
            }
            case 2:
                return new String[] {
                        names,
                        String.valueOf(Math.max(1, (int) Math.ceil(s.ticksLeft / 20.0))),
                        tr("board_first_to", 7)
                };
            case 3:
            case 4: {
                String status = s.phase == 4 ? tr("board_goal")
                        : s.suddenDeath ? tr("board_sudden") : tr("board_first_to", 7);
                return new String[] { names, s.scoreA + " : " + s.scoreB, status };
            }
            case 5: {
                String winner = s.winner == 0 ? s.nameA : s.nameB;
                return new String[] {
                        tr("board_wins", clip(winner, 12)),
                        s.scoreA + " : " + s.scoreB,
                        (s.scoreA == 0 || s.scoreB == 0)
                                && Math.max(s.scoreA, s.scoreB) >= 7
                                ? tr("board_shutout") : names
                };
            }
            default: {
                // Idle pages alternate every 3.5 s of wall time. Page 1 shows the top scores only
                // when the list has entries, else the title page stays up. A single entry shows
                // board_wins_label in place of a second place.
                int page = (int) ((t / 3500L) % 2);
                if (page == 1 && !s.top.isEmpty()) {
                    ScoreEntry e = s.top.get(0);
                    String rest = s.top.size() > 1
                            ? "2. " + clip(s.top.get(1).name(), 10) + " " + s.top.get(1).score()
                            : tr("board_wins_label");
                    return new String[] { tr("board_top"), clip(e.name(), 10) + " " + e.score(), rest };
                }
                return new String[] {
                        tr("board_title"),
                        tr("board_insert", 2),
                        tr("cpu", tr("difficulty." + s.difficulty))
                };
            }
        }
    }

    private int lineColor(State s, int line, long t) {
        if (s.phase == 0) {
            return line == 0 ? ArcadeFrame.rainbow(t, 0.0f) : 0xFFE0E0F0;
        }
        if (s.phase == 4 && line == 2) {
            return s.goalSide == 0 ? RED : BLUE;
        }
        if (s.phase == 5 && line == 0) {
            return s.winner == 0 ? RED : BLUE;
        }
        if (s.suddenDeath && line == 2) {
            return ArcadeFrame.rainbow(t, 0.3f);
        }
        return line == 0 ? 0xFFE0E0F0 : 0xFF3EF0FF;
    }

    private void text(class_4587 poseStack, SubmitNodeCollector collector, String s,
            float y, float scale, float maxW, int color) {
        if (s.isEmpty()) {
            return;
        }
        // The width is at least 1 so the division cannot be by zero. The scale is the smaller of
        // scale and maxW / width, so long strings shrink: width 200 with maxW 0.81 gives 0.00405,
        // below 0.0062.
        int width = Math.max(1, font.method_1727(s));
        float sc = Math.min(scale, maxW / width);
        poseStack.method_22903();
        poseStack.method_46416(0f, y, 0f);
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(s).method_30937();
        // x -width/2 centres the string on the face, and y -4 shifts it by a fixed amount. The
        // final colour argument is the text colour dimmed to 30%.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, class_327.class_6415.field_33995,
                15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.30f));
        poseStack.method_22909();
    }
}
