package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.LeaderboardNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

/**
 * Config screen for a leaderboard wall. The panel is laid out in a
 * {@value #PANEL_W}-px virtual space and scaled by {@code uiScale} to fit the
 * window; mouse input is mapped back into that space via {@link #toPanel}.
 * Saving sends a {@link LeaderboardNetworking.SaveConfigPayload} and closes.
 */
@Environment(EnvType.CLIENT)
public class LeaderboardConfigScreen extends CompatScreen {

    /**
     * Width of the virtual layout space; every x coordinate below is laid out against this and
     * scaled by uiScale when drawn.
     */
    private static final int PANEL_W = 300;
    private static final int GRID_COLS = 3;
    private static final int GRID_TOP = 58;
    /**
     * Each game row advances 16 px, but the buttons are 14 px tall, which leaves a 2 px gap.
     */
    private static final int GRID_STEP = 16;

    /** Gap between the end of the game grid and the first option row. */
    private static final int HINT_GAP = 20;
    /** Height of one option row (rows/theme/save/cancel). */
    private static final int OPTION_H = 16;
    /** Vertical gap between successive option rows. */
    private static final int OPTION_GAP = 4;
    /** Extra room between the theme/speed row and the save/cancel row. */
    private static final int SAVE_GAP = 6;
    /** Visual padding below the last button, inside the panel. */
    private static final int BOTTOM_PAD = 8;

    private final class_2338 pos;
    private final int wallW, wallH;
    /** Selected games, kept as the toggle state; empty = "show all". */
    private final Set<String> games = new LinkedHashSet<>();
    /**
     * rows 0 is shown with the "auto" label rather than as a number.
     */
    private int rows, scope, theme, cycle;
    /** Panel origin and height in scaled space; the height follows the game count. */
    private int x0, y0, panelH = 200;
    /** Baseline for the "empty = all games" hint at the grid's end. */
    private int hintY;
    private float uiScale = 1f;
    /**
     * Window size divided by uiScale, so the panel is centred in virtual pixels rather than real
     * ones.
     */
    private int vw, vh;

    public LeaderboardConfigScreen(LeaderboardNetworking.OpenConfigPayload payload) {
        super(class_2561.method_43471("minigamesarcade.leaderboard.config.title"));
        this.pos = payload.pos();
        this.wallW = payload.wallW();
        this.wallH = payload.wallH();
        // An empty games string splits to a single "" entry, which is skipped so the selection
        // stays empty and means "show all"; duplicate ids collapse in the set.
        for (String g : payload.games().split(",")) {
            if (!g.isEmpty()) games.add(g);
        }
        this.rows = payload.rows();
        this.scope = payload.scope();
        this.theme = payload.theme();
        this.cycle = payload.cycle();
    }

