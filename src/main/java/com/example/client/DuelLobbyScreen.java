/*
 * Shows a duel lobby where the player picks one of DuelRules.GAMES and challenges one of up to
 * five nearby players. rebuild recreates every button. Choosing a game stores its id and rebuilds,
 * and choosing a player sends a ChallengePayload with the cabinet, game and target. method_25393
 * rescans every 20th call and rebuilds only when the shown player list changes. Status text from
 * challenge or onNotice goes through setNotice and is drawn for six seconds. Closing returns to
 * ArcadeMenuScreen for the same cabinet.
 */
package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_742;

/** Duel lobby — pick a duel game, then pick a player standing near the
 *  cabinet to challenge. Also shows the server's duel notices as status text. */
@Environment(EnvType.CLIENT)
public class DuelLobbyScreen extends CompatScreen {

    /**
     * Three 65 px game buttons with 6 px gaps take 219 px, fitting inside this width.
     */
    private static final int SCREEN_W = 220;
    private static final int SCREEN_H = 156;
    private static final int PANEL_H = 24;

    private final class_2338 cabinetPos;
    private int x0;
    private int y0;

    /**
     * Selected game id; it is only highlighted if it matches an entry of DuelRules.GAMES.
     */
    private String game = "snake_duel";
    private final List<NeonButton> gameButtons = new ArrayList<>();
    private final List<NeonButton> playerButtons = new ArrayList<>();
    /**
     * IDs of the players currently shown as buttons, in display order, used to detect changes on
     * rescans.
     */
    private List<UUID> nearbyIds = new ArrayList<>();
    private String notice = "";
    private boolean noticeBad;
    private long noticeMs;
    /**
     * Call counter that paces the periodic rescan.
     */
    private int refresh;

    public DuelLobbyScreen(class_2338 cabinetPos) {
        super(class_2561.method_43471("minigamesarcade.duel.lobby"));
        this.cabinetPos = cabinetPos;
    }

    protected void method_25426() {
        // Centres a 214 px tall layout, then places the screen area 28 px below that top.
        int totalH = 214;
        x0 = this.field_22789 / 2 - SCREEN_W / 2;
        y0 = Math.max(4, this.field_22790 / 2 - totalH / 2) + 22 + 6;
        rebuild();
    }

    /** Other players within challenge range, nearest first. */
    private List<class_1657> nearby() {
        List<class_1657> out = new ArrayList<>();
        if (field_22787.field_1687 == null || field_22787.field_1724 == null) return out;
        // Range check compares squared distance against r*r, so the limit is 8 without a square
        // root.
        double r = 8.0;
        for (class_742 p : field_22787.field_1687.method_18456()) {
            // Excludes the local player and any player for which method_7325 is true.
            if (p == field_22787.field_1724 || p.method_7325()) continue;
            if (p.method_5858(field_22787.field_1724) <= r * r) out.add(p);
        }
        // Sorted by the same squared distance, so the nearest players get the buttons.
        out.sort(Comparator.comparingDouble(p -> p.method_5858(field_22787.field_1724)));
        return out;
    }

    private void rebuild() {
        method_37067();
        gameButtons.clear();
        playerButtons.clear();
        // Game picker row.
        int bw = 65;
        // Colours are indexed by game position, so DuelRules.GAMES must have at most three
        // entries.
        int[] accents = {0xFF39FF6A, 0xFF3EF0FF, 0xFFB388FF};
        for (int i = 0; i < DuelRules.GAMES.length; i++) {
            String g = DuelRules.GAMES[i];
            NeonButton b = method_37063(new NeonButton(
                    x0 + 6 + i * (bw + 6), y0 + 18, bw, 16,
                    class_2561.method_43471(DuelRules.titleKey(g) + ".short"),
                    accents[i], () -> {
                        // Selecting a game rebuilds everything, which also rescans nearby players.
                        game = g;
                        rebuild();
                    }));
            gameButtons.add(b);
        }
        // Nearby players.
        List<class_1657> players = nearby();
        // Replaced rather than cleared, so it always matches exactly the buttons built below.
        nearbyIds = new ArrayList<>();
        int y = y0 + 58;
        // At most five player buttons, 18 px apart.
        for (int i = 0; i < Math.min(5, players.size()); i++) {
            class_1657 p = players.get(i);
            UUID id = p.method_5667();
            nearbyIds.add(id);
            // Distance rounded to whole metres, captured once for the button tag.
            String dist = String.format("%.0fm", Math.sqrt(p.method_5858(field_22787.field_1724)));
            NeonButton b = method_37063(new NeonButton(
                    x0 + 20, y, 180, 15,
                    class_2561.method_43470(p.method_5477().getString()),
                    0xFFFF3EC8, () -> challenge(id))
                    .tag(() -> class_2561.method_43469("minigamesarcade.duel.challenge_tag", dist)
                            .getString()));
            // Challenges are enabled only with free play on or at least 1 in the wallet.
            b.field_22763 = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 1;
            playerButtons.add(b);
            y += 18;
        }
    }

