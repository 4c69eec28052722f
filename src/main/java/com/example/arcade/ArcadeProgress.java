/*
 * Records arcade lifetime stats and grants arcade advancement criteria in response to events from
 * the minigames, shop, duels and other machines. Event hooks grant criteria through award, which
 * looks the advancement up by id in the minigamesarcade namespace and grants one named criterion.
 * Many hooks also add to a custom stat, whose ids are shared static identifiers that register must
 * enter. Thresholds are checked against values read back through stat right after they are added
 * to. Hooks that hand out tickets end with checkTickets, which reads the ticket balance kept on
 * the networking side.
 */
package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3446;
import net.minecraft.class_3468;
import net.minecraft.class_7923;
import net.minecraft.class_8779;

/**
 * Central place for arcade stats and advancement grants. Advancement
 * criteria are granted manually by the hooks below, so Minecraft's
 * advancement screen and toasts drive the achievement UX.
 */
public final class ArcadeProgress {
    private ArcadeProgress() {}

    /**
     * Builds every stat and advancement identifier under the minigamesarcade namespace, so
     * award(player, "jackpot", ...) looks up minigamesarcade:jackpot.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    // Lifetime stats (persist in the player's stats file).
    public static final class_2960 GAMES_PLAYED = id("games_played");
    /**
     * Like every stat id here, this one must also appear in the array inside register to be
     * registered by it.
     */
    public static final class_2960 TOKENS_SPENT = id("tokens_spent");
    public static final class_2960 TICKETS_WON = id("tickets_won");
    public static final class_2960 JACKPOTS_WON = id("jackpots_won");

    public static final class_2960 PRIZES_BOUGHT = id("prizes_bought");
    public static final class_2960 DUELS_WON = id("duels_won");
    public static final class_2960 CLAW_PRIZES = id("claw_prizes");
    public static final class_2960 SKEE_BALL_GAMES = id("skee_ball_games");
    public static final class_2960 DAILY_CHALLENGES = id("daily_challenges");
    public static final class_2960 WHEEL_SPINS = id("wheel_spins");
    /**
     * Sum of tickets paid into wheel spins, compared against the 2000 threshold for big_spender.
     */
    public static final class_2960 WHEEL_TICKETS = id("wheel_tickets_spent");
    public static final class_2960 PHOTOS_TAKEN = id("photos_taken");
    public static final class_2960 HOOP_GAMES = id("hoop_shot_games");
    public static final class_2960 DANCE_SONGS = id("dance_dash_songs");
    public static final class_2960 AIRHOCKEY_MATCHES = id("air_hockey_matches");
    public static final class_2960 AIRHOCKEY_WINS = id("air_hockey_wins");
    public static final class_2960 WHACK_SMASH_GAMES = id("silverfish_smash_games");
    /**
     * Lifetime silverfish count, summed from each game's smashed value.
     */
    public static final class_2960 SILVERFISH_SMASHED = id("silverfish_smashed");
    public static final class_2960 RACES = id("pig_rush_races");
    public static final class_2960 RACE_WINS = id("pig_rush_wins");
    public static final class_2960 GAMBA_CASES = id("gamba_cases_won");
    public static final class_2960 BOWLING_GAMES = id("bowling_games");
    public static final class_2960 BOWLING_STRIKES = id("bowling_strikes");
    public static final class_2960 ARCADES_FOUND = id("village_arcades_found");

    /** Registers the custom stat ids so they serialize. */
    public static void register() {
        // Each id is added to a registry with itself as both key and value, then given a stat
        // entry with a formatter; a new stat constant has to be added to this array as well.
        for (class_2960 stat : new class_2960[] {
                GAMES_PLAYED, TOKENS_SPENT, TICKETS_WON, JACKPOTS_WON,
                PRIZES_BOUGHT, DUELS_WON, CLAW_PRIZES, SKEE_BALL_GAMES,
                DAILY_CHALLENGES, WHEEL_SPINS, WHEEL_TICKETS, PHOTOS_TAKEN,
                HOOP_GAMES, DANCE_SONGS, AIRHOCKEY_MATCHES, AIRHOCKEY_WINS, WHACK_SMASH_GAMES, SILVERFISH_SMASHED,
                RACES, RACE_WINS, GAMBA_CASES, BOWLING_GAMES, BOWLING_STRIKES, ARCADES_FOUND}) {
            class_2378.method_10230(class_7923.field_41183, stat, stat);
            class_3468.field_15419.method_14955(stat, class_3446.field_16975);
        }
    }

