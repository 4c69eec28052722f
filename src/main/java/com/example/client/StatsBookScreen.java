/*
 * Draws a two-page book from one fixed BookPayload and pages through it one spread at a time.
 * buildPages turns the payload into an ordered list of page-drawing lambdas and section tabs,
 * adding a notes page and an end page where needed so that each section starts on a left page and
 * the list has an even length. Each frame, extractRenderState scales drawing from a 360 by 224
 * virtual canvas by uiScale, which method_25426 sets. It records the mouse in virtual pixels,
 * draws the cover, tabs, the current spread's two pages and the arrows, and rebuilds the click
 * list. Clicks, arrow keys and scrolling all go through go, which clamps the spread; new data
 * needs a new screen from withData.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.StatsBookNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

/*
 * A two-page open-book stats viewer showing the wallet, lifetime stats,
 * daily streak, per-game scores and ranks, and the plushie and advancement
 * collections.
 *
 * The screen only draws and navigates: every number on it comes from the
 * StatsBookNetworking.BookPayload it was created with.
 */
@Environment(EnvType.CLIENT)
public class StatsBookScreen extends CompatScreen {

    // ---- virtual canvas (pixels at gui scale 1; everything scales up from here)
    private static final int BW = 360;     // spread width
    private static final int BH = 224;     // spread height
    /**
     * Only used tripled, as the 18-pixel gap between the book origin and the top of the pages.
     */
    private static final int MARGIN = 6;
    /**
     * Two 162-pixel pages with 14-pixel outer margins leave an 8-pixel spine in the 360-pixel
     * spread: the left page ends at 14 + 162 = 176 and the right one starts at 360 - 14 - 162 =
     * 184.
     */
    private static final int PAGE_W = 162;
    private static final int PAGE_H = 186;

    // ---- palette (0xAARRGGBB)
    private static final int PAPER = 0xFFF6EBD3;
    private static final int PAPER_DARK = 0xFFE7D6B4;
    private static final int INK = 0xFF35253F;
    private static final int INK_DIM = 0xFF7E6E86;
    private static final int ACCENT = 0xFFB0247E;
    private static final int TEAL = 0xFF13808A;
    private static final int GOLDINK = 0xFFB07A10;
    private static final int COVER = 0xFF2A1240;

    /**
     * Eight rows, 19 pixels apart from y + 31, end at y + 183, just inside the 186-pixel page.
     */
    private static final int ROWS_PER_PAGE = 8;
    /**
     * Thirteen rows, 11 pixels apart from y + 34.
     */
    private static final int ADV_PER_PAGE = 13;

    // ---- one content page of the spread ----
    @Environment(EnvType.CLIENT)
    private interface Page {
        /**
         * x and y are the page's top-left corner in virtual pixels; now is the frame time from
         * ArcadeFrame.now().
         */
        void draw(GuiGraphicsExtractor g, int x, int y, long now);
    }

    // ---- a tab on top of the spine ----
    @Environment(EnvType.CLIENT)
    private record Tab(String key, int page, int color) {
    }

    // ---- a clickable region, recorded during the frame and hit-tested on click
    @Environment(EnvType.CLIENT)
    private record Btn(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open on both axes: a 12-wide button at x = 10 covers 10 up to but not including 22,
         * so buttons that touch don't both match on the shared edge.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Never replaced; every page lambda reads it, so showing other data means building a new
     * screen with withData.
     */
    private final StatsBookNetworking.BookPayload data;
    /**
     * The index is the page number: spread s shows page 2s on the left and 2s + 1 on the right;
     * filled once by buildPages with an even count.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Each tab's page is even, so page / 2 is the spread it opens; kept in section order, which
     * nextTabSpread depends on.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Cleared at the start of every frame and refilled while drawing, so clicks are tested against
     * what the last frame drew.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Current spread, held in 0 .. spreads() - 1 by go.
     */
    private int spread;
    /**
     * Factor from virtual pixels to screen coordinates, between 0.25 and 1; stays 1 until
     * method_25426 runs.
     */
    private float uiScale = 1.0F;
    private int bx, by;            // book origin in virtual pixels
    private int mouseVX, mouseVY;  // mouse in virtual pixels (this frame)

    /**
     * Builds every page up front; the lambdas capture sublists of the payload's lists, so the
     * layout is fixed for this screen's lifetime.
     */
    public StatsBookScreen(StatsBookNetworking.BookPayload data) {
        super(class_2561.method_43471("item.minigamesarcade.stats_book"));
        this.data = data;
        buildPages();
    }

    /**
     * Returns a new book showing the given data, opened at the current spread
     * (clamped to the new book's length).
     */
    public StatsBookScreen withData(StatsBookNetworking.BookPayload fresh) {
        // The new screen starts at spread 0; copying the old index keeps the reader in place,
        // clamped when the new book is shorter, so spread 6 in a book of 5 spreads becomes 4.
        StatsBookScreen next = new StatsBookScreen(fresh);
        next.spread = Math.min(this.spread, next.spreads() - 1);
        return next;
    }

    /**
     * Every stats string is a translation key under minigamesarcade.stats., turned into a plain
     * String at once so it can be measured and scaled.
     */
    private static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.stats." + key, args).getString();
    }

