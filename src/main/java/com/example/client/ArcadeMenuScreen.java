package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * The arcade cabinet's menu: one button per game showing its cost, a duel
 * button, daily-challenge and jackpot lines, a score table for the game on
 * show (the hovered one, or a new one every few seconds), the wallet panel
 * under the bezel and, when there is room, the prize board beside it.
 */
@Environment(EnvType.CLIENT)
public class ArcadeMenuScreen extends CompatScreen {

    private static final int SCREEN_W = 220;
    private static final int MAX_SCREEN_H = 192;
    private int screenH = MAX_SCREEN_H; // adapts to short windows, see init
    private static final int PANEL_H = 28;
    private static final int BOARD_W = 98;

    private final class_2338 cabinetPos;
    private int x0, y0;      // origin of the framed screen
    private int boardX = -1; // prize-board panel origin, or -1 when no room
    private final List<NeonButton> gameButtons = new ArrayList<>();
    private ArcadeGame shown;      // which game the score table is on
    private long shownSinceMs;
    private final long openedMs = ArcadeFrame.now();
    private int buttonsBottom;     // y just below the button block
    private NeonButton duelButton;

    public ArcadeMenuScreen(class_2338 cabinetPos) {
        super(class_2561.method_43471("minigamesarcade.menu.title"));
        this.shown = ArcadeGame.SNAKE;
        this.shownSinceMs = ArcadeFrame.now();
        this.cabinetPos = cabinetPos;
    }

    /** The screen a game button opens. */
    public static class_437 gameScreen(ArcadeGame game, class_2338 pos) {
        // The switch expression has no default, so every ArcadeGame constant needs a case here or
        // this fails to compile.
        return switch (game) {
            case SNAKE -> new SnakeScreen(pos);
            case BLOCK_DROP -> new BlockDropScreen(pos);
            case REACTION_RUSH -> new ReactionRushScreen(pos);
            case MOB_WHACK -> new MobWhackScreen(pos);
            case DUCK_HUNT -> new DuckHuntScreen(pos);
            case CREEPER_DEFUSE -> new CreeperDefuseScreen(pos);
            case MINECART_RUSH -> new MinecartRushScreen(pos);
            case PEARL_PONG -> new PearlPongScreen(pos);
            case GARDEN_DEFENSE -> null;
            case BLOCK_STACKER -> new StackerScreen(pos, true);
            case FLAPPY_PHANTOM -> new FlappyPhantomScreen(pos);
        };
    }

    @Override
    protected void method_25426() {
        // Size the bezel to the window height.
        int freeH = field_22790 - 22/*title*/ - PANEL_H - 22/*top bar*/;
        // The bezel is clamped to 150..192 px and can overflow very short windows. A window 200
        // high gives freeH = 200 - 72 = 128, so the bezel is 150; a window 300 high gives 228, so
        // 192.
        screenH = Math.max(150, Math.min(MAX_SCREEN_H, freeH));
        // The prize board only shows when the window is wide enough for it
        // next to the cabinet.
        int cabinetW = SCREEN_W + 16;
        // The cabinet is 236 wide, so the board needs a window at least 236 + 10 + 98 + 16 = 360
        // px wide.
        boolean board = field_22789 >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? 10 + BOARD_W : 0);
        // The whole cabinet block (bezel + panel below it) is centered.
        int totalH = 28 + screenH + PANEL_H + 6;
        int left = field_22789 / 2 - totalW / 2;
        x0 = left + 8;
        // The top of the block never goes above y = 4, and the bezel starts 28 px below it, under
        // the top bar. ArcadeShopScreen uses the same rule.
        y0 = Math.max(4, field_22790 / 2 - totalH / 2) + 22 + 6;
        // The board sits 10 px right of the cabinet's outer edge, which is the bezel edge plus its
        // 8 px frame.
        boardX = board ? x0 + SCREEN_W + 8 + 10 : -1;

