/*
 * Routes the garden defense payloads to GardenDefenseScreen on the client thread. An open payload
 * for the position already on screen updates that screen. Any other open payload replaces the
 * current screen. Started, result and progress payloads reach only an already open garden screen.
 */
package com.example.client;

import com.example.network.GardenNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Wires the garden defense game's network payloads into its screen. */
@Environment(EnvType.CLIENT)
public final class ClientGarden {
    private ClientGarden() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.OpenPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            var current = ctx.client().field_1755;
            // A garden screen showing a different position does not match, so it is replaced
            // rather than updated.
            if (current instanceof GardenDefenseScreen screen && screen.pos().equals(payload.pos())) {
                screen.onOpen(payload);
            } else {
                ctx.client().method_1507(new GardenDefenseScreen(payload));
            }
        }));
        // The started, result and progress handlers do not compare positions. Any open garden
        // screen receives them, and they are dropped when none is open.
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.StartedPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().field_1755 instanceof GardenDefenseScreen screen) screen.onStarted(payload);
        }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ResultPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().field_1755 instanceof GardenDefenseScreen screen) screen.onResult(payload);
        }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ProgressPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().field_1755 instanceof GardenDefenseScreen screen) screen.onProgress(payload);
        }));
    }
}
