package com.example.duel;

import java.util.Arrays;

/** Duel constants shared by client and server. */
public final class DuelRules {
    /** The duel games, in lobby order. */
    public static final String[] GAMES = {"snake_duel", "block_battle", "pong_duel"};

    private DuelRules() {
    }

    public static boolean known(String game) {
        return Arrays.asList(GAMES).contains(game);
    }

    public static String titleKey(String game) {
        return "minigamesarcade.game." + game;
    }

    /** Block Battle: ticks per one-row fall at match tick {@code ticks}, one level faster every 10 s (16..1). */
    public static int bbGravityTicks(int ticks) {
        return Math.max(1, 16 - ticks / 200);
    }
}
