/*
 * Runs Garden Defense on the server: open sends the console view, start checks a request, charges
 * it unless free and stores a per-player Session with a random token and seed, and submit consumes
 * that session, replays the client's actions through GardenSim with the stored seed and loadout,
 * and only then pays coins, tickets, jackpot and any Gamba bonus. SESSIONS and LAST_START are
 * keyed by player UUID, cleared on disconnect and, for sessions, pruned by age from the server
 * tick. A submit is only accepted after a matching start, and a second start replaces the first
 * session. buy spends saved coins on loadout slots or cards.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.GardenDefenseBlock;
import com.example.block.TallMachineBlock;
import com.example.network.ArcadeNetworking;
import com.example.network.GardenNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the Garden Defense console: sessions, run validation by replay, scoring, coins and the
 * card shop.
 */
public final class GardenManager {
    /**
     * One pending run: token must match on submit, seed and loadout feed the replay, startMs
     * drives the speed check and expiry, and free blocks the jackpot claim.
     */
    private record Session(UUID player, class_5321<class_1937> dimension, class_2338 pos, int level,
                           int loadout, long seed, long token, long startMs, boolean free) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds at most one session per player, so a new start overwrites the old one and the older
     * token stops matching.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> LAST_START = new HashMap<>();

    /**
     * Counts end-of-tick callbacks; used only to prune sessions every 200 ticks.
     */
    private static long serverTicks;

