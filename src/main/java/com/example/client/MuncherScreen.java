/*
 * Client screen for a ticket-to-voucher machine. Four buttons send a munch request with an amount
 * (10, 100, or -1 for every loose ticket) and a merge flag, and the server's reply comes back
 * through onResult. request() starts a local chomp and queues flying ticket sprites before the
 * payload goes out. onResult sets printed and printMs so drawContents slides a voucher out later.
 * refresh() enables buttons from ClientArcadeState counts, and runs after setup, after each result
 * and on every method_25393 call.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.item.TicketVoucherItem;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

/**
 * The ticket muncher: tickets get fed in one by one and a voucher slides out.
 */
@Environment(EnvType.CLIENT)
public class MuncherScreen extends ArcadeShopScreen {
    /**
     * refresh() addresses these by index, so the add order below must stay 10, 100, all, merge.
     */
    private final List<NeonButton> buttons = new ArrayList<>();
    private class_1799 ticket;
    /**
     * Starts as a 100-ticket voucher and is rebuilt with the printed amount on each successful
     * result.
     */
    private class_1799 voucher;
    private long lastRequestMs = -1L;
    /**
     * Each accepted request sets this 700 ms ahead; until then drawContents animates the mouth and
     * tints the eyes.
     */
    private long chompUntilMs = -1L;
    /**
     * Negative until the first successful print, which drawContents checks before drawing the slot
     * icon.
     */
    private long printMs = -1L;
    private int printed;
    /**
     * Entries are removed once 420 ms old; start times may lie in the future so sprites launch
     * staggered.
     */
    private final List<float[]> feeding = new ArrayList<>(); // {startMs, lane jitter}

