/*
 * Defines the two server-to-client payloads of the hoop-shot machine and registers them with
 * Fabric. StatePayload carries one player's round state through a hand-written writer and reader.
 * FxPayload carries one effect event through four composed field codecs. Each payload reports its
 * own TYPE, and register() pairs each TYPE with its CODEC for the play phase, so it has to run
 * before either payload is sent or received.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** S2C payloads for the hoop-shot machine: the player's round state and the machine's effects. */
public final class HoopNetworking {
    private HoopNetworking() {
    }

    /**
     * Both payload ids share the minigamesarcade namespace, so they differ only in the path passed
     * here.
     */
    private static class_2960 id(String p) {
        return class_2960.method_60655("minigamesarcade", p);
    }

    /** The round: live or over, score, baskets, shots, tickets won and board rank (-1 none). */
    public record StatePayload(class_2338 pos, boolean active, int score, int baskets, int throwsMade, int tickets,
                               int rank) implements class_8710 {
        public static final class_8710.class_9154<StatePayload> TYPE = new class_8710.class_9154<>(id("hoop_state"));
        public static final class_9139<class_9129, StatePayload> CODEC = class_9139.method_56437(
                (b, p) -> {
                    // The writer and the reader below must keep the same order: pos, active, then
                    // the five integers as listed. Changing one side alone makes every later field
                    // read the wrong value.
                    b.method_10807(p.pos);
                    b.method_52964(p.active);
                    b.method_10804(p.score);
                    b.method_10804(p.baskets);
                    b.method_10804(p.throwsMade);
                    b.method_10804(p.tickets);
                    // rank goes out shifted up by one and the reader subtracts one again, so the
                    // no-rank value -1 is sent as 0 and a rank of 2 as 3.
                    b.method_10804(p.rank + 1);
                },
                b -> new StatePayload(b.method_10811(), b.readBoolean(), b.method_10816(), b.method_10816(),
                        b.method_10816(), b.method_10816(), b.method_10816() - 1));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * An effect: 0 swish, 1 basket, 2 miss, 3 start, 4 hoop moving, 5 buzzer (points = score),
     * 6 end (points = score, extra = tickets), 7 on fire (extra = streak).
     */
    public record FxPayload(class_2338 pos, int kind, int points, int extra) implements class_8710 {
        public static final class_8710.class_9154<FxPayload> TYPE = new class_8710.class_9154<>(id("hoop_fx"));
        public static final class_9139<class_9129, FxPayload> CODEC = class_9139.method_56905(
                class_2338.field_48404, FxPayload::pos,
                class_9135.field_48550, FxPayload::kind,
                class_9135.field_48550, FxPayload::points,
                class_9135.field_48550, FxPayload::extra,
                FxPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
    }
}
