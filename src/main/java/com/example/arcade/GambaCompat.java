package com.example.arcade;

import com.example.network.ArcadeNetworking;

import java.security.SecureRandom;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integration with the Gamba mod: its three crates (wooden, copper and ender case) can be won as
 * bonus prizes. Gamba is only referenced by item id and looked up through the registry, so everything here
 * does nothing when the mod is not installed.
 */
public final class GambaCompat {
    /**
     * A Gamba crate. {@link #path} is the item path in Gamba's namespace and also the suffix of this mod's
     * prize id for it.
     */
    public enum Crate {
        /**
         * Order matters: pick() pairs weights[i] with values()[i], so weight arrays list WOODEN,
         * COPPER, ENDER in this order and reordering shifts every weight.
         */
        WOODEN("wooden_case", "common", class_124.field_1068),
        COPPER("copper_case", "rare", class_124.field_1078),
        ENDER("ender_case", "legendary", class_124.field_1065);

        public final String path;
        public final String rarity;
        /** Colour of the crate's name in chat. */
        public final class_124 color;

        Crate(String path, String rarity, class_124 color) {
            this.path = path;
            this.rarity = rarity;
            this.color = color;
        }

        /** The item id inside Gamba's namespace. */
        public class_2960 id() {
            return class_2960.method_60655("gamba", path);
        }

        /** The id of this mod's prize for the crate. */
        public String prizeId() {
            return "gamba_" + path;
        }

        /** Looked up in the item registry; {@code null} when Gamba is absent or the item is missing. */
        @Nullable
        public class_1792 item() {
            // Without Gamba the registry is never consulted, so every crate counts as unavailable.
            if (!active()) {
                return null;
            }
            Optional<class_1792> found = class_7923.field_41178.method_17966(id());
            return found.orElse(null);
        }

        public boolean available() {
            return item() != null;
        }

        /** A stack of the crate, or {@link class_1799#field_8037} when it is not available. */
        public class_1799 stack(int amount) {
            var item = item();
            return item == null ? class_1799.field_8037 : new class_1799(item, amount);
        }
    }

    /** The kind of win a bonus is rolled for. */
    public enum Occasion {
        /** A win on a top-tier level or machine. */
        TOP_TIER,
        /** A win that also paid out the jackpot. */
        JACKPOT
    }

    /**
     * One generator is shared by the chance roll and the weighted pick.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null means the loader has not been asked yet; after the first active() call it holds the
     * answer.
     */
    @Nullable
    private static Boolean loaded;

    private GambaCompat() {
    }

    /** True only when Gamba is installed; the result is cached after the first call. */
    public static boolean active() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("gamba");
        }
        return loaded;
    }

    public static boolean isGambaPrize(String prizeId) {
        return prizeId != null && prizeId.startsWith("gamba_");
    }

    /** Whether a crate can be handed out at all; only depends on Gamba being installed. */
    public static boolean eligible(boolean free) {
        return active();
    }

    /**
     * Rolls a bonus crate for a win: a jackpot always drops one, a top-tier win drops one with a 35% chance.
     *
     * @return the crate that dropped, or {@code null} when none did (or Gamba is absent)
     */
    @Nullable
    public static Crate bonus(class_3222 player, Occasion occasion, boolean free, class_2561 source) {
        // A JACKPOT win rolls with chance 1.0, which always hits because nextDouble() is below
        // 1.0.
        return occasion == Occasion.JACKPOT
                ? bonus(player, 1.0, ArcadeEconomy.GAMBA_JACKPOT_WEIGHTS, free, source)
                : bonus(player, 0.35, ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, free, source);
    }

    /**
     * Rolls {@code chance} and, on a hit, picks a crate weighted by {@code weights} out of the available ones,
     * gives it, announces it and records it. A weight of 0 means that crate never drops.
     */
    @Nullable
    public static Crate bonus(class_3222 player, double chance, int[] weights, boolean free,
            class_2561 source) {
        // With chance 0 the short-circuit skips the random draw.
        if (eligible(free) && chance > 0 && RANDOM.nextDouble() < chance) {
            var crate = pick(weights);
            if (crate == null) {
                return null;
            }
            var stack = crate.stack(1);
            // The stack is empty when the item lookup fails; nothing is given, announced or
            // recorded.
            if (stack.method_7960()) {
                return null;
            }
            // The coloured name is built before giveStack, so it does not depend on what giving
            // does to the stack.
            var name = stack.method_7964().method_27661().method_27692(crate.color);
            ArcadeNetworking.giveStack(player, stack);
            player.method_43496(class_2561.method_43469("minigamesarcade.gamba.bonus", name, source)
                    .method_27692(class_124.field_1065));
            player.method_37908().method_8396(null, player.method_24515(),
                    class_3417.field_14982, class_3419.field_15248, 0.8F, 1.2F);
            // an ender case is announced to the whole server
            if (crate == Crate.ENDER) {
                player.method_37908().method_8503().method_3760().method_43514(
                        class_2561.method_43469("minigamesarcade.gamba.broadcast",
                                class_2561.method_43470(player.method_5477().getString())
                                        .method_27692(class_124.field_1075),
                                name, source)
                                .method_27692(class_124.field_1065),
                        false);
            }
            // Reached only when a crate was actually given.
            onWon(player);
            return crate;
        }
        return null;
    }

    /** Statistic and advancement for winning a crate. */
    public static void onWon(class_3222 player) {
        player.method_7281(ArcadeProgress.GAMBA_CASES);
        ArcadeProgress.award(player, "crossover", "won");
    }

    /** A weighted pick over the available crates, or {@code null} when the total weight is zero. */
    @Nullable
    private static Crate pick(int[] weights) {
        var crates = Crate.values();
        int total = 0;
        // Both lengths bound the loop: extra weights are ignored, and a crate with no weight entry
        // never drops.
        for (int i = 0; i < crates.length && i < weights.length; i++) {
            // Only available crates with a positive weight count. The second pass applies the same
            // filter, so every roll below total lands on one of them.
            if (weights[i] > 0 && crates[i].available()) {
                total += weights[i];
            }
        }
        if (total <= 0) {
            return null;
        }
        // Example: weights {5, 3, 1}, all available, give total 9. Rolls 0-4 are WOODEN, 5-7
        // COPPER and 8 ENDER, so the chances are 5/9, 3/9 and 1/9.
        int roll = RANDOM.nextInt(total);
        for (int i = 0; i < crates.length && i < weights.length; i++) {
            if (weights[i] <= 0 || !crates[i].available()) {
                continue;
            }
            roll -= weights[i];
            if (roll < 0) {
                return crates[i];
            }
        }
        // A fallback only; with matching filters in both passes the loop returns first.
        return null;
    }
}