    /**
     * Reads one overview counter by its StatsBookNetworking.O_ index; an id past the end of the
     * array reads as 0 instead of throwing.
     */
    private int ov(int id) {
        return id < data.overview().length ? data.overview()[id] : 0;
    }

    // ------------------------------------------------------------------
    //  pages
    // ------------------------------------------------------------------

    private void buildPages() {
        // spread 0 — overview + summary
        tabs.add(new Tab("tab.overview", 0, ACCENT));
        // Overview and summary always fill spread 0, as pages 0 and 1.
        pages.add(this::overviewPage);
        pages.add(this::summaryPage);

        // one scores page per eight games
        var rows = data.rows();
        tabs.add(new Tab("tab.scores", pages.size(), TEAL));
        // Ceiling division with a floor of one: 17 rows give (17 + 7) / 8 = 3 pages, and no rows
        // still give one page with an empty list.
        int scorePages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        for (int p = 0; p < scorePages; p++) {
            int from = p * ROWS_PER_PAGE;
            int to = Math.min(rows.size(), from + ROWS_PER_PAGE);
            int no = p + 1;
            // from, to and no are fresh on each pass, so each lambda draws its own slice;
            // scorePages goes along so the heading can show page n of m.
            pages.add((g, x, y, t) -> scoresPage(g, x, y, rows.subList(from, to), no, scorePages));
        }

        // the score notes fill the right-hand page when the scores end on a left one
        if (pages.size() % 2 == 1) {
            // With three score pages the list is 5 long, so the notes become page 5 and the
            // plushies still start a spread at page 6.
            pages.add(this::scoreNotesPage);
        }

        // plushies on the left of a spread, photos next to them
        tabs.add(new Tab("tab.plushies", pages.size(), 0xFFD0507A));
        // pages.size() is even here, so this tab and the plushie page fall on a left page.
        pages.add(this::plushPage);
        pages.add(this::photosPage);

        // advancements, possibly over more than one page
        var advs = data.advancements();
        tabs.add(new Tab("tab.advancements", pages.size(), GOLDINK));
        // Same ceiling rule as the scores: 20 advancements give (20 + 12) / 13 = 2 pages, holding
        // 13 and 7.
        int advPages = Math.max(1, (advs.size() + ADV_PER_PAGE - 1) / ADV_PER_PAGE);
        for (int p = 0; p < advPages; p++) {
            int from = p * ADV_PER_PAGE;
            int to = Math.min(advs.size(), from + ADV_PER_PAGE);
            final int no = p;
            // The lambda gets this page's slice, but advPage counts progress over the full list
            // from data.
            pages.add((g, x, y, t) -> advPage(g, x, y, advs.subList(from, to), no == 0));
        }

        // an end page completes the last spread
        if (pages.size() % 2 == 1) {
            // Only added on an odd count; with 17 rows and 20 advancements the list is already 10
            // pages and no end page appears.
            pages.add(this::endPage);
        }
    }

    /**
     * Rounds up, but buildPages leaves an even page count, so this is exactly half.
     */
    private int spreads() {
        return (pages.size() + 1) / 2;
    }

    // ---- shared page chrome ----

    private void heading(GuiGraphicsExtractor g, int x, int y, String title, int color) {
        // Title at 1.15 scale, shrunk if wider than the page minus 12; the rule 12 pixels below
        // uses the colour's RGB with alpha 0x90.
        fitCentered(g, title, x + PAGE_W / 2f, y, 1.15f, color, PAGE_W - 12f);
        g.fill(x + 18, y + 12, x + PAGE_W - 18, y + 13, ArcadeFrame.withAlpha(color & 0xFFFFFF, 0x90));
    }

    /** Overview: the owner's name, the wallet, and the running totals. */
    private void overviewPage(GuiGraphicsExtractor g, int x, int y, long now) {
        heading(g, x, y + 6, tr("overview"), ACCENT);
        // The owner line is blank when field_22787 or its field_1724 is null, so the page still
        // draws without them.
        String owner = field_22787 != null && field_22787.field_1724 != null
                ? field_22787.field_1724.method_5477().getString() : "";
        fitCentered(g, tr("owner", owner), x + PAGE_W / 2f, y + 22, 0.75f, INK_DIM, PAGE_W - 16f);

        // wallet
        int wy = y + 36;
        // Wallet panel: 38 pixels of darker paper with a one-pixel accent top edge, tokens on the
        // left half and tickets on the right.
        g.fill(x + 10, wy, x + PAGE_W - 10, wy + 38, PAPER_DARK);
        g.fill(x + 10, wy, x + PAGE_W - 10, wy + 1, ACCENT);
        ArcadeFrame.playIcon(g, x + 16, wy + 5, 12f);
        fitLeft(g, tr("tokens"), x + 32, wy + 6, 0.75f, INK_DIM, 56f);
        fitLeft(g, fmt(ov(StatsBookNetworking.O_TOKENS)), x + 32, wy + 15, 1f, INK, 46f);
        ArcadeFrame.prizeIcon(g, x + 86, wy + 5, 12f);
        fitLeft(g, tr("tickets"), x + 102, wy + 6, 0.75f, INK_DIM, 52f);
        fitLeft(g, fmt(ov(StatsBookNetworking.O_TICKETS)), x + 102, wy + 15, 1f, INK, 46f);
        fitCentered(g, tr("wallet"), x + PAGE_W / 2f, wy + 28, 0.6f, INK_DIM, PAGE_W - 24f);

        // Seven label and value rows, 12 pixels apart starting 46 below the wallet, so the last
        // one sits at y + 154.
        int ly = wy + 46;
        String[][] lines = {
                {tr("lifetime_tickets"), fmt(ov(StatsBookNetworking.O_LIFETIME_TICKETS))},
                {tr("games_played"), fmt(ov(StatsBookNetworking.O_GAMES))},
                {tr("tokens_spent"), fmt(ov(StatsBookNetworking.O_TOKENS_SPENT))},
                {tr("jackpots"), fmt(ov(StatsBookNetworking.O_JACKPOTS))},
                {tr("prizes"), fmt(ov(StatsBookNetworking.O_PRIZES))},
                {tr("claw"), fmt(ov(StatsBookNetworking.O_CLAW))},
                {tr("duels"), fmt(ov(StatsBookNetworking.O_DUELS))},
        };
        for (String[] l : lines) {
            statLine(g, x, ly, l[0], l[1], INK);
            ly += 12;
        }
    }

