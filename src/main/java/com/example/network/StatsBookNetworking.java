/*
 * Builds a per-player arcade stats snapshot on the server and sends it to that player as one
 * payload. build reads the player's own stats, daily streak data, garden progress and score data
 * into an overview array and a list of rows. It also collects a 64-bit plush bitmask from the
 * plush collector advancement and a sorted list of the mod's displayable advancements. The codec
 * writes these in a fixed order that the reader mirrors field by field. register must run before
 * open sends, so the payload type has a codec.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.GardenProgressSavedData;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_167;
import net.minecraft.class_178;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_8779;
import net.minecraft.class_8824;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Arcade Stats Book: the server gathers the player's arcade overview and per-game numbers (best,
 * global rank, personal records) and sends one payload that the client lays out as a book.
 */
public final class StatsBookNetworking {
    private StatsBookNetworking() {
    }

    /**
     * Every identifier here uses the "minigamesarcade" namespace, which build also uses to filter
     * advancements.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    // Overview slots (O_COUNT ints).
    public static final int O_TOKENS = 0, O_TICKETS = 1, O_LIFETIME_TICKETS = 2, O_GAMES = 3,
            O_JACKPOTS = 4, O_STREAK = 5, O_TOKENS_SPENT = 6, O_PRIZES = 7, O_CLAW = 8,
            O_DUELS = 9, O_PHOTOS = 10, O_GAMBA_ACTIVE = 11, O_GAMBA_CASES = 12,
            O_DAILY_DONE = 13, O_COUNT = 14;

    // Row kinds: tell the client how to read a row's best and extra values.
    public static final int K_SCORE = 0, K_LAP = 1, K_WINS = 2, K_GARDEN = 3, K_DANCE = 4, K_BOWLING = 5;

    /**
     * rank and the three extras use -1 to mean absent; each game kind decides what the extras
     * hold.
     */
    public record Row(String board, String titleKey, int kind, int best, int rank,
                      int extra1, int extra2, int extra3) {
        /**
         * Shifting rank and extras up by one makes -1 travel as 0, so no negative value is
         * written; read subtracts one again. For example, a top-ranked rank of 0 is written as 1.
         */
        static void write(class_9129 buf, Row r) {
            buf.method_10788(r.board, 64);
            buf.method_10788(r.titleKey, 128);
            buf.method_10804(r.kind);
            buf.method_10804(r.best);
            buf.method_10804(r.rank + 1);     // -1 unranked -> 0
            buf.method_10804(r.extra1 + 1);   // -1 unknown/absent -> 0
            buf.method_10804(r.extra2 + 1);
            buf.method_10804(r.extra3 + 1);
        }

        /**
         * Reads in the same order and with the same string limits (64 and 128) as write. Any
         * change to one side must be made on the other too.
         */
        static Row read(class_9129 buf) {
            return new Row(buf.method_10800(64), buf.method_10800(128), buf.method_10816(),
                    buf.method_10816(), buf.method_10816() - 1, buf.method_10816() - 1,
                    buf.method_10816() - 1, buf.method_10816() - 1);
        }
    }

    /**
     * The kind column is a numeric string that build parses with Integer.parseInt, so it must be a
     * valid integer matching one of the K_ constants.
     */
    private static final String[][] MACHINES = {
            // board, i18n, kind (0 score, 1 lap, 2 wins, 4 dance)
            {"skee_ball", "minigamesarcade.stats.game.skee_ball", "0"},
            {"hoop_shot", "minigamesarcade.game.hoop_shot", "0"},
            {"pinball", "minigamesarcade.stats.game.pinball", "0"},
            {"plinko", "minigamesarcade.stats.game.plinko", "0"},
            {"dance_dash", "minigamesarcade.game.dance_dash", "4"},
            {"silverfish_smash", "minigamesarcade.game.silverfish_smash", "0"},
            {"air_hockey", "minigamesarcade.game.air_hockey", "2"},
            {"pig_rush", "minigamesarcade.stats.game.pig_rush", "1"},
            {"pig_rush_lava", "minigamesarcade.stats.game.pig_rush_lava", "1"},
    };

    /**
     * Rows shown in the book after the games and machines; only board, titleKey and kind are used.
     */
    public static final List<Row> EXTRA_ROWS = new ArrayList<>();

