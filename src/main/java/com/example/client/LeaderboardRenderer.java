/*
 * Draws an animated leaderboard across a wall of blocks, and only from the controller block
 * entity. extractRenderState copies the wall size, settings and every board that has entries into
 * a State. It picks the page of games to show from the clock or from a focused game, builds one
 * Panel per column whose Rows carry each entry's previous rank and move time, and builds the
 * ticker string. submit then gets a Layout and sends one batch of glow-texture quads for all
 * backgrounds, one batch per skin texture for player heads, then text and item icons, all inside
 * one rotated pose. Every animation is computed from the millisecond timestamp captured during
 * extraction. The skin cache and the page-tracking map are static, so all renderer instances share
 * them.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_4844;
import net.minecraft.class_5614;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/** Multi-block leaderboard wall: games with scores are shown in a grid of
 *  columns, paging through them on a cycle, with a scrolling marquee along
 *  the bottom. Rows that moved glide to their new rank and flash, new
 *  entries fade in, and the top three get podium colours. */
@Environment(EnvType.CLIENT)
public class LeaderboardRenderer implements BlockEntityRenderer<LeaderboardBlockEntity, LeaderboardRenderer.State> {
    /**
     * Texture behind every flat quad: rect and grad sample a small region of it, while dot samples
     * its right half, so squares and dots take different parts of the same image.
     */
    private static final class_2960 GLOW = class_2960.method_60655("minigamesarcade", "textures/misc/skee_glow.png");
    /**
     * Rank colours for rows 0, 1 and 2; only those three ranks index this array.
     */
    private static final int[] PODIUM = {0xFFFFD54F, 0xFFCFD8DC, 0xFFE0915A};
    /**
     * Upper bound on columns: colsFor never returns more, and the icons array is sized by it, so
     * icons[c] stays in range.
     */
    private static final int MAX_COLS = 4;
    /**
     * Length of the page fade-in, the per-column slide and the light sweep.
     */
    private static final long TRANSITION_MS = 450;
    /**
     * How long a moved row takes to glide from its old rank slot to its new one.
     */
    private static final long MOVE_MS = 1300;
    /**
     * Remembers the last texture seen for each online name, so a player who goes offline keeps the
     * same head; entries are never removed.
     */
    private static final Map<String, class_2960> SKIN_CACHE = new HashMap<>();
    // Per controller position: [0] = page currently shown, [1] = the local
    // timestamp at which this client began showing it.
    private static final Map<Long, long[]> PAGE_TRACK = new HashMap<>();

    private final class_327 font;
    private final ItemModelResolver itemModelResolver;

    /**
     * from is -2 when no move was recorded, -1 for a new entry, otherwise the earlier index;
     * moveAt is the move's time in milliseconds, compared against State.t.
     */
    @Environment(EnvType.CLIENT)
    private record Row(String name, int score, class_2960 skin, int from, long moveAt) {
    }

    /**
     * One column of the wall: the game key, its display title and accent colour, and at most
     * rowsWanted rows.
     */
    @Environment(EnvType.CLIENT)
    private static final class Panel {
        String game = "";
        String title = "";
        int accent;
        final List<Row> rows = new ArrayList<>();
    }

    /**
     * Filled by extractRenderState and read only by submit; the panel list and icon states are
     * reused from frame to frame rather than reallocated.
     */
    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        boolean controller;
        float yRot;
        int w = 1, h = 1;
        /**
         * Wall-clock milliseconds taken once per extraction, so every animation in a frame uses
         * the same instant.
         */
        long t;
        int theme, scope, rowsCfg, cols = 1;
        int page, pages;
        /**
         * Milliseconds since this client began showing the current page.
         */
        long pageAge;
        /**
         * Milliseconds until the next page change, or Long.MAX_VALUE when the page will not
         * change.
         */
        long pageLeft;
        boolean empty;
        String marquee = "";
        final List<Panel> panels = new ArrayList<>();
        final ItemStackRenderState[] icons = new ItemStackRenderState[MAX_COLS];

