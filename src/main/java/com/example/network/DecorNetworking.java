/*
 * Carries neon sign edits between server and client. openSign reads a sign block entity's two
 * lines and color and sends them to one player, and the client's edited copy comes back as
 * UpdateSignPayload. Both records encode the position, two strings of up to 64 characters and a
 * color int, in that order. register must run before either payload is used. Its single receiver
 * passes each update to handleUpdate on the server thread, which applies the edit only after a
 * chain of guards and a per-player rate limit kept in LAST_EDIT.
 */
package com.example.network;

import com.example.arcade.ArcadeProgress;
import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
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
 * Neon sign editor networking. The server opens the editor with the sign's text, and
 * edits sent back by the client are checked for reach and build permission.
 */
public final class DecorNetworking {

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    private DecorNetworking() {}

    /** Server -> client: open the editor for this sign. */
    public record OpenSignPayload(class_2338 pos, String line1, String line2, int color)
            implements class_8710 {
        public static final class_8710.class_9154<OpenSignPayload> TYPE = new class_8710.class_9154<>(id("open_neon_sign"));
        /**
         * The composite codec encodes the four fields in the order listed and rebuilds the record
         * through its constructor. UpdateSignPayload below uses the same field order and limits.
         */
        public static final class_9139<class_9129, OpenSignPayload> CODEC =
                class_9139.method_56905(
                        class_2338.field_48404, OpenSignPayload::pos,
                        class_9135.method_56364(64), OpenSignPayload::line1,
                        class_9135.method_56364(64), OpenSignPayload::line2,
                        class_9135.field_48550, OpenSignPayload::color,
                        OpenSignPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Client -> server: save the edited sign. */
    public record UpdateSignPayload(class_2338 pos, String line1, String line2, int color)
            implements class_8710 {
        public static final class_8710.class_9154<UpdateSignPayload> TYPE = new class_8710.class_9154<>(id("update_neon_sign"));
        public static final class_9139<class_9129, UpdateSignPayload> CODEC =
                class_9139.method_56905(
                        class_2338.field_48404, UpdateSignPayload::pos,
                        class_9135.method_56364(64), UpdateSignPayload::line1,
                        class_9135.method_56364(64), UpdateSignPayload::line2,
                        class_9135.field_48550, UpdateSignPayload::color,
                        UpdateSignPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenSignPayload.TYPE, OpenSignPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateSignPayload.TYPE, UpdateSignPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(UpdateSignPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleUpdate(player, payload));
        });
    }

    /**
     * Sends nothing if the block entity at pos is not a NeonSignBlockEntity, for example when the
     * sign has been removed.
     */
    public static void openSign(class_3222 player, class_2338 pos) {
        if (player.method_37908().method_8321(pos) instanceof NeonSignBlockEntity sign) {
            ServerPlayNetworking.send(player, new OpenSignPayload(pos, sign.line(0),
                    sign.line(1), sign.color()));
        }
    }

    /**
     * Time in milliseconds of the last edit that passed the rate limit, keyed by player UUID.
     */
    private static final Map<UUID, Long> LAST_EDIT =
            new ConcurrentHashMap<>();

    /**
     * Each guard returns silently, so a rejected edit gets no reply and the sign keeps its old
     * text. Two checks are both needed: the block-type check rejects anything that is not a sign,
     * and the block entity check further down supplies the object to update.
     */
    private static void handleUpdate(class_3222 player, UpdateSignPayload payload) {
        class_3218 level = player.method_51469();
        class_2338 pos = payload.pos();
        if (player.method_7325() || !level.method_8477(pos)) return;
        if (!(level.method_8320(pos).method_26204() instanceof NeonSignBlock)) return;
        if (!ArcadeNetworking.inReach(player, pos)) return;
        if (!player.method_7294()) return;

        // Rate limit: at most one accepted edit per player every 250 ms.
        long now = System.currentTimeMillis();
        Long last = LAST_EDIT.get(player.method_5667());
        // A dropped edit does not refresh the stamp. Edits at 0, 100 and 260 ms are accepted,
        // dropped and accepted, because 100 - 0 < 250 and 260 - 0 >= 250.
        if (last != null && now - last < 250) return;
        LAST_EDIT.put(player.method_5667(), now);
        // The color range check runs after the stamp is stored, so an edit whose color falls
        // outside 0 to NeonPalette.COUNT - 1 still uses up the 250 ms window.
        if (payload.color() < 0 || payload.color() >= NeonPalette.COUNT) return;

        if (level.method_8321(pos) instanceof NeonSignBlockEntity sign) {
            sign.set(payload.line1(), payload.line2(), payload.color());
            // The sound and the progress award happen only when a sign block entity was actually
            // updated.
            level.method_8396(null, pos, class_3417.field_26980, class_3419.field_15245, 0.6F, 1.5F);
            ArcadeProgress.award(player, "bright_lights", "edited");
        }
    }
}
