/*
 * Draws a dance-machine block on the client. Each frame, extractRenderState copies the block
 * entity's live game fields, records and a clock into a reused State, and submit draws from that
 * snapshot alone. All geometry is built in block-local space, centred at (0.5, 0, 0.5) and turned
 * by the facing's yaw, so panel and screen coordinates are relative to the block centre. submit
 * sends the pad glow first, then the screen panel, then a colour-cycling title. While a game is
 * active the screen shows the live stats, bars and a four-arrow map; while idle it rotates through
 * pages every three seconds.
 */
package com.example.client;

import com.example.arcade.DanceRules;
import com.example.block.DanceMachineBlock;
import com.example.block.entity.DanceMachineBlockEntity;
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

/** 跳舞機：踏板發光 + 判定標示 + 分數 + 生命條與時間條；待機時輪播上一局結果與各紀錄。 */
@Environment(EnvType.CLIENT)
public class DanceMachineRenderer implements BlockEntityRenderer<DanceMachineBlockEntity, DanceMachineRenderer.State> {
    private static final class_2960 TEX =
            class_2960.method_60655("minigamesarcade", "textures/misc/hoop_fx.png");
    /**
     * Indexed by lane 0–3, like PANELS: lanes 0 and 3 are pink, lanes 1 and 2 are cyan.
     */
    private static final int[] PANEL_COLOR =
            {0xFFFF3EC8, 0xFF3EF0FF, 0xFF3EF0FF, 0xFFFF3EC8};
    /**
     * Shares its index with JUDGE_KEY; a judge value outside 0–3 draws no label at all.
     */
    private static final int[] JUDGE_COLOR = {0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A};
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};
    /**
     * Both difficulty tables are read only after the difficulty is clamped to 0–2, so out-of-range
     * values show as easy or hard.
     */
    private static final String[] DIFF_KEY = {"easy", "normal", "hard"};
    private static final int[] DIFF_COLOR = {0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A6A};
    /**
     * Each lane's footprint on the pad in block-local XZ, centred on the origin and about 0.313
     * wide: lane 0 lies toward −x, 1 toward +z, 2 toward −z and 3 toward +x. The pad glow and the
     * screen icons both reuse these.
     */
    private static final float[][] PANELS = {  // {x0,z0,x1,z1}
            { -0.469F, -0.156F, -0.156F, 0.156F },
            { -0.156F, 0.156F, 0.156F, 0.469F },
            { -0.156F, -0.469F, 0.156F, -0.156F },
            { 0.156F, -0.156F, 0.469F, 0.156F },
    };
    private static final float SCREEN_Z = -0.613F;

    private final class_327 font;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        String song = "";
        int difficulty;
        double progress;
        long timeMs;
        /**
         * Per-lane time of the last step, on the same clock as timeMs; a value of 0 or less counts
         * as never stepped.
         */
        final long[] panelMs = new long[4];
        int score;
        int combo;
        /**
         * Drawn against a 0–1000 range; values outside it are clamped only when the bar is drawn.
         */
        int life;
        int judge;
        long judgeMs;
        String lastPlayer = "";
        String lastSong = "";
        int lastDifficulty;
        int lastScore;
        /**
         * Grade 0 is drawn gold and negative grades red; the last-game page appears only when this
         * is at least −1 and lastPlayer is non-empty.
         */
        int lastGrade;
        /**
         * Reused across frames: it is cleared and refilled on every extract, so records removed
         * from the entity also disappear here.
         */
        final List<DanceMachineBlockEntity.Best> bests = new ArrayList<>();
    }

    public DanceMachineRenderer(class_5614.class_5615 context) {
        font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DanceMachineBlockEntity be, State state, float partialTick, class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Falls back to north when the block state has no FACING property.
        class_2350 facing = be.method_11010().method_28498(DanceMachineBlock.FACING)
                ? be.method_11010().method_11654(DanceMachineBlock.FACING)
                : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(facing);
        // World time in ticks plus the fractional partial tick, so the song clock moves smoothly
        // between ticks; it is 0 when no level is attached.
        double now = be.method_10997() == null ? 0 : be.method_10997().method_8510() + partialTick;
        // At 50 ms per tick, 40 ticks after beat zero gives 2000 ms.
        double songMs = (now - be.beatZeroTick()) * 50.0;
        // A game counts as active only up to 30 s past the song's end. For example, with lengthMs
        // 90000 the idle screen returns at songMs 120000, even if the entity still reports active.
        state.active = be.active() && songMs < be.lengthMs() + 30000;
        // Clamped to 0–1; a non-positive length yields 0 instead of dividing by zero.
        state.progress = be.lengthMs() <= 0 ? 0
                : Math.max(0, Math.min(1, songMs / be.lengthMs()));
        state.player = be.player();
        state.song = be.song();
        state.difficulty = be.difficulty();
        // The single clock for glow fades, blinking, paging and the judge pop; panelMs and judgeMs
        // are compared against it by subtraction.
        state.timeMs = ArcadeFrame.now();
        System.arraycopy(be.panelMs, 0, state.panelMs, 0, 4);
        state.score = be.liveScore;
        state.combo = be.liveCombo;
        state.life = be.liveLife;
        state.judge = be.liveJudge;
        state.judgeMs = be.liveJudgeMs;
        state.lastPlayer = be.lastPlayer();
        state.lastSong = be.lastSong();
        state.lastDifficulty = be.lastDifficulty();
        state.lastScore = be.lastScore();
        state.lastGrade = be.lastGrade();
        state.bests.clear();
        state.bests.addAll(be.bests());
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int method_33893() {
        return 48;
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Outer push, matched by the pop at the end of submit; each helper pushes and pops its own
        // inner transforms.
        poseStack.method_22903();
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.yRot));
        // 1) 踏板面發光（先送）
        pad(state, poseStack, collector);
        // 2) 面板畫面
        screen(state, poseStack, collector);
        // 3) 頂部標題
        poseStack.method_22903();
        poseStack.method_46416(0, 0, -0.488F);
        text(poseStack, collector, tr("title"), 2.906F, 0.015F, 0.9F,
                ArcadeFrame.lerpColor(0xFFFF3EC8, 0xFF3EF0FF, 0.5F + 0.5F * (float) Math.sin(state.timeMs / 600.0)));
        poseStack.method_22909();

        poseStack.method_22909();
    }

    // —— 踏板面（四塊 UV 區上緣發光；被踩時亮）——
    private void pad(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = state.timeMs;
        float[] glow = new float[4];
        boolean any = false;
        for (int l = 0; l < 4; l++) {
            // The glow fades linearly over 220 ms; for example, 55 ms after a step gives 0.75.
            // Future timestamps and unset lanes are ignored.
            long since = t - state.panelMs[l];
            if (state.panelMs[l] > 0 && since >= 0 && since < 220) {
                glow[l] = 1.0F - since / 220.0F;
                any = true;
            }
        }
        if (!any && !state.active) {  // 待機：四燈慢閃
            // Idle chase: the lit lane changes every 450 ms in the order 2, 3, 1, 0, repeating
            // every 1.8 s at 0.55 strength.
            int lit = (int) ((t / 450) % 4);
            glow[new int[]{2, 3, 1, 0}[lit]] = 0.55F;
            any = true;
        }
        // Nothing is submitted when no lane glows, which can happen during a game between steps.
        if (!any) return;
        final float y = 0.1915F;  // 踏板上緣之上
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            for (int l = 0; l < 4; l++) {
                if (glow[l] <= 0) continue;
                float[] p = PANELS[l];
                // Alpha runs from 40 to 240: full glow gives 240 and the idle 0.55 gives 150.
                int c = ArcadeFrame.withAlpha(PANEL_COLOR[l], (int) (40 + 200 * glow[l]));
                // Inset by 0.01 on every side so neighbouring lane quads don't touch.
                up(pose, vc, p[0] + 0.01F, p[1] + 0.01F, p[2] - 0.01F, p[3] - 0.01F, y, c);
            }
        });
    }

    /** 上緣水平四邊形（XZ @ y）。 */
    private static void up(class_4587.class_4665 pose, class_4588 vc, float x0, float z0, float x1, float z1, float y, int color) {
        // Packed block and sky light at maximum, so the quads stay fullbright regardless of
        // surroundings.
        int light = 0xF000F0;
        // U spans only 0–0.5, so each quad samples the left half of the texture.
        vc.method_56824(pose, x0, y, z0).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
        vc.method_56824(pose, x0, y, z1).method_39415(color).method_22913(0.0F, 1.0F).method_60803(light);
        vc.method_56824(pose, x1, y, z1).method_39415(color).method_22913(0.5F, 1.0F).method_60803(light);
        vc.method_56824(pose, x1, y, z0).method_39415(color).method_22913(0.5F, 0.0F).method_60803(light);
    }

    /** 正面四邊形（XY @ z）。 */
    private static void front(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, float z, int color) {
        int light = 0xF000F0;
        // V is flipped relative to up(): v = 1 sits at the lower edge y0, so the texture reads
        // upright on the front face.
        vc.method_56824(pose, x0, y0, z).method_39415(color).method_22913(0.0F, 1.0F).method_60803(light);
        vc.method_56824(pose, x1, y0, z).method_39415(color).method_22913(0.5F, 1.0F).method_60803(light);
        vc.method_56824(pose, x1, y1, z).method_39415(color).method_22913(0.5F, 0.0F).method_60803(light);
        vc.method_56824(pose, x0, y1, z).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
    }

    // —— 螢幕面板 ——
    private void screen(State state, class_4587 poseStack, SubmitNodeCollector collector) {
        long t = state.timeMs;
        poseStack.method_22903();
        poseStack.method_46416(0, 0, SCREEN_Z);
        if (state.active) {
            text(poseStack, collector, state.player.isEmpty() ? tr("board_now") : state.player, 2.66F, 0.0068F, 0.8F, 0xFF3EF0FF);
            text(poseStack, collector, state.song, 2.55F, 0.006F, 0.8F, 0xFFFFD54F);
            int d = Math.max(0, Math.min(2, state.difficulty));
            text(poseStack, collector, class_2561.method_43471("minigamesarcade.dance.diff." + DIFF_KEY[d]).getString(),
                    2.46F, 0.005F, 0.8F, DIFF_COLOR[d]);
            // 分數
            text(poseStack, collector, String.format("%07d", state.score), 2.25F, 0.015F, 0.8F, 0xFFE6ECFF);
            // 連段
            if (state.combo >= 4) text(poseStack, collector, tr("combo", state.combo), 2.05F, 0.0085F, 0.8F, 0xFFFFD54F);
            // 判定標示（短暫彈跳）
            long since = t - state.judgeMs;
            // The label stays visible for 600 ms after judgeMs.
            if (state.judge >= 0 && state.judge < 4 && since < 600) {
                // The scale pops from 1.3 down to 1.0 over the first 80 ms; at 40 ms it is 1.15.
                float pop = since < 80 ? 1.3F - 0.3F * since / 80.0F : 1.0F;
                text(poseStack, collector, tr("judge." + JUDGE_KEY[state.judge]), 1.88F, 0.011F * pop, 0.8F, JUDGE_COLOR[state.judge]);
            }
            // 生命條 + 時間條
            int lifeColor = state.life > 500 ? 0xFF39FF6A : state.life > 250 ? 0xFFFFD23C : 0xFFFF4A4A;
            // The bar's right edge is −0.40 + 0.80 × lifeK; life 750 gives 0.75, so the edge sits
            // at 0.20. The bar turns yellow at or below 500 and red at or below 250.
            float lifeK = Math.max(0, Math.min(1000, state.life)) / 1000.0F;
            float prog = (float) state.progress;
            collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
                // 生命條
                front(pose, vc, -0.40F, 1.30F, 0.40F, 1.35F, 0.000F, 0xFF000000);
                // Fills sit at z 0.002, just in front of the black backing at z 0, so they don't
                // z-fight.
                front(pose, vc, -0.40F, 1.30F, -0.40F + 0.80F * lifeK, 1.35F, 0.002F, lifeColor);
                // 時間條
                front(pose, vc, -0.40F, 1.21F, 0.40F, 1.24F, 0.000F, 0xFF000000);
                front(pose, vc, -0.40F, 1.21F, -0.40F + 0.80F * prog, 1.24F, 0.002F, 0xFFFF3EC8);
                // 四踏板燈
                for (int l = 0; l < 4; l++) {
                    long ps = t - state.panelMs[l];
                    // Screen icons light for 180 ms, slightly shorter than the 220 ms pad glow.
                    boolean lit = state.panelMs[l] > 0 && ps >= 0 && ps < 180;
                    float[] p = PANELS[l];
                    float k = 0.16F;  // 圖示縮放
                    int c = lit ? PANEL_COLOR[l] : ArcadeFrame.withAlpha(PANEL_COLOR[l], 80);
                    // Maps each panel's XZ onto screen XY scaled by 0.32 around y 1.58, with Z
                    // negated. Lane 1 (+z) therefore lands below centre, from y ≈1.43 to ≈1.53,
                    // and lane 2 lands above it.
                    front(pose, vc, p[0] * k * 2, 1.58F - p[3] * k * 2, p[2] * k * 2, 1.58F - p[1] * k * 2, 0.002F, c);
                }
            });
        } else {
            // 待機：標題、投幣提示、輪播（操作說明 → 上一局 → 各紀錄）
            text(poseStack, collector, tr("title"), 2.62F, 0.011F, 0.8F, ArcadeFrame.rainbow(t, 0));
            // Toggles every 500 ms between the two yellows.
            boolean blink = (t / 500) % 2 == 0;
            text(poseStack, collector, tr("board_step"), 2.40F, 0.0075F, 0.8F, blink ? 0xFFFFD54F : 0xFFFFF3C0);
            // Page 0 holds the instructions, page 1 the last game, and each best record gets one
            // more page. Every page lasts 3 s, so 3 records give 5 pages in a 15 s cycle.
            int pages = 2 + state.bests.size();
            int page = (int) ((t / 3000) % pages);
            if (page == 0) {
                text(poseStack, collector, tr("board_cost", 2), 2.05F, 0.007F, 0.8F, 0xFFE6ECFF);
                text(poseStack, collector, tr("board_keys"), 1.88F, 0.005F, 0.8F, 0xFF8A93A8);
            } else if (page == 1) {
                // With no last game recorded, this page repeats the cost line instead.
                if (state.lastGrade >= -1 && !state.lastPlayer.isEmpty()) {
                    text(poseStack, collector, tr("board_last"), 2.10F, 0.006F, 0.8F, 0xFFFF3EC8);
                    text(poseStack, collector, state.lastPlayer, 1.98F, 0.006F, 0.8F, 0xFFE6ECFF);
                    text(poseStack, collector, DanceRules.grade(state.lastGrade) + "  "
                                    + String.format("%,d", state.lastScore), 1.82F, 0.009F, 0.8F,
                            state.lastGrade == 0 ? 0xFFFFD54F : state.lastGrade < 0 ? 0xFFFF5252 : 0xFF3EF0FF);
                    text(poseStack, collector, state.lastSong, 1.66F, 0.005F, 0.8F, 0xFF8A93A8);
                } else text(poseStack, collector, tr("board_cost", 2), 2.05F, 0.007F, 0.8F, 0xFFE6ECFF);
            } else {
                // page − 2 is always within bests, because pages was counted from its size.
                DanceMachineBlockEntity.Best b = state.bests.get(page - 2);
                int d = Math.max(0, Math.min(2, b.difficulty()));
                text(poseStack, collector, tr("board_record"), 2.12F, 0.006F, 0.8F, 0xFF3EF0FF);
                text(poseStack, collector, b.song(), 1.99F, 0.006F, 0.8F, 0xFFFFD54F);
                text(poseStack, collector, class_2561.method_43471("minigamesarcade.dance.diff." + DIFF_KEY[d]).getString(),
                        1.89F, 0.0048F, 0.8F, DIFF_COLOR[d]);
                text(poseStack, collector, b.name(), 1.76F, 0.006F, 0.8F, 0xFFE6ECFF);
                text(poseStack, collector, String.format("%,d", b.score()), 1.60F, 0.0085F, 0.8F, 0xFFE6ECFF);
            }
        }
        poseStack.method_22909();
    }

    private static String tr(String key, Object... args) {
        // Every key is prefixed with the dance namespace, and args fill the translation's
        // placeholders, e.g. the combo count.
        return class_2561.method_43469("minigamesarcade.dance." + key, args).getString();
    }

    private void text(class_4587 poseStack, SubmitNodeCollector collector, String line, float y, float scale, float maxW, int color) {
        // Empty lines are skipped, so a blank song or name leaves a gap instead of an empty draw.
        if (line.isEmpty()) return;
        // A floor of 1 keeps the maxW / width division finite for zero-width strings.
        int width = Math.max(1, font.method_1727(line));
        // Shrinks long text to fit maxW: a 200-pixel line at scale 0.015 would be 3.0 wide, so it
        // drops to 0.8 / 200 = 0.004.
        float sc = Math.min(scale, maxW / width);
        poseStack.method_22903();
        poseStack.method_46416(0, y, 0);
        // The negative Y scale flips glyphs upright, since font coordinates grow downward.
        poseStack.method_22905(sc, -sc, sc);
        class_5481 seq = class_2561.method_43470(line).method_30937();
        // Offsetting x by −width/2 centres the line on the block axis.
        collector.submitText(poseStack, -width / 2.0F, -4, seq, false, class_327.class_6415.field_33995,
                0xF000F0, color, 0, NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.method_22909();
    }
}