        // Game buttons in two columns, each showing its cost; rows shrink when
        // there are many games.
        gameButtons.clear();
        // Each column is 110 - 9 = 101 px, so two columns plus the 6 px gap fill 208 of the 220.
        int bw = SCREEN_W / 2 - 9;
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Past ten games the rows drop to 13 px so eleven or more buttons still fit above the info
        // rows.
        int bh = games.length > 10 ? 13 : 15;
        int gap = 3;
        for (int i = 0; i < games.length; i++) {
            ArcadeGame game = games[i];
            int col = i % 2;
            int row = i / 2;
            int bx = x0 + 6 + col * (bw + 6);
            // an odd last button spans both columns
            int w = (i == games.length - 1 && games.length % 2 == 1) ? 2 * bw + 6 : bw;
            int by = y0 + 15 + row * (bh + gap);
            NeonButton b = method_37063(new NeonButton(bx, by, w, bh,
                    class_2561.method_43471(game.titleKey() + ".short"), game.accent(),
                    () -> open(game)).tag(() -> ClientArcadeState.freePlay()
                    ? class_2561.method_43471("minigamesarcade.coin.free_tag").getString()
                    : class_2561.method_43469("minigamesarcade.coin.cost", game.cost()).getString()));
            // This sets the initial enabled state only; the tick method keeps it current
            // afterwards.
            b.field_22763 = ClientArcadeState.canPlay(game);
            gameButtons.add(b);
        }
        // Rows round up, so 11 games take 6 rows and buttonsBottom = y0 + 15 + 6 * 16 = y0 + 111.
        int rows = (games.length + 1) / 2;
        buttonsBottom = y0 + 15 + rows * (bh + gap);
        int dw = 120;
        // The duel button is centred in the bezel and sits right under the last row of game
        // buttons.
        duelButton = method_37063(new NeonButton(x0 + SCREEN_W / 2 - dw / 2,
                buttonsBottom, dw, 14, class_2561.method_43471("minigamesarcade.menu.duel"),
                0xFFFF3EC8, () -> field_22787.method_1507(new DuelLobbyScreen(cabinetPos)))
                .tag(() -> class_2561.method_43471("minigamesarcade.menu.duel_tag").getString()));
    }

    private void open(ArcadeGame game) {
        // The state can change between ticks, so a click is checked again here and ignored when
        // the game can't be played.
        if (!ClientArcadeState.canPlay(game)) {
            return;
        }
        field_22787.method_1507(gameScreen(game, cabinetPos));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Button i maps to games[i], which relies on cabinetGames() keeping the order it had in
        // init. Both bounds keep a length change from throwing.
        for (int i = 0; i < gameButtons.size() && i < games.length; i++) {
            gameButtons.get(i).field_22763 = ClientArcadeState.canPlay(games[i]);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long t = ArcadeFrame.now();
        boolean free = ClientArcadeState.freePlay();
        int wallet = ClientArcadeState.wallet();

        // The hovered game button picks the game on show; otherwise it moves
        // on to the next game every 4 seconds.
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        ArcadeGame hovered = null;
        // If several buttons report hover, the last one wins.
        for (int i = 0; i < gameButtons.size(); i++) {
            NeonButton b = gameButtons.get(i);
            if (b.method_25367()) {
                hovered = games[i];
            }
        }
        if (hovered != null) {
            if (hovered != shown) {
                shown = hovered;
                shownSinceMs = t;
            }
        } else if (t - shownSinceMs > 4000) {
            // If the shown game is not in the cabinet list, indexOf gives -1 and the rotation
            // restarts at index 0.
            shown = games[(Arrays.asList(games).indexOf(shown) + 1) % games.length];
            shownSinceMs = t;
        }
        boolean canPlayShown = ClientArcadeState.canPlay(shown);

        int x1 = x0 + SCREEN_W;
        int y1 = y0 + screenH;
        ArcadeFrame.drawCabinet(g, field_22793, x0, y0, x1, y1, field_22785.getString(), 28);
        int cx = x0 + SCREEN_W / 2;

        // opening flash, then the background grid
        long sinceOpen = t - openedMs;
        // The iris band grows from 0 to full height over 260 ms while its alpha falls from 96 to
        // 0. At 130 ms it is half height at alpha 48.
        if (sinceOpen < 260) {
            float p = sinceOpen / 260f; // iris open
            int bandH = (int) (screenH * p);
            g.fill(x0, y0 + screenH / 2 - bandH / 2, x1,
                    y0 + screenH / 2 + bandH / 2,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1f - p))));
        }
        // Faint 10 px grid with alpha 0x08, drawn over the whole bezel.
        for (int gx = x0 + 10; gx < x1; gx += 10) {
            g.fill(gx, y0, gx + 1, y1, 0x0839FF6A);
        }
        for (int gy = y0 + 10; gy < y1; gy += 10) {
            g.fill(x0, gy, x1, gy + 1, 0x0839FF6A);
        }
        ArcadeFrame.glowTextCentered(g, field_22793,
                class_2561.method_43471("minigamesarcade.menu.select").getString(),
                cx, y0 + 5, 0xFF3EF0FF, 64);
        // info rows stack downward under the buttons; the score table goes
        // below whichever of them show up
        int infoY = buttonsBottom + 18;
        ArcadeGame daily = ClientArcadeState.dailyGame();
        if (daily != null) {
            boolean done = ClientArcadeState.dailyDone();
            String dailyText = class_2561.method_43469(
                    done ? "minigamesarcade.daily.menu_done" : "minigamesarcade.daily.menu",
                    class_2561.method_43471(daily.titleKey() + ".short"),
                    ClientArcadeState.dailyTarget(), ClientArcadeState.dailyBonus()).getString();
            int streak = ClientArcadeState.dailyStreak();
            if (streak > 0) {
                dailyText += "  " + class_2561.method_43469(
                        "minigamesarcade.daily.streak", streak).getString();
            }
            // Text wider than 212 px is scaled to fit, then shrunk by a further 0.85. A width of
            // 265 gives 0.8 * 0.85 = 0.68.
            float ds = field_22793.method_1727(dailyText) > 212
                    ? 212f / field_22793.method_1727(dailyText) : 1f;
            ArcadeFrame.scaledText(g, field_22793, dailyText, cx, infoY, ds * 0.85f,
                    done ? 0xFF39FF6A
                            : ArcadeFrame.lerpColor(daily.accent(), 0xFFFFFFFF, 0.3f), true);
            infoY += 11;
        }
        int pot = ClientArcadeState.pot();
        // Only one of the jackpot line and the coin warning is drawn, with the jackpot taking
        // priority. Neither advances infoY; the table adds its own 11 px.
        if (pot > 0) {
            String potText = class_2561.method_43469("minigamesarcade.jackpot.pot", pot).getString();
            float pulse = 1f + 0.05f * (float) Math.sin(t / 140.0);
            ArcadeFrame.scaledText(g, field_22793, potText, cx, infoY, 0.85f * pulse,
                    ArcadeFrame.rainbow(t, 0f), true);
        } else if (!canPlayShown) {
            // Toggles between two colours every 450 ms.
            boolean blink = (t / 450) % 2 == 0;
            String need = class_2561.method_43469("minigamesarcade.coin.need", shown.cost()).getString();
            g.centeredText(field_22793, need, cx, infoY, blink ? 0xFFFFB74D : 0xFFB07A30);
        }
        // the shown game's name + score table (scaled down), skipped when it
        // would not fit above the bezel's bottom
        int tableY = infoY + 11;
        // The header and table need at least 52 px above the bezel bottom; otherwise both are
        // skipped.
        boolean roomForTable = y0 + screenH - tableY >= 52;
        String header = class_2561.method_43469("minigamesarcade.menu.top_game",
                class_2561.method_43471(shown.titleKey())).getString();
        if (roomForTable) {
            ArcadeFrame.glowTextCentered(g, field_22793, header, cx, tableY, shown.accent(), 48);
            g.pose().pushMatrix();
            // The table is drawn at the local origin, so it is centred on cx and scaled by 0.8
            // around that point.
            g.pose().translate(cx, tableY + 11);
            g.pose().scale(0.8f, 0.8f);
            ArcadeFrame.drawScoreTable(g, field_22793,
                    ClientArcadeState.scores(cabinetPos, shown), 0, 0, 0xFFFFFFFF);
            g.pose().popMatrix();
        }

        // The buttons draw after the table, and the CRT overlay draws after the buttons so it
        // covers them too.
        super.extractRenderState(g, mouseX, mouseY, partialTick); // buttons
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // wallet and coin slot in the panel under the bezel
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, field_22793, x0, pTop + 2, 58, wallet, free);
        ArcadeFrame.drawCoinSlot(g, field_22793, cx + 14, pTop + 2, canPlayShown, free, false,
                shown.cost());
        // tiny esc hint on the far right of the panel row
        String hint = class_2561.method_43471("minigamesarcade.menu.esc").getString();
        g.pose().pushMatrix();
        // The hint is drawn at 0.75 scale, so its scaled width is subtracted to right-align it 1
        // px inside the bezel edge.
        g.pose().translate(x1 - field_22793.method_1727(hint) * 0.75f - 1, pTop + 9);
        g.pose().scale(0.75f, 0.75f);
        g.text(field_22793, hint, 0, 0, 0xFF8A93A8, true);
        g.pose().popMatrix();

        if (boardX >= 0) {
            ArcadeFrame.drawPrizeBoard(g, field_22793, shown, boardX, y0 - 4, BOARD_W, 0xFFFFFFFF, free);
        }
    }

    @Override
    public void method_25419() {
        // The closing sound plays before super closes the screen.
        field_22787.method_1483().method_4873(class_1109
                .method_4757(class_3417.field_18311.comp_349(), 0.8f, 0.4f));
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
