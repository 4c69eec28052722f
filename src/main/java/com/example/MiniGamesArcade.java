/*
 * Runs once at mod startup and wires the arcade into the game in a fixed order: content and
 * registries, then world hooks (villagers, loot, village arcades), then network payloads and their
 * server receivers, then the per-game managers, and last the /arcade duel command tree. Each step
 * is a static register call with no return value, so the class holds no state of its own apart
 * from the shared logger.
 */
package com.example;

import com.example.arcade.AirHockeyManager;
import com.example.arcade.AmbientMusic;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BowlingManager;
import com.example.arcade.DanceManager;
import com.example.arcade.GardenManager;
import com.example.arcade.HoopManager;
import com.example.arcade.PartyMode;
import com.example.arcade.RaceManager;
import com.example.arcade.SkeeBallManager;
import com.example.arcade.WhackManager;
import com.example.duel.DuelManager;
import com.example.entity.ModEntities;
import com.example.item.SoundTunerItem;
import com.example.loot.ArcadeDiscLoot;
import com.example.loot.GoldenCabinetLoot;
import com.example.network.AirHockeyNetworking;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.ClawNetworking;
import com.example.network.DanceNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.GardenNetworking;
import com.example.network.HoopNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.RaceNetworking;
import com.example.network.SessionNetworking;
import com.example.network.ShopNetworking;
import com.example.network.SkeeNetworking;
import com.example.network.StackerNetworking;
import com.example.network.StatsBookNetworking;
import com.example.network.WheelNetworking;
import com.example.world.VillageArcades;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's main entrypoint: registers content, networking, managers, villagers, loot and commands. */
public class MiniGamesArcade implements ModInitializer {
    /**
     * Public and static so any arcade class can log under the one "minigamesarcade" name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

    /**
     * Fabric calls this once for the main entrypoint, before any world loads; everything below
     * runs on that single call.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("Mini Games Arcade starting");

        // ── Content ──
        ModComponents.register();
        // Blocks and items come before anything that reads them; for example,
        // ArcadeEconomy.prizes() walks ModBlocks.PLUSHIES and ModItems fields and caches the
        // result on its first call.
        ModBlocks.register();
        ModDecor.register();
        ModItems.register();
        ModBlockEntities.register();
        ModEntities.register();
        ArcadeDiscs.register();
        AmbientMusic.register();
        ArcadeProgress.register();

        // ── World hooks ──
        ModVillagers.register();
        // Loot hooks go after the content registrations above because the prizes they add are
        // those registered items.
        ArcadeDiscLoot.register();
        GoldenCabinetLoot.register();
        VillageArcades.register();

        // ── Payload types and server receivers (before the client registers its receivers) ──
        ArcadeNetworking.register();
        // Each networking class declares its payload types and server receivers, so the client can
        // only bind its own receivers once this block has run.
        ClawNetworking.register();
        ShopNetworking.register();
        PrizeAdminNetworking.register();
        DecorNetworking.register();
        LeaderboardNetworking.register();
        SkeeNetworking.register();
        WheelNetworking.register();
        StackerNetworking.register();
        PinballNetworking.register();
        PlinkoNetworking.register();
        PhotoNetworking.register();
        RaceNetworking.register();
        DanceNetworking.register();
        AirHockeyNetworking.register();
        BowlingNetworking.register();
        AmbientNetworking.register();
        StatsBookNetworking.register();
        SessionNetworking.register();
        DuelNetworking.register();
        GardenNetworking.register();
        HoopNetworking.register();

        // ── Game managers ──
        SkeeBallManager.register();
        // Manager registrations come after networking, since the games they run send and receive
        // the payloads registered above.
        HoopManager.register();
        BowlingManager.register();
        DanceManager.register();
        AirHockeyManager.register();
        WhackManager.register();
        RaceManager.register();
        GardenManager.register();
        PartyMode.register();
        DuelManager.register();
        // Uses registerEvents rather than register, like the other calls it is a static hook
        // installed once at startup.
        SoundTunerItem.registerEvents();

        // ── Commands: the duel invite's [Accept] and [Deny] buttons run these; operators list the running duels ──
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("arcade").then(class_2170.method_9247("duel")
                        .then(class_2170.method_9247("accept").executes(c -> DuelManager.accept(c.getSource().method_9207())))
                        .then(class_2170.method_9247("deny").executes(c -> DuelManager.deny(c.getSource().method_9207())))
                        .then(class_2170.method_9247("list").requires(s -> s.method_9259(2)).executes(c -> {
                            // Each line from DuelManager.describe() goes back to the caller as its
                            // own literal text message; false keeps it from being echoed to other
                            // operators.
                            DuelManager.describe().forEach(line -> c.getSource().method_9226(() -> class_2561.method_43470(line), false));
                            // Brigadier reads 1 as one successful execution; the list command
                            // returns this even when no duel is running.
                            return 1;
                        })))));
    }
}