    private void statLine(GuiGraphicsExtractor g, int x, int y, String label, String value, int valueColor) {
        fitLeft(g, label, x + 12, y, 0.8f, INK_DIM, 92f);
        // value right-aligned, with a dotted leader between the label and the value
        float vw = Math.min(56f, field_22793.method_1727(value) * 0.9f);
        // vw estimates the value's drawn width from its scale-1 width times 0.9, so a 40-wide
        // value starts at x + 162 - 12 - 36 = x + 114.
        fitLeft(g, value, x + PAGE_W - 12 - vw, y, 0.9f, valueColor, 56f);
        // Dots start 2 pixels past the label's scaled width and stop 4 short of the value, one
        // every 3 pixels; a 60-wide label scales to 48, so dots begin at x + 62, and none are
        // drawn if the gap is empty.
        for (int dx = x + 14 + (int) Math.min(92f, field_22793.method_1727(label) * 0.8f);
             dx < x + PAGE_W - 16 - vw; dx += 3) {
            g.fill(dx, y + 6, dx + 1, y + 7, 0x40000000);
        }
    }

    /** The daily streak and a quick summary of where everything stands. */
    private void summaryPage(GuiGraphicsExtractor g, int x, int y, long now) {
        heading(g, x, y + 6, tr("daily"), TEAL);
        int streak = ov(StatsBookNetworking.O_STREAK);
        // Any nonzero O_DAILY_DONE counts as done.
        boolean doneToday = ov(StatsBookNetworking.O_DAILY_DONE) != 0;

        // streak badge
        int cx = x + PAGE_W / 2;
        // Two discs make a ring: one colour when the streak is positive, another at zero, with a
        // paper-coloured disc inside.
        ArcadeFrame.disc(g, cx, y + 48, 18, streak > 0 ? 0xFFFF9F43 : 0xFFBDB2A0);
        ArcadeFrame.disc(g, cx, y + 48, 14, PAPER);
        fitCentered(g, String.valueOf(streak), cx, y + 43, 1.4f, streak > 0 ? 0xFFE0661A : INK_DIM, 26f);
        // Singular wording only for exactly one day; a streak of 0 uses the plural key.
        fitCentered(g, streak == 1 ? tr("streak_day") : tr("streak_days"),
                cx, y + 70, 0.8f, INK, PAGE_W - 16f);
        fitCentered(g, doneToday ? tr("daily_done") : tr("daily_todo"),
                cx, y + 82, 0.7f, doneToday ? TEAL : ACCENT, PAGE_W - 16f);

        int ly = y + 100;
        // Counts set bits in the 64-bit mask, so at most 64 plushies can count as owned.
        int plush = Long.bitCount(data.plushMask());
        int advDone = 0;
        for (var a : data.advancements()) advDone += a.done() ? 1 : 0;
        int ranked = 0, firsts = 0;
        // rank is zero-based and negative when unranked, so ranked counts rank >= 0 and firsts
        // counts rank 0.
        for (var r : data.rows()) {
            ranked += r.rank() >= 0 ? 1 : 0;
            firsts += r.rank() == 0 ? 1 : 0;
        }
        statLine(g, x, ly, tr("sum_plush"), plush + "/" + ModBlocks.PLUSHIES.size(), INK);
        statLine(g, x, ly + 12, tr("sum_adv"), advDone + "/" + data.advancements().size(), INK);
        statLine(g, x, ly + 24, tr("sum_ranked"), String.valueOf(ranked), INK);
        statLine(g, x, ly + 36, tr("sum_firsts"), String.valueOf(firsts), firsts > 0 ? GOLDINK : INK);
        statLine(g, x, ly + 48, tr("photos"), fmt(ov(StatsBookNetworking.O_PHOTOS)), INK);

        fitCentered(g, tr("hint"), x + PAGE_W / 2f, y + PAGE_H - 14, 0.6f, INK_DIM, PAGE_W - 12f);
    }

