/*
 * Admin screen for the prize counter at one block position: a top row of price, category and stock
 * fields with an add button, then a paged list of the client's known prizes with restock and
 * remove buttons. Adding reads the player's held stack, checks the typed price and sends an add
 * request; row clicks send restock or remove requests by entry id. Click hit-testing repeats the
 * row and button geometry used for drawing, so both must change together. All three request kinds
 * share one 250 ms throttle, and replies come back through onResult as status text, sounds and
 * confetti.
 */
package com.example.client;

import com.example.arcade.CustomPrizes;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_342;

/**
 * Admin view of the prize counter: adds the held item as a custom prize and
 * lists all prizes, with restock and remove buttons per row.
 */
@Environment(EnvType.CLIENT)
public class PrizeAdminScreen extends ArcadeShopScreen {
    /**
     * Each list row takes 18 px: 16 px are painted and the bottom 2 px are a gap that neither
     * drawing nor click tests treat as part of the row.
     */
    private static final int ROW_H = 18;

    /**
     * The three input widgets are kept as fields so a later init can copy their text into the new
     * widgets and add() can read them.
     */
    private class_342 price;
    private class_342 category;
    private class_342 stock;
    /**
     * The list's top edge, its row count per page (set in layout) and the zero-based current page,
     * shared by drawing, clicking and paging.
     */
    private int listY;
    private int rows;
    private int page;
    private NeonButton prev;
    private NeonButton next;
    /**
     * Time of the last request that passed the throttle, on the ArcadeFrame.now() clock.
     */
    private long lastSendMs;