        /**
         * Icon states are allocated once here, so extraction only has to clear and refill them.
         */
        public State() {
            for (int i = 0; i < MAX_COLS; i++) {
                this.icons[i] = new ItemStackRenderState();
            }
        }
    }

    public LeaderboardRenderer(class_5614.class_5615 context) {
        this.font = context.method_32143();
        this.itemModelResolver = ItemModelResolver.INSTANCE;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * The wall reaches w blocks sideways and h blocks up from the controller, so it must still be
     * drawn when the controller block itself is out of view.
     */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int method_33893() {
        return 96;
    }

    // -------------------------------------------------------------------
    // State extraction
    // -------------------------------------------------------------------

    /** Rows per page when the configured count is auto: 5 per block of wall
     *  height, capped at 20. */
    private static int autoRows(int h) {
        // Examples: h = 2 gives 10 rows; h = 5 gives 25, capped to 20; h = 0 is treated as 1 and
        // gives 5.
        return Math.min(20, 5 * Math.max(1, h));
    }

    private static int colsFor(int w, int h, int games) {
        // A column wants about max(1.5, 0.9·h) blocks of width. For w = 6 and h = 2: 6 / 1.8 =
        // 3.33, floor 3; with only 2 games the result is 2. With 0 games it is still 1.
        int c = (int) Math.floor(w / Math.max(1.5, h * 0.9));
        return Math.max(1, Math.min(Math.min(MAX_COLS, c), Math.max(1, games)));
    }

    /** Skin of an online player (remembered in the cache), else the cached
     *  skin for that name, else the default skin for the name's offline UUID. */
    static class_2960 skin(String name) {
        // An online player's current texture comes first; the cache is used only when no
        // connection exists or the name is not in the player list.
        class_310 mc = class_310.method_1551();
        class_634 conn = mc.method_1562();
        if (conn != null) {
            class_640 info = conn.method_2874(name);
            if (info != null) {
                class_2960 tex = info.method_52810().comp_1626();
                // Cached so the same skin can still be drawn after the player leaves.
                SKIN_CACHE.put(name, tex);
                return tex;
            }
        }
        class_2960 cached = SKIN_CACHE.get(name);
        if (cached != null) return cached;
        // The fallback is worked out from the name each call and is not cached.
        return class_1068.method_4648(class_4844.method_43344(name)).comp_1626();
    }

    @Override
    public void extractRenderState(LeaderboardBlockEntity be, State state, float partialTick, class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The super call fills the base render state before the leaderboard fields are set.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.controller = be.isController();
        // Panels are cleared before the controller check, so a non-controller state never keeps
        // stale panels; submit also returns early for it.
        state.panels.clear();
        if (!state.controller) return;

        // Falls back to north when the block state has no facing property.
        class_2350 f = be.method_11010().method_28498(LeaderboardBlock.field_11177)
                ? be.method_11010().method_11654(LeaderboardBlock.field_11177) : class_2350.field_11043;
        state.yRot = NeonSignRenderer.yRot(f);
        state.t = System.currentTimeMillis();
        state.w = Math.max(1, be.wallW());
        state.h = Math.max(1, be.wallH());
        state.theme = be.theme();
        state.scope = be.scope();
        state.rowsCfg = be.rows();

        // Boards with no entries get no column and no page, which also lets the marquee read
        // entries().get(0) without a check.
        List<LeaderboardBlockEntity.Board> filled = new ArrayList<>();
        for (LeaderboardBlockEntity.Board b : be.boards()) {
            if (!b.entries().isEmpty()) filled.add(b);
        }
        state.empty = filled.isEmpty();
        state.cols = colsFor(state.w, state.h, filled.size());

        // The cycle setting is in seconds, with a floor of 1 s, so 0 or a negative value still
        // gives a valid modulus.
        long cycleMs = Math.max(1000L, be.cycle() * 1000L);
        // Ceiling division: 5 games in 2 columns gives 3 pages; 0 games gives 1 page.
        state.pages = Math.max(1, (filled.size() + state.cols - 1) / state.cols);
        // Pages advance with absolute time, so every client shows the same page. Example: cycleMs
        // 10000 and t = 123456789 give 12345 % 3 = page 0.
        int page = (int) ((state.t / cycleMs) % state.pages);
        String focus = be.focusGame();
        // A focused game pins its page, and the last matching board wins. If the focus matches no
        // board with entries, the timed page stays.
        if (!focus.isEmpty()) {
            for (int i = 0; i < filled.size(); i++) {
                if (filled.get(i).game().equals(focus)) page = i / state.cols;
            }
        }
        state.page = page;

        // The page-entry fade clock is local to this client: it restarts
        // whenever the page shown at this position changes. A focused page
        // never cycles, so it never fades out.
        long[] track = PAGE_TRACK.computeIfAbsent(be.method_11016().method_10063(), k -> new long[]{-1, 0});
        // The start time is reset only when the page changes, so pageAge keeps growing while the
        // same page stays up.
        if (track[0] != page) {
            track[0] = page;
            track[1] = state.t;
        }
        // Clearing drops every wall's track, so on the next frame each wall restarts its page
        // clock and replays its fade-in.
        if (PAGE_TRACK.size() > 512) PAGE_TRACK.clear(); // keep the map bounded
        state.pageAge = state.t - track[1];
        // Example: cycleMs 10000 and t % cycleMs = 9800 leave 200 ms, which submit turns into a
        // fade-out factor of 0.67. With one page, or a focused one, the value is Long.MAX_VALUE
        // and no fade-out happens.
        state.pageLeft = focus.isEmpty() && state.pages > 1 ? cycleMs - (state.t % cycleMs) : Long.MAX_VALUE;

        // A positive setting wins over the automatic count; layout may cut the visible rows
        // further still.
        int rowsWanted = state.rowsCfg > 0 ? state.rowsCfg : autoRows(state.h);

        for (int c = 0; c < state.cols; c++) {
            // On the last page idx can run past the list, so there may be fewer panels than cols.
            int idx = page * state.cols + c;
            // Icons are cleared every frame, so a column with no board draws no icon.
            state.icons[c].clear();
            if (idx < filled.size()) {
                LeaderboardBlockEntity.Board b = filled.get(idx);
                Panel p = new Panel();
                p.game = b.game();
                p.title = LeaderboardStyle.title(b.game());
                p.accent = LeaderboardStyle.accent(b.game());
                for (int i = 0; i < b.entries().size() && i < rowsWanted; i++) {
                    ScoreEntry e = b.entries().get(i);
                    // Moves are keyed by "game|name", so the same player keeps a separate move
                    // record for each game.
                    LeaderboardBlockEntity.Move m = be.moves().get(b.game() + "|" + e.name());
                    // When there is no move record, -2 and 0 mean the row neither flashes, glides
                    // nor fades.
                    p.rows.add(new Row(e.name(), e.score(), skin(e.name()),
                            m == null ? -2 : m.from(), m == null ? 0 : m.atMs()));
                }
                state.panels.add(p);
                this.itemModelResolver.updateForTopItem(state.icons[c], LeaderboardStyle.icon(b.game()),
                        class_811.field_4317, be.method_10997(), null, 0);
            }
        }

        // Ticker text: heading, scope, then each game's top score.
        StringBuilder mq = new StringBuilder();
        // The ticker reads: heading, scope label, then "Title: name score" for each game, with
        // star separators between items.
        mq.append("\u2605 ").append(class_2561.method_43471("minigamesarcade.leaderboard.marquee").getString())
                .append("  \u2605  ").append(LeaderboardStyle.scopeLabel(state.scope)).append("  \u2605  ");
        for (LeaderboardBlockEntity.Board b : filled) {
            // The first entry is taken as the game's top score.
            ScoreEntry top = b.entries().get(0);
            mq.append(LeaderboardStyle.title(b.game())).append(": ").append(top.name()).append(' ')
                    .append(LeaderboardStyle.formatScore(b.game(), top.score())).append("  \u2605  ");
        }
        if (filled.isEmpty()) mq.append(class_2561.method_43471("minigamesarcade.leaderboard.empty_marquee").getString()).append("  \u2605  ");
        state.marquee = mq.toString();
    }

    // -------------------------------------------------------------------
    // Quad helpers
    // -------------------------------------------------------------------

    private static void rect(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, float z, int color) {
        // A solid quad is a gradient whose four corner colours are all equal.
        grad(pose, vc, x0, y0, x1, y1, z, color, color, color, color);
    }

    /**
     * Vertices go bottom-left, bottom-right, top-right, top-left, and each takes its corner colour
     * in that order. The light value is the packed maximum, so the quads ignore world lighting.
     */
    private static void grad(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float x1, float y1, float z,
                             int bl, int br, int tr, int tl) {
        int light = 0x00F000F0;
        vc.method_56824(pose, x0, y0, z).method_39415(bl).method_22913(0.1f, 0.9f).method_60803(light);
        vc.method_56824(pose, x1, y0, z).method_39415(br).method_22913(0.4f, 0.9f).method_60803(light);
        vc.method_56824(pose, x1, y1, z).method_39415(tr).method_22913(0.4f, 0.1f).method_60803(light);
        vc.method_56824(pose, x0, y1, z).method_39415(tl).method_22913(0.1f, 0.1f).method_60803(light);
    }

    /**
     * A square of half-size r around (cx, cy), with UVs on the right half of the glow texture.
     */
    private static void dot(class_4587.class_4665 pose, class_4588 vc, float cx, float cy, float r, float z, int color) {
        int light = 0x00F000F0;
        vc.method_56824(pose, cx - r, cy - r, z).method_39415(color).method_22913(0.5f, 1.0f).method_60803(light);
        vc.method_56824(pose, cx + r, cy - r, z).method_39415(color).method_22913(1.0f, 1.0f).method_60803(light);
        vc.method_56824(pose, cx + r, cy + r, z).method_39415(color).method_22913(1.0f, 0.0f).method_60803(light);
        vc.method_56824(pose, cx - r, cy + r, z).method_39415(color).method_22913(0.5f, 0.0f).method_60803(light);
    }

    /**
     * Scales the colour's existing alpha rather than replacing it. 0x80 alpha × 0.5 gives 0x40. A
     * colour with no alpha byte stays invisible whatever the factor.
     */
    private static int alpha(int color, float a) {
        int base = (color >>> 24) & 0xFF;
        return ArcadeFrame.withAlpha(color & 0xFFFFFF, Math.max(0, Math.min(255, Math.round(base * a))));
    }

    /**
     * Cubic ease-out, clamped to 0..1, so negative ages stay at 0. Example: 0.5 gives 1 − 0.125 =
     * 0.875.
     */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    // -------------------------------------------------------------------
    // Geometry
    // -------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    private record Layout(float x0, float x1, float y0, float y1,
                          float pad, float headerH, float subH, float marqueeH,
                          float contentTop, float contentBottom,
                          int rows, float rowH, float colW, float colGap) {
        float colX(int c) {
            return x0 + pad + c * (colW + colGap);
        }
    }

    private Layout layout(State s) {
        // Because the pose is centred on the controller block, x0 = −0.5 puts the wall's left edge
        // at the controller's edge, and the wall extends w blocks from there.
        float x0 = -0.5f, x1 = -0.5f + s.w;
        float y0 = 0f, y1 = s.h;
        // Header, subheader and marquee heights grow with wall height only up to four blocks.
        int hh = Math.min(4, s.h);
        float pad = 0.045f;
        // Headers scale with wall height, up to four blocks tall.
        float headerH = s.cols == 1 ? 0.17f + 0.05f * (hh - 1) : 0.13f + 0.04f * (hh - 1);
        float subH = s.cols > 1 ? 0.09f + 0.02f * (hh - 1) : 0f;
        float marqueeH = 0.075f + 0.02f * (hh - 1);
        float gap = 0.02f;
        float contentTop = y1 - pad - headerH - gap - (s.cols > 1 ? subH + gap : 0f);
        float contentBottom = y0 + pad + marqueeH + gap;
        float contentH = Math.max(0.1f, contentTop - contentBottom);

        int wanted = s.rowsCfg > 0 ? s.rowsCfg : autoRows(s.h);
        // Rows are capped by how many rows of at least 0.07 fit.
        int rows = Math.max(1, Math.min(wanted, (int) Math.floor(contentH / 0.07f)));
        float rowH = contentH / rows;

        float colGap = 0.06f;
        // Example: w = 6 with 2 columns gives (6 − 0.09 − 0.06) / 2 = 2.925 blocks per column.
        float colW = (x1 - x0 - 2f * pad - (s.cols - 1) * colGap) / s.cols;
        return new Layout(x0, x1, y0, y1, pad, headerH, subH, marqueeH,
                contentTop, contentBottom, rows, rowH, colW, colGap);
    }

    // -------------------------------------------------------------------
    // Submit
    // -------------------------------------------------------------------

    @Override
    public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!s.controller) return;
        // Paired with the pop at the end of submit; every helper draws in this rotated frame.
        poseStack.method_22903();
        // Moves the origin to the block centre, turns it to face the block's facing, then offsets
        // the plane 0.373 along local z.
        poseStack.method_46416(0.5f, 0f, 0.5f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.yRot + 180f));
        poseStack.method_46416(0f, 0f, -0.373f);

        Layout L = layout(s);
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(s.theme);

        // Content fades in at page start and fades out in the last 300 ms
        // before a page change; a focused page never fades out.
        float pageIn = ease(s.pageAge / (float) TRANSITION_MS);
        float pageOut = s.pageLeft < 300 ? s.pageLeft / 300f : 1f;
        float contentA = Math.min(pageIn, pageOut);

        // Player heads grouped by skin texture: one geometry submission per texture.
        Map<class_2960, List<float[]>> heads = new LinkedHashMap<>();
        if (!s.empty) {
            for (int c = 0; c < s.panels.size(); c++) {
                collectHeads(s, L, c, contentA, heads);
            }
        }

        // The frame, header, panel backgrounds, sweep and marquee strip all go out as one
        // submission using the glow texture.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            drawFrame(s, L, th, pose, vc);
            drawHeaderBg(s, L, th, pose, vc);
            if (!s.empty) {
                for (int c = 0; c < s.panels.size(); c++) {
                    drawPanelBg(s, L, th, c, contentA, pose, vc);
                }
                // Page transition sweep: a thin light bar crossing the wall.
                if (s.pageAge < TRANSITION_MS && s.pages > 1) {
                    float wx = L.x0 + (L.x1 - L.x0) * pageIn;
                    rect(pose, vc, wx - 0.012f, L.contentBottom, wx + 0.012f, L.contentTop + 0.02f,
                            0.006f, alpha(th.frameB(), 1f - pageIn));
                }
            }
            // A dark strip behind the ticker, with a thin accent line on its top edge.
            rect(pose, vc, L.x0 + L.pad, L.y0 + L.pad, L.x1 - L.pad, L.y0 + L.pad + L.marqueeH, 0.002f, 0xFF05030A);
            rect(pose, vc, L.x0 + L.pad, L.y0 + L.pad + L.marqueeH, L.x1 - L.pad, L.y0 + L.pad + L.marqueeH + 0.006f, 0.003f,
                    alpha(th.frameA(), 0.7f));
        });

        for (Map.Entry<class_2960, List<float[]>> e : heads.entrySet()) {
            List<float[]> quads = e.getValue();
            collector.submitCustomGeometry(poseStack, RenderTypes.text(e.getKey()), (pose, vc) -> {
                for (float[] q : quads) {
                    // The first quad samples the tile at (0.125, 0.125). The second is 12 % larger
                    // and centred on the first, since it is offset 6 % on each side; it samples
                    // the tile at u 0.625 and sits slightly closer in z.
                    headQuad(pose, vc, q[0], q[1], q[2], q[3], 0.005f, q[4], 0.125f, 0.125f);
                    headQuad(pose, vc, q[0] - q[2] * 0.06f, q[1] - q[2] * 0.06f, q[2] * 1.12f, q[3],
                            0.0056f, q[4], 0.625f, 0.125f);
                }
            });
        }
        drawHeaderText(s, L, th, poseStack, collector);

        if (s.empty) {
            // The message blinks on a 1.2 s cycle: full colour for 600 ms, then half alpha.
            boolean blink = (s.t / 600) % 2 == 0;
            float cy = (L.contentTop + L.contentBottom) / 2f;
            // The scale is limited both by wall height and by the width of that fixed string at 80
            // % of the wall width.
            float sc = Math.min(0.012f * Math.min(s.h, 3), (L.x1 - L.x0) * 0.8f / Math.max(1, font.method_1727("NO SCORES YET")));
            text(poseStack, collector, class_2561.method_43471("minigamesarcade.leaderboard.empty").getString(),
                    (L.x0 + L.x1) / 2f, cy + 0.04f, sc, blink ? th.text() : alpha(th.text(), 0.5f), 0, true);
            text(poseStack, collector, class_2561.method_43471("minigamesarcade.leaderboard.empty_hint").getString(),
                    (L.x0 + L.x1) / 2f, cy - 0.08f, sc * 0.6f, th.frameB(), 0, true);
        } else {
            for (int c = 0; c < s.panels.size(); c++) {
                drawPanelText(s, L, th, c, contentA, poseStack, collector);
            }
        }
        // The ticker and icons are drawn whether or not there are scores.
        drawMarquee(s, L, th, poseStack, collector);
        drawIcons(s, L, poseStack, collector);

        poseStack.method_22909();
    }

    private static void headQuad(class_4587.class_4665 pose, class_4588 vc, float x, float y, float size, float unused,
                                 float z, float a, float u0, float v0) {
        int light = 0x00F000F0;
        // White tinted only by alpha, so the skin's own colours show unchanged.
        int col = ArcadeFrame.withAlpha(0xFFFFFF, Math.round(255 * a));
        // Each quad covers one eighth of the texture in each direction. v1 goes on the lower
        // vertices so the image stands upright.
        float u1 = u0 + 0.125f, v1 = v0 + 0.125f;
        vc.method_56824(pose, x, y, z).method_39415(col).method_22913(u0, v1).method_60803(light);
        vc.method_56824(pose, x + size, y, z).method_39415(col).method_22913(u1, v1).method_60803(light);
        vc.method_56824(pose, x + size, y + size, z).method_39415(col).method_22913(u1, v0).method_60803(light);
        vc.method_56824(pose, x, y + size, z).method_39415(col).method_22913(u0, v0).method_60803(light);
    }

    // -------------------------------------------------------------------
    // Background layers
    // -------------------------------------------------------------------

    private void drawFrame(State s, Layout L, LeaderboardStyle.Theme th, class_4587.class_4665 pose, class_4588 vc) {
        long t = s.t;
        // Vertical gradient from bg at the bottom to bg2 at the top.
        grad(pose, vc, L.x0, L.y0, L.x1, L.y1, 0f, th.bg(), th.bg(), th.bg2(), th.bg2());
        // Scanlines: 20 per block of height, capped at 80, each a faint dark bar 0.003 tall.
        int lines = Math.min(80, s.h * 20);
        for (int i = 0; i < lines; i++) {
            float y = L.y0 + (i + 0.5f) * (L.y1 - L.y0) / lines;
            rect(pose, vc, L.x0, y, L.x1, y + 0.003f, 0.0005f, 0x10000000);
        }

        // The border colour swings between the two frame colours over about 3.8 s.
        float pulse = (float) (0.5 + 0.5 * Math.sin(t / 600.0));
        int border = ArcadeFrame.lerpColor(th.frameA(), th.frameB(), pulse);
        float ft = 0.022f;
        // Translucent glow bars along the edges, under the frame border.
        float gl = 0.05f;
        int glow = alpha(border, 0.25f);
        rect(pose, vc, L.x0, L.y1 - gl, L.x1, L.y1, 0.001f, glow);
        rect(pose, vc, L.x0, L.y0, L.x1, L.y0 + gl, 0.001f, glow);
        rect(pose, vc, L.x0, L.y0, L.x0 + gl, L.y1, 0.001f, glow);
        rect(pose, vc, L.x1 - gl, L.y0, L.x1, L.y1, 0.001f, glow);
        rect(pose, vc, L.x0 + 0.01f, L.y1 - 0.01f - ft, L.x1 - 0.01f, L.y1 - 0.01f, 0.003f, border);
        rect(pose, vc, L.x0 + 0.01f, L.y0 + 0.01f, L.x1 - 0.01f, L.y0 + 0.01f + ft, 0.003f, border);
        rect(pose, vc, L.x0 + 0.01f, L.y0 + 0.01f, L.x0 + 0.01f + ft, L.y1 - 0.01f, 0.003f, border);
        rect(pose, vc, L.x1 - 0.01f - ft, L.y0 + 0.01f, L.x1 - 0.01f, L.y1 - 0.01f, 0.003f, border);

        // Marquee lights chasing around the edge.
        float w = (L.x1 - L.x0) - 0.04f, h = (L.y1 - L.y0) - 0.04f;
        float per = 2f * (w + h);
        int n = Math.max(12, (int) (per / 0.11f));
        // The head of the chase moves one light every 70 ms.
        int head = (int) ((t / 70) % n);
        for (int i = 0; i < n; i++) {
            float d = per * i / n;
            float x, y;
            // Distance along the perimeter is mapped clockwise: top edge left to right, right edge
            // downward, bottom edge right to left, left edge upward.
            if (d < w) {
                x = L.x0 + 0.02f + d;
                y = L.y1 - 0.02f;
            } else if (d < w + h) {
                x = L.x1 - 0.02f;
                y = L.y1 - 0.02f - (d - w);
            } else if (d < 2 * w + h) {
                x = L.x1 - 0.02f - (d - w - h);
                y = L.y0 + 0.02f;
            } else {
                x = L.x0 + 0.02f;
                y = L.y0 + 0.02f + (d - 2 * w - h);
            }
            // The four lights just behind the head form a tail that fades from white toward
            // frameB. Every sixth light, in a group that shifts every 400 ms, is also lit.
            int dist = Math.floorMod(head - i, n);
            boolean lit = dist < 4 || (i % 6) == (int) ((t / 400) % 6);
            int c = lit ? ArcadeFrame.lerpColor(0xFFFFFFFF, th.frameB(), dist / 4f) : alpha(th.frameA(), 0.35f);
            dot(pose, vc, x, y, lit ? 0.016f : 0.011f, 0.004f, c);
        }
    }

    private void drawHeaderBg(State s, Layout L, LeaderboardStyle.Theme th, class_4587.class_4665 pose, class_4588 vc) {
        float hx0 = L.x0 + L.pad, hx1 = L.x1 - L.pad;
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        // A single-column wall takes its header tint from its one game; otherwise the theme colour
        // is used.
        int accent = (s.cols == 1 && !s.panels.isEmpty()) ? s.panels.get(0).accent : th.frameA();
        grad(pose, vc, hx0, hy0, hx1, hy1, 0.0015f, alpha(accent, 0.15f), alpha(accent, 0.15f),
                alpha(accent, 0.45f), alpha(accent, 0.45f));

        // Spotlight sweep across the header.
        float sweep = (s.t % 3000) / 3000f;
        float sx = hx0 + (hx1 - hx0) * (sweep * 1.6f - 0.3f);
        float sw = (hx1 - hx0) * 0.12f;
        if (sx + sw > hx0 && sx - sw < hx1) {
            // The spot is clipped to the header. The two halves brighten toward the centre sx, and
            // each is drawn only where it falls inside.
            float a0 = Math.max(hx0, sx - sw), a1 = Math.min(hx1, sx + sw);
            grad(pose, vc, a0, hy0, Math.min(a1, sx), hy1, 0.002f,
                    0x00FFFFFF, 0x30FFFFFF, 0x30FFFFFF, 0x00FFFFFF);
            if (a1 > sx) grad(pose, vc, Math.max(a0, sx), hy0, a1, hy1, 0.002f,
                    0x30FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x30FFFFFF);
        }
        // Accent line along the bottom of the header.
        rect(pose, vc, hx0, hy0 - 0.006f, hx1, hy0, 0.0025f, alpha(accent, 0.9f));

        // Twinkles: sparse dots over the header.
        for (int i = 0; i < 6 + s.w * 2; i++) {
            // A fixed seed per index keeps each twinkle at the same spot from frame to frame: the
            // low digits set x and the shifted bits set y.
            long seed = i * 2654435761L;
            float x = hx0 + ((Math.floorMod(seed, 1000)) / 1000f) * (hx1 - hx0);
            float y = hy0 + ((Math.floorMod(seed >> 10, 1000)) / 1000f) * L.headerH;
            // A twinkle shows only while its sine is above 0.6. Its alpha rescales 0.6..1 to 0..1
            // and its radius grows with it.
            float tw = (float) Math.max(0, Math.sin(s.t / 300.0 + i * 1.7));
            if (tw > 0.6f) dot(pose, vc, x, y, 0.008f + tw * 0.008f, 0.0028f, alpha(0xFFFFFFFF, (tw - 0.6f) * 2.5f));
        }

        // Subheaders: one accent strip per panel.
        if (s.cols > 1) {
            for (int c = 0; c < s.panels.size(); c++) {
                Panel p = s.panels.get(c);
                float cx0 = L.colX(c);
                float top = hy0 - 0.02f;
                grad(pose, vc, cx0, top - L.subH, cx0 + L.colW, top, 0.0015f,
                        alpha(p.accent, 0.12f), alpha(p.accent, 0.12f),
                        alpha(p.accent, 0.35f), alpha(p.accent, 0.35f));
                rect(pose, vc, cx0, top - L.subH - 0.004f, cx0 + L.colW, top - L.subH, 0.0025f, alpha(p.accent, 0.8f));
            }
        }
    }

    /**
     * Rank 0 is the top row. The result is the bottom edge of that row slot: with contentTop 0.765
     * and rowH 0.125, rank 0 gives 0.64.
     */
    private float rowY(Layout L, int rank) {
        return L.contentTop - (rank + 1) * L.rowH;
    }

    // -------------------------------------------------------------------
    // Per-panel drawing
    // -------------------------------------------------------------------

    /** Panel entry slide: 90 ms per column stagger, sliding 25 % of a column
     *  width from the right. */
    private void collectHeads(State s, Layout L, int c, float contentA, Map<class_2960, List<float[]>> heads) {
        Panel p = s.panels.get(c);
        // Example: column 1 at pageAge 0 is offset by a quarter of a column width, and it reaches
        // 0 at 540 ms. drawPanelBg and drawPanelText use the same formula, so heads, backgrounds
        // and text stay aligned.
        float slide = (1f - ease((s.pageAge - c * 90L) / (float) TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i);
            float a = contentA * rowAlpha(s, r);
            float hs = L.rowH * 0.78f;
            float hx = cx0 + rankW(L);
            // Each entry is {x, y, size, 0, alpha}. The head is 78 % of a row tall, centred
            // vertically, and placed just right of the rank column.
            heads.computeIfAbsent(r.skin(), k -> new ArrayList<>())
                    .add(new float[]{hx, y + (L.rowH - hs) / 2f, hs, 0f, a});
        }
    }

    private void drawPanelBg(State s, Layout L, LeaderboardStyle.Theme th, int c, float contentA,
                             class_4587.class_4665 pose, class_4588 vc) {
        Panel p = s.panels.get(c);
        float slide = (1f - ease((s.pageAge - c * 90L) / (float) TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        float cx1 = cx0 + L.colW;
        // Every odd row slot is striped across all layout rows, even where no entry fills it.
        for (int i = 0; i < L.rows; i++) {
            float y = rowY(L, i);
            if (i % 2 == 1) rect(pose, vc, cx0, y, cx1, y + L.rowH, 0.0015f, alpha(th.stripe(), contentA));
        }
        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i);
            float a = contentA * rowAlpha(s, r);

            // Podium rows: colour gradient plus a periodic light sweep.
            if (i < 3) {
                int pc = PODIUM[i];
                grad(pose, vc, cx0, y + 0.004f, cx1, y + L.rowH - 0.004f, 0.002f,
                        alpha(pc, 0.55f * a), alpha(pc, 0.12f * a),
                        alpha(pc, 0.12f * a), alpha(pc, 0.55f * a));
                // A shine crosses each podium row every 2.6 s, offset 400 ms per rank. It is drawn
                // only while wholly inside the column.
                float sh = ((s.t + i * 400) % 2600) / 2600f * 1.5f - 0.25f;
                float sx = cx0 + (cx1 - cx0) * sh;
                float sw = L.colW * 0.08f;
                if (sx - sw > cx0 && sx + sw < cx1) {
                    grad(pose, vc, sx - sw, y + 0.004f, sx, y + L.rowH - 0.004f, 0.0025f,
                            0x00000000, alpha(0x60FFFFFF, a), alpha(0x60FFFFFF, a), 0x00000000);
                    grad(pose, vc, sx, y + 0.004f, sx + sw, y + L.rowH - 0.004f, 0.0025f,
                            alpha(0x60FFFFFF, a), 0x00000000, 0x00000000, alpha(0x60FFFFFF, a));
                }
            }

            // New or moved entries flash in the accent colour for 4 seconds.
            long age = s.t - r.moveAt();
            // Any move record counts, new or moved. The flash switches every 150 ms between two
            // strengths and fades linearly to nothing over 4 s.
            if (r.from() != -2 && age < 4000) {
                float k = 1f - age / 4000f;
                boolean flash = (s.t / 150) % 2 == 0;
                rect(pose, vc, cx0, y + 0.002f, cx1, y + L.rowH - 0.002f, 0.0026f,
                        alpha(p.accent, (flash ? 0.45f : 0.25f) * k * a));
            }
        }
    }

    private float rankW(Layout L) {
        // Width of the rank column, which scales with row height; heads and names start after it.
        return L.rowH * 1.25f + 0.01f;
    }

    /** Rows glide to their new position instead of jumping. */
    private float animY(State s, Layout L, Row r, int rank) {
        float target = rowY(L, rank);
        long age = s.t - r.moveAt();
        // Only rows with an earlier index glide; newcomers (-1) fade in instead.
        if (r.from() >= 0 && age < MOVE_MS) {
            // A row that came from below the visible rows starts one slot past the last one.
            // Example: with 5 rows, from 9 starts at rowY(5).
            float from = rowY(L, Math.min(r.from(), L.rows));
            float e = ease(age / (float) MOVE_MS);
            return from + (target - from) * e;
        }
        return target;
    }

    /** Newcomers fade in. */
    private float rowAlpha(State s, Row r) {
        if (r.from() == -1) {
            long age = s.t - r.moveAt();
            // Linear fade over 600 ms: an age of 300 ms gives 0.5.
            return age < 600 ? age / 600f : 1f;
        }
        return 1f;
    }

    // -------------------------------------------------------------------
    // Text
    // -------------------------------------------------------------------

    private void drawHeaderText(State s, Layout L, LeaderboardStyle.Theme th, class_4587 poseStack, SubmitNodeCollector collector) {
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        float cy = (hy0 + hy1) / 2f;

        String title;
        int color;
        if (s.cols == 1 && !s.panels.isEmpty()) {
            title = s.panels.get(0).title;
            color = s.panels.get(0).accent;
        } else {
            title = class_2561.method_43471("minigamesarcade.leaderboard.title").getString();
            color = th.frameB();
        }
        // A single column leaves room for the icons at both header ends.
        float avail = (L.x1 - L.x0) - 2f * L.pad - (s.cols == 1 ? L.headerH * 2.2f : 0f);
        // Dividing by 8 turns a wanted height into a text scale, treating one line as 8 font units
        // tall. The width limit then shrinks long titles.
        float sc = Math.min(L.headerH * 0.62f / 8f, avail / Math.max(1, font.method_1727(title)));

        // Wave: each letter bobs and brightens on a travelling sine.
        float total = font.method_1727(title) * sc;
        float x = (L.x0 + L.x1) / 2f - total / 2f;
        for (int i = 0; i < title.length(); i++) {
            String ch = String.valueOf(title.charAt(i));
            float wave = (float) Math.sin(s.t / 220.0 - i * 0.55) * L.headerH * 0.06f;
            float k = (float) (0.5 + 0.5 * Math.sin(s.t / 300.0 - i * 0.4));
            // Each letter brightens at most halfway toward white.
            int col = ArcadeFrame.lerpColor(color, 0xFFFFFFFF, k * 0.5f);
            text(poseStack, collector, ch, x, cy + wave, sc, col, NeonSignRenderer.scaleRgb(color, 0.35f), false);
            x += font.method_1727(ch) * sc;
        }

        // The scope label sits at the bottom right of the header; with several columns, the
        // subheaders take its place.
        if (s.cols == 1 || s.panels.isEmpty()) {
            String scope = LeaderboardStyle.scopeLabel(s.scope);
            float ss = Math.min(sc * 0.45f, L.headerH * 0.2f / 8f);
            // Since text() centres the line on y, adding 4·ss puts the label's baseline 0.02 above
            // the header's bottom edge.
            text(poseStack, collector, scope, L.x1 - L.pad - 0.02f - font.method_1727(scope) * ss, hy0 + 0.02f + 4f * ss, ss,
                    alpha(th.text(), 0.8f), 0, false);
        }
        // Page dots: which page of games is showing.
        if (s.pages > 1) {
            StringBuilder dots = new StringBuilder();
            // At most 12 dots; past the twelfth page, no dot is filled.
            for (int i = 0; i < Math.min(s.pages, 12); i++) dots.append(i == s.page ? '\u25CF' : '\u00B7');
            float ds = L.headerH * 0.16f / 8f;
            text(poseStack, collector, dots.toString(), L.x0 + L.pad + 0.02f, hy0 + 0.02f + 4f * ds, ds,
                    alpha(th.text(), 0.7f), 0, false);
        }

        if (s.cols > 1) {
            for (int c = 0; c < s.panels.size(); c++) {
                Panel p = s.panels.get(c);
                float top = hy0 - 0.02f;
                float scy = top - L.subH / 2f;
                float avail2 = L.colW - L.subH * 1.4f;
                // Subtitles are limited by subheader height and by the column width left after the
                // icon.
                float ts = Math.min(L.subH * 0.6f / 8f, avail2 / Math.max(1, font.method_1727(p.title)));
                text(poseStack, collector, p.title, L.colX(c) + L.subH * 1.2f, scy, ts, p.accent,
                        NeonSignRenderer.scaleRgb(p.accent, 0.3f), false);
            }
        }
    }

    private void drawPanelText(State s, Layout L, LeaderboardStyle.Theme th, int c, float contentA, class_4587 poseStack, SubmitNodeCollector collector) {
        Panel p = s.panels.get(c);
        float slide = (1f - ease((s.pageAge - c * 90L) / (float) TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        float cx1 = cx0 + L.colW;
        // Row text is 56 % of the row height.
        float ts = L.rowH * 0.56f / 8f;

        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i) + L.rowH / 2f;
            float a = contentA * rowAlpha(s, r);
            // Rows that are almost fully transparent are skipped entirely.
            if (a < 0.05f) continue;

            int col = i < 3 ? PODIUM[i] : th.text();
            col = alpha(col, a);

            String rank = String.valueOf(i + 1);
            float rw = rankW(L);
            // The rank is centred in the rank column; podium ranks are slightly larger and get a
            // dark outline.
            text(poseStack, collector, rank, cx0 + rw * 0.45f, y, ts * (i < 3 ? 1.1f : 0.95f), col,
                    i < 3 ? alpha(0xFF000000, a) : 0, true);

            String score = LeaderboardStyle.formatScore(p.game, r.score());
            float scoreW = font.method_1727(score) * ts;
            // Badges: new entries show "NEW", climbers show ▲n, other moves ★.
            long age = s.t - r.moveAt();
            String badge = "";
            int badgeCol = 0;
            // Example: from 7, now at index 2, shows ▲5. A row that dropped or kept its place
            // shows a star.
            if (r.from() != -2 && age < 4000) {
                if (r.from() == -1) {
                    badge = "NEW";
                    badgeCol = (s.t / 250) % 2 == 0 ? p.accent : 0xFFFFFFFF;
                } else if (r.from() > i) {
                    badge = "\u25B2" + (r.from() - i);
                    badgeCol = 0xFF69F0AE;
                } else {
                    badge = "\u2605";
                    badgeCol = 0xFFFFD54F;
                }
            }
            float bs = ts * 0.7f;
            float badgeW = badge.isEmpty() ? 0f : font.method_1727(badge) * bs + 0.02f;

            // Names start after the rank column, the head (0.78 of a row) and a small gap.
            float nameX = cx0 + rw + L.rowH * 0.78f + 0.025f;
            float nameMax = (cx1 - 0.02f - scoreW - badgeW - 0.03f) - nameX;
            String name = r.name();
            while (name.length() > 1 && font.method_1727(name) * ts > nameMax) name = name.substring(0, name.length() - 1);
            text(poseStack, collector, name, nameX, y, ts, col, 0, false);
            // The score is right-aligned 0.02 inside the column edge, and the badge is placed just
            // left of it.
            text(poseStack, collector, score, cx1 - 0.02f - scoreW, y, ts, col, i < 3 ? alpha(0xFF000000, a) : 0, false);
            if (!badge.isEmpty()) {
                text(poseStack, collector, badge, cx1 - 0.02f - scoreW - badgeW, y, bs, alpha(badgeCol, a), 0, false);
            }
        }
    }

    /** One scrolling ticker for the whole wall, right to left. */
    private void drawMarquee(State s, Layout L, LeaderboardStyle.Theme th, class_4587 poseStack, SubmitNodeCollector collector) {
        float left = L.x0 + L.pad + 0.02f, right = L.x1 - L.pad - 0.02f;
        float cy = L.y0 + L.pad + L.marqueeH / 2f;
        float ms = L.marqueeH * 0.6f / 8f;
        String text = s.marquee;
        float textW = font.method_1727(text) * ms;
        float span = right - left;
        float speed = 0.35f; // blocks per second
        // The scroll wraps after the text plus a gap of 30 % of the span. Two copies are drawn so
        // the next one enters as the first leaves. Example: span 5 and textW 20 give a 21.5-block
        // loop, about 61 s at 0.35 blocks per second.
        float offset = ((s.t / 1000f) * speed) % (textW + span * 0.3f);
        float x = right - offset;
        for (int copy = 0; copy < 2; copy++) {
            float cx = x + copy * (textW + span * 0.3f);
            for (int i = 0; i < text.length(); i++) {
                String ch = String.valueOf(text.charAt(i));
                float cw = font.method_1727(ch) * ms;
                // Only characters wholly inside the strip are drawn. Spaces are skipped but still
                // advance the position.
                if (cx >= left && cx + cw <= right && !ch.equals(" ")) {
                    // Characters fade out within 8 % of the span from either end.
                    float edge = Math.min(cx - left, right - (cx + cw)) / (span * 0.08f);
                    int col = ch.equals("\u2605")
                            ? th.frameA()
                            : ArcadeFrame.lerpColor(th.text(), th.frameB(),
                                (float) (0.5 + 0.5 * Math.sin(s.t / 400.0 + i * 0.2)));
                    text(poseStack, collector, ch, cx, cy, ms, alpha(col, Math.min(1f, edge)), 0, false);
                }
                cx += cw;
                // Nothing past the right edge can be visible, so the copy stops there.
                if (cx > right) break;
            }
        }
    }

    private void drawIcons(State s, Layout L, class_4587 poseStack, SubmitNodeCollector collector) {
        int light = 0x00F000F0;
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        // The MAX_COLS bound keeps the icons index in range.
        for (int c = 0; c < s.panels.size() && c < MAX_COLS; c++) {
            if (s.icons[c].isEmpty()) continue;
            float size, x, y;
            // One column shows the game icon bobbing at both ends of the header; several columns
            // put a still icon at the left of each subheader.
            if (s.cols == 1) {
                size = L.headerH * 0.8f;
                float bob = (float) Math.sin(s.t / 350.0) * L.headerH * 0.05f;
                x = L.x0 + L.pad + L.headerH * 0.6f;
                y = (hy0 + hy1) / 2f + bob;
            } else {
                size = L.subH * 0.85f;
                x = L.colX(c) + L.subH * 0.55f;
                y = hy0 - 0.02f - L.subH / 2f;
            }
            poseStack.method_22903();
            poseStack.method_46416(x, y, 0.012f);
            // The depth scale of 5 % flattens the item against the wall.
            poseStack.method_22905(size, size, size * 0.05f);
            s.icons[c].submit(poseStack, collector, light, class_4608.field_21444, 0);
            poseStack.method_22909();
            if (s.cols == 1) {
                poseStack.method_22903();
                poseStack.method_46416(L.x1 - L.pad - L.headerH * 0.6f, y, 0.012f);
                poseStack.method_22905(size, size, size * 0.05f);
                s.icons[c].submit(poseStack, collector, light, class_4608.field_21444, 0);
                poseStack.method_22909();
            }
        }
    }

    private void text(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale,
                      int color, int outline, boolean centred) {
        poseStack.method_22903();
        // z 0.007 puts text in front of every quad layer drawn before it.
        poseStack.method_46416(x, y, 0.007f);
        // The negative y scale flips text upright in the wall's y-up space. The −4 offset below
        // centres an 8-unit line on y, and centred mode also shifts left by half the width.
        poseStack.method_22905(scale, -scale, scale);
        float dx = centred ? -font.method_1727(s) / 2f : 0;
        collector.submitText(poseStack, dx, -4, class_2561.method_43470(s).method_30937(), false,
                class_327.class_6415.field_33995, 0x00F000F0, color, 0, outline);
        poseStack.method_22909();
    }
}