    /** Grant an arcade advancement criterion to the player (no-op if absent). */
    public static void award(class_3222 player, String advancement, String criterion) {
        // The lookup goes from the player's world to its server and on to the server's advancement
        // loader; an id with no matching advancement in the data yields null, so a misspelled id
        // grants nothing and raises no error.
        class_8779 holder = player.method_37908().method_8503().method_3851().method_12896(id(advancement));
        if (holder != null) {
            player.method_14236().method_12878(holder, criterion);
        }
    }

    /** A player placed a decor block. Grants the family as a criterion of the
     *  {@code decor_tracker} advancement and awards {@code decorator} once ten
     *  families are recorded. */
    public static void onDecorPlaced(class_3222 player, String family) {
        // Without the tracker advancement, neither the family criterion nor the decorator check
        // happens.
        class_8779 tracker = player.method_37908().method_8503().method_3851().method_12896(id("decor_tracker"));
        if (tracker == null) return;
        // The family string itself is the criterion name, so each family must be defined as a
        // criterion of decor_tracker; placing the same family again names the same criterion.
        player.method_14236().method_12878(tracker, family);
        int granted = 0;
        // Counts the criteria that the player's progress reports as obtained. With nine families
        // already recorded, a tenth distinct one makes granted 10 and awards decorator.
        for (String crit : player.method_14236().method_12882(tracker).method_734()) {
            granted++;
        }
        if (granted >= 10) {
            award(player, "decorator", "placed");
        }
    }

    public static int stat(class_3222 player, class_2960 stat) {
        // Reads the player's current total through the stat's entry; the threshold checks call
        // this only after adding to the stat, so the value already includes the current event.
        return player.method_14248().method_15025(class_3468.field_15419.method_14956(stat));
    }

    // ---- Minigames.

