package com.example.client;

import com.example.ModComponents;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cabinet state: leaderboards received from the server for the most recently
 * bound cabinet, the jackpot, the daily mission, and economy counts taken from the local
 * player's inventory.
 */
@Environment(EnvType.CLIENT)
public final class ClientArcadeState {
    private ClientArcadeState() {}

    /** Cabinet the boards belong to. */
    private static class_2338 pos = class_2338.field_10980;

    /** Per-game leaderboards, best-first. */
    private static final Map<ArcadeGame, List<ScoreEntry>> BOARDS = new EnumMap<>(ArcadeGame.class);

    private static int pot;

    /** Replaces all boards, given in {@link ArcadeGame} order. */
    public static void setBoards(class_2338 cabinetPos, List<List<ScoreEntry>> boards) {
        pos = cabinetPos;
        BOARDS.clear();
        ArcadeGame[] games = ArcadeGame.values();
        // Stops at the shorter of the two lists. A game with no matching board gets no entry, and
        // scores returns an empty list for it.
        for (int i = 0; i < games.length && i < boards.size(); i++)
            BOARDS.put(games[i], List.copyOf(boards.get(i)));
    }

    /** Updates one game's board; a different cabinet clears the other boards first. */
    public static void setScores(class_2338 cabinetPos, ArcadeGame game, List<ScoreEntry> list) {
        // Switching cabinet drops the other games' boards so they can never appear under the new
        // cabinet.
        if (!cabinetPos.equals(pos)) { pos = cabinetPos; BOARDS.clear(); }
        BOARDS.put(game, List.copyOf(list));
    }

    /** Best-first board for a cabinet's game (empty for any other cabinet). */
    public static List<ScoreEntry> scores(class_2338 cabinetPos, ArcadeGame game) {
        return cabinetPos.equals(pos) ? BOARDS.getOrDefault(game, List.of()) : List.of();
    }

    /** Snake's board (empty for any other cabinet). */
    public static List<ScoreEntry> snakeScores(class_2338 cabinetPos) {
        return scores(cabinetPos, ArcadeGame.SNAKE);
    }

    /** Top score for a cabinet's game, or 0. */
    public static int best(class_2338 cabinetPos, ArcadeGame game) {
        List<ScoreEntry> list = scores(cabinetPos, game);
        // Boards are best-first, so index 0 holds the top score.
        return list.isEmpty() ? 0 : list.get(0).score();
    }

    /** Snake's top score for the cabinet, or 0. */
    public static int best(class_2338 cabinetPos) {
        return best(cabinetPos, ArcadeGame.SNAKE);
    }

    /** Stores the jackpot, never negative. */
    public static void setPot(int value) {
        pot = Math.max(0, value);
    }

    /** Current jackpot. */
    public static int pot() {
        return pot;
    }

    /** Counts {@code item} across every inventory slot. */
    public static int count(class_1792 item) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return 0;
        class_1661 inv = player.method_31548();
        int count = 0;
        // Sums matching stacks in every slot the inventory reports, not just the hotbar.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_31574(item)) count += stack.method_7947();
        }
        return count;
    }

    /** Carried play currency — the wallet. */
    public static int wallet() {
        return count(ArcadeEconomy.playItem());
    }

    /** Same as {@link #wallet()}. */
    public static int emeralds() {
        return wallet();
    }

    /** Carried prize credits: loose prize items plus voucher amounts. */
    public static int prizes() {
        return count(ArcadeEconomy.prizeItem()) + voucherTotal();
    }

    /** Loose prize items. */
    public static int looseTickets() {
        return count(ArcadeEconomy.prizeItem());
    }

    /** Prize credits represented by every carried voucher. */
    public static int voucherTotal() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return 0;
        class_1661 inv = player.method_31548();
        long total = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_31574(ModItems.TICKET_VOUCHER)) {
                // The product is formed in long, since amount times stack size can exceed int. A
                // voucher without the amount component counts as 0.
                total += (long) stack.method_57825(ModComponents.TICKET_AMOUNT, 0) * stack.method_7947();
            }
        }
        // Clamped so many large vouchers report Integer.MAX_VALUE instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Number of carried vouchers. */
    public static int voucherCount() {
        return count(ModItems.TICKET_VOUCHER);
    }

    public static boolean freePlay() {
        class_746 player = class_310.method_1551().field_1724;
        return player != null && player.method_56992();
    }

    /** True when playing is free or the wallet covers the game's cost. */
    public static boolean canPlay(ArcadeGame game) {
        // With free play the wallet is not consulted at all.
        return freePlay() || wallet() >= game.cost();
    }

    /** {@link #canPlay(ArcadeGame)} for Snake. */
    public static boolean canPlay() {
        return canPlay(ArcadeGame.SNAKE);
    }

    /** Daily mission fields sent by the server. */
    private static String dailyGame = "";
    private static int dailyTarget, dailyStreak, dailyBonus;
    private static boolean dailyDone;

    /**
     * All five daily fields are replaced together, so they always describe the same mission.
     */
    public static void setDaily(String game, int target, boolean done, int streak, int bonus) {
        dailyGame = game; dailyTarget = target; dailyDone = done;
        dailyStreak = streak; dailyBonus = bonus;
    }

    /** The mission's game, or null if the id names no game. */
    public static @Nullable ArcadeGame dailyGame() {
        return ArcadeGame.byId(dailyGame);
    }

    public static int dailyTarget() { return dailyTarget; }
    public static boolean dailyDone() { return dailyDone; }
    public static int dailyStreak() { return dailyStreak; }
    public static int dailyBonus() { return dailyBonus; }
}
