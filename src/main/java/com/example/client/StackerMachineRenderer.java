/*
 * Draws a stacker arcade cabinet's face: a 15-row by 7-column lamp grid, two pulsing prize lines
 * with labels, and two turning prize items. extractRenderState copies what a frame needs from the
 * block entity into a State: facing, tower rows, the sliding row's position, the last outcome and
 * its age, light and the prize items shown. submit then draws only from that State. Each lamp's
 * colour comes from lamp, which checks a recent outcome effect first, then live play, and
 * otherwise falls back to an idle demo that loops every 12 seconds. Wall-clock milliseconds drive
 * blinking and prize cycling, while game ticks drive spin, staleness and outcome age.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.StackerRules;
import com.example.block.StackerMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.ArrayList;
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
 * Client-only renderer whose per-frame data lives in the nested State, filled by
 * extractRenderState and read by submit and the private drawing helpers.
 */
@Environment(EnvType.CLIENT)
public class StackerMachineRenderer implements BlockEntityRenderer<StackerMachineBlockEntity, StackerMachineRenderer.State> {
    /**
     * One texture serves every quad: rect samples a single point of it and dot stretches part of
     * it across the quad.
     */
    private static final class_2960 GLOW = class_2960.method_60655("minigamesarcade", "textures/misc/skee_glow.png");

    /**
     * Grid size in lamps; the row arrays in State and the demo loop both depend on ROWS.
     */
    private static final int COLS = 7, ROWS = 15;
    private static final float FRONT_Z = 6.0f;
    /**
     * Grid bounds in block-local units after the translations in submit; x runs from left to right
     * and y from bottom to top.
     */
    private static final float GX0 = -0.4f, GX1 = 0.13f;
    private static final float GY0 = 0.75f, GY1 = 1.78f;
    // Size of one lamp cell in the grid.
    private static final float CW = 0.07571428f;
    /**
     * Cell height is (GY1 - GY0) / ROWS = 1.03 / 15 ≈ 0.068667, just as CW is (GX1 - GX0) / COLS =
     * 0.53 / 7 ≈ 0.075714.
     */
    private static final float CH = 0.06866667f;