    private void challenge(UUID target) {
        // The outcome arrives later through onNotice.
        ClientPlayNetworking.send(new DuelNetworking.ChallengePayload(cabinetPos, game, target));
        setNotice(class_2561.method_43471("minigamesarcade.duel.sending").getString(), false);
    }

    /** Server duel notices arrive here. */
    public void onNotice(DuelNetworking.NoticePayload payload) {
        // Server key and argument form the text; bad selects the warning colour.
        setNotice(class_2561.method_43469(payload.key(), payload.arg()).getString(), payload.bad());
    }

    private void setNotice(String text, boolean bad) {
        notice = text;
        noticeBad = bad;
        noticeMs = ArcadeFrame.now();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Refresh the nearby list every ~second so entering/leaving range shows
        // up without reopening.
        if (++refresh % 20 == 0) {
            List<UUID> ids = new ArrayList<>();
            for (class_1657 p : nearby()) ids.add(p.method_5667());
            if (!ids.subList(0, Math.min(5, ids.size())).equals(nearbyIds)) rebuild();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        int x1 = x0 + SCREEN_W;
        int y1 = y0 + SCREEN_H;
        ArcadeFrame.drawCabinet(g, field_22793, x0, y0, x1, y1,
                class_2561.method_43471("minigamesarcade.duel.marquee").getString(), PANEL_H);
        int cx = x0 + SCREEN_W / 2;

        ArcadeFrame.glowTextCentered(g, field_22793,
                class_2561.method_43471("minigamesarcade.duel.pick_game").getString(),
                cx, y0 + 6, 0xFF3EF0FF, 0x40);
        // Highlight the selected game.
        for (int i = 0; i < DuelRules.GAMES.length; i++) {
            if (DuelRules.GAMES[i].equals(game)) {
                NeonButton b = gameButtons.get(i);
                g.outline(b.method_46426() - 2, b.method_46427() - 2, b.method_25368() + 4, b.method_25364() + 4,
                        ArcadeFrame.rainbow(now, 0));
            }
        }
        // Selected game's one-line description under the picker.
        String desc = class_2561.method_43471(DuelRules.titleKey(game) + ".desc").getString();
        g.pose().pushMatrix();
        // The width is multiplied by 0.75 before halving because the text is drawn scaled.
        g.pose().translate(cx - field_22793.method_1727(desc) * 0.75f / 2f, y0 + 38);
        g.pose().scale(0.75f, 0.75f);
        g.text(field_22793, desc, 0, 0, 0xFF8A93A8, true);
        g.pose().popMatrix();

        ArcadeFrame.glowTextCentered(g, field_22793,
                class_2561.method_43469("minigamesarcade.duel.pick_player",
                        8).getString(),
                cx, y0 + 47, 0xFFFF3EC8, 0x30);
        // The blinking hint appears only when no player buttons were built.
        if (playerButtons.isEmpty()) {
            boolean blink = now / 500 % 2 == 0;
            g.centeredText(field_22793, class_2561.method_43471("minigamesarcade.duel.nobody").getString(),
                    cx, y0 + 70, blink ? 0xFFFFB74D : 0xFFB07A30);
        }
        // Status notice.
        if (!notice.isEmpty() && now - noticeMs < 6000) {
            g.centeredText(field_22793, notice, cx, y1 - 12,
                    noticeBad ? 0xFFFFB74D : 0xFF39FF6A);
        }

        // Widgets are drawn after the panel text, then the CRT overlay goes over the whole screen
        // area.
        super.extractRenderState(g, mouseX, mouseY, a);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, field_22793, x0, pTop + 2, 58, ClientArcadeState.wallet(),
                ClientArcadeState.freePlay());
        String pot = class_2561.method_43469("minigamesarcade.duel.pot_tickets",
                1, 12).getString();
        g.pose().pushMatrix();
        // Right-aligned against the panel edge using the scaled text width.
        g.pose().translate(x1 - field_22793.method_1727(pot) * 0.75f - 2, pTop + 9);
        g.pose().scale(0.75f, 0.75f);
        g.text(field_22793, pot, 0, 0, 0xFFFFD54F, true);
        g.pose().popMatrix();
    }

    @Override
    public void method_25419() {
        // Closing reopens the arcade menu for the same cabinet position.
        this.field_22787.method_1507(new ArcadeMenuScreen(cabinetPos));
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