    /**
     * Carries the overview slots, one Row per board, the plush bitmask and the advancement list.
     */
    public record BookPayload(int[] overview, List<Row> rows, long plushMask,
                              List<Adv> advancements) implements class_8710 {
        public static final class_8710.class_9154<BookPayload> TYPE = new class_8710.class_9154(id("stats_book"));
        public static final class_9139<class_9129, BookPayload> CODEC = class_9139.method_56437((buf, p) -> {
                    buf.method_10804(p.overview.length);
                    // Negative overview values are clamped to zero before writing.
                    for (int v : p.overview) buf.method_10804(Math.max(0, v));
                    buf.method_10804(p.rows.size());
                    for (Row r : p.rows) Row.write(buf, r);
                    buf.method_52974(p.plushMask);
                    buf.method_10804(p.advancements.size());
                    for (Adv a : p.advancements) {
                        class_8824.field_49666.encode(buf, a.title);
                        class_8824.field_49666.encode(buf, a.description);
                        buf.method_52997(a.frame);
                        buf.method_52964(a.done);
                        buf.method_52964(a.hidden);
                    }
                }, buf -> {
                    // The reader accepts at most 64 overview values but always allocates at least
                    // O_COUNT slots. For example, if 10 values arrive, slots 10 to 13 stay 0, so
                    // the client can index any O_ constant.
                    int n = Math.min(64, buf.method_10816());
                    int[] overview = new int[Math.max(O_COUNT, n)];
                    for (int i = 0; i < n; i++) overview[i] = buf.method_10816();
                    // Rows and advancements are each capped at 256 on read; build stops adding
                    // advancements at the same limit.
                    int rn = Math.min(256, buf.method_10816());
                    List<Row> rows = new ArrayList<>(rn);
                    for (int i = 0; i < rn; i++) rows.add(Row.read(buf));
                    long mask = buf.readLong();
                    int an = Math.min(256, buf.method_10816());
                    List<Adv> advs = new ArrayList<>(an);
                    for (int i = 0; i < an; i++) {
                        class_2561 title = class_8824.field_49666.decode(buf);
                        class_2561 desc = class_8824.field_49666.decode(buf);
                        advs.add(new Adv(title, desc, buf.readByte(), buf.readBoolean(), buf.readBoolean()));
                    }
                    return new BookPayload(overview, rows, mask, advs);
                }
        );

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** One advancement in the tab: title, description, frame (0 task, 1 goal, 2 challenge), done, hidden. */
    public record Adv(class_2561 title, class_2561 description, int frame, boolean done, boolean hidden) {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(BookPayload.TYPE, BookPayload.CODEC);
    }

    public static void open(class_3222 player) {
        ServerPlayNetworking.send(player, build(player));
    }

    /**
     * The player's name string is the key for both personal bests and global score entries.
     */
    public static BookPayload build(class_3222 player) {
        MinecraftServer server = player.method_37908().method_8503();
        String name = player.method_5477().getString();
        int[] overview = new int[O_COUNT];
        overview[O_TOKENS] = ArcadeNetworking.countItems(player, ArcadeEconomy.playItem());
        overview[O_TICKETS] = ArcadeNetworking.ticketBalance(player);
        overview[O_LIFETIME_TICKETS] = ArcadeProgress.stat(player, ArcadeProgress.TICKETS_WON);
        overview[O_GAMES] = ArcadeProgress.stat(player, ArcadeProgress.GAMES_PLAYED);
        overview[O_JACKPOTS] = ArcadeProgress.stat(player, ArcadeProgress.JACKPOTS_WON);
        ArcadeDailySavedData daily = ArcadeDailySavedData.get(server);
        overview[O_STREAK] = daily.currentStreak(player.method_5667());
        // Stored as 1 or 0 so the flag fits in the int overview array.
        overview[O_DAILY_DONE] = daily.status(server, player.method_5667()).done() ? 1 : 0;
        overview[O_TOKENS_SPENT] = ArcadeProgress.stat(player, ArcadeProgress.TOKENS_SPENT);
        overview[O_PRIZES] = ArcadeProgress.stat(player, ArcadeProgress.PRIZES_BOUGHT);
        overview[O_CLAW] = ArcadeProgress.stat(player, ArcadeProgress.CLAW_PRIZES);
        overview[O_DUELS] = ArcadeProgress.stat(player, ArcadeProgress.DUELS_WON);
        overview[O_PHOTOS] = ArcadeProgress.stat(player, ArcadeProgress.PHOTOS_TAKEN);
        // The Gamba slots are filled even when the compat is inactive; the active flag lets the
        // client decide whether to use them.
        overview[O_GAMBA_ACTIVE] = GambaCompat.active() ? 1 : 0;
        overview[O_GAMBA_CASES] = ArcadeProgress.stat(player, ArcadeProgress.GAMBA_CASES);

        ArcadeGlobalScoresSavedData global = ArcadeGlobalScoresSavedData.get(server);
        ArcadePlayerBestsSavedData bests = ArcadePlayerBestsSavedData.get(server);
        List<Row> rows = new ArrayList<>();
        for (ArcadeGame game : ArcadeGame.values()) {
            // Garden rows put the next playable level in extra1, capped at GardenSim.LEVEL_COUNT,
            // and the number of beaten levels in extra2. For example, unlocked 2 gives level 3
            // unless the cap is lower, and beaten 0b1011 gives a count of 3.
            if (game == ArcadeGame.GARDEN_DEFENSE) {
                GardenProgressSavedData.Progress gp = GardenProgressSavedData.get(server).of(player.method_5667());
                rows.add(row(global, bests, name, game.id(), game.titleKey(), K_GARDEN,
                        Math.min(GardenSim.LEVEL_COUNT, gp.unlocked + 1), Integer.bitCount(gp.beaten), -1));
            } else {
                rows.add(row(global, bests, name, game.id(), game.titleKey(), K_SCORE, -1, -1, -1));
            }
        }
        for (String[] m : MACHINES) {
            int kind = Integer.parseInt(m[2]);
            if (kind == K_DANCE) {
                int[] g = new int[3];
                for (int d = 0; d < 3; d++) {
                    // Each of the three grades has its own board key, "dance_dash.grade.0" to
                    // ".2". A stored 92 becomes 8, while a stored value of 0 or less becomes -1
                    // (absent).
                    int v = bests.best(name, "dance_dash.grade." + d);
                    g[d] = v > 0 ? 100 - v : -1; // stored as 100 minus the value
                }
                rows.add(row(global, bests, name, m[0], m[1], kind, g[0], g[1], g[2]));
            } else {
                rows.add(row(global, bests, name, m[0], m[1], kind, -1, -1, -1));
            }
        }
        // Only board, titleKey and kind are taken from each registered row; best, rank and extras
        // are recomputed for this player.
        for (Row extra : EXTRA_ROWS) {
            // bowling also reports its best strike count in extra1.
            rows.add(row(global, bests, name, extra.board(), extra.titleKey(), extra.kind(),
                    extra.kind() == K_BOWLING ? bests.best(name, extra.board() + ".strikes") : -1,
                    -1, -1));
        }

        // Bit i is set when plush i's criterion is met, so only the first 64 plushies fit in the
        // long.
        long mask = 0L;
        class_8779 collector = server.method_3851().method_12896(
                id("plush_collector"));
        // If the collector advancement is not loaded, the mask stays 0 and every plush shows as
        // not collected.
        if (collector != null) {
            class_167 progress = player.method_14236().method_12882(collector);
            List<class_2248> plushies = ModBlocks.PLUSHIES;
            for (int i = 0; i < plushies.size() && i < 64; i++) {
                // The criterion name is the registry path of the plush block, so each criterion
                // must be named after its block.
                String crit = class_7923.field_41175.method_10221(plushies.get(i)).method_12832();
                class_178 c = progress.method_737(crit);
                // A plush with no matching criterion leaves its bit clear.
                if (c != null && c.method_784()) mask |= 1L << i;
            }
        }

        // This mod's advancements that have a display: roots first, then by frame (task, goal,
        // challenge), then by path.
        List<class_8779> ours = new ArrayList<>();
        // Keeps only advancements in this mod's namespace that have a display, so the get() calls
        // below cannot fail.
        for (class_8779 h : server.method_3851().method_12893()) {
            if (h.comp_1919().method_12836().equals("minigamesarcade")
                    && h.comp_1920().comp_1913().isPresent()) {
                ours.add(h);
            }
        }
        // Entries whose comp_1912 is empty sort first. Ties are broken by the frame number from
        // frame, then by identifier path, which keeps the order stable across calls.
        ours.sort(java.util.Comparator
                .comparingInt((class_8779 h) -> h.comp_1920().comp_1912().isEmpty() ? 0 : 1)
                .thenComparingInt((class_8779 h) -> frame(h.comp_1920().comp_1913().get()))
                .thenComparing(h -> h.comp_1919().method_12832()));
        List<Adv> advs = new ArrayList<>();
        for (class_8779 h : ours) {
            // Stops at 256 so the client reader, which caps at 256, reads every entry sent.
            if (advs.size() >= 256) break;
            class_185 display = h.comp_1920().comp_1913().get();
            // done comes from the player's own advancement progress, not from global state.
            boolean done = player.method_14236().method_12882(h).method_740();
            advs.add(new Adv(display.method_811(), display.method_817(),
                    frame(display), done, display.method_824()));
        }
        return new BookPayload(overview, rows, mask, advs);
    }

    /**
     * Maps the display's frame type to the int sent in Adv: field_1250 becomes 2, field_1249
     * becomes 1, and any other type becomes 0.
     */
    private static int frame(class_185 display) {
        class_189 type = display.method_815();
        return type == class_189.field_1250 ? 2 : type == class_189.field_1249 ? 1 : 0;
    }

    /**
     * best starts from the player's stored personal best. rank is the index of the first global
     * top entry whose name matches. That entry's score raises best if it is higher. For example, a
     * personal best of 120 and a matching entry at index 2 with 150 give rank 2 and best 150. A
     * player not in the list gets rank -1, sent as 0.
     */
    private static Row row(ArcadeGlobalScoresSavedData global, ArcadePlayerBestsSavedData bests,
                           String name, String board, String titleKey, int kind,
                           int e1, int e2, int e3) {
        List<ScoreEntry> top = global.top(board);
        int rank = -1;
        int best = bests.best(name, board);
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).name().equals(name)) {
                rank = i;
                best = Math.max(best, top.get(i).score());
                break;
            }
        }
        return new Row(board, titleKey, kind, best, rank, e1, e2, e3);
    }
}