    public PrizeAdminScreen(class_2338 pos) {
        super(class_2561.method_43471("minigamesarcade.prize_admin.title"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = Math.min(320, width - 20);
        // 62px above the list for the input row, 22px below it for the pager.
        int fixed = 70;
        // Rows fit in what is left of the height, clamped to 2..8; for example, height 300 gives
        // avail 146 and 8 rows with sh 228, while height 200 gives avail 46, 2 rows and sh 120.
        int avail = height - fixed - 62 - 22;
        rows = Math.max(2, Math.min(8, avail / ROW_H));
        sh = 62 + rows * ROW_H + 22;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int y = y0 + 30;
        int x = x0 + 26;
        // Text already typed carries over into the rebuilt widgets; on first init the price starts
        // at "100" and category and stock start empty.
        String oldPrice = price == null ? "100" : price.method_1882();
        String oldCat = category == null ? "" : category.method_1882();
        String oldStock = stock == null ? "" : stock.method_1882();
        price = this.method_37063(new class_342(this.field_22793, x, y, 50, 14,
                class_2561.method_43471("minigamesarcade.prize_admin.price")));
        price.method_1880(7);
        price.method_1852(oldPrice);
        category = this.method_37063(new class_342(this.field_22793, x + 56, y, 74, 14,
                class_2561.method_43471("minigamesarcade.prize_admin.category")));
        category.method_1880(24);
        category.method_1852(oldCat);
        category.method_47404(class_2561.method_43470("custom"));
        stock = this.method_37063(new class_342(this.field_22793, x + 136, y, 40, 14,
                class_2561.method_43471("minigamesarcade.prize_admin.stock")));
        stock.method_1880(5);
        stock.method_1852(oldStock);
        stock.method_47404(class_2561.method_43470("∞"));
        // The add button stretches from x + 182 to 6 px inside the panel's right edge; with sw 320
        // that is 320 - 6 - 208 = 106 px wide.
        this.method_37063(new NeonButton(x + 182, y - 1, x0 + sw - 6 - (x + 182), 16,
                class_2561.method_43471("minigamesarcade.prize_admin.add"), 0xFF39FF6A, this::add));
        // The list starts 62 px below the panel top, matching the 62 px reserved in layout.
        listY = y0 + 62;

        // The pager row sits 18 px above the panel bottom, inside the 22 px reserved for it.
        int by = y0 + sh - 18;
        prev = this.method_37063(new NeonButton(x0 + 4, by, 20, 14, class_2561.method_43470("<"),
                0xFF3EF0FF, () -> flip(-1)));
        next = this.method_37063(new NeonButton(x0 + sw - 24, by, 20, 14, class_2561.method_43470(">"),
                0xFF3EF0FF, () -> flip(1)));
        this.method_37063(new NeonButton(x0 + 28, by, 44, 14,
                class_2561.method_43471("minigamesarcade.prize_admin.back"), 0xFFFFB74D,
                () -> field_22787.method_1507(new PrizeCounterScreen(pos))));
    }

    private java.util.List<CustomPrizes.Entry> entries() {
        return CustomPrizes.clientEntries();
    }

    private int pages() {
        // Ceiling division with a floor of one page: 17 entries at 8 rows gives (17 + 7) / 8 = 3
        // pages, and an empty list still gives 1.
        return Math.max(1, (entries().size() + rows - 1) / rows);
    }

    private void flip(int dir) {
        // Clamps to 0..pages() - 1, so flipping past either end does nothing.
        page = Math.max(0, Math.min(pages() - 1, page + dir));
    }

    private static int parse(String s, int fallback) {
        try {
            // Surrounding spaces are trimmed; text that is empty or not a whole int yields the
            // fallback, while negative numbers parse normally.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Client-side rate limit: true if the last send was less than 250 ms ago. */
    private boolean throttle() {
        long now = ArcadeFrame.now();
        if (now - lastSendMs < 250) {
            return true;
        }
        // Only a send that passes updates the timestamp, so clicks that are blocked do not extend
        // the wait.
        lastSendMs = now;
        return false;
    }

    private void add() {
        class_1799 held = field_22787.field_1724 == null
                ? class_1799.field_8037 : field_22787.field_1724.method_6047();
        if (held.method_7960()) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.prize_admin.empty_hand").getString(), 0xFFFFB74D);
            return;
        }
        int p = parse(price.method_1882(), -1);
        // Accepted prices run from 0 to 1,000,000 inclusive; blank or non-numeric text parses to
        // -1 and is rejected here.
        if (p < 0 || p > 1_000_000) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.prize_admin.bad_price").getString(), 0xFFFFB74D);
            return;
        }
        // Blank stock sends -1, which the list shows as ∞; text that fails to parse also becomes
        // -1.
        int s = stock.method_1882().isBlank() ? -1 : parse(stock.method_1882(), -1);
        // The throttle runs after validation, so a rejected input does not use up the 250 ms
        // window.
        if (throttle()) {
            return;
        }
        // Add carries an empty id, and the category goes as typed, possibly empty, since "custom"
        // is only placeholder text.
        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(
                pos, PrizeAdminNetworking.ACTION_ADD, "", p, category.method_1882(), s));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is hit-tested here; every other click, and any click missing a row
        // button, goes to the superclass.
        if (event.button() == 0) {
            var list = entries();
            for (int r = 0; r < rows; r++) {
                int i = page * rows + r;
                if (i >= list.size()) {
                    break;
                }
                CustomPrizes.Entry e = list.get(i);
                int ry = listY + r * ROW_H;
                // A row counts from ry up to ry + 16, the same band drawContents paints.
                if (event.y() < ry || event.y() >= ry + ROW_H - 2) {
                    continue;
                }
                int bx = x0 + sw - 6;
                // The remove button covers x from bx - 16 to bx and exists only on admin entries;
                // with sw 320 that is x0 + 298 to x0 + 314.
                if (e.admin() && event.x() >= bx - 16 && event.x() < bx) {
                    if (!throttle()) {
                        ui(class_3417.field_14624.comp_349(), 1.0f, 0.5f);
                        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(
                                pos, PrizeAdminNetworking.ACTION_REMOVE, e.id(), 0, "", 0));
                    }
                    // The click is consumed even when the throttle blocks the send, so it never
                    // reaches the superclass.
                    return true;
                }
                // The restock button covers bx - 34 to bx - 18 and appears only for entries with
                // limited stock (zero or more).
                if (e.stock() >= 0 && event.x() >= bx - 34 && event.x() < bx - 18) {
                    if (!throttle()) {
                        ui(class_3417.field_15204.comp_349(), 1.4f, 0.5f);
                        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(
                                pos, PrizeAdminNetworking.ACTION_RESTOCK, e.id(), 0, "", 0));
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Results of any kind other than the admin kind are left for other handlers.
        if (payload.kind() != PrizeAdminNetworking.KIND_ADMIN) {
            return;
        }
        // The reply's what field picks the message key; success formats it with the amount,
        // failure uses the bare key.
        String key = "minigamesarcade.prize_admin.result." + payload.what();
        if (payload.result() == ShopNetworking.RESULT_OK) {
            queueChime(0L, 1, 1.5f);
            confetti(16);
            status(class_2561.method_43469(key, payload.amount()).getString(), 0xFF39FF6A);
            if ("added".equals(payload.what())) {
                // After a successful add the view jumps to the last page, counted from the client
                // list as it stands.
                page = pages() - 1;
            }
        } else {
            buzz();
            status(class_2561.method_43471(key).getString(), 0xFFFF5252);
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, this.field_22793,
                class_2561.method_43471("minigamesarcade.prize_admin.header").getString(),
                cx, y0 + 4, 0xFFFFB74D, 64);

        class_1799 held = field_22787.field_1724 == null
                ? class_1799.field_8037 : field_22787.field_1724.method_6047();
        int x = x0 + 26;
        ArcadeFrame.itemIcon(g, held, x0 + 6, y0 + 29, 16.0f);
        String heldName = held.method_7960()
                ? class_2561.method_43471("minigamesarcade.prize_admin.hold").getString()
                : held.method_7964().getString() + (held.method_7947() > 1 ? " x" + held.method_7947() : "");
        ArcadeFrame.scaledText(g, this.field_22793, heldName, cx, y0 + 14, 0.7f,
                held.method_7960() ? 0xFF8A93A8 : 0xFFE6ECFF, false);
        g.text(field_22793, class_2561.method_43471("minigamesarcade.prize_admin.price"),
                x, y0 + 21, 0xFF8A93A8, false);
        g.text(field_22793, class_2561.method_43471("minigamesarcade.prize_admin.category"),
                x + 56, y0 + 21, 0xFF8A93A8, false);
        g.text(field_22793, class_2561.method_43471("minigamesarcade.prize_admin.stock"),
                x + 136, y0 + 21, 0xFF8A93A8, false);

        g.fill(x0 + 4, listY - 5, x0 + sw - 4, listY - 4, ArcadeFrame.withAlpha(0xFF3EF0FF, 96));
        var list = entries();
        // The page is clamped each frame, because removing entries can leave it past the new last
        // page.
        page = Math.min(page, pages() - 1);
        if (list.isEmpty()) {
            ArcadeFrame.scaledText(g, this.field_22793,
                    class_2561.method_43471("minigamesarcade.prize_admin.none").getString(),
                    cx, listY + 10, 0.75f, 0xFF8A93A8, false);
        }
        int bx = x0 + sw - 6;
        for (int r = 0; r < rows; r++) {
            int i = page * rows + r;
            if (i >= list.size()) {
                break;
            }
            CustomPrizes.Entry e = list.get(i);
            int ry = listY + r * ROW_H;
            boolean hot = mouseY >= ry && mouseY < ry + ROW_H - 2
                    && mouseX >= x0 + 4 && mouseX < x0 + sw - 4;
            g.fill(x0 + 4, ry, x0 + sw - 4, ry + ROW_H - 2,
                    hot ? 0xC0201A38 : 0xA0100C1C);
            ArcadeFrame.itemIcon(g, e.stack(), x0 + 6, ry, 16.0f);
            String name = e.stack().method_7964().getString()
                    + (e.stack().method_7947() > 1 ? " x" + e.stack().method_7947() : "");
            // Names wider than 120 px at 0.7 scale are cut to 165 unscaled units plus "..", about
            // 115 px once scaled.
            if (this.field_22793.method_1727(name) * 0.7f > 120) {
                name = this.field_22793.method_27523(name, 165) + "..";
            }
            // Name and source line share one pose scaled to 0.7 and offset to the row; popping it
            // keeps the price and stock at full size.
            g.pose().pushMatrix();
            g.pose().translate(x0 + 25, ry + 2);
            g.pose().scale(0.7f, 0.7f);
            g.text(field_22793, name, 0, 0, 0xFFE6ECFF, true);
            String sub = class_2561.method_43469(e.admin()
                    ? "minigamesarcade.prize_admin.src_admin"
                    : "minigamesarcade.prize_admin.src_pack", e.category()).getString();
            g.text(field_22793, sub, 0, 10, 0xFF8A93A8, false);
            g.pose().popMatrix();
            g.text(field_22793, e.price() + "t", x0 + 150, ry + 4, 0xFFFFD54F, true);
            // Negative stock reads as ∞; zero is drawn red as sold out.
            String st = e.stock() < 0 ? "∞" : String.valueOf(e.stock());
            g.text(field_22793, st, x0 + 190, ry + 4,
                    e.stock() == 0 ? 0xFFFF5252 : 0xFF3EF0FF, true);
            // These button boxes use the same x ranges that mouseClicked tests, so hover and click
            // agree.
            if (e.stock() >= 0) {
                boolean h = hot && mouseX >= bx - 34 && mouseX < bx - 18;
                g.fill(bx - 34, ry + 1, bx - 18, ry + ROW_H - 3, h ? 0xFF1E5A6A : 0xFF14303A);
                g.centeredText(field_22793, "↻", bx - 26, ry + 4, 0xFF3EF0FF);
            }
            if (e.admin()) {
                boolean h = hot && mouseX >= bx - 16 && mouseX < bx;
                g.fill(bx - 16, ry + 1, bx, ry + ROW_H - 3, h ? 0xFF7A2030 : 0xFF3A1018);
                g.centeredText(field_22793, "✕", bx - 8, ry + 4, 0xFFFF5252);
            }
        }
        // The pager arrows and the "n / m" counter appear only when there is more than one page.
        boolean many = pages() > 1;
        prev.field_22764 = many;
        next.field_22764 = many;
        if (many) {
            ArcadeFrame.scaledText(g, this.field_22793,
                    (page + 1) + " / " + pages(), cx, y0 + sh - 14, 0.75f, 0xFF8A93A8, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        String hint = class_2561.method_43471("minigamesarcade.prize_admin.hint").getString();
        // Two hint lines are centred in the panel area below the frame, 10 px apart.
        ArcadeFrame.scaledText(g, this.field_22793, hint, x0 + sw / 2.0f, panelTop + 6, 0.7f, 0xFF8A93A8, false);
        String hint2 = class_2561.method_43471("minigamesarcade.prize_admin.hint2").getString();
        ArcadeFrame.scaledText(g, this.field_22793, hint2, x0 + sw / 2.0f, panelTop + 16, 0.7f, 0xFF8A93A8, false);
    }
}
