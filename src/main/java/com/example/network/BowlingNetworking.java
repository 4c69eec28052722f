/*
 * Declares the bowling state payload sent from server to client, with its id under the
 * minigamesarcade namespace and a codec over its six fields. Registers it for the play-phase S2C
 * direction; nothing here sends it.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class BowlingNetworking {
        private BowlingNetworking() {
        }

        private static class_2960 id(String p) {
                return class_2960.method_60655("minigamesarcade", p);
        }

        /**
         * Server ->
         * client.
         */
        public record StatePayload(class_2338 pos, boolean active, int score, int strikes, int tickets, int rank)
                        implements class_8710 {
                public static final class_8710.class_9154<StatePayload> TYPE = new class_8710.class_9154<>(id("bowling_state"));
                /**
                 * Six-field composite codec: fields are written and read back in the order listed,
                 * ending in the canonical constructor. score, strikes and tickets share
                 * class_9135.field_48550, while rank uses class_9135.field_49675, the codec
                 * SeatPayload uses for side, so swapping one for the other changes the wire
                 * format.
                 */
                public static final class_9139<class_9129, StatePayload> CODEC = class_9139.method_58025(
                                class_2338.field_48404, StatePayload::pos,
                                class_9135.field_48547, StatePayload::active,
                                class_9135.field_48550, StatePayload::score,
                                class_9135.field_48550, StatePayload::strikes,
                                class_9135.field_48550, StatePayload::tickets,
                                class_9135.field_49675, StatePayload::rank,
                                StatePayload::new);

                @Override
                public class_8710.class_9154<? extends class_8710> method_56479() {
                        return TYPE;
                }
        }

        public static void register() {
                // Must run before the server sends any StatePayload; only the S2C direction is
                // registered.
                PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        }
}
