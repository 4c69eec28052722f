/*
 * Renders a ticket prize counter as a grid of prize cards, split into pages and filtered by
 * category tabs, and sends buy requests to the server. prizes() compares the client shelf by
 * identity and rebuilds the category tabs and the filtered list only when a new list instance
 * appears, so each caller sees a current view. layout() picks the number of card rows, and
 * method_25426 places the grid and the buttons. Clicks are checked against the tabs first, then
 * the cards. buy() checks locally, then sends a payload, and onResult() drives the bump, shake and
 * status feedback that drawCard() animates.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1074;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_5481;

/**
 * Ticket prize counter: a paged, category-tabbed grid of prizes bought with
 * tickets. Purchases are sent to the server, which answers with a
 * {@link ShopNetworking.ShopResultPayload}.
 */
@Environment(EnvType.CLIENT)
public class PrizeCounterScreen extends ArcadeShopScreen {
    private static final int COLS = 4;
    private static final int CARD_W = 66;
    private static final int CARD_H = 34;
    private static final int GAP = 4;
    private static final int TAB_H = 11;
    private static final float TAB_SCALE = 0.62F;

    /**
     * Card rows per page, from 1 to 4, set in layout(). A page holds rows * COLS cards.
     */
    private int rows;
    private int page;
    private int gridX;
    private int gridY;
    private NeonButton prev;
    private NeonButton next;
    private class_1799 ticket;
    /**
     * Absolute index into the filtered list of the card under the mouse, or -1. It is refreshed on
     * every drawContents call.
     */
    private int hovered = -1;
    /**
     * The bought and denied index/time pairs drive short card animations. refilter() resets both
     * indices because a new filter makes them point at different prizes.
     */
    private int boughtIndex = -1;
    private long boughtMs = -1L;
    private int deniedIndex = -1;
    private long deniedMs = -1L;

    /** Time of the last buy request, used to rate-limit repeated clicks. */
    private long lastRequestMs = -1L;

    /** The displayed subset: one category, or null = every prize. */
    private String category;
    /**
     * Shelf instance the category list was built for; a different instance
     * triggers a rebuild.
     */
    private List<ArcadeEconomy.Prize> shelfSeen;
    /**
     * Holds either shelfSeen itself, when the "all" tab is selected, or a new list of that
     * category's prizes.
     */
    private List<ArcadeEconomy.Prize> filtered = List.of();
    /** Category ids in tab order, null = the "all" pseudo-tab. */
    private final List<String> categories = new ArrayList<>();
    /**
     * Parallel to categories: the entry at the same index is that tab's display text.
     */
    private final List<String> tabLabels = new ArrayList<>();
    /** Per-tab pill geometry. */
    private int[] tabX = new int[0];
    /**
     * Tab widths, filled by layoutTabs() at the same indices as tabX.
     */
    private int[] tabW = new int[0];
    /**
     * True when the row of tabs would overflow the panel. The tabs then collapse into one arrow
     * bar.
     */
    private boolean tabSelector;
    /**
     * Kept in a field so that method_25393 can update its visibility on every tick.
     */
    private NeonButton admin;

    public PrizeCounterScreen(class_2338 pos) {
        super(class_2561.method_43471("minigamesarcade.prize_counter.title"), pos);
    }

    /**
     * The current shelf, with the category list refreshed whenever a sync
     * swapped the shelf.
     */
    private List<ArcadeEconomy.Prize> prizes() {
        // The shelf is compared by reference, so a sync must supply a new list object for the tabs
        // to rebuild.
        List<ArcadeEconomy.Prize> shelf = CustomPrizes.clientShelf();
        if (shelf != shelfSeen) {
            shelfSeen = shelf;
            categories.clear();
            tabLabels.clear();
            // The null entry at index 0 is the "all" tab. Category ids are added in the order they
            // first appear on the shelf, and duplicates are skipped.
            categories.add(null);
            tabLabels.add(class_2561.method_43471("minigamesarcade.prize_counter.cat.all").getString());
            for (ArcadeEconomy.Prize p : shelf) {
                if (!categories.contains(p.category())) {
                    categories.add(p.category());
                    tabLabels.add(categoryLabel(p.category()));
                }
            }
            // Drops a selected category that no longer exists on the new shelf, falling back to
            // the "all" tab.
            if (category != null && !categories.contains(category)) category = null;
            layoutTabs();
            refilter();
        }
        return filtered;
    }

