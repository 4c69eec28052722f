/*
 * Client screen for a change machine that trades emeralds for play items at a block position.
 * Buttons send a throttled change request to the server, and the server's reply arrives through
 * onResult, which queues falling-coin animations, chimes and a status line. drawContents then
 * animates the sliding emerald and the queued coins, and removes each coin once its animation
 * ends. The shared fields emeraldInMs and falling link these steps. Button enable states are
 * recomputed from the client-side emerald count after setup, after each result and on each
 * method_25393 call.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

/** Change machine UI: 1 Emerald → 4 play items, with coins that drop out the chute. */
@Environment(EnvType.CLIENT)
public class ChangeMachineScreen extends ArcadeShopScreen {
    private final List<NeonButton> buttons = new ArrayList<>();
    private final int[] amounts = {1, 4, 16};
    private class_1799 emerald, token;
    /**
     * Starting at -1 makes the first click's time difference huge, so it always passes the 150 ms
     * throttle.
     */
    private long lastRequestMs = -1;
    /**
     * Start times can lie in the future for staggered coins; drawContents skips those until they
     * start and removes finished ones.
     */
    private final List<float[]> falling = new ArrayList<>(); // {startMs, xJitterPx}
    /**
     * A value of -1 means no slide animation; each accepted request restarts it.
     */
    private long emeraldInMs = -1;

