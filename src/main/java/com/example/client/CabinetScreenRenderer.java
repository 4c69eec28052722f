/*
 * Draws the cabinet's face in two stages: extractRenderState reads the block entity, block state
 * and client config into a State each frame (facing, bezel colour, busy or attract mode, the shown
 * game and its top score), and submit draws a bezel quad, a screen quad and centred text from that
 * State alone. The static ATTRACT map, keyed by cabinet position, holds when each attract loop
 * began so paging opens on the first game. extractRenderState adds and drops entries, and
 * tickCleanup, run every client tick, drops those of cabinets that are gone or of a previous
 * world.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.example.block.GoldenCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/** The arcade cabinet's own screen: the game being played on a busy cabinet, else an attract loop of the cabinet
 *  games with their top score, run only when attract mode is on and the camera is within the attract distance. */
@Environment(EnvType.CLIENT)
public class CabinetScreenRenderer implements BlockEntityRenderer<ArcadeCabinetBlockEntity, CabinetScreenRenderer.State> {
    /**
     * Only used for the quads' render type; their colour comes from the vertex colour.
     */
    private static final class_2960 TEX = class_2960.method_60655("minigamesarcade", "textures/misc/skee_glow.png");
    private static final ArcadeGame[] GAMES = ArcadeGame.cabinetGames();
    private static final long PAGE_MS = 3000L;
    private static final float FACE_Z = 0.19F;            // just before the screen face, 5/16 in from the back
    /**
     * The screen rectangle in block units after submit's translate and rotate: 0.75 wide and
     * 0.5625 tall.
     */
    private static final float X0 = -0.375F, X1 = 0.375F, Y0 = 0.125F, Y1 = 0.6875F;
    /**
     * Packed full-bright light, used for lit screens and for all text.
     */
    private static final int FULL = 0xF000F0;

    /** When each cabinet's attract loop began, so it opens on the first game; entries of cabinets gone go in tickCleanup. */
    private static final Map<class_2338, Long> ATTRACT = new HashMap<>();
    @Nullable
    private static class_638 lastLevel;