    /** One page of the leaderboard standings. */
    private void scoresPage(GuiGraphicsExtractor g, int x, int y, List<StatsBookNetworking.Row> rows,
                            int no, int of) {
        // Numbered heading only when the scores span more than one page, passing page n and total
        // m.
        heading(g, x, y + 6, of > 1 ? tr("scores_n", no, of) : tr("scores"), TEAL);

        // column headers
        int hy = y + 22;
        fitLeft(g, tr("col_game"), x + 10, hy, 0.6f, INK_DIM, 60f);
        fitLeft(g, tr("col_best"), x + 92, hy, 0.6f, INK_DIM, 40f);
        fitLeft(g, tr("col_rank"), x + 134, hy, 0.6f, INK_DIM, 24f);

        int ly = y + 31;
        int i = 0;
        for (var r : rows) {
            // Shades rows 0, 2, 4 and so on with a faint band over the whole 19-pixel row.
            if (i++ % 2 == 0) {
                g.fill(x + 6, ly - 2, x + PAGE_W - 6, ly + 17, 0x18000000);
            }
            // A best of 0 or less means not played: dim title and a dash for the score.
            boolean played = r.best() > 0;
            String title = class_2561.method_43471(r.titleKey()).getString();
            fitLeft(g, title, x + 10, ly, 0.72f, played ? INK : INK_DIM, 80f);

            String best = played ? bestText(r) : "-";
            fitLeft(g, best, x + 92, ly, 0.8f, played ? INK : INK_DIM, 40f);

            // Shown one-based, so rank 0 reads #1; ranks 0, 1 and 2 get their own colours, higher
            // ranks plain ink, unranked a dash in dim ink.
            String rank = r.rank() < 0 ? "-" : "#" + (r.rank() + 1);
            int rankColor = r.rank() == 0 ? GOLDINK
                    : r.rank() == 1 ? 0xFF808890 : r.rank() == 2 ? 0xFFA0603A
                    : r.rank() > 0 ? INK : INK_DIM;
            fitLeft(g, rank, x + 134, ly, 0.85f, rankColor, 24f);

            // the small extra where the game has one
            String extra = extraText(r);
            // The second line holds the game-specific extra; only when there is none and the game
            // is unplayed does it say not played.
            if (!extra.isEmpty()) {
                fitLeft(g, extra, x + 14, ly + 9, 0.58f, ACCENT, PAGE_W - 24f);
            } else if (!played) {
                fitLeft(g, tr("not_played"), x + 14, ly + 9, 0.58f, INK_DIM, PAGE_W - 24f);
            }
            ly += 19;
        }
    }

    /**
     * Lap races go through ArcadeEconomy.formatRaceScore and win-counted games through the wins
     * key; any other kind is a grouped number.
     */
    private String bestText(StatsBookNetworking.Row r) {
        return switch (r.kind()) {
            case StatsBookNetworking.K_LAP -> ArcadeEconomy.formatRaceScore(r.best());
            case StatsBookNetworking.K_WINS -> tr("wins", r.best());
            default -> fmt(r.best());
        };
    }

    /**
     * Returns an empty string when a game has nothing to add, which scoresPage checks with
     * isEmpty.
     */
    private String extraText(StatsBookNetworking.Row r) {
        return switch (r.kind()) {
            case StatsBookNetworking.K_LAP -> r.best() > 0 ? tr("best_lap") : "";
            // Garden shows a level out of GardenSim.LEVEL_COUNT, with the level held at least 1
            // and the second counter at least 0, even on unplayed rows.
            case StatsBookNetworking.K_GARDEN -> tr("garden_extra",
                    Math.max(1, r.extra1()), GardenSim.LEVEL_COUNT, Math.max(0, r.extra2()));
            // Dance is blank only when all three grades are negative; otherwise each negative one
            // shows as a dash.
            case StatsBookNetworking.K_DANCE -> r.extra1() < 0 && r.extra2() < 0 && r.extra3() < 0
                    ? "" : tr("dance_extra", grade(r.extra1()), grade(r.extra2()), grade(r.extra3()));
            // Bowling adds a line only when extra1 is positive.
            case StatsBookNetworking.K_BOWLING -> r.extra1() > 0
                    ? tr("bowling_extra", r.extra1()) : "";
            default -> "";
        };
    }

    private static String grade(int g) {
        // Negative means no grade; values past the end of DDR_GRADES clamp to its last entry, so
        // 99 in a table of n entries reads entry n - 1.
        return g < 0 ? "-" : ArcadeEconomy.DDR_GRADES[Math.min(g, ArcadeEconomy.DDR_GRADES.length - 1)];
    }

    /** Notes about the scores, filling the page after the last scores page. */
    private void scoreNotesPage(GuiGraphicsExtractor g, int x, int y, long now) {
        heading(g, x, y + 6, tr("notes"), TEAL);
        int ly = y + 26;
        for (String k : new String[]{"note1", "note2", "note3"}) {
            // Each note starts 6 pixels below where the previous wrapped note ended.
            ly = wrapped(g, tr(k), x + 12, ly, PAGE_W - 24, 0.7f, INK) + 6;
        }
    }

