/*
 * Declares the two server-to-client payload records for an air hockey table. Each has a type id
 * under the minigamesarcade namespace and a codec that writes it to a buffer and reads it back.
 * register() makes both known to the play-phase S2C registry, which has to happen before either
 * payload is sent.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** S2C-only payloads for the air hockey table. */
public final class AirHockeyNetworking {
        private AirHockeyNetworking() {
        }

        /**
         * All payload paths built here must stay distinct from each other and from the other paths
         * used under the same namespace.
         */
        private static class_2960 id(String p) {
                return class_2960.method_60655("minigamesarcade", p);
        }

        /**
         * Table position, puck visibility, four puck values and four mallet values.
         */
        public record StatePayload(class_2338 pos, boolean showPuck, float[] puck, float[] mallets)
                        implements class_8710 {
                public static final class_8710.class_9154<StatePayload> TYPE = new class_8710.class_9154<>(id("air_hockey_state"));
                /**
                 * Hand-written codec: the encoder writes the position, the flag, then exactly four
                 * puck floats and four mallet floats. The decoder must read in that same order, or
                 * every later field is misaligned.
                 */
                public static final class_9139<class_9129, StatePayload> CODEC = class_9139.method_56437(
                                (b, p) -> {
                                        b.method_10807(p.pos);
                                        b.method_52964(p.showPuck);
                                        // Only indices 0 to 3 are written, so a shorter puck or
                                        // mallets array throws while encoding, and any elements
                                        // past the fourth are dropped.
                                        for (int i = 0; i < 4; i++)
                                                b.method_52941(p.puck[i]);
                                        for (int i = 0; i < 4; i++)
                                                b.method_52941(p.mallets[i]);
                                },
                                b -> {
                                        class_2338 pos = b.method_10811();
                                        boolean show = b.readBoolean();
                                        // The decoder builds fresh four-element arrays, so a
                                        // received payload has arrays of length four whatever the
                                        // sender's array length was.
                                        float[] puck = new float[4], mallets = new float[4];
                                        for (int i = 0; i < 4; i++)
                                                puck[i] = b.readFloat();
                                        for (int i = 0; i < 4; i++)
                                                mallets[i] = b.readFloat();
                                        return new StatePayload(pos, show, puck, mallets);
                                });

                @Override
                public class_8710.class_9154<? extends class_8710> method_56479() {
                        return TYPE;
                }
        }

        /**
         * Table position and the seat side a player occupies.
         */
        public record SeatPayload(class_2338 pos, int side) implements class_8710 {
                public static final class_8710.class_9154<SeatPayload> TYPE = new class_8710.class_9154<>(id("air_hockey_seat"));
                /**
                 * Composite codec that writes pos then side and rebuilds the record through its
                 * canonical constructor; side is accepted as any int, with no range check here.
                 */
                public static final class_9139<class_9129, SeatPayload> CODEC = class_9139.method_56435(
                                class_2338.field_48404, SeatPayload::pos, class_9135.field_49675, SeatPayload::side,
                                SeatPayload::new);

                @Override
                public class_8710.class_9154<? extends class_8710> method_56479() {
                        return TYPE;
                }
        }

        /**
         * Only the S2C direction is registered, so these payloads can go from server to client but
         * not back.
         */
        public static void register() {
                PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
                PayloadTypeRegistry.playS2C().register(SeatPayload.TYPE, SeatPayload.CODEC);
        }
}