    /**
     * Must run after shelfSeen is set. It clears both animation indices, so a bump or shake never
     * lands on the wrong card after filtering.
     */
    private void refilter() {
        if (category == null) {
            filtered = shelfSeen;
        } else {
            List<ArcadeEconomy.Prize> list = new ArrayList<>();
            for (ArcadeEconomy.Prize p : shelfSeen) {
                if (category.equals(p.category())) list.add(p);
            }
            filtered = list;
        }
        boughtIndex = -1;
        deniedIndex = -1;
    }

    /**
     * Uses a localized label when a key exists for the category. Otherwise it capitalizes the
     * first letter, so "toys" becomes "Toys", and an empty id shows as "?".
     */
    private static String categoryLabel(String category) {
        String key = "minigamesarcade.prize_counter.cat." + category;
        if (class_2477.method_10517().method_4678(key)) return class_1074.method_4662(key, new Object[0]);
        return category.isEmpty() ? "?" : Character.toUpperCase(category.charAt(0)) + category.substring(1);
    }

    /** Lays the tabs out in a row; if they don't fit, a single selector is used instead. */
    private void layoutTabs() {
        // Each pill is the label width scaled by TAB_SCALE plus 8 px padding, with a 2 px gap
        // between pills. For example, a 40 px label gives (int)(24.8) + 8 = 32. Once the running x
        // passes the panel's right edge minus GAP, the arrow selector is used.
        int n = tabLabels.size();
        tabX = new int[n];
        tabW = new int[n];
        int x = x0 + GAP;
        for (int i = 0; i < n; i++) {
            tabW[i] = (int) (field_22793.method_1727(tabLabels.get(i)) * TAB_SCALE) + 8;
            tabX[i] = x;
            x += tabW[i] + 2;
        }
        tabSelector = x > x0 + sw - GAP;
    }

    private void selectTab(int index) {
        int n = categories.size();
        // Wraps the index in both directions. With 3 tabs, -1 becomes ((-1 % 3) + 3) % 3 = 2 and 3
        // becomes 0, so the arrows and keys cycle.
        index = ((index % n) + n) % n;
        String next = categories.get(index);
        // Re-selecting the current tab is a no-op: no page reset and no sound. The null check
        // covers the "all" tab.
        if (next == null ? category == null : next.equals(category)) return;
        category = next;
        page = 0;
        refilter();
        updatePager();
        ui(class_3417.field_15204.comp_349(), 1.7F, 0.4F);
    }

    private int tabIndex() {
        // indexOf returns -1 if the category is missing, which is clamped to the "all" tab at 0.
        return Math.max(0, categories.indexOf(category));
    }

    /** The tab under the point: an index, -2 / -3 for the selector arrows, or -1. */
    private int tabAt(double mx, double my) {
        int ty = y0 + 15;
        // Hit testing covers only the tab strip row. A shelf with only the "all" tab shows no
        // tabs, so nothing is hit.
        if (my < ty || my >= ty + TAB_H - 1 || categories.size() <= 1) return -1;
        if (tabSelector) {
            // In selector mode, the left half of the bar steps back (-2). Other points inside the
            // bar step forward (-3).
            if (mx >= x0 + GAP && mx < x0 + sw / 2.0) return -2;
            if (mx < x0 + sw - GAP) return -3;
            return -1;
        }
        for (int i = 0; i < tabX.length; i++) {
            if (mx >= tabX[i] && mx < tabX[i] + tabW[i]) return i;
        }
        return -1;
    }