    /** Plushie collection — veiled until the plushie has been won. */
    private void plushPage(GuiGraphicsExtractor g, int x, int y, long now) {
        // Cells follow ModBlocks.PLUSHIES order, with bit i of plushMask marking plushie i as won.
        List<class_2248> plushies = ModBlocks.PLUSHIES;
        int have = Long.bitCount(data.plushMask());
        heading(g, x, y + 6, tr("plushies"), 0xFFD0507A);
        fitCentered(g, tr("plush_count", have, plushies.size()),
                x + PAGE_W / 2f, y + 22, 0.75f, INK_DIM, PAGE_W - 16f);

        int cols = 5;
        int cell = 28;
        // Five 28-pixel columns are 140 wide, so the grid is inset (162 - 140) / 2 = 11 pixels;
        // plushie 7 sits in row 1, column 2.
        int gx = x + (PAGE_W - cols * cell) / 2;
        int gy = y + 34;
        int hovered = -1;
        for (int i = 0; i < plushies.size(); i++) {
            int cx = gx + (i % cols) * cell;
            int cy = gy + (i / cols) * cell;
            // The mask holds bits 0 to 63 only, so any plushie at index 64 or later is always
            // drawn veiled.
            boolean got = i < 64 && (data.plushMask() & (1L << i)) != 0L;
            g.fill(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, got ? 0xFFFFF6E6 : 0xFFD9C9A8);
            g.fill(cx + 1, cy + cell - 2, cx + cell - 1, cy + cell - 1, got ? 0xFFE8B4C8 : 0xFFBFAE8C);

            class_2248 block = plushies.get(i);
            class_1799 stack = new class_1799(block);
            ArcadeFrame.itemIcon(g, stack, cx + 4, cy + 3, 20f);
            // Drawn after the icon so the translucent fill dims it.
            if (!got) {
                // not won yet: veil the icon and mark it with a question mark
                g.fill(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, 0xC8D9C9A8);
                fitCentered(g, "?", cx + cell / 2f, cy + 9, 1f, 0xFF9C8A6A, 20f);
            }
            // Hover uses the mouse position stored earlier this frame, in the same virtual pixels
            // as the grid.
            if (mouseVX >= cx && mouseVX < cx + cell && mouseVY >= cy && mouseVY < cy + cell) {
                hovered = i;
                g.fill(cx, cy, cx + cell, cy + 1, ACCENT);
                g.fill(cx, cy + cell - 1, cx + cell, cy + cell, ACCENT);
            }
        }

        String label;
        if (hovered >= 0) {
            boolean got = (data.plushMask() & (1L << hovered)) != 0L;
            label = got ? new class_1799(plushies.get(hovered)).method_7964().getString() : tr("plush_missing");
        } else {
            // With no hover the footer says the set is complete once the owned count reaches the
            // list size, and shows a hint otherwise.
            label = have >= plushies.size() ? tr("plush_all") : tr("plush_hint");
        }
        fitCentered(g, label, x + PAGE_W / 2f, y + PAGE_H - 14, 0.7f,
                hovered >= 0 ? INK : INK_DIM, PAGE_W - 12f);
    }

    /** Photos taken, and the gamba case count once it has been found. */
    private void photosPage(GuiGraphicsExtractor g, int x, int y, long now) {
        heading(g, x, y + 6, tr("photos_gamba"), ACCENT);
        int photos = ov(StatsBookNetworking.O_PHOTOS);

        // a small stack of instant prints
        int px = x + PAGE_W / 2 - 22;
        int py = y + 26;
        // Prints are drawn back to front, k = 2 first, shifted 4, 0 and -4 pixels across and 4, 2
        // and 0 down, so the k = 0 print with the coloured picture ends on top.
        for (int k = 2; k >= 0; k--) {
            int ox = k * 4 - 4;
            g.fill(px + ox, py + k * 2, px + ox + 40, py + k * 2 + 44, 0xFFFFFFFF);
            g.fill(px + ox + 3, py + k * 2 + 3, px + ox + 37, py + k * 2 + 33,
                    k == 0 ? 0xFF7FC8F0 : 0xFFB0B8C8);
        }
        // Ground strip and disc are painted onto the picture area of the front print, which starts
        // at px - 4 + 3.
        g.fill(px - 4 + 3, py + 22, px - 4 + 37, py + 33, 0xFF6BBE5A);
        ArcadeFrame.disc(g, px + 24, py + 12, 4, 0xFFFFE070);

        fitCentered(g, tr("photos_taken", photos), x + PAGE_W / 2f, y + 80,
                0.85f, INK, PAGE_W - 16f);

        // gamba
        int ly = y + 104;
        g.fill(x + 10, ly - 6, x + PAGE_W - 10, ly - 5, 0x30000000);
        fitCentered(g, tr("gamba"), x + PAGE_W / 2f, ly, 0.95f, GOLDINK, PAGE_W - 16f);
        // Briefcase and case count only when O_GAMBA_ACTIVE is nonzero; otherwise a wrapped dim
        // note.
        if (ov(StatsBookNetworking.O_GAMBA_ACTIVE) != 0) {
            int cases = ov(StatsBookNetworking.O_GAMBA_CASES);
            int cx = x + PAGE_W / 2 - 10;
            g.fill(cx, ly + 14, cx + 20, ly + 32, 0xFF8A5A2B);   // briefcase
            g.fill(cx, ly + 20, cx + 20, ly + 22, 0xFFD4A050);
            g.fill(cx + 8, ly + 14, cx + 12, ly + 32, 0xFFD4A050);
            fitCentered(g, tr("gamba_cases", cases), x + PAGE_W / 2f, ly + 38,
                    0.85f, INK, PAGE_W - 16f);
        } else {
            wrapped(g, tr("gamba_missing"), x + 14, ly + 16, PAGE_W - 28, 0.7f, INK_DIM);
        }
    }