    private GardenManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GardenManager::tick);
        // Dropping both entries on disconnect means a run started before leaving can no longer be
        // submitted.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.field_14140.method_5667());
            LAST_START.remove(handler.field_14140.method_5667());
        });
    }

    private static boolean isMachine(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // The block type is tested before HALF is read, and only the lower half counts, so every
        // client position must name the bottom block.
        return state.method_26204() instanceof GardenDefenseBlock
                && state.method_11654(TallMachineBlock.HALF) == class_2756.field_12607;
    }

    public static GardenNetworking.View view(GardenProgressSavedData.Progress progress) {
        // best is cloned so the payload never shares the array that submit later writes.
        return new GardenNetworking.View(progress.unlocked, progress.cards, progress.coins,
                progress.slots, progress.loadout, progress.beaten, progress.best.clone());
    }

    private static GardenProgressSavedData.Progress progress(class_3222 player) {
        // The lookup creates a default Progress for a player with no saved entry.
        return GardenProgressSavedData.get(player.method_37908().method_8503()).of(player.method_5667());
    }

    public static void open(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        level.method_8396(null, pos, class_3417.field_18311.comp_349(), class_3419.field_15245, 0.5F, 1.4F);
        ServerPlayNetworking.send(player, new GardenNetworking.OpenPayload(
                pos.method_10062(),
                view(progress(player)),
                ArcadeEconomy.gardenCost(0),
                ArcadeEconomy.gardenCost(GardenSim.LEVEL_COUNT - 1),
                ArcadeScoresSavedData.get(level).top(pos, ArcadeGame.GARDEN_DEFENSE.id())));
    }

    /**
     * Failure reply with zero token, seed and loadout; statuses used here are 2 for too few
     * tickets, 3 for an invalid or too quick request and 4 for a locked level, while success sends
     * 1 for free and 0 for paid.
     */
    private static void reply(class_3222 player, GardenNetworking.StartPayload payload, int status) {
        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                payload.pos(), status, 0L, payload.level(), 0L, 0));
    }

    public static void start(class_3222 player, GardenNetworking.StartPayload payload) {
        class_3218 level = player.method_51469();
        var pos = payload.pos();
        // The level range guard keeps later gardenCost and LEVELS lookups in bounds.
        if (!level.method_8477(pos) || !isMachine(level, pos)
                || !ArcadeNetworking.inReach(player, pos)
                || payload.level() < 0 || payload.level() >= GardenSim.LEVEL_COUNT) {
            reply(player, payload, 3);
            return;
        }

        var data = GardenProgressSavedData.get(level.method_8503());
        var progress = data.of(player.method_5667());
        // unlocked is the highest startable index, so unlocked 2 allows levels 0 to 2.
        if (payload.level() > progress.unlocked) {
            reply(player, payload, 4);
            return;
        }

        // the loadout must be legal by the server's own ownership and slot count, whatever the client sent
        int loadout = progress.validLoadout(payload.loadout());
        if (loadout == 0) {
            reply(player, payload, 3);
            return;
        }

        long now = System.currentTimeMillis();
        var last = LAST_START.get(player.method_5667());
        // Checked before payment, so requests less than 750 ms apart are refused without being
        // charged.
        if (last != null && now - last < 750) {
            reply(player, payload, 3);
            return;
        }

        int cost = ArcadeEconomy.gardenCost(payload.level());
        // a free run skips the payment
        boolean free = player.method_56992();
        if (!free && !ArcadeNetworking.payPlay(player, cost)) {
            reply(player, payload, 2); // insufficient tickets
            return;
        }

        long token;
        // Zero is excluded because failure replies carry a zero token, which must never match a
        // live session.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        long seed = RANDOM.nextLong();
        SESSIONS.put(player.method_5667(), new Session(player.method_5667(),
                level.method_27983(), pos.method_10062(), payload.level(), loadout, seed, token, now, free));
        LAST_START.put(player.method_5667(), now);
        // The trimmed loadout becomes the player's saved choice.
        progress.loadout = loadout;
        data.changed();

        ArcadeNetworking.recordPaidRun(player, ArcadeGame.GARDEN_DEFENSE, free);
        // only the cost above the base stake feeds the jackpot, doubled
        if (cost > ArcadeGame.GARDEN_DEFENSE.cost() && !free) {
            ArcadeJackpotSavedData.get(level.method_8503()).add(
                    (cost - ArcadeGame.GARDEN_DEFENSE.cost()) * 2);
        }
        level.method_8396(null, pos, class_3417.field_15174, class_3419.field_15245, 0.6F, 1.3F);

        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                pos.method_10062(), free ? 1 : 0, token, payload.level(), seed, loadout));
    }

    private static void reject(class_3222 player, Session session, String reason) {
        MiniGamesArcade.LOGGER.warn("Rejected Garden Defense run from {} (level {}): {}",
                player.method_5477().getString(), session.level + 1, reason);
        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(session.pos,
                false, false, session.level, 0, 0, 0, 0, -1, false,
                view(progress(player))));
    }

    public static void submit(class_3222 player, GardenNetworking.SubmitPayload payload) {
        var session = SESSIONS.get(player.method_5667());
        // A mismatched submission returns without touching the stored session, so a stale packet
        // cannot cancel the current run.
        if (session == null || session.token != payload.token() || !session.pos.equals(payload.pos())) {
            return;
        }
        // Removed before any check, so each session is judged once and a rejected run must be
        // started and paid again.
        SESSIONS.remove(player.method_5667());

        var server = player.method_37908().method_8503();
        class_3218 level = server.method_3847(session.dimension);
        long elapsed = System.currentTimeMillis() - session.startMs;
        // The player must still be in the session's dimension, near a machine that still stands at
        // the stored position.
        if (level == null || !player.method_37908().method_27983().equals(session.dimension)
                || !isMachine(level, session.pos)
                || player.method_5707(class_243.method_24953(session.pos)) > 144.0) {
            reject(player, session, "left the machine");
            return;
        }

        var result = GardenSim.replay(session.level, session.seed,
                GardenSim.cardsOf(session.loadout), payload.actions(), payload.endTick());
        if (!result.valid()) {
            reject(player, session, result.reason());
            return;
        }

        // the run cannot be faster than its simulated ticks in real time, with 15% slack
        double minMs = result.ticks() * 50L * 0.85;
        if (elapsed < minMs) {
            reject(player, session, "too fast (" + elapsed + " ms for " + result.ticks() + " ticks)");
            return;
        }
        if (result.score() > GardenSim.scoreCap(session.level)) {
            reject(player, session, "score " + result.score() + " above the level cap "
                    + GardenSim.scoreCap(session.level));
            return;
        }

        var data = GardenProgressSavedData.get(server);
        var progress = data.of(player.method_5667());
        // Read before beaten is updated, so the first win pays full win coins; a repeat win of 41
        // pays round(20.5) = 21.
        boolean beatenBefore = progress.beat(session.level);
        int coins = result.killCoins() + result.waveCoins() + result.sunCoins()
                + (int) Math.round(result.winCoins() * (beatenBefore ? 0.5 : 1.0));
        // The balance is capped at 99999.
        progress.coins = Math.min(99999, progress.coins + coins);
        progress.best[session.level] = Math.max(progress.best[session.level], result.score());
        boolean unlockedNext = false;
        boolean last = session.level == GardenSim.LEVEL_COUNT - 1;
        if (result.won()) {
            progress.beaten |= 1 << session.level;
            // unlocked only ever rises, and a win on the last level unlocks nothing further.
            if (!last && progress.unlocked < session.level + 1) {
                progress.unlocked = session.level + 1;
                unlockedNext = true;
            }
        }
        // Marks the saved data changed so the new coins, best score and unlocks are written out.
        data.changed();

        int tickets = ArcadeEconomy.gardenTickets(session.level, result.won(), result.wavesCleared());
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }

        int jackpot = 0;
        boolean bossLevel = GardenSim.LEVELS[session.level].bosses().length > 0;
        // The jackpot is claimed only for a paid win on the last level; that claim turns the Gamba
        // roll into the certain JACKPOT occasion, otherwise last and boss levels roll TOP_TIER.
        if (result.won() && last && !session.free) {
            jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.GARDEN_DEFENSE);
        }
        if (result.won() && (last || bossLevel)) {
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, session.free,
                    class_2561.method_43471("minigamesarcade.game.garden_defense"));
        }
        // The rank it returns is reported in the result payload.
        int rank = ArcadeNetworking.finishExternalRun(player, session.pos,
                ArcadeGame.GARDEN_DEFENSE, result.score(), tickets, jackpot, session.free);

        // Index 4 is the fifth level, so wins from there on earn this award.
        if (result.won() && session.level + 1 >= 5) {
            ArcadeProgress.award(player, "crop_protector", "score");
        }
        if (result.won() && last) {
            ArcadeProgress.award(player, "lawn_legend", "won");
        }

        // Sound and particles play at the centre of the block above the stored position.
        var at = class_243.method_24953(session.pos.method_10084());
        if (result.won()) {
            level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                    class_3417.field_14709, class_3419.field_15245, 0.8F, 1.1F);
            level.method_14199(class_2398.field_11211, at.field_1352, at.field_1351 + 0.4, at.field_1350,
                    14, 0.4, 0.3, 0.4, 0.1);
        } else {
            level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                    class_3417.field_15174, class_3419.field_15245, 0.7F, 0.8F);
        }

        var levelName = class_2561.method_43471("minigamesarcade.garden.level."
                + GardenSim.LEVELS[session.level].id());
        player.method_43496(class_2561.method_43469(
                result.won() ? "minigamesarcade.garden.chat.won" : "minigamesarcade.garden.chat.lost",
                session.level + 1, levelName, result.score(), coins, tickets)
                .method_27692(result.won() ? class_124.field_1060 : class_124.field_1080));

        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(session.pos,
                true, result.won(), session.level, result.score(), coins, tickets, jackpot, rank,
                unlockedNext, view(progress)));
    }

    public static void buy(class_3222 player, GardenNetworking.BuyPayload payload) {
        class_3218 level = player.method_51469();
        if (!level.method_8477(payload.pos()) || !isMachine(level, payload.pos())
                || !ArcadeNetworking.inReach(player, payload.pos())) {
            return;
        }
        var data = GardenProgressSavedData.get(level.method_8503());
        var progress = data.of(player.method_5667());
        int status;
        // item 100 is an extra loadout slot, anything else a card id
        if (payload.item() == 100) {
            int price = ArcadeEconomy.gardenSlotPrice(progress.slots);
            if (price < 0) {
                status = 3;
            } else if (progress.coins < price) {
                status = 2;
            } else {
                progress.coins -= price;
                progress.slots++;
                status = 1;
            }
        } else if (!progress.forSale(payload.item())) {
            status = 3;
        } else {
            // forSale already limited the item to card ids 0 to 8, which keeps this array index in
            // bounds.
            int price = ArcadeEconomy.GARDEN_CARD_PRICE[payload.item()];
            if (progress.coins < price) {
                status = 2;
            } else {
                progress.coins -= price;
                progress.cards |= 1 << payload.item();
                // the new card joins the loadout while a slot is free
                if (Integer.bitCount(progress.loadout) < progress.slots) {
                    progress.loadout |= 1 << payload.item();
                }
                status = 1;
            }
        }
        // Only a successful purchase marks data changed and plays a sound; the status is sent in
        // every case.
        if (status == 1) {
            data.changed();
            level.method_8396(null, payload.pos(), class_3417.field_14815, class_3419.field_15245, 0.6F, 1.2F);
        }
        ServerPlayNetworking.send(player, new GardenNetworking.ProgressPayload(payload.pos(),
                view(progress), status));
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;
        // Work runs on every 200th tick and only when sessions exist.
        if (serverTicks % 200 != 0 || SESSIONS.isEmpty()) {
            return;
        }
        // drop sessions older than 22 minutes
        long now = System.currentTimeMillis();
        // 1320000 ms is 22 minutes, so a submit arriving later finds no session and is ignored.
        long max = 1320000L;
        SESSIONS.values().removeIf(session -> now - session.startMs > max);
    }
}
