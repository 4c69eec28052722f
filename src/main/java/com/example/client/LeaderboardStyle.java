/*
 * Maps leaderboard board ids to display data (localized title, accent colour, icon item and score
 * text), and theme or scope indexes to a frame theme or a localized scope label. Title and accent
 * first ask ArcadeGame.byId and use the game's own data when it resolves. Otherwise they fall
 * through a chain of literal id checks to a default. Icons use a switch on the id instead. The
 * class keeps no mutable fields; callers such as the config screen store only ids and indexes and
 * look everything up here on each use.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;

/**
 * Client-side display metadata for arcade leaderboards: frame themes,
 * localized titles, per-game accent colours and icon items.
 */
@Environment(EnvType.CLIENT)
public final class LeaderboardStyle {

    /**
     * Colours are ARGB ints; the config screen pulses its frame between frameA and frameB and
     * fills the panel with a gradient between bg2 and bg.
     */
    @Environment(EnvType.CLIENT)
    public record Theme(String key, int frameA, int frameB, int bg, int bg2, int stripe, int text) {}

    /** All available frame themes, picked by index through {@link #theme(int)}. */
    public static final Theme[] THEMES = {
            // 0 neon
            new Theme("neon", 0xFFFF3EC8, 0xFF3EF0FF, 0xFF0A0614, 0xFF170A2A, 0x16FFFFFF, 0xFFE6ECFF),
            // 1 gold
            new Theme("gold", 0xFFFFD54F, 0xFFFF8F00, 0xFF140C02, 0xFF261804, 0x18FFE082, 0xFFFFF3D6),
            // 2 retro
            new Theme("retro", 0xFF39FF6A, 0xFF12A03C, 0xFF020A04, 0xFF051A0B, 0x1839FF6A, 0xFFB9FFC9),
            // 3 ice
            new Theme("ice", 0xFF80DEEA, 0xFFFFFFFF, 0xFF061420, 0xFF0C2438, 0x18B3E5FC, 0xFFE1F5FE),
            // 4 sunset
            new Theme("sunset", 0xFFFF7043, 0xFFAB47BC, 0xFF1A0610, 0xFF2C0A20, 0x18FFAB91, 0xFFFFE0D6),
    };

    /**
     * Only static members, so the private constructor blocks instances.
     */
    private LeaderboardStyle() {}

    /** Theme by index, wrapped so any value is valid. */
    public static Theme theme(int index) {
        // floorMod keeps negative or oversized indexes in range: theme(-1) gives index 4 (sunset),
        // and theme(7) gives 7 mod 5 = 2 (retro).
        return THEMES[Math.floorMod(index, THEMES.length)];
    }

    public static String title(String id) {
        // Localized short title for a board id; unknown ids fall back to the upper-cased id.
        ArcadeGame game = ArcadeGame.byId(id);
        // When ArcadeGame resolves the id, its title key plus ".short" wins, so the literal checks
        // below run only when byId returns null.
        if (game != null) {
            return class_2561.method_43471(game.titleKey() + ".short").getString();
        }
        // The skee_ball key has no ".game" segment, unlike the other fixed keys in this chain.
        if ("skee_ball".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.skee_ball").getString();
        }
        if ("pinball".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.pinball").getString();
        }
        if ("plinko".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.plinko").getString();
        }
        if ("hoop_shot".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.hoop_shot").getString();
        }
        if ("bowling".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.bowling").getString();
        }
        if ("dance_dash".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.dance_dash").getString();
        }
        if ("air_hockey".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.air_hockey").getString();
        }
        if ("silverfish_smash".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.silverfish_smash").getString();
        }
        if ("pig_rush".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.pig_rush").getString();
        }
        if ("pig_rush_lava".equals(id)) {
            return class_2561.method_43471("minigamesarcade.leaderboard.game.pig_rush_lava").getString();
        }
        // An unrecognised id is shown as-is in upper case, e.g. "foo_bar" becomes "FOO_BAR".
        return id.toUpperCase();
    }

