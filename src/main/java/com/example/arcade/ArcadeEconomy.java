package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

/** The arcade's economy: tokens in, tickets out; every price, payout table and prize list. */
public final class ArcadeEconomy {

    private ArcadeEconomy() {
    }

    // ── Currency ──

    /** What the machines take. */
    public static class_1792 playItem() {
        return ModItems.ARCADE_TOKEN;
    }

    /** What the machines pay. */
    public static class_1792 prizeItem() {
        return ModItems.PRIZE_TICKET;
    }

    // ── Ticket tiers ──

    /** A payout step: a score of at least {@code minScore} pays {@code tickets}. */
    public record Tier(int minScore, int tickets) {
    }

    public static final List<Tier> SNAKE_TIERS = tiers(100, 1, 250, 3, 500, 6, 800, 12, 1200, 25);
    public static final List<Tier> BLOCK_DROP_TIERS = tiers(1000, 1, 3000, 3, 6000, 6, 10_000, 12, 20_000, 25);
    public static final List<Tier> REACTION_TIERS = tiers(200, 1, 400, 3, 550, 6, 650, 12, 750, 25);
    public static final List<Tier> WHACK_TIERS = tiers(300, 1, 600, 3, 900, 6, 1200, 12, 1600, 25);
    public static final List<Tier> DUCK_HUNT_TIERS = tiers(800, 1, 1500, 3, 2200, 6, 2800, 12, 3400, 25);
    public static final List<Tier> DEFUSE_TIERS = tiers(500, 1, 1000, 3, 1800, 6, 2400, 12, 3500, 25);
    public static final List<Tier> RUSH_TIERS = tiers(300, 1, 700, 3, 1100, 6, 1500, 12, 2200, 25);
    public static final List<Tier> PONG_TIERS = tiers(300, 1, 600, 3, 1100, 6, 1250, 12, 1400, 25);
    public static final List<Tier> GARDEN_TIERS = tiers(500, 1, 2000, 3, 5000, 6, 10_000, 12);
    /** Stacker scores are rows × 1000 plus a bonus, so these are whole rows. */
    public static final List<Tier> STACKER_TIERS = tiers(3000, 1, 5000, 3, 8000, 6, 10_000, 12, 15_000, 25);
    public static final List<Tier> FLAPPY_TIERS = tiers(5, 1, 10, 2, 25, 5, 50, 12, 100, 30);
    public static final List<Tier> SKEE_TIERS = tiers(100, 1, 200, 2, 350, 4, 500, 8, 650, 15, 800, 30);
    public static final List<Tier> PINBALL_TIERS = tiers(50_000, 1, 150_000, 3, 400_000, 8, 1_000_000, 20, 2_500_000, 40);
    private static final List<Tier> HOOP_TIERS = tiers(10, 1, 25, 3, 40, 6, 60, 12, 80, 25);
    private static final List<Tier> WHACK_SMASH_TIERS = tiers(100, 1, 250, 3, 500, 6, 800, 12, 1200, 25);
    private static final List<Tier> BOWL_TIERS = tiers(60, 1, 100, 3, 150, 6, 200, 12, 250, 25);