    private int pages() {
        int perPage = rows * COLS;
        // Rounds up and never returns 0. With 3 rows (12 per page), 13 prizes give (13 + 11) / 12
        // = 2 pages, and an empty shelf still gives 1 page.
        return Math.max(1, (prizes().size() + perPage - 1) / perPage);
    }

    @Override
    protected void layout(int width, int height) {
        // Fit as many card rows (up to 4) as the screen height allows.
        sw = 284;
        int fixed = 119;
        int avail = height - fixed;
        // For example, a height of 240 gives avail = 121 and (121 + 4) / 38 = 3 rows. The GAP is
        // added because the last row needs no trailing gap.
        rows = Math.max(1, Math.min(4, (avail + GAP) / (CARD_H + GAP)));
        // Panel height is the header plus tab strip, the card rows, and 22 px for the pager row.
        sh = 16 + TAB_H + rows * (CARD_H + GAP) + 22;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        ticket = new class_1799(ArcadeEconomy.prizeItem());
        gridX = x0 + GAP;
        gridY = y0 + 16 + TAB_H;
        // Clearing shelfSeen makes the pages() call below rebuild the tabs, because layoutTabs()
        // depends on the x0 and sw just recomputed by super.
        shelfSeen = null; // force a category rebuild against the fresh list
        // Clamps a page kept from an earlier init, for example after a resize reduced the row
        // count.
        page = Math.min(page, pages() - 1);

        int by = y0 + sh - 18;
        prev = method_37063(new NeonButton(x0 + GAP, by, 20, 14,
                class_2561.method_43470("<"), 0xFF3EF0FF, () -> flip(-1)));
        next = method_37063(new NeonButton(x0 + sw - GAP - 20, by, 20, 14,
                class_2561.method_43470(">"), 0xFF3EF0FF, () -> flip(1)));
        // Opens the prize admin screen; only shown to admins.
        admin = method_37063(new NeonButton(x0 + 2 * GAP + 20, by, 40, 14,
                class_2561.method_43471("minigamesarcade.prize_admin.button"), 0xFFFFB74D,
                () -> field_22787.method_1507(new PrizeAdminScreen(pos))));
        // Visibility is set now and then re-synced on every tick, so a late admin flag still shows
        // the button.
        admin.field_22764 = CustomPrizes.clientAdmin();
        updatePager();
    }

    @Override
    public void method_25393() {
        // Keeps the admin button's visibility in step with the synced admin flag.
        super.method_25393();
        if (admin != null) admin.field_22764 = CustomPrizes.clientAdmin();
    }

    private void flip(int dir) {
        // Clamps instead of wrapping, so flipping past either end does nothing.
        page = Math.max(0, Math.min(pages() - 1, page + dir));
        updatePager();
    }

    /**
     * Both arrows are hidden when there is only one page, and each is disabled at its own end.
     * This must run after prev and next are built in method_25426.
     */
    private void updatePager() {
        boolean many = pages() > 1;
        prev.field_22764 = many;
        next.field_22764 = many;
        prev.field_22763 = page > 0;
        next.field_22763 = page < pages() - 1;
    }

    private int tickets() {
        return ClientArcadeState.prizes();
    }

    /** Not sold out, and either free play or enough tickets. */
    private boolean canAfford(ArcadeEconomy.Prize prize) {
        // Sold-out prizes can never be bought, even in free play.
        return !prize.soldOut() && (ClientArcadeState.freePlay() || tickets() >= prize.price());
    }