    /** Advancement ledger — check marks, titles, and on hover the description. */
    private void advPage(GuiGraphicsExtractor g, int x, int y, List<StatsBookNetworking.Adv> list, boolean first) {
        var all = data.advancements();
        // Progress counts every advancement in data, not only this page's slice, so every
        // advancement page shows the same bar.
        int done = 0;
        for (var a : all) {
            done += a.done() ? 1 : 0;
        }
        heading(g, x, y + 6, tr("advancements"), GOLDINK);

        // progress bar
        int bw = PAGE_W - 30;
        int bx0 = x + 15, by0 = y + 22;
        g.fill(bx0, by0, bx0 + bw, by0 + 6, 0xFFD9C9A8);
        // Multiplies before dividing so integer division keeps precision: a 132-wide bar with 5 of
        // 20 done fills 132 * 5 / 20 = 33; an empty list draws no fill instead of dividing by
        // zero.
        int fillW = all.isEmpty() ? 0 : bw * done / all.size();
        g.fill(bx0, by0, bx0 + fillW, by0 + 6, GOLDINK);
        fitCentered(g, done + "/" + all.size(), x + PAGE_W / 2f, by0 - 0.5f,
                0.6f, INK, 60f);

        int ly = y + 34;
        int hovered = -1;
        for (int i = 0; i < list.size(); i++) {
            var a = list.get(i);
            // box tint by advancement frame
            int tint = a.frame() == 2 ? 0xFF8E3FD0 : a.frame() == 1 ? TEAL : INK_DIM;
            g.fill(x + 10, ly, x + 18, ly + 8, tint);
            g.fill(x + 11, ly + 1, x + 17, ly + 7, a.done() ? 0xFF5CC46A : PAPER);
            if (a.done()) {
                g.fill(x + 12, ly + 4, x + 14, ly + 6, 0xFFFFFFFF);
                g.fill(x + 14, ly + 2, x + 16, ly + 5, 0xFFFFFFFF);
            }
            // Hidden advancements show as ??? with a secret description until done.
            String title = a.hidden() && !a.done() ? "???" : a.title().getString();
            fitLeft(g, title, x + 22, ly, 0.75f, a.done() ? INK : INK_DIM, PAGE_W - 32f);
            // The hover band spans the row's width and 11 pixels, matching the 11-pixel row step,
            // so rows tile without gaps.
            if (mouseVX >= x + 8 && mouseVX < x + PAGE_W - 8 && mouseVY >= ly - 1 && mouseVY < ly + 10) {
                hovered = i;
            }
            ly += 11;
        }

        // hovered indexes this page's slice, not the full list; the description box covers the
        // bottom 22 pixels of the page.
        if (hovered >= 0) {
            var a = list.get(hovered);
            String desc = a.hidden() && !a.done() ? tr("adv_secret") : a.description().getString();
            g.fill(x + 6, y + PAGE_H - 26, x + PAGE_W - 6, y + PAGE_H - 4, 0xF0FFF8E8);
            wrapped(g, desc, x + 10, y + PAGE_H - 23, PAGE_W - 20, 0.6f, INK);
        }
    }

    /** Closing page that completes the last spread. */
    private void endPage(GuiGraphicsExtractor g, int x, int y, long now) {
        // Two lines around the page's vertical middle, one 10 above it and one 4 below.
        fitCentered(g, tr("the_end"), x + PAGE_W / 2f, y + PAGE_H / 2f - 10,
                1f, INK_DIM, PAGE_W - 16f);
        fitCentered(g, tr("keep_playing"), x + PAGE_W / 2f, y + PAGE_H / 2f + 4,
                0.7f, ACCENT, PAGE_W - 16f);
    }

    // ------------------------------------------------------------------
    //  frame
    // ------------------------------------------------------------------