    /** Tiers from (minScore, tickets) pairs, ascending. */
    private static List<Tier> tiers(int... pairs) {
        List<Tier> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            list.add(new Tier(pairs[i], pairs[i + 1]));
        }
        return List.copyOf(list);
    }

    /** Tickets of the highest tier {@code score} reaches, 0 below the first. */
    private static int payout(List<Tier> tiers, int score) {
        int tickets = 0;
        for (Tier tier : tiers) {
            if (score >= tier.minScore()) {
                tickets = tier.tickets();
            }
        }
        return tickets;
    }

    private static boolean topTier(List<Tier> tiers, int score) {
        return score >= tiers.get(tiers.size() - 1).minScore();
    }

    public static int skeeTickets(int score) {
        return payout(SKEE_TIERS, score);
    }

    public static int pinballTickets(int score) {
        return payout(PINBALL_TIERS, score);
    }

    public static int hoopTickets(int score) {
        return payout(HOOP_TIERS, score);
    }

    public static boolean hoopJackpotTier(int score) {
        return topTier(HOOP_TIERS, score);
    }

    public static int whackSmashTickets(int score) {
        return payout(WHACK_SMASH_TIERS, score);
    }

    public static boolean whackSmashJackpotTier(int score) {
        return topTier(WHACK_SMASH_TIERS, score);
    }

    /** Bowling, score 0..300; a perfect game also claims the jackpot. */
    public static int bowlTickets(int score) {
        return payout(BOWL_TIERS, score);
    }

    /** Bonus tickets for the daily challenge on day {@code streak} of a streak: 5 more a day up to a week. */
    public static int dailyBonus(int streak) {
        return 5 + 5 * Math.min(6, Math.max(0, streak - 1));
    }

    // ── Dance Dash ──

    /** Grade letters, best first; {@code DanceRules.grade} reads this table too. */
    public static final String[] DDR_GRADES = {"S", "A", "B", "C", "D"};
    private static final int[] DDR_GRADE_TICKETS = {12, 8, 5, 3, 2};

    /** Tickets for a dance: by grade, half again per difficulty step, +50 % for a full combo; nothing if failed. */
    public static int ddrTickets(int difficultyOrdinal, int gradeIndex, boolean fullCombo, boolean failed) {
        if (failed || gradeIndex < 0) {
            return 0;
        }
        int base = DDR_GRADE_TICKETS[Math.min(gradeIndex, DDR_GRADE_TICKETS.length - 1)] * (2 + difficultyOrdinal) / 2;
        return fullCombo ? base * 3 / 2 : base;
    }

    /** The top grade on the hardest difficulty. */
    public static boolean ddrJackpotTier(int difficultyOrdinal, int gradeIndex, boolean failed) {
        return !failed && gradeIndex == 0 && difficultyOrdinal >= 2;
    }

    // ── Pig Rush ──

    /** Par race time per track in centiseconds, well under the riders' ~67 s and ~79 s; a win under it claims the jackpot. */
    private static final int[] RACE_PAR_CS = {6000, 7000};
    /** The Bacon Bolt time per {@code RaceSim.TRACKS} entry. */
    public static final int[] RACE_BACON_BOLT_CS = {6300, 7400};
    private static final int[] RACE_PLACE_TICKETS = {10, 5, 2, 1};
    /** Lap board scores are this minus the lap time, so faster laps rank higher. */
    private static final int RACE_LAP_BASE = 100_000;

    public static int raceParCs(int track) {
        return RACE_PAR_CS[Math.max(0, Math.min(RACE_PAR_CS.length - 1, track))];
    }

    public static int raceTickets(int place, boolean underPar) {
        int tickets = place >= 1 && place <= RACE_PLACE_TICKETS.length ? RACE_PLACE_TICKETS[place - 1] : 0;
        return underPar ? tickets + 10 : tickets;
    }

    /** Board score of a best lap: higher for faster laps, 0 without a lap. */
    public static int raceLapScore(int bestLapCs) {
        return bestLapCs <= 0 ? 0 : Math.max(0, RACE_LAP_BASE - bestLapCs);
    }

    /** The lap time a {@link #raceLapScore} stands for. */
    public static String formatRaceScore(int score) {
        return score <= 0 ? "-" : formatRaceTime(RACE_LAP_BASE - score);
    }

    /** Centiseconds as m:ss.cc. */
    public static String formatRaceTime(long cs) {
        long t = Math.max(0L, cs);
        return String.format("%d:%02d.%02d", t / 6000, t / 100 % 60, t % 100);
    }

    public static boolean isRaceBoard(String id) {
        return "pig_rush".equals(id) || "pig_rush_lava".equals(id);
    }

    // ── Air Hockey ──

    /** CPU opponents, easiest first (reaction ticks, aim error, mallet speed per tick); index 2 on is hard. */
    public static final AirHockeySim.AiParams[] AIRHOCKEY_AI = {
            new AirHockeySim.AiParams(10, 0.30, 0.10),
            new AirHockeySim.AiParams(6, 0.15, 0.16),
            new AirHockeySim.AiParams(4, 0.07, 0.24),
            new AirHockeySim.AiParams(2, 0.03, 0.32)};
    /** Table physics: puck speed cap 0.5 blocks a tick, 0.5 % friction a tick, rails keep 90 %. */
    public static final AirHockeySim.Physics AIRHOCKEY_PHYSICS = new AirHockeySim.Physics(0.5, 0.995, 0.9);
    private static final int[] AIRHOCKEY_CPU_TICKETS = {3, 6, 10, 15};

    /** Tickets for the winner: by CPU difficulty (6 against a player), plus the 10 a shutout announces. */
    public static int airHockeyTickets(boolean vsCpu, int difficulty, boolean shutout) {
        int tickets = vsCpu
                ? AIRHOCKEY_CPU_TICKETS[Math.max(0, Math.min(AIRHOCKEY_CPU_TICKETS.length - 1, difficulty))] : 6;
        return shutout ? tickets + 10 : tickets;
    }

    // ── Garden Defense ──

    /** Coins per card of the garden shop, by card id. */
    public static final int[] GARDEN_CARD_PRICE = {20, 40, 60, 80, 100, 120, 150, 200, 250};
    /** Tickets for winning each of the 10 levels; the last one also claims the jackpot. */
    public static final int[] GARDEN_WIN_TICKETS = {3, 4, 5, 6, 8, 10, 12, 15, 20, 40};
    private static final int GARDEN_MAX_SLOTS = 8;

    /** Tokens to play a level: 1, one more every 4 levels. */
    public static int gardenCost(int level) {
        return 1 + Math.max(0, level) / 4;
    }

    /** The level's win payout, or a ticket per wave cleared on a loss. */
    public static int gardenTickets(int level, boolean won, int wavesCleared) {
        return won ? GARDEN_WIN_TICKETS[Math.max(0, Math.min(GARDEN_WIN_TICKETS.length - 1, level))] : Math.max(0, wavesCleared);
    }

    /** Coins for one more loadout slot (150, doubling), or -1 once all 8 are owned. */
    public static int gardenSlotPrice(int slotsOwned) {
        return slotsOwned >= GARDEN_MAX_SLOTS ? -1 : 150 << Math.max(0, slotsOwned - 5);
    }

    // ── Prize wheel ──

    /** What a wheel segment pays. */
    public enum WheelKind {
        TICKETS, TOKENS, PLUSH, SKIN, DIAMOND, JACKPOT, SPIN_AGAIN, BANKRUPT
    }

    /** A wheel segment; {@code amount} is multiplied by the tier, {@code id} groups equal segments in the legend. */
    public record WheelSegment(String id, WheelKind kind, int amount, String nameKey, int color) {
    }

    /** Tickets per spin for bronze, silver and gold. */
    public static final int[] WHEEL_COSTS = {10, 30, 100};
    public static final int[] WHEEL_TIER_MULT = {1, 3, 10};
    /** Chance per tier that a winning spin adds a Gamba crate. */
    public static final double[] GAMBA_WHEEL_BONUS_CHANCE = {0.02, 0.05, 0.12};

    // ── Gamba crates (WOODEN, COPPER, ENDER) ──

    public static final int[] GAMBA_JACKPOT_WEIGHTS = {50, 35, 15};
    public static final int[] GAMBA_TOP_TIER_WEIGHTS = {70, 25, 5};

    // ── Plinko ──

    /** Balls per drop (1 token each): keys 1, 2 and 3. */
    public static final int[] PLINKO_DROPS = {1, 5, 10};
    /** Multiplier per cup of {@link PlinkoSim#EDGES}; the 100× cup is the jackpot. */
    public static final int[] PLINKO_MULTIPLIERS = {0, 20, 2, 0, 1, 5, 100, 5, 1, 0, 2, 20, 0};

    /** Tickets for a ball in {@code slot}: 2 × the multiplier, doubled for a golden ball. */
    public static int plinkoTickets(int slot, boolean golden) {
        if (slot < 0 || slot >= PLINKO_MULTIPLIERS.length) {
            return 0;
        }
        return 2 * PLINKO_MULTIPLIERS[slot] * (golden ? 2 : 1);
    }

    // ── Misc ──

    /** Photo booth frame styles, in {@code PhotoFrames} order. */
    public static final String[] PHOTO_STYLES = {"neon", "film", "creeper"};
    /** Leaderboard rows shown (0 = as many as fit). */
    public static final int[] LEADERBOARD_ROW_OPTIONS = {0, 3, 5, 10, 20};
    /** Seconds per board on a cycling leaderboard wall. */
    public static final int[] LEADERBOARD_CYCLE_OPTIONS = {3, 5, 8, 12, 20};

    // ── Plushies ──

    /** The registry path of a plush block, e.g. {@code creeper_plush}. */
    public static String plushId(class_2248 block) {
        return class_7923.field_41175.method_10221(block).method_12832();
    }

    /** Shelf price of a plush: common ones up to 79 tickets, rare ones from 90. */
    public static int plushPrice(String id) {
        return switch (id) {
            case "golden_capybara_plush" -> 250;
            case "warden_plush" -> 150;
            case "trash_plush" -> 120;
            case "axolotl_plush", "allay_plush", "sniffer_plush", "yuzu_capybara_plush", "raccoon_plush" -> 75;
            default -> 50;
        };
    }

    // ── Prize counter ──

    /** A prize counter item; {@code stock} -1 is unlimited. */
    public record Prize(String id, int price, Supplier<List<class_1799>> rewards, String category, int stock,
                        boolean custom) {
        public boolean soldOut() {
            return stock == 0;
        }

        public class_1799 icon() {
            List<class_1799> stacks = rewards.get();
            return stacks.isEmpty() ? class_1799.field_8037 : stacks.get(0);
        }

        public class_2561 displayName() {
            return icon().method_7964();
        }
    }

    private static List<Prize> shelf;

    /** The built-in shelf, in display order; Gamba crates only when Gamba is installed. */
    public static List<Prize> prizes() {
        if (shelf == null) {
            List<Prize> list = new ArrayList<>();
            for (class_2248 plush : ModBlocks.PLUSHIES) {
                String id = plushId(plush);
                list.add(prize(id, plushPrice(id), plush.method_8389(), "plush"));
            }
            list.add(prize("skin_classic", 100, ModItems.SKIN_CLASSIC, "skins"));
            list.add(prize("skin_neon", 200, ModItems.SKIN_NEON, "skins"));
            list.add(prize("skin_creeper", 250, ModItems.SKIN_CREEPER, "skins"));
            list.add(prize("skin_ruby", 500, ModItems.SKIN_RUBY, "skins"));
            list.add(prize("skin_gold", 1000, ModItems.SKIN_GOLD, "skins"));
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                ArcadeDiscs.Disc disc = ArcadeDiscs.DISCS.get(i);
                list.add(prize("arcade_disc_" + disc.id(), disc.price(), ArcadeDiscs.item(i), "discs"));
            }
            list.add(prize("stats_book", 25, ModItems.STATS_BOOK, "goodies"));
            list.add(prize("sound_tuner", 60, ModItems.SOUND_TUNER, "goodies"));
            list.add(prize("diamond", 60, class_1802.field_8477, "goodies"));
            list.add(prize("mini_jukebox", 300, ModBlocks.MINI_JUKEBOX.method_8389(), "goodies"));
            list.add(prize("golden_cabinet", 2500, ModBlocks.GOLDEN_CABINET.method_8389(), "goodies"));
            int[] crate = {150, 400, 1200};
            for (GambaCompat.Crate c : GambaCompat.Crate.values()) {
                if (c.available()) {
                    list.add(new Prize(c.prizeId(), crate[c.ordinal()], () -> List.of(c.stack(1)), "gamba", -1, false));
                }
            }
            shelf = List.copyOf(list);
        }
        return shelf;
    }

    private static Prize prize(String id, int price, class_1792 item, String category) {
        return new Prize(id, price, () -> List.of(new class_1799(item)), category, -1, false);
    }

    // ── Claw machine ──

    /** A claw prize; {@code grip} (0.3..1) is how well the claw holds it. */
    public record ClawPrize(String id, String nameKey, Supplier<List<class_1799>> rewards, class_1799 icon,
                            float grip, boolean rare) {
    }

    private static List<ClawPrize> claw;

    /**
     * Everything a claw machine can hold. Machines store indices into this list, so it only ever grows at the
     * end; Gamba crates stay listed (and are never rolled) when Gamba is missing.
     */
    public static List<ClawPrize> clawPrizes() {
        if (claw == null) {
            List<ClawPrize> list = new ArrayList<>();
            for (class_2248 plush : ModBlocks.PLUSHIES) {
                String id = plushId(plush);
                boolean rare = plushPrice(id) >= 90;
                list.add(clawPrize(id, new class_1799(plush.method_8389()), rare ? 0.5F : 0.8F, rare));
            }
            list.add(clawPrize("tokens_3", new class_1799(playItem(), 3), 0.9F, false));
            list.add(clawPrize("tickets_25", new class_1799(prizeItem(), 25), 1.0F, false));
            list.add(clawPrize("diamond", new class_1799(class_1802.field_8477), 0.45F, false));
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                list.add(clawPrize("arcade_disc_" + ArcadeDiscs.DISCS.get(i).id(), new class_1799(ArcadeDiscs.item(i)), 0.6F, true));
            }
            float[] grip = {0.45F, 0.4F, 0.3F};
            for (GambaCompat.Crate c : GambaCompat.Crate.values()) {
                list.add(clawPrize(c.prizeId(), c.stack(1), grip[c.ordinal()], c != GambaCompat.Crate.WOODEN));
            }
            claw = List.copyOf(list);
        }
        return claw;
    }

    private static ClawPrize clawPrize(String id, class_1799 stack, float grip, boolean rare) {
        return new ClawPrize(id, "minigamesarcade.claw.prize." + id, () -> List.of(stack.method_7972()), stack, grip, rare);
    }

    /** Index of a weighted random claw prize: common ones 8, slippery ones 3, rare ones 1, missing crates 0. */
    public static int rollClawPrize(Random random) {
        List<ClawPrize> prizes = clawPrizes();
        int[] weights = new int[prizes.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            ClawPrize p = prizes.get(i);
            weights[i] = p.icon().method_7960() ? 0 : p.rare() ? 1 : p.grip() < 0.5F ? 3 : 8;
            total += weights[i];
        }
        int r = random.nextInt(total);
        int i = 0;
        while (r >= weights[i]) {
            r -= weights[i++];
        }
        return i;
    }
}