    /** The displayed form of a board's score; race boards use their own format. */
    public static String formatScore(String id, int score) {
        // Only race boards go through ArcadeEconomy's formatter; any other score is the plain
        // integer, e.g. 1250 gives "1250".
        return ArcadeEconomy.isRaceBoard(id) ? ArcadeEconomy.formatRaceScore(score) : String.valueOf(score);
    }

    /** Per-game accent colour. */
    public static int accent(String id) {
        ArcadeGame game = ArcadeGame.byId(id);
        // This uses the same precedence as title: an ArcadeGame accent overrides the literal table
        // below.
        if (game != null) return game.accent();
        if ("skee_ball".equals(id)) return 0xFF39FF6A;
        if ("pinball".equals(id)) return 0xFF7CFF4C;
        if ("plinko".equals(id)) return 0xFF29B6F6;
        if ("hoop_shot".equals(id)) return 0xFFFF6A1A;
        if ("bowling".equals(id)) return 0xFF9B5CFF;
        if ("dance_dash".equals(id)) return 0xFFFF3EC8;
        if ("air_hockey".equals(id)) return 0xFF3EF0FF;
        if ("silverfish_smash".equals(id)) return 0xFFB57BFF;
        if ("pig_rush".equals(id)) return 0xFFFF8FB8;
        if ("pig_rush_lava".equals(id)) return 0xFFFF6A1A;
        // Unknown ids get the same cyan as air_hockey.
        return 0xFF3EF0FF;
    }

    /** Display item for a board id. */
    public static class_1799 icon(String id) {
        // Unlike title and accent, this never consults ArcadeGame. Ids in the switch cases map
        // directly, and every other id goes through the ternary chain in the default branch.
        class_1792 base = switch (id) {
            case "snake" -> class_1802.field_8777;
            case "block_drop" -> class_1802.field_20390;
            case "reaction_rush" -> class_1802.field_8725;
            case "mob_whack" -> class_1802.field_8470;
            case "duck_hunt" -> class_1802.field_8102;
            case "creeper_defuse" -> class_1802.field_8868;
            case "minecart_rush" -> class_1802.field_8045;
            case "pearl_pong" -> class_1802.field_8634;
            case "garden_defense" -> class_1802.field_17525;
            case "block_stacker" -> class_1802.field_8494;
            case "flappy_phantom" -> class_1802.field_8614;
            // The chain mixes vanilla items, mod items and block items obtained through
            // method_8389, and ends in a fallback item for unknown ids.
            default -> "skee_ball".equals(id) ? class_1802.field_8543
                    : "pinball".equals(id) ? class_1802.field_8449
                    : "plinko".equals(id) ? class_1802.field_8397
                    : "hoop_shot".equals(id) ? ModItems.ARCADE_BASKETBALL
                    : "bowling".equals(id) ? ModItems.BOWLING_BALL
                    : "dance_dash".equals(id) ? ModBlocks.DANCE_DASH.method_8389()
                    : "air_hockey".equals(id) ? ModBlocks.AIR_HOCKEY.method_8389()
                    : "silverfish_smash".equals(id) ? ModItems.PADDED_MALLET
                    : "pig_rush".equals(id) ? class_1802.field_8184
                    : "pig_rush_lava".equals(id) ? class_1802.field_23254
                    : class_1802.field_8687;
        };
        // A new stack is built on every call, so no instance is shared between callers.
        return new class_1799(base);
    }

    /** Localized label for a scope index. */
    public static String scopeLabel(int scope) {
        // Only 1 and 2 have their own labels; 0 and any other value, negative included, map to
        // "server". The config screen cycles scope through 0, 1 and 2.
        String s = switch (scope) {
            case 1 -> "world";
            case 2 -> "daily";
            default -> "server";
        };
        // The label key is the scope name appended to a fixed prefix.
        return class_2561.method_43471("minigamesarcade.leaderboard.scope." + s).getString();
    }
}
