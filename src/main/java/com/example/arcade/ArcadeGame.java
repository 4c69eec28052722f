/*
 * Lists the arcade minigames, each bound to an id, an accent colour value, a play cost and a tier
 * list from ArcadeEconomy. The score queries build on tierIndex: payoutFor, reachedThreshold and
 * isJackpot turn its index into tickets, a threshold or a jackpot flag, while nextTier scans for
 * the first threshold still ahead. plausible checks a submitted score and elapsed time against
 * per-game rule classes.
 */
package com.example.arcade;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The catalogue of arcade minigames: id, title key, accent colour, cost, and the tiered payout
 * curve.
 */
public enum ArcadeGame {
    SNAKE("snake", 0xFF39FF6A, 1, ArcadeEconomy.SNAKE_TIERS),
    BLOCK_DROP("block_drop", 0xFF3EF0FF, 1, ArcadeEconomy.BLOCK_DROP_TIERS),
    REACTION_RUSH("reaction_rush", 0xFFFF3EC8, 1, ArcadeEconomy.REACTION_TIERS),
    MOB_WHACK("mob_whack", 0xFFFFB74D, 1, ArcadeEconomy.WHACK_TIERS),
    DUCK_HUNT("duck_hunt", 0xFFB388FF, 1, ArcadeEconomy.DUCK_HUNT_TIERS),
    CREEPER_DEFUSE("creeper_defuse", 0xFF6BCB3C, 1, ArcadeEconomy.DEFUSE_TIERS),
    MINECART_RUSH("minecart_rush", 0xFFFF8A3D, 1, ArcadeEconomy.RUSH_TIERS),
    PEARL_PONG("pearl_pong", 0xFF2EC4B6, 1, ArcadeEconomy.PONG_TIERS),
    GARDEN_DEFENSE("garden_defense", 0xFF8BC34A, 1, ArcadeEconomy.GARDEN_TIERS),
    BLOCK_STACKER("block_stacker", 0xFFFFD54F, 1, ArcadeEconomy.STACKER_TIERS),
    FLAPPY_PHANTOM("flappy_phantom", 0xFF6FA8FF, 1, ArcadeEconomy.FLAPPY_TIERS);

    private final String id;
    private final int accent;
    private final int cost;
    private final List<ArcadeEconomy.Tier> tiers;

    ArcadeGame(String id, int accent, int cost, List<ArcadeEconomy.Tier> tiers) {
        this.id = id;
        this.accent = accent;
        this.cost = cost;
        this.tiers = tiers;
    }

    public String id() {
        return this.id;
    }

    public int accent() {
        return this.accent;
    }

    public int cost() {
        return this.cost;
    }

    public List<ArcadeEconomy.Tier> tiers() {
        return this.tiers;
    }

    /**
     * Whether this game appears in the cabinet rows.
     */
    public boolean onCabinet() {
        // Every game except GARDEN_DEFENSE is on the cabinet, and the static CABINET array is
        // built by filtering through this check.
        return this != GARDEN_DEFENSE;
    }

    /** Cabinet games, in catalogue order. */
    private static final ArcadeGame[] CABINET = Arrays.stream(values())
            .filter(ArcadeGame::onCabinet)
            .toArray(ArcadeGame[]::new);

    /** Cabinet games, in catalogue order. */
    public static ArcadeGame[] cabinetGames() {
        // Returns a copy, so a caller writing into the array cannot change what later callers see.
        return CABINET.clone();
    }

    public String titleKey() {
        // Prefixes the id, e.g. SNAKE gives "minigamesarcade.game.snake".
        return "minigamesarcade.game." + this.id;
    }

    public static @Nullable ArcadeGame byId(String id) {
        // Scans every game in order; an unknown id, including null, gives null, because equals is
        // called on the stored id.
        for (ArcadeGame game : values()) {
            if (game.id.equals(id)) {
                return game;
            }
        }

        return null;
    }

    public int tierIndex(int score) {
        int reached = -1;

        // Scans the whole list and keeps the last index whose minScore the score meets, or -1 if
        // none; with thresholds 10, 50 and 200, a score of 60 gives 1.
        for (int i = 0; i < this.tiers.size(); i++) {
            if (score >= this.tiers.get(i).minScore()) {
                reached = i;
            }
        }

        return reached;
    }

    public int payoutFor(int score) {
        int reached = this.tierIndex(score);
        // A score below every threshold reaches no tier, so -1 maps to 0 tickets.
        return reached < 0 ? 0 : this.tiers.get(reached).tickets();
    }

    public ArcadeEconomy.@Nullable Tier nextTier(int score) {
        // Returns the first tier in list order whose threshold is above the score, so with
        // thresholds 10, 50 and 200, a score of 60 gets the 200 tier; null once every threshold is
        // met.
        for (ArcadeEconomy.Tier tier : this.tiers) {
            if (score < tier.minScore()) {
                return tier;
            }
        }

        return null;
    }

    public int reachedThreshold(int score) {
        int reached = this.tierIndex(score);
        // Uses the same lookup as payoutFor but yields the reached tier's minScore, or 0 when no
        // tier is reached.
        return reached < 0 ? 0 : this.tiers.get(reached).minScore();
    }

    public boolean isJackpot(int tierIndex) {
        return tierIndex == this.tiers.size() - 1;
    }

    public ArcadeEconomy.Tier topTier() {
        // Reads the last element, so the tier list must be non-empty or this throws.
        return this.tiers.get(this.tiers.size() - 1);
    }

    /** Dispatch to the per-game plausibility rules; games without rules never pass. */
    public boolean plausible(int score, long elapsedMs) {
        // Negative scores fail before any per-game rule is consulted.
        if (score < 0) {
            return false;
        }

        return switch (this) {
            case SNAKE -> SnakeRules.plausible(score, elapsedMs);
            case BLOCK_DROP -> BlockDropRules.plausible(score, elapsedMs);
            case REACTION_RUSH -> ReactionRules.plausible(score, elapsedMs);
            case MOB_WHACK -> WhackRules.plausible(score, elapsedMs);
            case DUCK_HUNT -> DuckHuntRules.plausible(score, elapsedMs);
            case CREEPER_DEFUSE -> DefuseRules.plausible(score, elapsedMs);
            case MINECART_RUSH -> RushRules.plausible(score, elapsedMs);
            case PEARL_PONG -> PongRules.plausible(score, elapsedMs);
            case GARDEN_DEFENSE -> false;
            case BLOCK_STACKER -> false;
            case FLAPPY_PHANTOM -> FlappyRules.plausible(score, elapsedMs);
        };
    }
}
