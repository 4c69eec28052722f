/*
 * Keeps a server-side catalog of custom prizes in sync with clients and applies admin edits to it.
 * A client edit arrives as an AdminPayload, is queued as a server task, and goes to handleAdmin.
 * handleAdmin checks permission, the target counter block and reach, applies the add, remove or
 * restock through CustomPrizes, and answers with a ShopResultPayload tagged KIND_ADMIN. After a
 * successful edit, and after each data pack reload, every online player receives a fresh
 * SyncPayload snapshot; a joining player receives one too. Each snapshot carries the recipient's
 * own admin flag alongside the shared entry list.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.CustomPrizes;
import com.example.block.PrizeCounterBlock;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Creator-authored Prize Counter catalog.
 * Syncs the catalog to every player; only admins (op level 2) may edit it.
 */
public final class PrizeAdminNetworking {
    /**
     * Action codes carried in AdminPayload.action; any other value is answered with "invalid" and
     * causes no broadcast.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_RESTOCK = 2;
    public static final int KIND_ADMIN = 3; // ShopResultPayload.kind

    /**
     * Caps the length of the entry list accepted by SyncPayload's list codec; handleAdmin
     * separately stops admin additions at 512 entries.
     */
    public static final int MAX_SYNC = 1024;

    /**
     * Every payload type id in this class is built in the mod's namespace through this helper.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    private PrizeAdminNetworking() {
    }

    /**
     * Registers the catalog, the payload types in both directions, the edit receiver and the join
     * and reload hooks; CustomPrizes.register runs before any hook that later calls syncEntries.
     */
    public static void register() {
        CustomPrizes.register();

        PayloadTypeRegistry.playS2C().register(SyncPayload.TYPE, SyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AdminPayload.TYPE, AdminPayload.CODEC);

        // The player is captured on receipt, and the edit is handed to server.execute so catalog
        // changes and world reads run as a server task.
        ServerPlayNetworking.registerGlobalReceiver(AdminPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleAdmin(player, payload));
        });

        // Gives each joining player an immediate snapshot built with their own admin flag.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.field_14140));
        // invalidateServer runs before broadcast, so the snapshot is computed after the
        // invalidation; the reload's success flag is not checked, so a failed reload still
        // triggers a broadcast.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            CustomPrizes.invalidateServer();
            broadcast(server);
        });
    }

    /**
     * Level-2 permission test used both to gate edits and to set the admin flag sent in every
     * snapshot.
     */
    public static boolean isAdmin(class_3222 player) {
        return player.method_5687(2);
    }

    public static void sync(class_3222 player) {
        MinecraftServer server = player.method_37908().method_8503();
        ServerPlayNetworking.send(player, new SyncPayload(
                CustomPrizes.replacesBuiltin(), isAdmin(player),
                CustomPrizes.syncEntries(server)));
    }

    /**
     * The entry list and replace flag are computed once and shared by every packet, and only the
     * admin flag varies per player; with nobody online nothing is sent.
     */
    public static void broadcast(MinecraftServer server) {
        List<CustomPrizes.Entry> entries = CustomPrizes.syncEntries(server);
        boolean replace = CustomPrizes.replacesBuiltin();
        for (class_3222 p : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(p, new SyncPayload(replace, isAdmin(p), entries));
        }
    }

    /**
     * Permission is checked before anything else, so a non-admin gets "no_permission" even for a
     * bad position. The first world test on pos short-circuits the block lookup that follows it.
     * Every early return skips the final broadcast.
     */
    private static void handleAdmin(class_3222 player, AdminPayload payload) {
        MinecraftServer server = player.method_37908().method_8503();
        class_2338 pos = payload.pos();
        if (!isAdmin(player)) {
            reply(player, ShopNetworking.RESULT_INVALID, "no_permission", 0);
            return;
        }
        if (!player.method_37908().method_8477(pos)
                || !(player.method_37908().method_8320(pos).method_26204() instanceof PrizeCounterBlock)
                || !ArcadeNetworking.inReach(player, pos)) {
            reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
            return;
        }
        switch (payload.action()) {
            // Adds the held stack at the payload's price, category and stock. An empty hand or 512
            // existing admin entries refuses the edit. The reply carries the price recorded on the
            // returned entry.
            case ACTION_ADD -> {
                class_1799 held = player.method_6047();
                if (held.method_7960()) {
                    reply(player, ShopNetworking.RESULT_INVALID, "empty_hand", 0);
                    return;
                }
                if (CustomPrizes.adminCount(server) >= 512) {
                    reply(player, ShopNetworking.RESULT_INVALID, "full", 0);
                    return;
                }
                CustomPrizes.Entry e = CustomPrizes.addAdmin(server, held, payload.price(),
                        payload.category(), payload.stock());
                MiniGamesArcade.LOGGER.info("{} added Prize Counter prize {} x{} for {} tickets ({})",
                        player.method_5477().getString(), held.method_7909(), held.method_7947(), e.price(), e.id());
                // Plays a confirmation sound at the counter with no excluded player.
                player.method_37908().method_8396(null, pos, class_3417.field_14725.comp_349(),
                        class_3419.field_15245, 0.6F, 1.6F);
                reply(player, ShopNetworking.RESULT_OK, "added", e.price());
            }
            case ACTION_REMOVE -> {
                // A false result from removeAdmin means the id was not found, so there is no
                // broadcast.
                if (!CustomPrizes.removeAdmin(server, payload.prize())) {
                    reply(player, ShopNetworking.RESULT_INVALID, "not_found", 0);
                    return;
                }
                reply(player, ShopNetworking.RESULT_OK, "removed", 0);
            }
            case ACTION_RESTOCK -> {
                // restock's outcome is not inspected, so this always replies OK and broadcasts.
                CustomPrizes.restock(server, payload.prize());
                reply(player, ShopNetworking.RESULT_OK, "restocked", 0);
            }
            default -> {
                reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
                return;
            }
        }
        // Reached only by the three successful branches.
        broadcast(server);
    }

    /**
     * Every reply from this class uses KIND_ADMIN; amount is nonzero only for "added", where it
     * holds the price.
     */
    private static void reply(class_3222 player, int result, String what, int amount) {
        ServerPlayNetworking.send(player, new ShopNetworking.ShopResultPayload(KIND_ADMIN, result, what, amount));
    }

    /** Full catalog snapshot sent to the client. */
    public record SyncPayload(boolean replaceBuiltin, boolean admin, List<CustomPrizes.Entry> entries)
            implements class_8710 {
        public static final class_8710.class_9154<SyncPayload> TYPE = new class_8710.class_9154<>(id("custom_prizes"));
        /**
         * Wire order is the replace flag, the admin flag, then the entry list, which may hold at
         * most MAX_SYNC entries.
         */
        public static final class_9139<class_9129, SyncPayload> CODEC = class_9139.method_56436(
                class_9135.field_48547, SyncPayload::replaceBuiltin,
                class_9135.field_48547, SyncPayload::admin,
                CustomPrizes.Entry.STREAM_CODEC.method_56433(class_9135.method_58000(MAX_SYNC)),
                SyncPayload::entries,
                SyncPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** One catalog edit; fields unused by the action are ignored. */
    public record AdminPayload(class_2338 pos, int action, String prize,
                               int price, String category, int stock) implements class_8710 {
        public static final class_8710.class_9154<AdminPayload> TYPE = new class_8710.class_9154<>(id("custom_prize_admin"));
        /**
         * Wire order is pos, action, prize (at most 128 chars), price, category (at most 32
         * chars), stock; a longer string fails to decode.
         */
        public static final class_9139<class_9129, AdminPayload> CODEC = class_9139.method_58025(
                class_2338.field_48404, AdminPayload::pos,
                class_9135.field_48550, AdminPayload::action,
                class_9135.method_56364(128), AdminPayload::prize,
                class_9135.field_48550, AdminPayload::price,
                class_9135.method_56364(32), AdminPayload::category,
                class_9135.field_48550, AdminPayload::stock,
                AdminPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