    protected void method_25426() {
        // Largest scale that fits the 360 by 224 spread with 6 pixels to spare on each side, never
        // above 1: a 300 by 200 screen gives min(288 / 360, 188 / 224) = 0.8.
        this.uiScale = Math.min(1f, Math.min((field_22789 - 12f) / BW, (field_22790 - 12f) / BH));
        // The floor of 0.25 keeps the scale from reaching zero or going negative on very small
        // screens, letting the book overflow instead.
        this.uiScale = Math.max(0.25f, this.uiScale);
        // Screen size in virtual pixels: at 0.8 a 300 by 200 screen is 375 by 250, so the book is
        // centred at bx = 7, by = 13.
        int vw = Math.round(field_22789 / uiScale);
        int vh = Math.round(field_22790 / uiScale);
        this.bx = (vw - BW) / 2;
        this.by = (vh - BH) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // dimmed backdrop behind the book
        g.fillGradient(0, 0, field_22789, field_22790, 0xA0100018, 0xD0050010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // Buttons are rebuilt while drawing below, so a tab or arrow that is not drawn cannot be
        // clicked.
        buttons.clear();
        g.pose().pushMatrix();
        // All drawing until popMatrix is in virtual pixels; extractBackground draws the backdrop
        // without this scale.
        g.pose().scale(uiScale, uiScale);
        // Must be set before the pages draw, as their hover checks read these fields.
        mouseVX = (int) Math.floor(mouseX / uiScale);
        mouseVY = (int) Math.floor(mouseY / uiScale);

        // ---- cover ----
        int x0 = bx, y0 = by;
        // The cover starts 10 pixels below the book origin, leaving room above it for raised tabs.
        g.fill(x0, y0 + 10, x0 + BW, by + BH, COVER);
        g.fill(x0, y0 + 10, x0 + BW, y0 + 11, 0xFFFF3EC8);          // top and bottom edges
        g.fill(x0, by + BH - 1, x0 + BW, by + BH, 0xFFFF3EC8);
        g.fill(x0, y0 + 10, x0 + 1, by + BH, 0xFF3EF0FF);           // side edges
        g.fill(x0 + BW - 1, y0 + 10, x0 + BW, by + BH, 0xFF3EF0FF);
        int tx = x0 + 14;
        for (var tab : tabs) {
            String label = tr(tab.key());
            // Tab width is the label at 0.7 scale plus 12 padding, capped at 80; each tab starts 3
            // pixels after the previous one.
            int tw = Math.min(80, (int) (field_22793.method_1727(label) * 0.7f) + 12);
            // A tab stays highlighted on every spread of its section, from its own spread up to
            // the next tab's first spread; the last tab runs to the end of the book.
            boolean active = spread == tab.page() / 2
                    || (tab.page() / 2 <= spread && nextTabSpread(tab) > spread);
            int th = active ? 14 : 11;
            g.fill(tx, y0 + 14 - th, tx + tw, y0 + 12, active ? tab.color()
                    : ArcadeFrame.withAlpha(tab.color() & 0xFFFFFF, 0xB0));
            fitCentered(g, label, tx + tw / 2f, y0 + 14 - th + 3, 0.7f, 0xFFFFFFFF, tw - 4);
            int page = tab.page();
            // The click area is 13 high from the book origin, whatever height the tab is drawn at;
            // page is copied so the lambda opens this tab's spread.
            buttons.add(new Btn(tx, y0, tw, 13, () -> go(page / 2)));
            tx += tw + 3;
        }

        // ---- pages ----
        int px = x0 + 14;
        int py = y0 + MARGIN * 3;
        // The right page at x0 + 184 and the left page ending at x0 + 176 leave the 8-pixel spine
        // between them.
        int pxr = x0 + BW - 14 - PAGE_W;
        g.fill(px - 2, py - 2, pxr + PAGE_W + 2, py + PAGE_H + 2, 0xFF1A0A28);   // page shadow
        g.fill(px, py, px + PAGE_W, py + PAGE_H, PAPER);
        g.fill(pxr, py, pxr + PAGE_W, py + PAGE_H, PAPER);
        // gutter shadows
        for (int k = 0; k < 6; k++) {
            // Alpha steps down 0x30, 0x2A and so on to 0x06 away from the spine; shifting it into
            // the top byte gives black at that alpha.
            int al = 0x30 - k * 6;
            g.fill(px + PAGE_W - 6 + k, py, px + PAGE_W - 5 + k, py + PAGE_H, al << 24);
            g.fill(pxr + 5 - k, py, pxr + 6 - k, py + PAGE_H, al << 24);
        }
        g.fill(px + PAGE_W, py, pxr, py + PAGE_H, 0xFF3A2050);      // spine

        // With an even page count, a spread inside the book always has both pages to draw.
        int left = spread * 2;
        if (left < pages.size()) pages.get(left).draw(g, px, py, now);
        if (left + 1 < pages.size()) pages.get(left + 1).draw(g, pxr, py, now);

        // page numbers in the foot margin
        fitCentered(g, String.valueOf(left + 1), px + PAGE_W / 2f, py + PAGE_H - 7,
                0.55f, INK_DIM, 20f);
        // Page numbers are one-based: spread 1 shows 3 and 4.
        fitCentered(g, String.valueOf(left + 2), pxr + PAGE_W / 2f, py + PAGE_H - 7,
                0.55f, INK_DIM, 20f);

        // ---- navigation ----
        int by0 = y0 + BH - 10;
        // Arrows only appear where go would change the spread, and only drawn arrows get buttons.
        if (spread > 0) arrow(g, x0 + 4, by0 - 2, "<", () -> go(spread - 1));
        if (spread < spreads() - 1) arrow(g, x0 + BW - 16, by0 - 2, ">", () -> go(spread + 1));
        fitCentered(g, tr("close_hint"), x0 + BW / 2f, by0 + 1, 0.55f, 0xFFB8A8D0, 200f);

        g.pose().popMatrix();
    }

    private int nextTabSpread(Tab tab) {
        // Finds the tab's place in section order; the next tab's first spread bounds this section.
        int idx = tabs.indexOf(tab);
        return idx + 1 < tabs.size() ? tabs.get(idx + 1).page() / 2 : spreads();
    }

    private void arrow(GuiGraphicsExtractor g, int x, int y, String s, Runnable action) {
        // Registered before the hover test so the highlight and the click area are the same
        // rectangle.
        Btn b = new Btn(x, y, 12, 10, action);
        buttons.add(b);
        boolean hover = b.hit(mouseVX, mouseVY);
        g.fill(x, y, x + 12, y + 10, hover ? 0xFFFF3EC8 : 0xFF5A3A78);
        fitCentered(g, s, x + 6, y + 1, 1f, 0xFFFFFFFF, 10f);
    }

    private void go(int s) {
        // Clamps into 0 .. spreads() - 1, so going back from spread 0 or past the last one changes
        // nothing and plays no sound; the sound needs a real change and a non-null field_22787.
        int ns = Math.max(0, Math.min(spreads() - 1, s));
        if (ns != spread) {
            spread = ns;
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(
                        class_1109.method_4757(class_3417.field_17481, 1.0F, 0.9F));
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Left, A and Page Up go back, and Right, D and Page Down go forward, both reporting the
        // key as handled even at an end of the book; other keys go to the superclass.
        switch (event.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_KEY_A,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> {
                go(spread - 1);
                return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT, org.lwjgl.glfw.GLFW.GLFW_KEY_D,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> {
                go(spread + 1);
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts to virtual pixels as the frame does, but keeps the fraction, since Btn.hit
        // takes doubles.
        double vx = event.x() / uiScale, vy = event.y() / uiScale;
        if (event.button() == 0) {
            // Only button 0 is tested; buttons are checked in drawing order, tabs before arrows,
            // over a copy of the list, and the first hit wins.
            for (Btn b : List.copyOf(buttons)) {
                if (b.hit(vx, vy)) {
                    b.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Scrolling down (negative sy) turns forward and scrolling up turns back, one spread per
        // event whatever its size.
        if (sy != 0.0) {
            go(spread + (sy < 0 ? 1 : -1));
            return true;
        }
        return super.method_25401(mx, my, sx, sy);
    }

    /** The game keeps running while the book is open. */
    public boolean method_25421() {
        return false;
    }

    // ------------------------------------------------------------------
    //  helpers
    // ------------------------------------------------------------------

    private static String fmt(int v) {
        // Uses the default locale's grouping, so 12345 shows as 12,345 where the separator is a
        // comma.
        return String.format("%,d", v);
    }

    /** Centered text, shrink-to-fit within {@code maxW} pixels. */
    private void fitCentered(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color, float maxW) {
        // Width is measured at scale 1 and raised to at least 1 so an empty string cannot divide
        // by zero.
        int w = Math.max(1, field_22793.method_1727(s));
        // Shrinks below the requested scale only when needed: a 200-wide string with maxW 150 at
        // scale 1 draws at 0.75.
        float sc = Math.min(scale, maxW / w);
        g.pose().pushMatrix();
        // Shrunk text moves down by (scale - sc) * 3.5, here 0.875 pixels, keeping it near the
        // middle of the line the full-size text would take.
        g.pose().translate(cx, y + (scale - sc) * 3.5f);
        g.pose().scale(sc, sc);
        // Drawn at -w / 2 in scaled space, so its centre lands on cx whatever sc is.
        g.text(field_22793, s, -w / 2, 0, color, false);
        g.pose().popMatrix();
    }

    /** Left-aligned text, shrink-to-fit within {@code maxW} pixels. */
    private void fitLeft(GuiGraphicsExtractor g, String s, float x, float y, float scale, int color, float maxW) {
        // Same fitting as fitCentered, anchored at the left edge instead of the centre.
        int w = Math.max(1, field_22793.method_1727(s));
        float sc = Math.min(scale, maxW / w);
        g.pose().pushMatrix();
        g.pose().translate(x, y + (scale - sc) * 3.5f);
        g.pose().scale(sc, sc);
        g.text(field_22793, s, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Word-wraps {@code s} into {@code maxW} pixels; returns the y just below. */
    private int wrapped(GuiGraphicsExtractor g, String s, int x, int y, int maxW, float scale, int color) {
        // Lines are measured at scale 1, so the limit is widened to match: maxW 138 at 0.7 gives
        // 197.
        int lineW = (int) (maxW / scale);
        var line = new StringBuilder();
        int ly = y;
        for (String word : s.split(" ")) {
            String test = line.isEmpty() ? word : line + " " + word;
            // A word starts a new line only if the current line already has text, so a single word
            // longer than the limit still gets a line of its own and fitLeft shrinks it.
            if (field_22793.method_1727(test) > lineW && !line.isEmpty()) {
                fitLeft(g, line.toString(), x, ly, scale, color, maxW);
                // Line step is 10 pixels times the scale, rounded up: 7 at 0.7.
                ly += (int) Math.ceil(10 * scale);
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        // Draws the last line; an empty string draws nothing and returns y unchanged.
        if (!line.isEmpty()) {
            fitLeft(g, line.toString(), x, ly, scale, color, maxW);
            ly += (int) Math.ceil(10 * scale);
        }
        return ly;
    }
}