    /**
     * Shelf positions for the two prize items and their labels, to the right of the grid.
     */
    private static final float SHELF_X = 0.284f;
    private static final float MINOR_SHELF_Y = 1.2875f;
    private static final float MAJOR_SHELF_Y = 1.6375f;
    /**
     * Game ticks an outcome effect stays on the grid.
     */
    private static final long OUTCOME_FX_TICKS = 120;
    /**
     * Game ticks without a new row after which a round is drawn as idle.
     */
    private static final long STALE_TICKS = 1400;
    /**
     * Fixed seed for the idle demo, so the demo tower lands the same way on every loop.
     */
    private static final long DEMO_SEED = 0x5EEDB10CL;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        long timeMs;
        boolean playing;
        /**
         * Left column and width of each placed tower row; a width of 0 means the row is empty.
         */
        final int[] lefts = new int[ROWS];
        final int[] widths = new int[ROWS];
        /**
         * movingRow stays -1 when no block is sliding.
         */
        int movingRow = -1, movingLeft, movingWidth;
        /**
         * False while the row's start tick still lies ahead; the sliding block then blinks instead
         * of staying lit.
         */
        boolean movingLive;
        int outcome;
        /**
         * Ticks since the outcome; Long.MAX_VALUE when there is none, so the outcome-effect check
         * in lamp fails.
         */
        long outcomeAge = Long.MAX_VALUE;
        int itemLight;
        float spin;
        final ItemStackRenderState minorItem = new ItemStackRenderState();
        final ItemStackRenderState majorItem = new ItemStackRenderState();
    }

    private final class_327 font;
    private final ItemModelResolver itemModelResolver;

    public StackerMachineRenderer(class_5614.class_5615 context) {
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
        return 80;
    }

    /**
     * Splits the plush blocks by price: 90 or more goes to the rare pool and 79 or less to the
     * common pool, so a plush priced 80 to 89 is in neither.
     */
    private static List<class_2248> plushPool(boolean rare) {
        List<class_2248> pool = new ArrayList<>();
        for (class_2248 b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= 90 : price <= 79) pool.add(b);
        }
        return pool;
    }

    @Override
    public void extractRenderState(StackerMachineBlockEntity be, State state, float partialTick, class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Falls back to a fixed direction when the block state check on FACING fails.
        class_2350 f = be.method_11010().method_28498(StackerMachineBlock.FACING)
                ? be.method_11010().method_11654(StackerMachineBlock.FACING) : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(f);

        long now = System.currentTimeMillis();
        state.timeMs = now;
        // Game time, or 0 when the block entity has no world.
        long gt = be.method_10997() != null ? be.method_10997().method_8510() : 0L;
        float time = gt + partialTick;
        // Two degrees per tick, so a prize item turns once every 180 ticks.
        state.spin = (time * 2.0f) % 360.0f;

        // A round whose row hasn't advanced for too long is shown as idle.
        boolean stale = be.playing() && gt - be.rowStartTick() > STALE_TICKS && be.rowStartTick() < Long.MAX_VALUE / 8;
        // The tower arrays are copied even when idle, because lamp reads them during outcome
        // effects too.
        state.playing = be.playing() && !stale;
        for (int r = 0; r < ROWS; r++) {
            state.lefts[r] = be.towerLeft(r);
            state.widths[r] = be.towerWidth(r);
        }
        state.movingRow = -1;
        // A sliding row is only shown while the round is live, the block still has width, and the
        // row is inside the grid.
        if (state.playing && be.width() > 0 && be.row() < ROWS) {
            // Ticks since the row started, times 50 ms per tick, gives the elapsed time
            // StackerRules.leftAt expects.
            long tMs = (long) ((time - be.rowStartTick()) * 50.0f);
            state.movingRow = be.row();
            state.movingWidth = be.width();
            state.movingLive = tMs >= 0;
            // A negative elapsed time is clamped to 0, so the block is drawn at its starting spot.
            state.movingLeft = StackerRules.leftAt(be.seed(), be.row(), be.width(), Math.max(0L, tMs));
        }
        state.outcome = be.outcome();
        state.outcomeAge = be.outcome() != StackerMachineBlockEntity.OUTCOME_NONE ? gt - be.outcomeTick() : Long.MAX_VALUE;

        if (be.method_10997() != null) {
            // Light is sampled one block up and one step toward the facing direction, in front of
            // the shelves.
            int world = LightCoordsUtil.getLightCoords(be.method_10997(), be.method_11016().method_10084().method_10093(f));
            // Sets a floor of block light 13 so the prizes stay visible in dark rooms.
            state.itemLight = LightCoordsUtil.max(world, LightCoordsUtil.pack(13, 0));
        } else state.itemLight = 0xF000F0;

        List<class_2248> common = plushPool(false);
        List<class_2248> rare = plushPool(true);
        // Shows a new common plush every 3 seconds; if the pool is empty a fixed vanilla item is
        // shown instead.
        class_1799 minor = common.isEmpty()
                ? new class_1799(class_1802.field_8695)
                : new class_1799(common.get((int) ((now / 3000) % common.size())));
        // Every 2.5 seconds the major shelf switches between a rare plush and a fixed item. For
        // example, at now = 7600, 7600 / 2500 = 3 is odd, so rare index (7600 / 5000) % size = 1 %
        // size is used.
        class_1799 major = (now / 2500) % 2 != 0 && !rare.isEmpty()
                ? new class_1799(rare.get((int) ((now / 5000) % rare.size())))
                : new class_1799(class_1802.field_8477);
        // Model seeds come from the block position hash; the major item uses seed + 1 so it
        // differs from the minor one.
        int seed = (int) be.method_11016().method_10063();
        itemModelResolver.updateForTopItem(state.minorItem, minor, class_811.field_4319, be.method_10997(), null, seed);
        itemModelResolver.updateForTopItem(state.majorItem, major, class_811.field_4319, be.method_10997(), null, seed + 1);
    }

    @Override
    public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.method_22903();
        // Moves to the block centre and turns by the facing before stepping 0.135 forward, so that
        // step always points out of the machine's front.
        poseStack.method_46416(0.5f, 0.0f, 0.5f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.yRot + 180.0f));
        poseStack.method_46416(0.0f, 0.0f, 0.135f);

        grid(s, poseStack, collector);
        labels(s, poseStack, collector);
        prizes(s, poseStack, collector);

        poseStack.method_22909();
    }

    /**
     * Flat quad: every vertex uses the same UV, so the colour shows without texture variation. All
     * quads in this class use the full-bright packed light.
     */
    private static void rect(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, int color, float z) {
        int light = 0xF000F0;
        vc.method_56824(pose, x0, y0, z).method_39415(color).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, x1, y0, z).method_39415(color).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, x1, y1, z).method_39415(color).method_22913(0.25F, 0.5F).method_60803(light);
        vc.method_56824(pose, x0, y1, z).method_39415(color).method_22913(0.25F, 0.5F).method_60803(light);
    }

    /**
     * Soft glow quad: u runs from 0.5 to 1 and v across the full height, so half of the texture is
     * stretched over a box with radii rx and ry around (cx, cy).
     */
    private static void dot(class_4587.class_4665 pose, class_4588 vc, float cx, float cy, float rx, float ry, int color, float z) {
        int light = 0xF000F0;
        vc.method_56824(pose, cx - rx, cy - ry, z).method_39415(color).method_22913(0.5F, 1.0F).method_60803(light);
        vc.method_56824(pose, cx + rx, cy - ry, z).method_39415(color).method_22913(1.0F, 1.0F).method_60803(light);
        vc.method_56824(pose, cx + rx, cy + ry, z).method_39415(color).method_22913(1.0F, 0.0F).method_60803(light);
        vc.method_56824(pose, cx - rx, cy + ry, z).method_39415(color).method_22913(0.5F, 0.0F).method_60803(light);
    }

    /**
     * Centre of column c; for example cx(0) = -0.4 + 0.5 × 0.075714 ≈ -0.3621.
     */
    private static float cx(int c) {
        return GX0 + (c + 0.5f) * CW;
    }

    private static float cy(int r) {
        return GY0 + (r + 0.5f) * CH;
    }

    /**
     * Returns the ARGB colour of one lamp, with 0 meaning off. Outcome effects take priority for
     * 120 ticks, then live play, then the idle demo.
     */
    private static int lamp(State s, int r, int c) {
        long t = s.timeMs;
        int base = StackerScreen.GLOW[r];

        if (s.outcomeAge < OUTCOME_FX_TICKS) {
            boolean onTower = s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r];
            return switch (s.outcome) {
                // Minor win: rows 0 to 9 flash one colour on 200 ms beats, and the rest of the
                // grid shows the tower.
                case StackerMachineBlockEntity.OUTCOME_MINOR -> r < 10 && (t / 200) % 2 == 0 ? -10929 : (onTower ? base : 0);
                // Major win: the pattern (t / 90 + r + c) % 3 lights a moving diagonal third of
                // the cells in a rainbow that shifts 20 hue steps per row.
                case StackerMachineBlockEntity.OUTCOME_MAJOR -> (t / 90 + r + c) % 3 == 0
                        ? ArcadeFrame.hsv((((t / 8) + r * 20) % 360) / 360f, 0.6f, 1.0f) : (onTower ? base : 0);
                // Any other outcome blinks only the tower cells on 250 ms beats.
                default -> onTower && (t / 250) % 2 == 0 ? -53200 : 0;
            };
        }

        if (s.playing) {
            if (s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r]) return base;
            if (r == s.movingRow && c >= s.movingLeft && c < s.movingLeft + s.movingWidth) {
                // The sliding block stays white while live; before its start tick it blinks on 120
                // ms beats.
                return s.movingLive || (t / 120) % 2 == 0 ? 0xFFFFFFFF : 0;
            }
            return 0;
        }

        // Idle attract loop: build the tower, flash it, then wipe it away.
        long cyc = t % 12000;
        // Idle loop timing: one demo row is built every 500 ms until 7.5 s, then the tower flashes
        // until 9 s, then it is wiped until 12 s.
        int built = (int) Math.min(ROWS, cyc / 500);
        if (cyc >= 9000) {
            // The wipe is a six-row rainbow band moving down one row every 120 ms. At cyc = 9600,
            // wipe = 5, so rows 10 to 14 are the band and rows 0 to 9 keep the demo tower. By wipe
            // = 24 the band has passed below row 0 and everything is dark.
            int wipe = (int) ((cyc - 9000) / 120);
            return r < ROWS - wipe + 6 && r >= ROWS - wipe
                    ? ArcadeFrame.hsv((((r * 24) + t / 6) % 360) / 360f, 0.7f, 1.0f)
                    : r < ROWS - wipe ? demoLamp(r, c, base) : 0;
        }
        if (cyc >= 7500) {
            return (t / 150) % 2 == 0 ? demoLamp(r, c, -10929) : demoLamp(r, c, base);
        }
        if (r < built) return demoLamp(r, c, base);
        if (r == built) {
            int w = demoWidth(r);
            // The row being built slides three times as fast as real time, reaching its position
            // within its 500 ms slot.
            int l = StackerRules.leftAt(DEMO_SEED, r, w, (cyc % 500) * 3);
            return c >= l && c < l + w ? 0xFFFFFFFF : 0;
        }
        return 0;
    }

    private static int demoWidth(int r) {
        return StackerRules.width(r, 3);
    }

    private static int demoLamp(int r, int c, int color) {
        int w = demoWidth(r);
        // Demo rows sit near column 1 plus phase0 % 3, kept between 0 and COLS - w so the row
        // never runs past the grid.
        int l = Math.max(0, Math.min(COLS - w, 2 + (StackerRules.phase0(DEMO_SEED, r) % 3) - 1));
        return c >= l && c < l + w ? color : 0;
    }

    private void grid(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        // All lamp colours are worked out before the geometry callback, which only reads this
        // array.
        int[][] lamps = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) lamps[r][c] = lamp(s, r, c);
        long t = s.timeMs;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // Dark backdrop 0.02 larger than the grid on each side. The z values rise from 0.0 to
            // 0.006 so each later layer draws in front.
            rect(pose, vc, GX0 - 0.02f, GY0 - 0.02f, GX1 + 0.02f, GY1 + 0.02f, 0xFF05030A, 0.0f);

            // Insets each lamp by 12% of the cell on each side, leaving a dark gap between
            // neighbours.
            float px = CW * 0.12f, py = CH * 0.12f;
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    float x = GX0 + c * CW, y = GY0 + r * CH;
                    int on = lamps[r][c];
                    if (on == 0) {
                        // An unlit lamp still shows its row colour at 16% brightness.
                        int dim = NeonSignRenderer.scaleRgb(StackerScreen.GLOW[r], 0.16f);
                        rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, dim, 0.002f);
                        continue;
                    }
                    rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, on, 0.003f);
                    // Thin translucent white strip near the top of a lit cell as a highlight.
                    rect(pose, vc, x + px * 2, y + CH - py * 3, x + CW - px * 2, y + CH - py * 2, 0x80FFFFFF, 0.004f);
                    // Halo with radii of 0.95 cell, so it spills about one cell into the
                    // neighbours, at alpha 96.
                    dot(pose, vc, cx(c), cy(r), CW * 0.95f, CH * 0.95f, ArcadeFrame.withAlpha(on & 0x00FFFFFF, 96), 0.005f);
                }
            }

            // Brightness swings between 0.2 and 1.0 of full alpha, since sin runs from -1 to 1.
            // The period is 2π × 240 ≈ 1.5 seconds.
            float pulse = 0.6f + 0.4f * (float) Math.sin(t / 240.0);
            // Top edge of row 10, where the minor prize line sits.
            float minorY = GY0 + 10 * CH;
            int gold = ArcadeFrame.withAlpha(0xFFD54F, (int) (255 * pulse));
            int pink = ArcadeFrame.withAlpha(0xFF3EC8, (int) (255 * pulse));
            // Gold line on the minor prize row and pink line on the top edge of the grid.
            rect(pose, vc, GX0 - 0.02f, minorY - 0.004f, GX1 + 0.02f, minorY + 0.004f, gold, 0.006f);
            rect(pose, vc, GX0 - 0.02f, GY1 - 0.004f, GX1 + 0.02f, GY1 + 0.004f, pink, 0.006f);

            // x = -0.135 is the grid's horizontal centre (GX0 + GX1) / 2; a radius of 0.318 makes
            // the glow overhang the grid's 0.265 half-width.
            dot(pose, vc, -0.135f, minorY, 0.318f, 0.030f, ArcadeFrame.withAlpha(0xFFD54F, 64), 0.005f);
            dot(pose, vc, -0.135f, GY1, 0.318f, 0.030f, ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.005f);
            // Glows centred 0.08 above each shelf, behind the prize items.
            dot(pose, vc, SHELF_X, MINOR_SHELF_Y + 0.08f, 0.140f, 0.120f, ArcadeFrame.withAlpha(0xFFD54F, 48), 0.001f);
            dot(pose, vc, SHELF_X, MAJOR_SHELF_Y + 0.08f, 0.140f, 0.120f, ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.001f);
        });
    }

    private void labels(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        label(poseStack, collector, class_2561.method_43471("minigamesarcade.stacker.minor").getString(),
                SHELF_X, MINOR_SHELF_Y - 0.075f, 0xFFFFD54F);
        label(poseStack, collector, class_2561.method_43471("minigamesarcade.stacker.major").getString(),
                SHELF_X, MAJOR_SHELF_Y - 0.075f, 0xFFFF3EC8);
    }

    /**
     * Draws text centred at (x, y), scaled to at most 0.20 units wide. For example, 50 px gives a
     * scale of 0.004 (0.20 wide), while 20 px hits the 0.006 cap (0.12 wide). The Math.max guards
     * against dividing by zero on empty text.
     */
    private void label(class_4587 poseStack, SubmitNodeCollector collector, String text, float x, float y, int color) {
        int width = Math.max(1, font.method_1727(text));
        float sc = Math.min(0.006f, 0.20f / width);
        poseStack.method_22903();
        poseStack.method_46416(x, y, 0.03f);
        // The negative y scale flips the font's downward y axis to match this space's upward y.
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(text).method_30937();
        collector.submitText(poseStack, -width / 2.0f, -4.0f, seq, false, class_327.class_6415.field_33995,
                0xF000F0, color, 0, 0xFF000000);
        poseStack.method_22909();
    }

    private void prizes(State s, class_4587 poseStack, SubmitNodeCollector collector) {
        // Empty item states are skipped. The minor prize turns with spin; the major turns the
        // other way and bobs.
        if (!s.minorItem.isEmpty()) {
            poseStack.method_22903();
            poseStack.method_46416(SHELF_X, MINOR_SHELF_Y + 0.09f, 0.06f);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(s.spin));
            poseStack.method_22905(0.18f, 0.18f, 0.18f);
            s.minorItem.submit(poseStack, collector, s.itemLight, class_4608.field_21444, 0);
            poseStack.method_22909();
        }
        if (!s.majorItem.isEmpty()) {
            poseStack.method_22903();
            // Bob of ±0.008 units with a period of 2π × 500 ≈ 3.1 seconds.
            float bob = (float) Math.sin(s.timeMs / 500.0) * 0.008f;
            poseStack.method_46416(SHELF_X, MAJOR_SHELF_Y + 0.09f + bob, 0.06f);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.spin));
            poseStack.method_22905(0.18f, 0.18f, 0.18f);
            s.majorItem.submit(poseStack, collector, s.itemLight, class_4608.field_21444, 0);
            poseStack.method_22909();
        }
    }
}