    /** Cycle {@code current} to the next value in a fixed set. */
    private static int next(int[] options, int current) {
        // Options must be non-empty. With options {5, 10, 20}, a current of 20 wraps to 5.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) return options[(i + 1) % options.length];
        }
        // A value not in the set, such as 7 from an older save, restarts the cycle at the first
        // option.
        return options[0];
    }

    /**
     * Total panel height for {@code gameCount} board rows: title/wall region and
     * the game grid, the gap, then the rows/scope pair, the theme/speed pair and
     * the save/cancel pair, plus {@link #BOTTOM_PAD} below the last button.
     */
    private static int panelHeight(int gameCount) {
        // Ceiling division: 7 games in 3 columns gives 3 rows, and 0 games gives 0 rows.
        int gridRows = (gameCount + GRID_COLS - 1) / GRID_COLS;
        // Mirrors the y steps in method_25426. For 7 games: 58 + 48 - 2 + 20 + 40 + 6 + 16 + 8 =
        // 194.
        return GRID_TOP + gridRows * GRID_STEP - 2                 // game grid: header + rows
                + HINT_GAP                                         // hint line clears the grid
                + (OPTION_H + OPTION_GAP) * 2 + SAVE_GAP + OPTION_H // rows/scope + theme/speed + save/cancel
                + BOTTOM_PAD;
    }

    @Override
    protected void method_25426() {
        List<String> ids = LeaderboardBlockEntity.gameIds();
        panelH = panelHeight(ids.size());
        // Fits both axes with a 4 px margin on each side and never scales above 1. A 250 px wide
        // window gives 242 / 300 ≈ 0.81.
        uiScale = Math.min(1f, Math.min((field_22789 - 8) / (float) PANEL_W, (float) (field_22790 - 8) / panelH));
        uiScale = Math.max(0.4f, uiScale); // never shrink the panel below 40%
        // At a scale of 0.81, a 250 px window is about 310 virtual px wide, so x0 = 155 - 150 = 5.
        vw = Math.round(field_22789 / uiScale);
        vh = Math.round(field_22790 / uiScale);
        x0 = vw / 2 - PANEL_W / 2;
        y0 = Math.max(4, vh / 2 - panelH / 2); // leave a 4px margin if clamped

        // "Show all" chip: clears the selection (empty = all games).
        int y = y0 + 40;
        // The chip sits at y0+40 to y0+54, between the wall-size line and the grid at y0+GRID_TOP.
        method_37063(
                new NeonButton(x0 + 10, y, PANEL_W - 20, 14,
                        class_2561.method_43471("minigamesarcade.leaderboard.config.cycle_all"), 0xFFFFD54F,
                        () -> { games.clear(); method_41843(); })
                        .tag(() -> games.isEmpty() ? "\u2714" : ""));

        y = y0 + GRID_TOP;
        int bw = 90;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Three 90 px columns with a 94 px pitch start at x0+10, x0+104 and x0+198, so the
            // last one ends 12 px inside the panel.
            int bx = x0 + 10 + (i % GRID_COLS) * (bw + 4);
            int by = y + (i / GRID_COLS) * GRID_STEP;
            method_37063(
                    new NeonButton(bx, by, bw, 14, class_2561.method_43470(LeaderboardStyle.title(id)),
                            LeaderboardStyle.accent(id), () -> {
                                // The tick tag reads the set each time it is queried, so no call
                                // follows the toggle. The option buttons below build their labels
                                // once, so each of their actions is followed by method_41843.
                                if (!games.remove(id)) games.add(id); // toggle
                            })
                            .tag(() -> games.contains(id) ? "\u2714" : ""));
        }
        // Must stay equal to the grid term in panelHeight, or the buttons drift out of the panel.
        y += ((ids.size() + GRID_COLS - 1) / GRID_COLS) * GRID_STEP - 2;

        // The hint baseline falls inside the HINT_GAP space.
        hintY = y + 6;
        y += HINT_GAP;
        // Two columns of 137 px: the left starts at x0+10 and the right at x0+153, leaving a 6 px
        // gap and a 10 px margin on each side.
        int ow = (PANEL_W - 26) / 2;
        String rowsLabel = rows == 0
                ? class_2561.method_43471("minigamesarcade.leaderboard.config.auto").getString()
                : String.valueOf(rows);
        method_37063(new NeonButton(x0 + 10, y, ow, OPTION_H,
                class_2561.method_43469("minigamesarcade.leaderboard.config.rows", rowsLabel), 0xFF3EF0FF,
                () -> { rows = next(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows); method_41843(); }));
        // Scope cycles through 0, 1 and 2, the three values scopeLabel names.
        method_37063(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                class_2561.method_43469("minigamesarcade.leaderboard.config.scope", LeaderboardStyle.scopeLabel(scope)),
                0xFFFF3EC8,
                () -> { scope = (scope + 1) % 3; method_41843(); }));
        y += OPTION_H + OPTION_GAP;
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(theme);
        method_37063(new NeonButton(x0 + 10, y, ow, OPTION_H,
                class_2561.method_43469("minigamesarcade.leaderboard.config.theme",
                        class_2561.method_43471("minigamesarcade.leaderboard.theme." + th.key()).getString()),
                th.frameA(),
                () -> { theme = (theme + 1) % LeaderboardStyle.THEMES.length; method_41843(); }));
        method_37063(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                class_2561.method_43469("minigamesarcade.leaderboard.config.speed", cycle), 0xFFB388FF,
                () -> { cycle = next(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle); method_41843(); }));
        // SAVE_GAP pushes save/cancel further down; panelHeight counts the same gap.
        y += OPTION_H + OPTION_GAP + SAVE_GAP;
        method_37063(new NeonButton(x0 + 10, y, ow, OPTION_H,
                class_2561.method_43471("minigamesarcade.leaderboard.config.save"), 0xFF39FF6A, this::save));
        method_37063(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                class_2561.method_43471("minigamesarcade.leaderboard.config.cancel"), 0xFFEF5350, this::method_25419));
    }

    private void save() {
        // Save the selection in the board's game order, not in click order.
        List<String> ordered = new ArrayList<>();
        // Ids no longer in gameIds are dropped here even if they are still selected.
        for (String id : LeaderboardBlockEntity.gameIds()) {
            if (games.contains(id)) ordered.add(id);
        }
        // An empty selection is sent as "", which the constructor reads back as "show all".
        ClientPlayNetworking.send(
                new LeaderboardNetworking.SaveConfigPayload(pos, String.join(",", ordered), rows, scope, theme,
                        cycle));
        method_25419();
    }

    /** Render in the scaled panel space so coordinates and mouse agree. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        long now = ArcadeFrame.now();
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(theme);
        // Drawn before scaling, so it covers the whole window in real pixels.
        ctx.fill(0, 0, field_22789, field_22790, 0xB0050310); // dim overlay behind the panel
        ctx.pose().pushMatrix();
        ctx.pose().scale(uiScale, uiScale);
        // The mouse is mapped into virtual space so the hover checks in super see panel
        // coordinates.
        int vmx = (int) Math.floor(mouseX / uiScale), vmy = (int) Math.floor(mouseY / uiScale);

        int ph = panelH;
        ctx.fillGradient(x0, y0, x0 + PANEL_W, y0 + ph, th.bg2(), th.bg());
        // The frame swings between frameA and frameB; one full cycle spans 2π·500 ≈ 3142 units of
        // now.
        int frame = ArcadeFrame.lerpColor(th.frameA(), th.frameB(), (float) (0.5 + 0.5 * Math.sin(now / 500.0)));
        // Three outer rings with alpha 48/i (16, 24, 48), which fade outward.
        for (int i = 3; i >= 1; i--)
            ctx.outline(x0 - i, y0 - i, PANEL_W + 2 * i, ph + 2 * i, ArcadeFrame.withAlpha(frame, 48 / i));
        ctx.outline(x0, y0, PANEL_W, ph, frame);

        ArcadeFrame.neonTitle(ctx, field_22793, field_22785.getString(), vw / 2f, y0 + 12, 1.1f, now);
        ctx.centeredText(field_22793,
                class_2561.method_43469("minigamesarcade.leaderboard.config.wall", wallW, wallH).getString(),
                vw / 2, y0 + 26, 0xFFB0BEC5);

        String hint = games.isEmpty()
                ? class_2561.method_43471("minigamesarcade.leaderboard.config.all_hint").getString()
                : class_2561.method_43469("minigamesarcade.leaderboard.config.some_hint", games.size()).getString();
        ctx.centeredText(field_22793, hint, vw / 2, hintY, 0xFF90A4AE);

        super.extractRenderState(ctx, vmx, vmy, delta);
        ctx.pose().popMatrix();
    }

    private MouseButtonEvent toPanel(MouseButtonEvent click) {
        // At scale 1 the event is passed through as is, without making a copy.
        return uiScale == 1f ? click
                : new MouseButtonEvent(click.x() / uiScale, click.y() / uiScale, click.buttonInfo());
    }

    @Override public boolean mouseClicked(MouseButtonEvent click, boolean fromKeyboard) { return super.mouseClicked(toPanel(click), fromKeyboard); }
    @Override public boolean mouseReleased(MouseButtonEvent click) { return super.mouseReleased(toPanel(click)); }
    /**
     * Drag deltas are scaled too, so the movement matches the mapped position.
     */
    @Override public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) { return super.mouseDragged(toPanel(click), dx / uiScale, dy / uiScale); }
    /**
     * Only the position is mapped; h and v are scroll amounts, not coordinates.
     */
    @Override public boolean method_25401(double mx, double my, double h, double v) { return super.method_25401(mx / uiScale, my / uiScale, h, v); }
    @Override public void method_16014(double mx, double my) { super.method_16014(mx / uiScale, my / uiScale); }

    @Override
    public boolean method_25421() {
        return false;
    }
}
