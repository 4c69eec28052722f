/*
 * Opens the stats book when its network payload arrives, running on the client thread, and reuses
 * an already open stats book screen by passing it the new data instead of building another.
 */
package com.example.client;

import com.example.network.StatsBookNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ClientStatsBook {

	private ClientStatsBook() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(StatsBookNetworking.BookPayload.TYPE,
				(payload, context) -> context.client().execute(() -> {
					class_437 screen = context.client().field_1755;
					// Any other open screen, or none, is replaced by a freshly built book.
					if (screen instanceof StatsBookScreen s) {
						context.client().method_1507(s.withData(payload));
					} else {
						context.client().method_1507(new StatsBookScreen(payload));
					}
				}));
	}
}
