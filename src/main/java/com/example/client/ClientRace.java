package com.example.client;

import com.example.network.RaceNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_437;

/** Client side of the Pig Rush race session. */
@Environment(EnvType.CLIENT)
public final class ClientRace {

	private ClientRace() {
	}

	public static void register() {
		// Networking callbacks run off the client thread, so each handler hands its work to
		// execute before touching screens.
		ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.OpenPayload.TYPE,
			(payload, context) -> context.client().execute(() -> {
				class_437 cur = context.client().field_1755;
				if (cur instanceof PigRushScreen s && s.busy()) {
					// A busy race screen takes the open itself instead of being replaced.
					s.onOpen(payload);
				} else {
					context.client().method_1507(new PigRushScreen(payload));
				}
			}));

		ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.StartedPayload.TYPE,
			(payload, context) -> context.client().execute(() -> {
				class_437 cur = context.client().field_1755;
				// This is true only when the open race screen accepted the start; any other
				// screen, or none, counts as unhandled.
				boolean handled = cur instanceof PigRushScreen s && s.onStarted(payload);
				// No screen took a successful start: abort it so the server drops the token.
				if (!handled && payload.ok()) {
					ClientPlayNetworking.send(new RaceNetworking.AbortPayload(payload.pos(), payload.token()));
				}
			}));

		ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.ResultPayload.TYPE,
			(payload, context) -> context.client().execute(() -> {
				// A result that arrives with no race screen open is dropped.
				if (context.client().field_1755 instanceof PigRushScreen s) s.onResult(payload);
			}));
	}
}
