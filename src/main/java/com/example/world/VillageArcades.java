/*
 * Hooks arcade structure pieces into village generation and records players who walk into one. On
 * each server start, each biome's arcade pool is appended to the matching village house pool at
 * weight 2. Every 40 ticks, each player's position is checked against the village structure pieces
 * there, and a first visit to an arcade piece gives a stat and an award. isArcade serves both
 * paths: it stops a pool from being patched twice and recognises arcade pieces during the check.
 */
package com.example.world;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3781;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_3790;
import net.minecraft.class_7045;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Wires a local arcade from our structure pieces into villages: adds the arcade
 * pieces to the vanilla village house pools and records players who enter one.
 */
public final class VillageArcades {

    /**
     * Each entry is used both as the arcade pool suffix and as the vanilla village folder, so a
     * biome is patched only if both pools exist.
     */
    public static final String[] BIOMES = {"plains", "desert", "savanna", "snowy", "taiga"};
    private static final String TEMPLATE_PREFIX = "village/arcade_";
    /**
     * At the standard 20 ticks per second, this is one check every 2 seconds.
     */
    private static final int CHECK_INTERVAL = 40;

    private VillageArcades() {
    }

    public static void register() {
        // Random cabinet skin per cabinet.
        class_2378.method_10230(class_7923.field_41161,
                class_2960.method_60655("minigamesarcade", "arcade_cabinets"), ArcadeCabinetProcessor.TYPE);

        // The processor type is registered at once, pool injection waits for each server start,
        // and player checks run at the end of every tick.
        ServerLifecycleEvents.SERVER_STARTING.register(VillageArcades::inject);
        ServerTickEvents.END_SERVER_TICK.register(VillageArcades::tick);
    }

    /**
     * Adds each arcade pool as a piece into the matching vanilla village
     * house-pool, so a village can actually generate with an arcade.
     */
    private static void inject(MinecraftServer server) {
        class_2378<class_3785> pools =
                server.method_30611().method_30530(class_7924.field_41249);

        int added = 0;
        for (String biome : BIOMES) {
            // For example, "desert" looks up minigamesarcade:village/arcade_desert and
            // village/desert/houses.
            Optional<class_3785> ours = pools.method_17966(
                    class_2960.method_60655("minigamesarcade", TEMPLATE_PREFIX + biome));
            Optional<class_3785> houses = pools.method_17966(
                    class_2960.method_60656("village/" + biome + "/houses"));
            if (ours.isEmpty() || houses.isEmpty()) {
                MiniGamesArcade.LOGGER.warn(
                        "Village arcade: pool missing for {} (ours={}, houses={})",
                        biome, ours.isPresent(), houses.isPresent());
                continue;
            }

            class_3785 target = houses.get();
            try {
                // list holds each element once per unit of weight, while the weighted list holds
                // (element, weight) pairs, and both are updated so that they agree.
                ObjectArrayList<class_3784> list = target.field_16680;
                // Avoid double insert (idempotent).
                if (list.stream().anyMatch(VillageArcades::isArcade)) {
                    continue;
                }

                // Each arcade piece goes in with weight 2.
                List<Pair<class_3784, Integer>> raw = new ArrayList<>(target.field_16864);
                for (Pair<class_3784, Integer> e : ours.get().field_16864) {
                    class_3784 element = e.getFirst();
                    // Adding the element twice gives it weight 2 in list, matching the pair added
                    // below.
                    for (int n = 0; n < 2; n++) {
                        list.add(element);
                    }
                    raw.add(Pair.of(element, 2));
                }
                // The weighted list was copied into an ArrayList so entries could be added, and it
                // is now replaced with an unmodifiable copy.
                target.field_16864 = List.copyOf(raw);
                added++;
            } catch (RuntimeException e) {
                // A failure skips this biome without counting it, and the other biomes still go
                // ahead.
                MiniGamesArcade.LOGGER.error("Village arcade: could not add to village/{}/houses", biome, e);
            }
        }
        // With all five pools present and none already patched, this logs 5.
        MiniGamesArcade.LOGGER.info("Village arcades added to {} village house pools (weight {})",
                added, 2);
    }

    /**
     * Every CHECK_INTERVAL ticks, checks whether a player stands inside an arcade
     * piece of a village.
     */
    private static void tick(MinecraftServer server) {
        // Checks run only when the counter is a multiple of 40, such as 0, 40 or 80.
        if (server.method_3780() % CHECK_INTERVAL != 0) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_7325()) continue;
            class_3218 level = player.method_51469();
            class_2338 pos = player.method_24515();
            if (!level.method_8477(pos)) continue; // chunk not loaded

            class_3449 start = level.method_27056()
                    .method_57560(pos, class_7045.field_37045);
            if (start == null || !start.method_16657()) continue;

            for (class_3443 piece : start.method_14963()) {
                // Only class_3790 pieces whose bounds contain pos and whose element passes
                // isArcade count.
                if (piece instanceof class_3790 pe && pe.method_14935().method_14662(pos) && isArcade(pe.method_16644())) {
                    class_2338 piecePos = pe.method_16648();
                    found(server, player, level, piecePos);
                    // Stops at the first matching piece, so a player records at most one arcade
                    // per check.
                    break;
                }
            }
        }
    }

    public static boolean isArcade(class_3784 element) {
        if (element instanceof class_3781 single) {
            try {
                // Only elements whose template is named by a location qualify; an inline template
                // gives null and so false.
                class_2960 loc = single.field_24015.left()
                        .orElse(null);
                if (loc == null) return false;
                // For example, minigamesarcade:village/arcade_plains matches, while any minecraft
                // template or other minigamesarcade path does not.
                return "minigamesarcade".equals(loc.method_12836())
                        && loc.method_12832().startsWith(TEMPLATE_PREFIX);
            } catch (RuntimeException e) {
                // Any runtime failure while reading the element counts as not an arcade.
                return false;
            }
        }
        return false;
    }

    private static void found(MinecraftServer server, class_3222 player, class_3218 level, class_2338 piecePos) {
        // The key joins the level id and the piece position, so each arcade piece in each
        // dimension is a separate find.
        String key = "village_arcade." + level.method_27983().method_29177() + "."
                + piecePos.method_10063();
        boolean first = ArcadePlayerBestsSavedData.get(server)
                .record(player.method_5477().getString(), key, 1);
        // The stat and award follow only when record returns true; a call that returns false gives
        // nothing.
        if (first) {
            player.method_7281(ArcadeProgress.ARCADES_FOUND);
            ArcadeProgress.award(player, "local_arcade", "found");
        }
    }
}
