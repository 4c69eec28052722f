/*
 * Registers the one client-to-server payload that asks to leave an arcade session, and passes its
 * reason code to ArcadeSessions.quit as a server task for the sending player.
 */
package com.example.network;

import com.example.arcade.ArcadeSessions;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class SessionNetworking {
    // Reasons a client gives for leaving an arcade session.
    public static final int REASON_SNEAK = 0;
    public static final int REASON_MENU = 1;
    public static final int REASON_FAILSAFE = 2;

    private SessionNetworking() {
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    public record QuitPayload(int reason) implements class_8710 {
        public static final class_8710.class_9154<QuitPayload> TYPE = new class_8710.class_9154<>(id("session_quit"));
        /**
         * Encodes just the reason int; values outside the three REASON constants are not rejected
         * here and reach ArcadeSessions.quit unchanged.
         */
        public static final class_9139<class_9129, QuitPayload> CODEC =
                class_9139.method_56434(class_9135.field_48550, QuitPayload::reason, QuitPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(QuitPayload.TYPE, QuitPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(QuitPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            // The player is captured on receipt and used inside the queued task.
            context.server().execute(() -> ArcadeSessions.quit(player, payload.reason()));
        });
    }
}