    public ChangeMachineScreen(class_2338 pos) {
        super(class_2561.method_43471("minigamesarcade.change.title"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = 200;
        sh = 124;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        emerald = new class_1799(class_1802.field_8687);
        token = new class_1799(ArcadeEconomy.playItem());
        buttons.clear();

        int bw = 60, gap = 5;
        // Three 60 px buttons with two 5 px gaps span 190 px, so the row starts 95 px left of the
        // centre.
        int bx = x0 + sw / 2 - (bw * 3 + gap * 2) / 2;
        int by = y0 + sh - 38;
        for (int i = 0; i < amounts.length; i++) {
            int n = amounts[i];
            // The last button shows the "all" label but still sends its amount, 16, which request
            // clamps to the emeralds held.
            class_2561 label = i == amounts.length - 1
                    ? class_2561.method_43471("minigamesarcade.change.all")
                    : class_2561.method_43469("minigamesarcade.change.n", n);
            NeonButton b = method_37063(new NeonButton(bx + i * (bw + gap), by, bw, 16, label,
                    i == 0 ? 0xFF39FF6A : i == 1 ? 0xFF3EF0FF : 0xFFFF3EC8, () -> request(n)));
            buttons.add(b);
        }
        refresh();
    }

    private int emeralds() {
        return ClientArcadeState.count(class_1802.field_8687);
    }

    private void refresh() {
        int have = emeralds();
        for (int i = 0; i < buttons.size(); i++) {
            // The "all" button needs at least one emerald; the others need their full amount.
            buttons.get(i).field_22763 = i == buttons.size() - 1 ? have > 0 : have >= amounts[i];
        }
    }

    private void request(int amount) {
        long now = ArcadeFrame.now();
        // Clicks within 150 ms of the last accepted request are dropped silently. A buzzed click
        // never updates lastRequestMs, so it does not extend the throttle.
        if (now - lastRequestMs < 150) return;
        int have = emeralds();
        if (have <= 0) { buzz(); return; }
        lastRequestMs = now;
        emeraldInMs = now;
        // Example: pressing 16 while holding 10 emeralds sends 10.
        ClientPlayNetworking.send(new ShopNetworking.ChangePayload(pos, Math.min(amount, have)));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        long now = ArcadeFrame.now();
        if (payload.result() == ShopNetworking.RESULT_OK) {
            int tokens = payload.amount();
            // With 40 tokens only 24 coins animate, but the status text still reports 40.
            int shown = Math.min(tokens, 24); // cap visible coins
            for (int i = 0; i < shown; i++) {
                // Each coin starts 70 ms after the previous one, and its jitter lies in -0.5..0.5.
                // The chime uses the same 70 ms step and a random factor between 1.6 and 2.0.
                falling.add(new float[] {now + i * 70L, (random.nextFloat() - 0.5f)});
                queueChime(260 + i * 70L, 0, 1.6f + random.nextFloat() * 0.4f);
            }
            ui(class_3417.field_26980, 1.6f, 0.6f);
            status(class_2561.method_43469("minigamesarcade.change.got", tokens).getString(), 0xFF39FF6A);
        } else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.change.no_emeralds").getString(), 0xFFFFB74D);
        } else if (payload.result() == ShopNetworking.RESULT_INVALID) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        // Runs for every result, including codes that match none of the branches above.
        refresh();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        // Header: rate text, then a "1 = 4" row with icons.
        ArcadeFrame.glowTextCentered(g, this.field_22793,
                class_2561.method_43471("minigamesarcade.change.rate").getString(), cx, y0 + 6, 0xFF3EF0FF, 0x40);
        int rowY = y0 + 22;
        // The offset swings ±1.5 px, and the emerald and the token move in opposite directions.
        float bob = (float) Math.sin(now / 260.0) * 1.5f;
        String one = "1", eq = "=", four = String.valueOf(4);
        // Allows 20 px per icon (a 2 px gap plus 18 px) and 8 px after "=" to centre the row.
        int total = this.field_22793.method_1727(one) + 20 + this.field_22793.method_1727(eq) + 8 + this.field_22793.method_1727(four) + 20;
        int x = cx - total / 2;
        g.text(this.field_22793, one, x, rowY + 5, 0xFFE6ECFF, true);
        x += this.field_22793.method_1727(one) + 2;
        ArcadeFrame.itemIcon(g, emerald, x, rowY + bob, 16);
        x += 18;
        g.text(this.field_22793, eq, x + 2, rowY + 5, 0xFFFFD54F, true);
        x += this.field_22793.method_1727(eq) + 8;
        g.text(this.field_22793, four, x, rowY + 5, 0xFFE6ECFF, true);
        x += this.field_22793.method_1727(four) + 2;
        ArcadeFrame.itemIcon(g, token, x, rowY - bob, 16);

        // The change chute: a slot between the rows, plus a tray at the bottom.
        int chuteX = cx - 10;
        int chuteTop = y0 + 44;
        // The tray sits 8 px above the button row, which starts at sh - 38.
        int trayY = y0 + sh - 46;
        g.fill(chuteX, chuteTop, chuteX + 20, trayY, 0xFF0C0C18);
        g.outline(chuteX - 1, chuteTop - 1, 22, trayY - chuteTop + 2, ArcadeFrame.withAlpha(0xFF3EF0FF, 96));
        g.fill(cx - 40, trayY, cx + 40, trayY + 4, 0xFF2A2A40); // tray
        g.fill(cx - 40, trayY, cx + 40, trayY + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 128));

        // The emerald sliding into the chute.
        if (emeraldInMs >= 0 && now - emeraldInMs < 300) {
            // Over 300 ms, p moves the emerald from x0 + 14 to chuteX - 16.
            float p = (now - emeraldInMs) / 300f;
            ArcadeFrame.itemIcon(g, emerald, x0 + 14 + p * (chuteX - x0 - 30), chuteTop - 2, 14);
        }
        // Coins falling out.
        Iterator<float[]> it = falling.iterator();
        while (it.hasNext()) {
            float[] fall = it.next();
            long age = now - (long) fall[0];
            // Coins with future start times are not drawn yet.
            if (age < 0) continue;
            // After 900 ms the coin is removed, with a burst at its final drifted position.
            if (age > 900) {
                it.remove();
                burst(cx + fall[1] * 30, trayY - 2, 3, 0xFFFFD54F, 0.05f);
                continue;
            }
            float p = Math.min(1f, age / 320f);
            // Squaring p makes the coin fall faster over 320 ms until it reaches trayY - 10.
            float y = chuteTop + (trayY - chuteTop - 10) * p * p; // accelerate down
            // After landing, the coin drifts sideways by jitter × 30 px over 200 ms; a jitter of
            // 0.4 gives 12 px at age 520.
            float px = chuteX + 2 + (p >= 1f ? fall[1] * 30f * Math.min(1f, (age - 320f) / 200f) : 0);
            ArcadeFrame.itemIcon(g, token, px, y, 12);
        }
        // "one way only" hint, blinking.
        boolean blink = (now / 600) % 2 == 0;
        // The push and pop keep the 0.6 scale from affecting later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x0 + 4, y0 + sh - 18);
        g.pose().scale(0.6f, 0.6f);
        g.text(this.field_22793, class_2561.method_43471("minigamesarcade.change.one_way").getString(), 0, 0,
                blink ? 0xFF8A93A8 : 0xFF5A6070, true);
        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int emeralds = emeralds(), tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        // The emerald count turns amber when no emeralds are held.
        chip(g, x0, panelTop + 2, 70, emerald, "x " + emeralds, emeralds > 0 ? 0xFF2EE87A : 0xFFFFB74D, now);
        chip(g, x0 + sw - 70, panelTop + 2, 70, token, "x " + tokens, 0xFFFFD54F, now);
        String hint = class_2561.method_43471("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, this.field_22793, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