    public static void onRunPaid(class_3222 player, ArcadeGame game, boolean free) {
        // Every run counts as a game played and grants root and insert_coin, whether free or paid;
        // only paid runs add the game's token cost.
        player.method_7281(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        if (!free) {
            player.method_7339(TOKENS_SPENT, game.cost());
            // TOKENS_SPENT is a lifetime total, so high_roller fires on the run that lifts it to
            // 100 or more, e.g. 98 already spent plus a cost of 3 gives 101.
            if (stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    /** A run ended: records won tickets and grants score-based achievements. */
    public static void onRunFinished(class_3222 player, class_2338 pos, ArcadeGame game, int score, int rank, int payout, int jackpot, boolean free) {
        // Payout and jackpot go into one TICKETS_WON addition, e.g. payout 40 and jackpot 100 add
        // 140; a sum of zero or less adds nothing.
        int tickets = payout + jackpot;
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        if (jackpot > 0) {
            player.method_7281(JACKPOTS_WON);
            award(player, "jackpot", "won");
        }
        // Any non-negative rank counts as a placement. Because the game id is the criterion,
        // arcade_legend gathers one criterion per game.
        if (rank >= 0) {
            award(player, "arcade_legend", game.id());
        }
        // Games without a case here get no score-based award, and every threshold compares only
        // this run's score.
        switch (game) {
            case SNAKE -> { if (score >= 500) { award(player, "snake_charmer", "score"); } }
            case BLOCK_DROP -> { if (score >= 10000) { award(player, "stack_attack", "score"); } }
            case REACTION_RUSH -> { if (score >= 750) { award(player, "lightning_reflexes", "score"); } }
            case MOB_WHACK -> { if (score >= 1000) { award(player, "whack_master", "score"); } }
            case DUCK_HUNT -> { if (score >= 2600) { award(player, "sharpshooter", "score"); } }
            case CREEPER_DEFUSE -> { if (score >= 2400) { award(player, "defused", "score"); } }
            case MINECART_RUSH -> { if (score >= 1500) { award(player, "rail_rider", "score"); } }
            case PEARL_PONG -> { if (score >= 1350) { award(player, "pearl_perfect", "score"); } }
            case GARDEN_DEFENSE -> { award(player, "garden_defense", "played"); }
            // The three thresholds are independent, so a score of 60 grants insomniac and
            // night_owl in the same call.
            case FLAPPY_PHANTOM -> {
                if (score >= 10) { award(player, "insomniac", "score"); }
                if (score >= 50) { award(player, "night_owl", "score"); }
                if (score >= 100) { award(player, "phantom_menace", "score"); }
            }
        }
        checkTickets(player);
    }

    public static void checkTickets(class_3222 player) {
        // Uses the live ticket balance, not the lifetime TICKETS_WON stat, so the player must hold
        // 500 at once; nothing here revokes the grant if they spend later.
        if (ArcadeNetworking.ticketBalance(player) >= 500) {
            award(player, "ticket_hoarder", "hoard");
        }
    }

    public static void onTokensBought(class_3222 player, int tokens) {
        // Any purchase grants change_please; the token count plays no part.
        award(player, "change_please", "changed");
    }

    // ---- Ticket shop.

    public static void onPrizeBought(class_3222 player, ArcadeEconomy.Prize prize) {
        // Every purchase counts toward PRIZES_BOUGHT, whatever the prize.
        player.method_7281(PRIZES_BOUGHT);
        award(player, "prize_winner", "bought");
    }

    public static void onRepaint(class_3222 player) {
        award(player, "fresh_paint", "painted");
    }

    /**
     * Shared start hook for fixed-price machines: it counts the game and grants root and
     * insert_coin even when the play is free, and adds tokens to TOKENS_SPENT only for paid plays
     * with a positive amount.
     */
    private static void onPaidPlay(class_3222 player, int tokens, boolean free) {
        player.method_7281(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        if (!free && tokens > 0) {
            player.method_7339(TOKENS_SPENT, tokens);
            // For example, a player at 98 who starts a 2-token claw play reaches 100 and earns
            // high_roller on that play.
            if (stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    // ---- Duels.

    public static void onDuelStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onDuelWon(class_3222 player, int pot, boolean tokens) {
        player.method_7281(DUELS_WON);
        // The pot counts as won tickets only when the duel was not played for tokens.
        if (!tokens && pot > 0) {
            player.method_7339(TICKETS_WON, pot);
        }
        award(player, "rivalry", "won");
        checkTickets(player);
    }

    // ---- Claw machine.

    public static void onClawPlayed(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onClawWon(class_3222 player, ArcadeEconomy.ClawPrize prize) {
        player.method_7281(CLAW_PRIZES);
        award(player, "claw_champion", "grabbed");
        // A rare prize grants claw_legend in addition to claw_champion.
        if (prize.rare()) {
            award(player, "claw_legend", "rare");
        }
        // Optional Gamba compat hook.
        if (GambaCompat.isGambaPrize(prize.id())) {
            GambaCompat.onWon(player);
        }
    }

    // ---- Ticket printer.

    public static void onVoucherPrinted(class_3222 player, int amount) {
        // The printed amount is not used; printing any voucher grants paper_trail.
        award(player, "paper_trail", "printed");
        checkTickets(player);
    }

    // ---- Skee-Ball.

    public static void onSkeeBallFinished(class_3222 player, int score, int tickets, boolean free) {
        player.method_7281(SKEE_BALL_GAMES);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "skee_ball", "played");
        // skee_master compares this game's score alone against 800.
        if (score >= 800) {
            award(player, "skee_master", "score");
        }
        checkTickets(player);

    }

    public static void onSkeeBallStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onSkeePocket(class_3222 player) {
        award(player, "skee_pocket", "pocket");
    }

    // ---- Pinball.

    public static void onPinballStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onPinballFinished(class_3222 player, int score, int jackpots, int flags, int tickets) {
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "pinball", "played");
        if (jackpots > 0) {
            award(player, "dragon_jackpot", "jackpot");
        }
        // flags is a bit set in which each bit grants its own advancement, e.g. 0x05 grants both
        // multiball and frenzy.
        if ((flags & 0x01) != 0) {
            award(player, "pinball_multiball", "multiball");
        }
        if ((flags & 0x02) != 0) {
            award(player, "pinball_super_jackpot", "super");
        }
        if ((flags & 0x04) != 0) {
            award(player, "pinball_frenzy", "frenzy");
        }
        if ((flags & 0x08) != 0) {
            award(player, "pinball_extra_ball", "extra");
        }
        if (score >= 1_000_000) {
            award(player, "pinball_wizard", "score");
        }
        checkTickets(player);
    }

    // ---- Plinko.

    public static void onPlinkoDropped(class_3222 player, int balls, boolean free, int tickets, boolean jackpot) {
        // The token cost scales with the ball count, so 3 balls spend 3 tokens; zero balls still
        // count a game but spend nothing.
        onPaidPlay(player, 1 * balls, free);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "plinko", "played");
        if (jackpot) {
            award(player, "plinko_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    // ---- Hoop Shot.

    public static void onHoopStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onHoopFinished(class_3222 player, int score, int tickets) {
        player.method_7281(HOOP_GAMES);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "hoop_shot", "played");
        checkTickets(player);
    }

    public static void onHoopSwish(class_3222 player) {
        award(player, "nothing_but_net", "swish");
    }

    public static void onHoopOnFire(class_3222 player) {
        award(player, "on_fire", "streak");
    }

    public static void onHoopBuzzerBeater(class_3222 player) {
        award(player, "buzzer_beater", "buzzer");
    }

    // ---- Bowling.

    public static void onBowlingStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
        // This machine grants its played advancement at start rather than at finish.
        award(player, "bowling", "played");
    }

    public static void onBowlingStrike(class_3222 player, int run) {
        player.method_7281(BOWLING_STRIKES);
        award(player, "strike", "strike");
        // A run of three or more grants turkey alongside strike, and every strike adds to
        // BOWLING_STRIKES.
        if (run >= 3) {
            award(player, "turkey", "turkey");
        }
    }

    public static void onBowlingFinished(class_3222 player, int score, boolean complete, boolean perfect, int tickets) {
        // Only complete games add to BOWLING_GAMES; tickets and perfect_game are handled either
        // way.
        if (complete) {
            player.method_7281(BOWLING_GAMES);
        }
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        if (perfect) {
            award(player, "perfect_game", "perfect");
        }
        checkTickets(player);
    }

    // ---- Pig Rush.

    public static void onRaceStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onRaceFinished(class_3222 player, int track, int place, int timeCs, int tickets) {
        player.method_7281(RACES);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "saddle_up", "raced");
        // Only first place counts as a win, and on track 1 it also grants lava_lap.
        if (place == 1) {
            player.method_7281(RACE_WINS);
            award(player, "hog_wild", "won");
            if (track == 1) {
                award(player, "lava_lap", "won");
            }
            // Bacon Bolt: finish the track at or under the per-track target.
            int target = ArcadeEconomy.RACE_BACON_BOLT_CS[Math.max(0, Math.min(ArcadeEconomy.RACE_BACON_BOLT_CS.length - 1, track))];
            // The track index above is clamped into the target table, so an out-of-range track
            // uses the nearest end: with three targets, track 5 reads index 2 and -1 reads index
            // 0. timeCs must be in the same unit as the table.
            if (timeCs <= target) {
                award(player, "bacon_bolt", "record");
            }
        }
        checkTickets(player);
    }

    // ---- Air Hockey.

    public static void onAirHockeyJoined(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    /** @return the player's updated total Air Hockey wins. */
    public static int onAirHockeyWon(class_3222 player, boolean shutout, boolean puckMaster) {
        // The returned total is read after this increment, so a player's first win returns 1.
        player.method_7281(AIRHOCKEY_WINS);
        award(player, "top_shelf", "won");
        if (shutout) {
            award(player, "clean_sheet", "shutout");
        }
        if (puckMaster) {
            // puck_master is granted through its own shutout criterion, independent of
            // clean_sheet.
            award(player, "puck_master", "shutout");
        }
        return stat(player, AIRHOCKEY_WINS);
    }

    public static void onAirHockeyFinished(class_3222 player, int tickets) {
        player.method_7281(AIRHOCKEY_MATCHES);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "face_off", "played");
        checkTickets(player);
    }

    // ---- Whack-a-Silverfish.

    public static void onWhackSmashStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onWhackSmashFinished(class_3222 player,
                                            int smashed, int golden, int tickets) {
        player.method_7281(WHACK_SMASH_GAMES);
        // SILVERFISH_SMASHED accumulates across games, but exterminator and golden_touch test this
        // game's counts: 25 smashed or 3 golden in one game.
        if (smashed > 0) {
            player.method_7339(SILVERFISH_SMASHED, smashed);
        }
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "pest_control", "played");
        if (smashed >= 25) {
            award(player, "exterminator", "smashed");
        }
        if (golden >= 3) {
            award(player, "golden_touch", "golden");
        }
        checkTickets(player);
    }

    // ---- Dance Dash.

    public static void onDanceStarted(class_3222 player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onDanceFinished(class_3222 player, boolean cleared, boolean fullCombo, boolean perfectAttack, int tickets) {
        player.method_7281(DANCE_SONGS);
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        award(player, "dance_dash", "played");
        // The three song results are independent flags, each granting only its own advancement.
        if (cleared) {
            award(player, "dance_dance_revelation", "cleared");
        }
        if (fullCombo) {
            award(player, "full_combo", "full_combo");
        }
        if (perfectAttack) {
            award(player, "perfect_attack", "perfect");
        }
        checkTickets(player);
    }

    // ---- Photos.

    public static void onPhotoTaken(class_3222 player) {
        award(player, "say_cheese", "taken");
    }

    public static void onStackerFinished(class_3222 player, int rows, boolean major, boolean allPerfect) {
        award(player, "block_stacker", "played");
        // steady_hands needs 10 rows, and perfect_tower can only be reached through a major
        // result.
        if (rows >= 10) {
            award(player, "steady_hands", "minor");
        }
        if (major) {
            award(player, "sky_high", "major");
            if (allPerfect) {
                award(player, "perfect_tower", "perfect");
            }
        }
    }

    // ---- Wheel of Fortune.

    public static void onWheelSpun(class_3222 player, int tier, int ticketsPaid) {
        // Wheel spins count in WHEEL_SPINS and grant root, but they do not add to GAMES_PLAYED or
        // grant insert_coin.
        player.method_7281(WHEEL_SPINS);
        award(player, "root", "played");
        award(player, "wheel_of_fortune", "spun");
        if (ticketsPaid > 0) {
            player.method_7339(WHEEL_TICKETS, ticketsPaid);
            // big_spender fires for a spin at the last tier of WHEEL_COSTS or beyond (e.g. tier 3
            // with four costs), or once lifetime wheel ticket spending reaches 2000. Spins with no
            // tickets paid skip both checks.
            if (tier >= com.example.arcade.ArcadeEconomy.WHEEL_COSTS.length - 1
                    || (stat(player, WHEEL_TICKETS) >= 2000)) {
                award(player, "big_spender", "spent");
            }
        }
    }

    public static void onWheelWon(class_3222 player, com.example.arcade.ArcadeEconomy.WheelKind kind, int tickets) {
        if (tickets > 0) {
            player.method_7339(TICKETS_WON, tickets);
        }
        // Wheel jackpots share JACKPOTS_WON with run jackpots but grant their own wheel_jackpot
        // advancement.
        if (kind == com.example.arcade.ArcadeEconomy.WheelKind.JACKPOT) {
            player.method_7281(JACKPOTS_WON);
            award(player, "wheel_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    // ---- Daily Arcade Challenge.

    public static void onDailyBeaten(class_3222 player, int streak, int bonus) {
        player.method_7281(DAILY_CHALLENGES);
        // The bonus goes to TICKETS_WON as given, and a streak of 7 or more also grants
        // daily_grinder.
        player.method_7339(TICKETS_WON, bonus);
        award(player, "daily_player", "beaten");
        if (streak >= 7) {
            award(player, "daily_grinder", "streak");
        }
        checkTickets(player);
    }
}