    private int cardAt(double mx, double my) {
        int perPage = rows * COLS;
        for (int slot = 0; slot < perPage; slot++) {
            // Converts a grid slot into an absolute index in the filtered list. It stops at the
            // first empty slot, which keeps a partial last page from hitting phantom cards.
            int index = page * perPage + slot;
            if (index >= prizes().size()) break;
            int cx = gridX + (slot % COLS) * (CARD_W + GAP);
            int cy = gridY + (slot / COLS) * (CARD_H + GAP);
            if (mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H) return index;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // Tabs are checked before cards. Non-negative values select a tab directly, and -2 or
            // -3 step one tab through the wrapping selectTab().
            int tab = tabAt(event.x(), event.y());
            if (tab >= 0) { selectTab(tab); return true; }
            if (tab == -2 || tab == -3) { selectTab(tabIndex() + (tab == -2 ? -1 : 1)); return true; }
            int index = cardAt(event.x(), event.y());
            if (index >= 0) { buy(index); return true; }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Two keys flip pages. The other three step through tabs: the first of the three steps
        // back, and the rest step forward.
        if (event.key() == 263) { flip(-1); return true; }
        if (event.key() == 262) { flip(1); return true; }
        if (event.key() == 265 || event.key() == 264 || event.key() == 258) {
            // Called before tabIndex() so a shelf swapped since the last frame gives a correct
            // index.
            prizes(); // refresh the category list if the shelf changed
            selectTab(tabIndex() + (event.key() == 265 ? -1 : 1));
            return true;
        }
        return super.keyPressed(event);
    }

    private void buy(int index) {
        long now = ArcadeFrame.now();
        ArcadeEconomy.Prize prize = prizes().get(index);
        // Local checks give instant feedback without a server round trip. Denials are not
        // rate-limited, so every rejected click shakes the card.
        if (prize.soldOut()) {
            deniedIndex = index;
            deniedMs = now;
            buzz();
            status(class_2561.method_43471("minigamesarcade.prize_counter.sold_out").getString(), 0xFFFFB74D);
            return;
        }
        if (!canAfford(prize)) {
            deniedIndex = index;
            deniedMs = now;
            buzz();
            status(class_2561.method_43469("minigamesarcade.prize_counter.need",
                    prize.price() - tickets()).getString(), 0xFFFFB74D);
            return;
        }
        // Rate-limit repeated buy requests.
        if (now - lastRequestMs < 200L) return;
        lastRequestMs = now;
        ui(class_3417.field_15204.comp_349(), 1.4F, 0.5F);
        ClientPlayNetworking.send(new ShopNetworking.BuyPrizePayload(pos, prize.id()));
    }

    /**
     * Reacts to the server's answer to a prize purchase: a celebration on
     * success, feedback on failure.
     */
    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Looks the prize up by id in the current filtered list. If the prize is filtered out or
        // gone, index stays -1.
        if (payload.kind() != ShopNetworking.KIND_PRIZE) return; // only prize results
        long now = ArcadeFrame.now();
        int index = -1;
        List<ArcadeEconomy.Prize> list = prizes();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(payload.what())) index = i;
        }
        // A success for a prize that is not in view triggers no celebration or status at all.
        if (payload.result() == ShopNetworking.RESULT_OK && index >= 0) {
            boughtIndex = index;
            boughtMs = now;
            float[] notes = {1.0F, 1.26F, 1.5F, 2.0F};
            // Queues four rising chimes at 0, 80, 160 and 240 ms.
            for (int i = 0; i < notes.length; i++) queueChime(i * 80L, 1, notes[i]);
            confetti(40);
            status(class_2561.method_43469("minigamesarcade.prize_counter.bought",
                    list.get(index).displayName()).getString(), 0xFF39FF6A);
        } else if (payload.result() == ShopNetworking.RESULT_SOLD_OUT) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.prize_counter.sold_out").getString(), 0xFFFFB74D);
        } else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
            deniedIndex = index;
            deniedMs = now;
            buzz();
            // Uses the server's amount and clamps the shortfall to at least 1, so a stale local
            // ticket count never shows 0 or a negative number.
            status(class_2561.method_43469("minigamesarcade.prize_counter.need",
                    Math.max(1, payload.amount() - tickets())).getString(), 0xFFFFB74D);
        } else if (payload.result() == ShopNetworking.RESULT_INVALID) {
            buzz();
            status(class_2561.method_43471("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, this.field_22793,
                class_2561.method_43471("minigamesarcade.prize_counter.header").getString(),
                cx, y0 + 4, 0xFFFFD54F, 64);

        List<ArcadeEconomy.Prize> list = prizes();
        drawTabs(g, mouseX, mouseY);
        // Updated before the cards are drawn, so drawCard sees this frame's hover.
        hovered = cardAt(mouseX, mouseY);
        int perPage = rows * COLS;
        for (int slot = 0; slot < perPage; slot++) {
            int index = page * perPage + slot;
            if (index >= list.size()) break;
            ArcadeEconomy.Prize prize = list.get(index);
            int x = gridX + (slot % COLS) * (CARD_W + GAP);
            int y = gridY + (slot / COLS) * (CARD_H + GAP);
            drawCard(g, now, prize, index, x, y);
        }

        if (pages() > 1) {
            ArcadeFrame.scaledText(g, this.field_22793, (page + 1) + " / " + pages(),
                    cx, y0 + sh - 14, 0.75F, 0xFF8A93A8, false);
        }
    }

    /** Category pills ('all' first); too many become an arrow selector. */
    private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (categories.size() <= 1) return;
        int ty = y0 + 15;
        int hover = tabAt(mouseX, mouseY);
        if (tabSelector) {
            int x1 = x0 + sw - GAP;
            g.fill(x0 + GAP, ty, x1, ty + TAB_H - 1, 0xC0141428);
            g.outline(x0 + GAP, ty, x1 - x0 - GAP, TAB_H - 1, 0xFF3EF0FF);
            String label = "< " + tabLabels.get(tabIndex()) + "  (" + (tabIndex() + 1) + "/" + categories.size() + ") >";
            ArcadeFrame.scaledText(g, this.field_22793, label, x0 + sw / 2.0F, ty + 2,
                    TAB_SCALE, hover < -1 ? 0xFFFF3EC8 : 0xFFE6ECFF, false);
            return;
        }
        int sel = tabIndex();
        for (int i = 0; i < tabX.length; i++) {
            boolean on = i == sel;
            int accent = on ? 0xFFFF3EC8 : (i == hover ? 0xFF3EF0FF : 0xFF4A4A5A);
            g.fill(tabX[i], ty, tabX[i] + tabW[i], ty + TAB_H - 1, on ? 0xE0301A40 : 0xC0141428);
            g.outline(tabX[i], ty, tabW[i], TAB_H - 1, accent);
            ArcadeFrame.scaledText(g, this.field_22793, tabLabels.get(i), tabX[i] + tabW[i] / 2.0F, ty + 2,
                    TAB_SCALE, on ? 0xFFE6ECFF : 0xFF8A93A8, false);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, long now, ArcadeEconomy.Prize prize, int index, int x, int y) {
        boolean afford = canAfford(prize);
        boolean hot = index == hovered;
        int accent = afford ? (hot ? 0xFFFF3EC8 : 0xFF3EF0FF) : 0xFF4A4A5A;

        float lift = 0.0F;
        // Bump: over 500 ms the card rises and falls along sin(p * π) * -4. At 250 ms it sits 4 px
        // higher.
        if (index == boughtIndex && now - boughtMs < 500L) {
            float p = (now - boughtMs) / 500.0F;
            lift = (float) Math.sin(p * Math.PI) * -4.0F;
        }
        float shakeX = 0.0F;
        if (index == deniedIndex && now - deniedMs < 300L) {
            // Shake: for 300 ms the card moves horizontally by up to 2 px, along sin(t / 18) * 2.
            shakeX = (float) Math.sin((now - deniedMs) / 18.0) * 2.0F;
        }

        g.pose().pushMatrix();
        // Every card element is drawn inside this pose, so the whole card moves together. The pop
        // at the end of the method balances it.
        g.pose().translate(shakeX, lift);

        if (hot && afford) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(now / 130.0);
            for (int i = 3; i >= 1; i--) {
                // Three glow rings fade outward. With pulse = 1 the alphas are 100, 50 and 33 for
                // rings 1, 2 and 3.
                g.outline(x - i, y - i, CARD_W + 2 * i, CARD_H + 2 * i,
                        ArcadeFrame.withAlpha(accent, (int) ((40 + 60 * pulse) / i)));
            }
        }

        g.fillGradient(x, y, x + CARD_W, y + CARD_H, 0xF01A1630, 0xF00A0812);
        g.fill(x + 1, y + 1, x + CARD_W - 1, y + 2, ArcadeFrame.withAlpha(0xFFFFFF, hot ? 80 : 24));
        g.outline(x, y, CARD_W, CARD_H, accent);

        // Icon well, bobbing a touch when hovered.
        ArcadeFrame.disc(g, x + 12, y + 12, 9.0F, ArcadeFrame.withAlpha(accent, 34));
        float bob = hot ? (float) Math.sin(now / 160.0) * 1.5F : 0.0F;
        ArcadeFrame.itemIcon(g, prize.icon(), x + 4, y + 4 + bob, 16.0F);

        // Total item count for multi-item rewards.
        int count = prize.rewards().get().stream().mapToInt(class_1799::method_7947).sum();
        if (count > 1) {
            ArcadeFrame.scaledText(g, this.field_22793, "x" + count, x + 18, y + 18, 0.55F, 0xFFE6ECFF, false);
        }

        // Name, scaled down and wrapped to at most two lines.
        String name = prize.displayName().getString();
        g.pose().pushMatrix();
        g.pose().translate(x + 23, y + 4);
        g.pose().scale(0.6F, 0.6F);
        // Wraps at CARD_W in unscaled units but draws at 0.6 scale, so lines take about 40 px of
        // card width and sit 6 px apart on screen.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(name), CARD_W);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(this.field_22793, lines.get(i), 0, i * 10, afford ? 0xFFE6ECFF : 0xFF8A93A8, true);
        }
        g.pose().popMatrix();

        // Price chip with a tiny ticket.
        ArcadeFrame.itemIcon(g, ticket, x + 22, y + CARD_H - 12, 10.0F);
        String price = ClientArcadeState.freePlay() ? class_2561.method_43471("minigamesarcade.coin.free_tag").getString() : String.valueOf(prize.price());
        g.text(this.field_22793, price, x + 34, y + CARD_H - 11, afford ? 0xFFFFD54F : 0xFFFFB74D, true);

        // Stock readout for limited prizes.
        if (prize.stock() >= 0) {
            String left = prize.soldOut()
                    ? class_2561.method_43471("minigamesarcade.prize_counter.sold_out_tag").getString()
                    : class_2561.method_43469("minigamesarcade.prize_counter.left", prize.stock()).getString();
            ArcadeFrame.scaledText(g, this.field_22793, left, x + CARD_W - 14, y + CARD_H - 8,
                    0.5F, prize.soldOut() ? 0xFFFF5252 : 0xFF3EF0FF, false);
        }

        // Gamba prizes advertise themselves.
        if (prize.id().startsWith("gamba_")) {
            g.fill(x + 2, y + CARD_H - 9, x + 21, y + CARD_H - 3, 0xFF3A2A00);
            g.outline(x + 2, y + CARD_H - 9, 19, 6, 0xFFFFD54F);
            ArcadeFrame.scaledText(g, this.field_22793, "GAMBA", x + 11.5F, y + CARD_H - 7.5F, 0.42F, 0xFFFFD54F, false);
        }

        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int tickets = tickets();
        chip(g, x0, panelTop + 2, 76, ticket, "x " + tickets, 0xFFFFD54F, now);

        int pot = ClientArcadeState.pot();
        // The pot line appears only while the pot is positive, and it pulses in size by ±4%.
        if (pot > 0) {
            float pulse = 1.0F + 0.04F * (float) Math.sin(now / 140.0);
            ArcadeFrame.scaledText(g, this.field_22793,
                    class_2561.method_43469("minigamesarcade.jackpot.pot", pot).getString(),
                    x0 + sw / 2.0F + 18.0F, panelTop + 5, 0.8F * pulse, ArcadeFrame.rainbow(now, 0.0F), true);
        }
        String hint = class_2561.method_43471("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, this.field_22793, hint, x0 + sw / 2.0F + 18.0F, panelTop + 15, 0.7F, 0xFF8A93A8, false);
    }
}
