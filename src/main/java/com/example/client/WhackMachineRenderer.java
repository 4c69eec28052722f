/*
 * Draws a client-side whack-a-mole cabinet: a play field whose moles rise, wobble, sink or squash
 * flat when hit, plus a backbox screen showing score, timer, combo, final result or high scores.
 * extractRenderState copies every value it needs from the block entity into a reusable State each
 * frame, and submit then draws only from that State. submit moves the origin to the block centre
 * at the field surface and turns it to face the block's direction before table and board run, so
 * all their coordinates are in that turned frame. Animation uses two clocks: interpolated game
 * ticks for mole motion and wall-clock milliseconds for colour cycling and blinking.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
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

/** Whack machine cabinet: eight holes whose moles pop up at their timed ticks, squash flat with
 *  sparks and a floating score when whacked, and a backbox showing the score, timer and high scores. */
@Environment(EnvType.CLIENT)
public class WhackMachineRenderer implements BlockEntityRenderer<WhackMachineBlockEntity, WhackMachineRenderer.State> {

    /**
     * Snapshot of one cabinet for one frame, so drawing never reads the block entity. The per-hole
     * arrays are indexed by hole number; a negative hit tick means the mole has not been whacked.
     */
    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score, combo, smashed;
        double now;
        long startTick, endTick;
        final int[] kind = new int[WhackMachineBlock.HOLES];
        final long[] up = new long[WhackMachineBlock.HOLES], down = new long[WhackMachineBlock.HOLES], hit = new long[WhackMachineBlock.HOLES];
        final int[] points = new int[WhackMachineBlock.HOLES];
        int lastScore, lastTickets;
        double sinceFinish;
        long timeMs;
        final List<ScoreEntry> top = new ArrayList<>();
    }

    /**
     * Used only as the texture for the custom-geometry render type; every vertex here takes UV
     * 0,0, so shapes get their look from vertex colour.
     */
    private static final class_2960 TEX =
            class_2960.method_60655("minigamesarcade", "textures/misc/air_hockey_fx.png");

    /**
     * Height of the play field above the block floor; submit lifts the origin to it, so y 0 in
     * table is the field surface.
     */
    private static final float SURF = 0.6875F;
    private static final float MOLE_H = 0.17F;          // mole height when fully risen

    // the backbox
    private static final float BOARD_Y0 = 0.3325F;
    /**
     * The screen spans about 0.52 block vertically, from BOARD_Y0 to this value, and about two
     * blocks wide from BOARD_X0 to BOARD_X1, reaching half a block past each side of the cabinet
     * block.
     */
    private static final float BOARD_Y1 = 0.85249996F;
    private static final float BOARD_Z = -0.47F;
    private static final float BOARD_X0 = -0.47F, BOARD_X1 = 1.47F;

    private static final int PURPLE = 0xFFB57BFF, LIME = 0xFF7CFF4C;
    private final class_327 font;

    public WhackMachineRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WhackMachineBlockEntity be, State s, float partialTick, class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Blocks whose state lacks FACING fall back to a fixed default direction instead of
        // failing the lookup.
        class_2350 facing = be.method_11010().method_28498(WhackMachineBlock.FACING)
                ? be.method_11010().method_11654(WhackMachineBlock.FACING) : class_2350.field_11043;
        // The extra 180 degrees turns the drawing to face the other way from the sign renderer's
        // angle for the same facing.
        s.yRot = com.example.client.NeonSignRenderer.yRot(facing) + 180F;
        // Game time plus partialTick gives a fractional tick, so rise, sink and squash move
        // smoothly between ticks; with no level it stays 0.
        s.now = be.method_10997() == null ? 0 : be.method_10997().method_8510() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.score = be.score();
        s.combo = be.combo();
        s.smashed = be.smashed();
        s.startTick = be.startTick();
        s.endTick = be.endTick();
        for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
            s.kind[i] = be.kind(i);
            s.up[i] = be.up(i);
            s.down[i] = be.down(i);
            s.hit[i] = be.hit(i);
            s.points[i] = be.points(i);
        }
        s.lastScore = be.lastScore();
        s.lastTickets = be.lastTickets();
        // Ticks since the last game ended; negative or very large values fall outside the 0 to 120
        // window that board uses for the result screen.
        s.sinceFinish = s.now - be.finishTick();
        // Wall-clock time drives rainbow cycling, glints and blinking independently of game ticks.
        s.timeMs = System.currentTimeMillis();
        // Clearing first keeps the list from growing if the same State object is filled again on a
        // later frame.
        s.top.clear();
        s.top.addAll(be.top());
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The backbox reaches about half a block beyond the block on each side, so the renderer
        // stays on even when the block itself is out of view.
        return true;
    }

    public int method_33893() {
        return 48;
    }

    @Override
    public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.method_22903();
        // Centres the origin on the block and lifts it to the field surface; the rotation then
        // turns the whole cabinet about that point.
        poseStack.method_46416(0.5F, SURF, 0.5F);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.yRot));
        table(s, poseStack, collector);          // the play field and its moles
        board(s, poseStack, collector);          // the backbox
        poseStack.method_22909();
    }

    private static float clamp01(double v) {
        // Clamps to 0..1, so animation fractions before a start tick or after an end tick hold at
        // their limits.
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    private void table(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        // Never lets the field go darker than a packed block light of 9, so moles stay visible in
        // dark rooms; 0xF000F0 below is full brightness for glowing parts.
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(9, 0));
        int full = 0xF000F0;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // trim around the field: rainbow while a game runs, pulsing purple otherwise
            int trim = s.active ? ArcadeFrame.rainbow(s.timeMs, 0) : ArcadeFrame.withAlpha(0xB57BFF, (int) (150 + 80 * Math.sin(s.timeMs / 600.0)));
            float y = 0.004F, e = 0.025F;
            // The three strips hug the front, left and right edges of the two-block-wide field;
            // the back edge is left open under the backbox.
            flat(pose, vc, -0.5F, y, 0.5F - e, 1.5F, y, 0.5F, trim, full);        // front
            flat(pose, vc, -0.5F, y, -0.375F, -0.5F + e, y, 0.5F, trim, full);    // left
            flat(pose, vc, 1.5F - e, y, -0.375F, 1.5F, y, 0.5F, trim, full);      // right

            for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
                if (s.kind[i] == WhackMachineBlockEntity.NONE) continue;
                // Converts hole coordinates into the centred frame; a hole at 1.5 across and 0.25
                // deep lands at cx 1.0, cz 0.25.
                float cx = (float) WhackMachineBlock.holeA(i) - 0.5F;
                float cz = 0.5F - (float) WhackMachineBlock.holeD(i);
                float emerge, squash = 1F;
                // A whacked mole holds fully up for 4 ticks while squash grows from 0.45 to 0.55,
                // then sinks over 3 ticks; at since 5.5 emerge is 1 - 1.5/3 = 0.5.
                if (s.hit[i] >= 0) {
                    double since = s.now - s.hit[i];
                    emerge = since < 4 ? 1F : 1F - clamp01((since - 4) / 3);     // held flat, then sinks
                    squash = since < 4 ? 0.45F + 0.1F * (float) (since / 4) : 0.55F;
                    if (since < 3) {
                        // growing sparks at the whacked hole
                        float r = 0.07F + 0.05F * (float) since;
                        int col = s.kind[i] == WhackMachineBlockEntity.DECOY ? 0xFFC060FF : 0xFFFFF27A;
                        star(pose, vc, cx, cz, r, 0.006F, col, full);
                    }
                } else {
                    // Unhit moles rise from their up tick, and once the down tick is reached the
                    // sink formula overrides the rise.
                    emerge = clamp01((s.now - s.up[i]) / WhackMachineBlockEntity.RISE_TICKS);   // rising 3 ticks
                    if (s.now >= s.down[i]) emerge = 1F - clamp01((s.now - s.down[i]) / WhackMachineBlockEntity.SINK_TICKS);
                }
                // Fully sunk moles are skipped entirely, so no geometry sits below the surface.
                if (emerge <= 0) continue;
                // Offsetting the phase by 7 per hole keeps neighbouring moles from swaying in
                // step; whacked moles stay still.
                float wobble = s.hit[i] < 0 ? (float) Math.sin((s.now + i * 7) * 0.9) * 0.012F : 0F;
                // Emerge 0.5 gives y0 = -0.17 × 0.5 - 0.005 = -0.09, so the lower half of the mole
                // is still below the surface.
                float y0 = -MOLE_H * (1F - emerge) - 0.005F;     // -0.005 so feet sink just under the flat
                mole(pose, vc, s.kind[i], cx + wobble, cz, y0, squash, s.timeMs, light);
            }
        });

        // floating "+pts"/"-pts" after each smash, rising per frame
        for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
            if (s.kind[i] == WhackMachineBlockEntity.NONE || s.hit[i] < 0) continue;
            double since = s.now - s.hit[i];
            // The since < 0 check hides text for a hit tick that is still ahead of the
            // interpolated time.
            if (since < 0 || since > WhackMachineBlockEntity.HIT_SHOW_TICKS) continue;
            int pts = s.points[i];
            int col = pts < 0 ? 0xFFFF5A5A : (s.kind[i] == WhackMachineBlockEntity.GOLDEN ? 0xFFFFD54F : 0xFF7CFFEA);
            String txt = pts < 0 ? String.valueOf(pts) : "+" + pts;
            poseStack.method_22903();
            poseStack.method_46416((float) WhackMachineBlock.holeA(i) - 0.5F, 0.0F, 0.5F - (float) WhackMachineBlock.holeD(i));
            // The label starts 0.23 above the hole and climbs 0.03 per tick, capped in width at
            // 0.4.
            text(poseStack, collector, txt, 0, 0.23F + 0.03F * (float) since, 0.009F, 0.4F, col);
            poseStack.method_22909();
        }
    }

    /** One mole rising from its hole: a layered body, eyes and antennae. */
    private static void mole(class_4587.class_4665 pose, class_4588 vc, int kind, float cx, float cz, float y0,
                              float squash, long timeMs, int light) {
        int c0, c1, c2, eye;
        switch (kind) {
            case WhackMachineBlockEntity.GOLDEN -> {                 // shiny money mole
                // White shows for one 90 ms slot out of every six, a brief flash about every 540
                // ms; golden moles also ignore the field lighting and draw at full brightness.
                boolean glint = (timeMs / 90) % 6 == 0;
                c0 = 0xFFE0A800; c1 = glint ? 0xFFFFFFFF : 0xFFFFD54F; c2 = 0xFFFFE98A;
                eye = 0xFF5A3A00; light = 0xF000F0;
            }
            case WhackMachineBlockEntity.DECOY -> {                  // dark imposter
                c0 = 0xFF21142E; c1 = 0xFF34204A; c2 = 0xFF2A1A3C;
                eye = 0xFFC060FF;                                    // glowing stare
            }
            default -> {                                             // plain grey mole
                c0 = 0xFF6E7884; c1 = 0xFF8E9AA6; c2 = 0xFFA9B4BE;
                eye = 0xFF101014;
            }
        }
        // Squash 0.5 gives wide 1.3, so a flattened mole spreads sideways while its layers shrink
        // in height.
        float wide = squash < 1F ? 1F + (1F - squash) * 0.6F : 1F;   // squashed flat when whacked

        // Body, neck layer and head stack from y0 upward, each narrower than the one below; squash
        // scales all three heights together.
        float h0 = 0.065F * squash, h1 = 0.055F * squash, h2 = 0.050F * squash;
        box(pose, vc, cx, cz, 0.068F * wide, 0.050F * wide, y0, y0 + h0, c0, light);
        box(pose, vc, cx, cz, 0.058F * wide, 0.045F * wide, y0 + h0, y0 + h0 + h1, c1, light);
        float hy = y0 + h0 + h1;
        float hw = 0.047F * wide, hd = 0.042F * wide;
        box(pose, vc, cx, cz, hw, hd, hy, hy + h2, c2, light);

        // eyes, glowing on the imposter
        int eyeLight = kind == WhackMachineBlockEntity.DECOY ? 0xF000F0 : light;
        // Eyes sit just in front of the head's +z face, between 45% and 80% of its height, and
        // between 30% and 75% of its half-width on each side of centre.
        float ez = cz + hd + 0.002F, ey0 = hy + h2 * 0.45F, ey1 = hy + h2 * 0.80F;
        quad(pose, vc, cx - hw * 0.75F, ey0, ez, cx - hw * 0.30F, ey0,
                ez, cx - hw * 0.30F, ey1, ez, cx - hw * 0.75F, ey1, ez, eye, eyeLight);
        quad(pose, vc, cx + hw * 0.30F, ey0, ez, cx + hw * 0.75F, ey0,
                ez, cx + hw * 0.75F, ey1, ez, cx + hw * 0.30F, ey1, ez, eye, eyeLight);
        // antennae, skipped on the imposter and while squashed
        if (kind != WhackMachineBlockEntity.DECOY && squash >= 1F) {
            float ay = hy + h2, ah = 0.035F;
            int ant = com.example.client.NeonSignRenderer.scaleRgb(c0, 0.8F);
            quad(pose, vc, cx - hw * 0.6F, ay, cz + hd * 0.6F, cx - hw * 0.45F, ay,
                    cz + hd * 0.6F, cx - hw * 0.9F, ay + ah, cz + hd, cx - hw * 1.05F, ay + ah,
                    cz + hd, ant, light);
            quad(pose, vc, cx + hw * 0.45F, ay, cz + hd * 0.6F, cx + hw * 0.6F, ay,
                    cz + hd * 0.6F, cx + hw * 1.05F, ay + ah, cz + hd, cx + hw * 0.9F, ay + ah,
                    cz + hd, ant, light);
        }
    }

    /** One axis-aligned box from quads. */
    private static void box(class_4587.class_4665 pose, class_4588 vc, float cx, float cz, float hw, float hd,
                            float y0, float y1, int col, int light) {
        // Draws the top and four sides but no bottom; the +z face is shaded to 90% and the other
        // sides to 75% to fake lighting.
        float x0 = cx - hw, x1 = cx + hw, z0 = cz - hd, z1 = cz + hd;
        quad(pose, vc, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, col, light);          // top
        int front = com.example.client.NeonSignRenderer.scaleRgb(col, 0.9F);
        int side = com.example.client.NeonSignRenderer.scaleRgb(col, 0.75F);
        quad(pose, vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, front, light);        // facing camera
        quad(pose, vc, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0, side, light);          // back
        quad(pose, vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side, light);          // left
        quad(pose, vc, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0, side, light);          // right
    }

    private static void star(class_4587.class_4665 pose, class_4588 vc, float cx, float cz, float r, float y, int col, int light) {
        // Two thin diamonds, each 0.28 × r wide, cross at the centre to make a four-pointed flat
        // spark at height y.
        float w = r * 0.28F;
        quad(pose, vc, cx - r, y, cz, cx, y, cz - w, cx + r, y, cz, cx, y, cz + w, col, light);
        quad(pose, vc, cx, y, cz - r, cx + w, y, cz, cx, y, cz + r, cx - w, y, cz, col, light);
    }

    private static void flat(class_4587.class_4665 pose, class_4588 vc, float x0, float y, float z0, float x1, float y1, float z1,
                             int color, int light) {
        // y sets the z0 edge and y1 the z1 edge, so the patch can slope; the trim passes the same
        // value for both.
        quad(pose, vc, x0, y, z0, x1, y, z0, x1, y1, z1, x0, y1, z1, color, light);
    }

    private static void quad(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, int color, int light) {
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0, 0).method_60803(light);
        // The same four corners are sent again in reverse order, so the quad shows from both sides
        // whichever way it faces the camera.
        vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0, 0).method_60803(light);
        vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0, 0).method_60803(light);
    }

    private static String tr(String key, Object... args) {
        // Every label key shares the silverfish_smash prefix, and getString resolves it to text
        // right away.
        return class_2561.method_43469("minigamesarcade.silverfish_smash." + key, args).getString();
    }

    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private void board(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        int full = 0xF000F0;
        long t = s.timeMs;
        // The result screen shows for 120 ticks after a game ends, and only when lastTickets is
        // zero or more.
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 120 && s.lastTickets >= 0;
        int frame = s.active ? LIME : justEnded ? ArcadeFrame.rainbow(t, 0) : PURPLE;

        // posts, screen, frame and a timebar draining along the bottom
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            int metal = 0xFF6B6F80;
            float pw = 0.03F;                                    // the posts under the board
            // Two metal posts fill the gap between 0.3025 and the bottom of the board, just behind
            // its plane at z -0.48.
            for (float px : new float[]{-0.41F, 1.4100001F}) {
                quad(pose, vc, px - pw, 0.3025F, -0.48F, px + pw, 0.3025F, -0.48F,
                        px + pw, BOARD_Y0, -0.48F, px - pw, BOARD_Y0, -0.48F,
                        metal, s.lightCoords);
            }
            quad(pose, vc, BOARD_X0, BOARD_Y0, BOARD_Z, BOARD_X1, BOARD_Y0, BOARD_Z,
                    BOARD_X1, BOARD_Y1, BOARD_Z, BOARD_X0, BOARD_Y1, BOARD_Z, 0xF00A0A14, full);
            // The frame sits 0.002 in front of the screen and the timebar 0.001 further, so the
            // layers do not flicker into each other.
            float e = 0.022F, z = -0.468F;
            quad(pose, vc, BOARD_X0, BOARD_Y1 - e, z, BOARD_X1, BOARD_Y1 - e, z, BOARD_X1, BOARD_Y1, z, BOARD_X0, BOARD_Y1, z, frame, full);
            quad(pose, vc, BOARD_X0, BOARD_Y0, z, BOARD_X1, BOARD_Y0, z, BOARD_X1, BOARD_Y0 + e, z, BOARD_X0, BOARD_Y0 + e, z, frame, full);
            quad(pose, vc, BOARD_X0, BOARD_Y0, z, BOARD_X0 + e, BOARD_Y0, z, BOARD_X0 + e, BOARD_Y1, z, BOARD_X0, BOARD_Y1, z, frame, full);
            quad(pose, vc, BOARD_X1 - e, BOARD_Y0, z, BOARD_X1, BOARD_Y0, z, BOARD_X1, BOARD_Y1, z, BOARD_X1 - e, BOARD_Y1, z, frame, full);
            if (s.active) {
                // The bar assumes a 600-tick game; with 300 ticks left, left is 0.5 and the bar
                // ends at x 0.5, the middle of its 1.84 span.
                float left = clamp01((s.endTick - s.now) / 600.0);
                // Under 17% time left, about 102 ticks, the bar alternates red and lime every 150
                // ms.
                int bar = left < 0.17F && (t / 150) % 2 == 0 ? 0xFFFF4040 : LIME;
                float x1 = -0.42F + 1.84F * left;
                quad(pose, vc, -0.42F, 0.3725F, z + 0.001F, x1, 0.3725F, z + 0.001F,
                        x1, 0.3975F, z + 0.001F, -0.42F, 0.3975F, z + 0.001F, bar, full);
            }
        });

        // screen text
        poseStack.method_22903();
        // Text goes a little further forward than the bar, at z -0.466, and is centred across the
        // cabinet.
        poseStack.method_46416(0.5F, 0, -0.466F);
        float w = 1.7848F;
        float midY = 0.5925F;                                    // screen y of the big score
        if (s.active) {
            double sinceStart = s.now - s.startTick;
            // Rounds up so the display reads 1 until time is fully gone; 41 ticks left is 2.05
            // seconds, shown as 3.
            int secs = Math.max(0, (int) Math.ceil((s.endTick - s.now) / 20.0));
            // For the first 20 ticks of a game the board shows the ready message in place of the
            // score.
            if (sinceStart < 20) {                               // ready announce for the first second
                text(poseStack, collector, tr("board_ready"), 0, midY, 0.016F, w, ArcadeFrame.rainbow(t, 0));
            } else {
                text(poseStack, collector, String.valueOf(s.score), 0, midY + 0.02F, 0.020F, w, 0xFFFFD54F);
                // Each 5 combo hits raise the multiplier by one, capped at 4; combo 12 gives 3 and
                // the status then shows the multiplier in rainbow instead of the hit count.
                int mult = Math.min(4, 1 + s.combo / 5);
                String status = tr("board_time", secs) + "   "
                        + (mult > 1 ? tr("board_combo", mult) : tr("board_hits", s.smashed));
                text(poseStack, collector, status, 0, 0.4425F, 0.0065F, w, mult > 1 ? ArcadeFrame.rainbow(t, 0.4F) : 0xFFE0E0F0);
            }
            text(poseStack, collector, clip(s.player, 16), 0, 0.7775F, 0.0055F, w, 0xFFE0E0F0);
        } else if (justEnded) {
            text(poseStack, collector, tr("board_final"), 0, 0.7725F, 0.0065F, w, 0xFFE0E0F0);
            text(poseStack, collector, String.valueOf(s.lastScore), 0, midY, 0.020F, w, 0xFFFFD54F);
            text(poseStack, collector, s.lastTickets > 0 ? tr("board_tickets", s.lastTickets) : tr("board_again"),
                    0, 0.4225F, 0.0065F, w, s.lastTickets > 0 ? LIME : 0xFFB0B0C0);
        } else {
            // idle: title and insert coin, flipping to the high scores every four seconds
            int page = (int) ((t / 4000) % 2);
            if (page == 1 && !s.top.isEmpty()) {
                text(poseStack, collector, tr("board_top"), 0, 0.78249997F, 0.0062F, w, ArcadeFrame.rainbow(t, 0));
                // At most five entries are drawn, 0.07 apart, with the leader in gold and names
                // cut to 12 characters.
                for (int k = 0; k < Math.min(5, s.top.size()); k++) {
                    ScoreEntry en = s.top.get(k);
                    String line = (k + 1) + ". " + clip(en.name(), 12) + "  " + en.score();
                    text(poseStack, collector, line, 0, 0.7025F - k * 0.07F, 0.0052F, w,
                            k == 0 ? 0xFFFFD54F : 0xFFE0E0F0);
                }
            } else {
                text(poseStack, collector, tr("board_title"), 0, 0.73249996F, 0.011F, w, ArcadeFrame.rainbow(t, 0));
                text(poseStack, collector, tr("board_insert", 2), 0, midY - 0.06F, 0.0065F, w, LIME);
                text(poseStack, collector, tr("board_hint"), 0, 0.41250002F, 0.0050F, w, 0xFFB0B0C0);
            }
        }
        poseStack.method_22909();
    }

    private void text(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y,
                      float scale, float maxW, int color) {
        // Empty strings are skipped, and the width is clamped to at least 1 so the division below
        // never divides by zero.
        if (s.isEmpty()) return;
        int width = Math.max(1, font.method_1727(s));
        // Text shrinks only when it would overflow maxW; at width 300 and maxW 1.7848 the scale
        // becomes 0.00595 instead of 0.0065.
        float sc = Math.min(scale, maxW / width);
        poseStack.method_22903();
        poseStack.method_46416(x, y, 0);
        // The negative y scale turns the font's downward-growing y so text reads upright in world
        // space.
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(s).method_30937();
        // Shifting x by half the width centres the string on x, and the -4 y offset raises it
        // slightly; text is full-bright with a background colour at 30% of the text colour.
        collector.submitText(poseStack, -width / 2.0F, -4, seq, false, class_327.class_6415.field_33995, 0xF000F0,
                color, 0, com.example.client.NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.method_22909();
    }
}
