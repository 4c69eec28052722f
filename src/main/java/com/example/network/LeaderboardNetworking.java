/*
 * Lets a player edit a leaderboard controller's settings through a server-to-client open payload
 * and a client-to-server save payload. register() sets up both payload codecs and the save
 * receiver. openConfig resolves the clicked block to its controller, checks canConfigure, plays a
 * sound and sends the controller's current values. An incoming SaveConfigPayload is handled by
 * save, which repeats the block lookup, adds a 24-block distance check, reruns canConfigure and
 * passes the new values to LeaderboardBlockEntity.applyConfig. Both payload type ids are built by
 * id() under the minigamesarcade namespace.
 */
package com.example.network;

import com.example.block.entity.LeaderboardBlockEntity;
import com.example.compat.StreamCodecCompat;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Networking for the leaderboard controller configuration screen. Opening sends
 * the controller's current config to a player who is allowed to configure it.
 *
 * <p>Config edits are sent back to the server which validates distance and
 * permission before applying them to the controller block entity.
 */
public final class LeaderboardNetworking {
    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private LeaderboardNetworking() {}

    /** Registers the payload types and the server-side save handler. */
    public static void register() {
        // Both payload types are registered before registerGlobalReceiver, which needs
        // SaveConfigPayload.TYPE to already be known to the C2S registry.
        PayloadTypeRegistry.playS2C().register(OpenConfigPayload.TYPE, OpenConfigPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SaveConfigPayload.TYPE, SaveConfigPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(SaveConfigPayload.TYPE, (payload, ctx) -> {
            class_3222 player = ctx.player();
            // The player is read from ctx up front, and save is handed to ctx.server().execute as
            // a queued task rather than run inside the receiver.
            ctx.server().execute(() -> save(player, payload));
        });
    }

    /**
     * Owners of the clicked block or the controller, operators, and non-spectator
     * creative players may configure.
     */
    public static boolean canConfigure(class_3222 player, LeaderboardBlockEntity trigger, LeaderboardBlockEntity ctrl) {
        // Any one of the three checks grants access. An owner() that is null never equals the
        // player's method_5667() value, so an unowned block falls through to the later checks.
        if (player.method_5667().equals(trigger.owner()) || player.method_5667().equals(ctrl.owner())) return true;
        if (player.method_5687(2)) return true;
        return player.method_7337() && !player.method_7325();
    }

    /** Sends the config payload for the leaderboard whose block is at the given position. */
    public static void openConfig(class_3222 player, class_2338 clicked) {
        class_3218 level = player.method_51469();
        // A click on any other block, or a trigger whose controllerPos() holds no
        // LeaderboardBlockEntity, returns without any message, sound or packet.
        if (!(level.method_8321(clicked) instanceof LeaderboardBlockEntity trigger)) return;
        if (!(level.method_8321(trigger.controllerPos()) instanceof LeaderboardBlockEntity ctrl)) return;
        if (!canConfigure(player, trigger, ctrl)) {
            player.method_7353(class_2561.method_43471("minigamesarcade.leaderboard.no_permission"), true);
            return;
        }
        // Open feedback
        level.method_8396(null, clicked,
                class_3417.field_18311.comp_349(),
                class_3419.field_15245, 0.5F, 1.6F);
        // pos is filled from the controller's method_11016(), not from the clicked position, so a
        // save built from these values names the controller block. wallW and wallH travel only in
        // this direction and have no field in SaveConfigPayload.
        ServerPlayNetworking.send(player, new OpenConfigPayload(
                ctrl.method_11016(), ctrl.games(), ctrl.rows(), ctrl.scope(), ctrl.theme(), ctrl.cycle(),
                ctrl.wallW(), ctrl.wallH()));
    }

    private static void save(class_3222 player, SaveConfigPayload payload) {
        class_3218 level = player.method_51469();
        class_2338 pos = payload.pos();
        // A payload pos that fails level.method_8477 is dropped silently, and because of the
        // short-circuit its block entity is never read.
        if (!level.method_8477(pos) || !(level.method_8321(pos) instanceof LeaderboardBlockEntity trigger)) return;
        if (!(level.method_8321(trigger.controllerPos()) instanceof LeaderboardBlockEntity ctrl)) return;
        // Re-validate distance and permission server-side.
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 24 * 24
                || !canConfigure(player, trigger, ctrl)) {
            player.method_7353(class_2561.method_43471("minigamesarcade.leaderboard.no_permission"), true);
            return;
        }
        // Only five values are applied, at the controller's own position. The payload's pos is
        // used only to find the trigger, for the range check and for the sound below.
        LeaderboardBlockEntity.applyConfig(level, ctrl.method_11016(), payload.games(), payload.rows(),
                payload.scope(), payload.theme(), payload.cycle());
        player.method_7353(class_2561.method_43471("minigamesarcade.leaderboard.saved"), true);
        level.method_8396(null, pos, class_3417.field_14725.comp_349(),
                class_3419.field_15245, 0.6F, 1.4F);
    }

    /** S2C: opens the configuration screen with the controller's current values. */
    public record OpenConfigPayload(class_2338 pos, String games, int rows, int scope, int theme,
                                    int cycle, int wallW, int wallH) implements class_8710 {

        public static final class_8710.class_9154<OpenConfigPayload> TYPE =
                new class_8710.class_9154<>(id("leaderboard_open"));

        /**
         * The field order here must match the record's component order, because
         * OpenConfigPayload::new receives the decoded values by position. These eight pairs go
         * through StreamCodecCompat.composite, while SaveConfigPayload's six pairs use
         * class_9139.method_58025.
         */
        public static final class_9139<class_9129, OpenConfigPayload> CODEC =
                StreamCodecCompat.composite(
                        class_2338.field_48404, OpenConfigPayload::pos,
                        class_9135.method_56364(512), OpenConfigPayload::games,
                        class_9135.field_48550, OpenConfigPayload::rows,
                        class_9135.field_48550, OpenConfigPayload::scope,
                        class_9135.field_48550, OpenConfigPayload::theme,
                        class_9135.field_48550, OpenConfigPayload::cycle,
                        class_9135.field_48550, OpenConfigPayload::wallW,
                        class_9135.field_48550, OpenConfigPayload::wallH,
                        OpenConfigPayload::new);

        /**
         * Returning TYPE ties each instance to the id and codec registered in register().
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** C2S: the config screen's new values for the leaderboard containing the block at {@link #pos}. */
    public record SaveConfigPayload(class_2338 pos, String games, int rows, int scope, int theme,
                                    int cycle) implements class_8710 {

        public static final class_8710.class_9154<SaveConfigPayload> TYPE =
                new class_8710.class_9154<>(id("leaderboard_save"));

        /**
         * This codec has the same layout as OpenConfigPayload's codec without wallW and wallH, and
         * games uses the same method_56364(512) argument. Reordering a pair changes the wire
         * format that both sides read and write.
         */
        public static final class_9139<class_9129, SaveConfigPayload> CODEC =
                class_9139.method_58025(
                        class_2338.field_48404, SaveConfigPayload::pos,
                        class_9135.method_56364(512), SaveConfigPayload::games,
                        class_9135.field_48550, SaveConfigPayload::rows,
                        class_9135.field_48550, SaveConfigPayload::scope,
                        class_9135.field_48550, SaveConfigPayload::theme,
                        class_9135.field_48550, SaveConfigPayload::cycle,
                        SaveConfigPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Builds the class_2960 for a payload id under the fixed minigamesarcade namespace. Both TYPE
     * constants go through it, which gives leaderboard_open and leaderboard_save.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }
}