    private final class_327 font;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        float yRot;
        int bezel;
        boolean busy, attract;
        @Nullable ArcadeGame game;
        @Nullable ScoreEntry top;
        /**
         * Wall-clock time of this frame, which drives attract paging, blinking and the rainbow.
         */
        long timeMs;
    }

    public CabinetScreenRenderer() {
        this.font = class_310.method_1551().field_1772;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ArcadeCabinetBlockEntity be, State s, float partialTick, class_243 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The base call fills the shared state, including the lightCoords that submit uses for
        // unlit screens.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        class_2680 bs = be.method_11010();
        // Falls back to north when the state has no FACING property.
        s.yRot = NeonSignRenderer.yRot(bs.method_28498(ArcadeCabinetBlock.FACING)
                ? bs.method_11654(ArcadeCabinetBlock.FACING) : class_2350.field_11043);
        // A golden cabinet block is always gold; other cabinets use their SKIN property, or
        // CLASSIC when the state has none.
        s.bezel = skinColor(bs.method_26204() instanceof GoldenCabinetBlock ? CabinetSkin.GOLD
                : bs.method_28498(ArcadeCabinetBlock.SKIN) ? bs.method_11654(ArcadeCabinetBlock.SKIN) : CabinetSkin.CLASSIC);
        s.timeMs = System.currentTimeMillis();
        // busy also needs a non-null game, so submit can read s.game without a check when busy.
        s.busy = be.busy() && be.game() != null;
        class_2338 pos = be.method_11016();
        double reach = ArcadeClientConfig.attractDistance;
        s.attract = !s.busy && ArcadeClientConfig.attractMode
                && pos.method_10268(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350) <= reach * reach;
        if (s.attract) {
            // computeIfAbsent keeps the first attract frame's time. With n games, 7500 ms in gives
            // page 7500 / 3000 = 2, and page n wraps back to game 0.
            long start = ATTRACT.computeIfAbsent(pos, p -> s.timeMs);
            s.game = GAMES[(int) ((s.timeMs - start) / PAGE_MS % GAMES.length)];
        } else {
            // Dropping the start time means the next attract loop opens on the first game again.
            ATTRACT.remove(pos);
            s.game = s.busy ? be.game() : null;
        }
        List<ScoreEntry> top = s.game == null ? List.of() : be.top(s.game);
        // The first entry of the cabinet's list is shown as the top score; an empty list shows
        // none.
        s.top = top.isEmpty() ? null : top.get(0);
    }

    private static int skinColor(CabinetSkin skin) {
        return switch (skin) {
            case NEON -> 0xFFFF3EC8;
            case CREEPER -> 0xFF39FF6A;
            case RUBY -> 0xFFFF4040;
            case GOLD -> 0xFFFFD54F;
            case CLASSIC -> 0xFF3EF0FF;
        };
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int method_33893() {
        // At least 48 blocks, or the attract distance if larger, so cabinets in attract range are
        // not culled by view distance.
        return Math.max(48, ArcadeClientConfig.attractDistance);
    }

    @Override
    public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        boolean lit = s.busy || s.attract;
        // Frame colour: the game accent when busy, a cycling rainbow in attract mode, else the
        // bezel colour scaled to 45%.
        int frame = s.busy ? s.game.accent() : s.attract ? ArcadeFrame.rainbow(s.timeMs, 0F) : NeonSignRenderer.scaleRgb(s.bezel, 0.45F);
        // Lit screens glow at full light; unlit ones take world light but no less than pack(3, 0).
        int light = lit ? FULL : LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(3, 0));
        poseStack.method_22903();
        poseStack.method_46416(0.5F, 1.0F, 0.5F);                 // the upper half holds the screen
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F - s.yRot));
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            float e = 0.03F;
            // The bezel is 0.03 larger on each side and 0.001 behind the screen quad, so the two
            // do not z-fight.
            quad(pose, vc, X0 - e, Y0 - e, X1 + e, Y1 + e, FACE_Z - 0.001F, lit ? frame : s.bezel, light);
            quad(pose, vc, X0, Y0, X1, Y1, FACE_Z, lit ? 0xFF0A0A16 : 0xFF050508, light);
        });
        // Text sits 0.002 in front of the screen face for the same reason.
        poseStack.method_46416(0.0F, 0.0F, FACE_Z + 0.002F);
        long t = s.timeMs;
        // Flips every 500 ms, so the insert prompt shows half the time.
        boolean blink = (t / 500L) % 2L == 0L;
        if (s.busy) {
            text(poseStack, collector, tr("minigamesarcade.cabinet.now_playing"), 0.58F, 0.006F, 0xFFE0E0F0);
            text(poseStack, collector, tr(s.game.titleKey()), 0.43F, 0.011F, s.game.accent());
            if (s.top != null) text(poseStack, collector, top(s.top), 0.26F, 0.0055F, 0xFFFFD54F);
        } else if (s.attract) {
            text(poseStack, collector, tr(s.game.titleKey()), 0.55F, 0.011F, s.game.accent());
            text(poseStack, collector, s.top != null ? top(s.top) : tr("minigamesarcade.cabinet.no_scores"),
                    0.40F, 0.0055F, s.top != null ? 0xFFFFD54F : 0xFFB0B0C0);
            if (blink) text(poseStack, collector, tr("minigamesarcade.cabinet.insert"), 0.22F, 0.007F, ArcadeFrame.rainbow(t, 0.4F));
        } else {
            text(poseStack, collector, tr("minigamesarcade.cabinet.insert"), 0.40F, 0.007F, 0xFF50505C);
        }
        poseStack.method_22909();
    }

    private static String top(ScoreEntry e) {
        return class_2561.method_43469("minigamesarcade.cabinet.top", e.name(), e.score()).getString();
    }

    private static String tr(String key) {
        return class_2561.method_43471(key).getString();
    }

    /** A flat rectangle facing the player in front of the cabinet. */
    private static void quad(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, float z,
                             int color, int light) {
        // UVs span the whole texture, with v 1 at the bottom edge.
        vc.method_56824(pose, x0, y0, z).method_39415(color).method_22913(0, 1).method_60803(light);
        vc.method_56824(pose, x1, y0, z).method_39415(color).method_22913(1, 1).method_60803(light);
        vc.method_56824(pose, x1, y1, z).method_39415(color).method_22913(1, 0).method_60803(light);
        vc.method_56824(pose, x0, y1, z).method_39415(color).method_22913(0, 0).method_60803(light);
    }

    /** Centred text at height y, shrunk to fit the screen width. */
    private void text(class_4587 poseStack, SubmitNodeCollector collector, String str, float y, float scale, int color) {
        // Width is held to at least 1, which keeps the division below finite for an empty string.
        int width = Math.max(1, font.method_1727(str));
        // A text 80 font pixels wide at scale 0.011 would span 0.88; the cap gives 0.71 / 80 ≈
        // 0.0089 so it fits inside the screen with a 0.02 margin each side.
        float sc = Math.min(scale, (X1 - X0 - 0.04F) / width);
        poseStack.method_22903();
        poseStack.method_46416(0.0F, y, 0.0F);
        // The negative y scale flips the font's downward-growing y to match world up.
        poseStack.method_22905(sc, -sc, sc);
        // -width / 2 centres the line on x 0, and -4 lifts it by four font pixels so it sits
        // around height y.
        collector.submitText(poseStack, -width / 2.0F, -4F, class_2561.method_43470(str).method_30937(), false,
                class_327.class_6415.field_33995, FULL, color, 0, NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.method_22909();
    }

    /** Every client tick: forget the attract loops of cabinets no longer in the world, and all of them on a world change. */
    public static void tickCleanup(class_310 client) {
        class_638 level = client.field_1687;
        // Any world change, leaving to no world included, forgets every attract loop.
        if (level != lastLevel) {
            ATTRACT.clear();
            lastLevel = level;
        }
        if (level != null && !ATTRACT.isEmpty()) {
            // Keeps only positions that still hold a cabinet block entity in the current world.
            ATTRACT.keySet().removeIf(pos -> !(level.method_8321(pos) instanceof ArcadeCabinetBlockEntity));
        }
    }
}