    public MuncherScreen(class_2338 pos) {
        super(class_2561.method_43471("minigamesarcade.muncher.title"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // Fixed panel size; the passed width and height are ignored.
        sw = 220;
        sh = 130;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        ticket = new class_1799(ArcadeEconomy.prizeItem());
        voucher = TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 100);
        buttons.clear();
        int bw = 48;
        int gap = 4;
        // Centres four 48-pixel buttons with 4-pixel gaps: 4*48+3*4 = 204, so with sw 220 the row
        // starts 8 pixels in from x0.
        int bx = this.x0 + sw / 2 - (bw * 4 + gap * 3) / 2;
        int by = this.y0 + sh - 36;
        buttons.add(method_37063(new NeonButton(bx, by, bw, 16,
                class_2561.method_43470("10"), 0xFF39FF6A, () -> request(10, false))));
        buttons.add(method_37063(new NeonButton(bx + bw + gap, by, bw, 16,
                class_2561.method_43470("100"), 0xFF3EF0FF, () -> request(100, false))));
        // -1 asks for every loose ticket; request() then animates the whole loose count.
        buttons.add(method_37063(new NeonButton(bx + 2 * (bw + gap), by, bw, 16,
                class_2561.method_43471("minigamesarcade.change.all"), 0xFFFF3EC8,
                () -> request(-1, false))));
        // Also -1 but with merge set, which request() lets through even with no loose tickets.
        buttons.add(method_37063(new NeonButton(bx + 3 * (bw + gap), by, bw, 16,
                class_2561.method_43471("minigamesarcade.muncher.merge"), 0xFFFFD54F,
                () -> request(-1, true))));
        refresh();
    }

    private void refresh() {
        int loose = ClientArcadeState.looseTickets();
        // Skips the update until all four buttons exist, so the index access below cannot fail.
        if (buttons.size() < 4) {
            return;
        }
        buttons.get(0).field_22763 = loose >= 10;
        buttons.get(1).field_22763 = loose >= 100;
        buttons.get(2).field_22763 = loose > 0;
        // Loose tickets count as one extra voucher: 1 voucher plus 5 loose gives 2 and enables
        // merging; 1 voucher and 0 loose does not.
        buttons.get(3).field_22763 = ClientArcadeState.voucherCount() + (loose > 0 ? 1 : 0) >= 2;
    }

    private void request(int amount, boolean merge) {
        long now = ArcadeFrame.now();
        // A second click within 200 ms is dropped with no buzz and no packet.
        if (now - lastRequestMs < 200) {
            return;
        }
        int loose = ClientArcadeState.looseTickets();
        if (loose <= 0 && !merge) {
            buzz();
            return;
        }
        // Only accepted requests restart the debounce, so a buzzed click does not block the next
        // one.
        lastRequestMs = now;
        chompUntilMs = now + 700;
        // One sprite per 8 tickets, clamped to 1..12: 100 requested with 50 loose gives 50/8 = 6;
        // all of 200 loose gives 25, cut to 12; a merge with 0 loose gives 0, raised to 1.
        int shown = Math.min(12, Math.max(1, (amount < 0 ? loose : Math.min(amount, loose)) / 8));
        for (int i = 0; i < shown; i++) {
            // Sprites launch 50 ms apart with a lane offset in -0.5..0.5 that drawContents scales
            // to ±5 pixels.
            feeding.add(new float[]{now + i * 50L, (random.nextFloat() - 0.5F)});
        }
        // The animation is only local; the server decides what is munched and answers via
        // onResult.
        ClientPlayNetworking.send(new ShopNetworking.MunchPayload(pos, amount, merge));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        long now = ArcadeFrame.now();
        if (payload.kind() != ShopNetworking.KIND_MUNCHER) {
            return;
        }
        if (payload.result() == ShopNetworking.RESULT_OK) {
            printed = payload.amount();
            printMs = now + 500;   // the merged voucher comes out after the chomping
            // Clamped to 1 so a zero amount still yields a voucher stack to draw.
            voucher = TicketVoucherItem.of(ModItems.TICKET_VOUCHER, Math.max(1, printed));
            for (int i = 0; i < 6; i++) {
                // Six rising chimes 60 ms apart, starting when the voucher appears.
                queueChime(500 + i * 60L, 1, 1.2F + i * 0.1F);
            }
            ui(class_3417.field_17484, 1.1F, 0.7F);
            status(class_2561.method_43469("minigamesarcade.muncher.printed", printed).getString(), 0xFF39FF6A);
            if (printed >= 500) {
                confetti(40);
            }
        } else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.muncher.empty").getString(), 0xFFFFB74D);
        } else {
            buzz();
            status(class_2561.method_43471("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        // Counts may have changed with the result, so button states update at once.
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
        ArcadeFrame.glowTextCentered(g, this.field_22793,
                class_2561.method_43471("minigamesarcade.muncher.hint").getString(), cx, y0 + 6, 0xFFFFD54F, 64);

        // The machine: a little toothed box with a mouth.
        int mx = cx - 40;
        int my = y0 + 22;
        boolean chomping = now < chompUntilMs;
        // While chomping the half-opening swings between 4 and 8 pixels via |sin|; idle it rests
        // at 6.
        int open = chomping ? (int) (4 + 4 * Math.abs(Math.sin(now / 45.0))) : 6;
        g.fill(mx, my, mx + 80, my + 30, 0xFF141024);
        g.outline(mx - 1, my - 1, 82, 32, ArcadeFrame.withAlpha(0xFFFFD54F, 144));
        g.fill(mx + 6, my + 15 - open, mx + 74, my + 15 + open, 0xFF000000);
        // Eight teeth per jaw, 8 pixels apart; the lower row sits one pixel right so the jaws
        // interlock.
        for (int t = 0; t < 8; t++) {
            int tx = mx + 8 + t * 8;
            g.fill(tx, my + 15 - open - 3, tx + 6, my + 15 - open + 1, 0xFFEDEDED);
            g.fill(tx + 1, my + 15 + open - 1, tx + 7, my + 15 + open + 3, 0xFFEDEDED);
        }
        // Blinks for 140 ms in every fifth 1800 ms period, so once every 9 seconds.
        boolean blink = now / 1800 % 5 == 0 && now % 1800 < 140;
        int eye = chomping ? 0xFFFF3EC8 : 0xFF3EF0FF;
        g.fill(mx + 14, my + 3, mx + 22, my + (blink ? 4 : 8), eye);
        g.fill(mx + 58, my + 3, mx + 66, my + (blink ? 4 : 8), eye);
        // Fed tickets arc from the coin cup into the mouth.
        Iterator<float[]> it = feeding.iterator();
        while (it.hasNext()) {
            float[] f = it.next();
            long age = now - (long) f[0];
            if (age < 0) {
                continue;
            }
            // At 420 ms the ticket reaches the mouth, is dropped from the list and leaves a small
            // burst.
            if (age > 420) {
                it.remove();
                burst(cx, my + 15, 2, 0xFFFFD54F, 0.04F);
                continue;
            }
            float p = age / 420f;
            float x = x0 + 8 + (cx - 6 - (x0 + 8)) * p;
            // The sine lifts the ticket up to 22 pixels at p = 0.5 and brings it back to its start
            // height at p = 1.
            float y = my + 30 + f[1] * 10 - (float) Math.sin(p * Math.PI) * 22;
            ArcadeFrame.itemIcon(g, ticket, x, y, 12);
        }
        // The printed voucher sliding out under the mouth.
        int slotY = my + 40;
        g.fill(cx - 22, slotY, cx + 22, slotY + 3, 0xFF000000);
        g.fill(cx - 22, slotY, cx + 22, slotY + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 128));
        if (printMs >= 0 && now >= printMs) {
            // Over 500 ms the icon drops 10 pixels out of the slot; the caption appears only once
            // p reaches 1.
            float p = Math.min(1f, (now - printMs) / 500f);
            ArcadeFrame.itemIcon(g, voucher, cx - 8, slotY - 6 + p * 10, 16);
            if (p >= 1f) {
                String amt = class_2561.method_43469("minigamesarcade.muncher.voucher_line",
                        printed).getString();
                ArcadeFrame.scaledText(g, this.field_22793, amt, cx, slotY + 24, 0.8f, 0xFFFFD54F, true);
            }
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int loose = ClientArcadeState.looseTickets();
        int vouchers = ClientArcadeState.voucherTotal();
        chip(g, x0, panelTop + 2, 80, ticket, "x " + loose,
                loose > 0 ? 0xFFFFD54F : 0xFFFFB74D, now);
        // Shows voucherTotal(), while the merge check in refresh() uses voucherCount().
        chip(g, x0 + sw - 80, panelTop + 2, 80,
                TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 1),
                String.valueOf(vouchers), 0xFF3EF0FF, now);
        String hint = class_2561.method_43471("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, this.field_22793, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
