/*
 * Defines the race payloads, three sent to clients and three sent to the server, with codecs
 * written by hand. Incoming start, submit and abort requests are each queued as a server task and
 * handed unchanged to the matching RaceManager method. StartedPayload and ResultPayload carry race
 * setup and outcome back to the client. OpenPayload carries per-track leaderboards and records,
 * always written and read for exactly RaceSim.TRACKS.length tracks, so both sides must agree on
 * that count.
 */
package com.example.network;

import com.example.arcade.RaceManager;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class RaceNetworking {
    /**
     * Status codes for StartedPayload.status; ok() counts START_OK and START_FREE as success and
     * every other value as a refusal.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_NOT_SEATED = 4;

    /**
     * Length limit for every string these codecs write or read: leaderboard names, record names
     * and the ghost name.
     */
    private static final int MAX_STR = 64;

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    /**
     * Writes a count, then that many name and score pairs, never more than ten. A 15-entry list
     * sends count 10 and its first ten entries; an empty list sends only a count of 0.
     */
    private static void writeTop(class_9129 buf, List<ScoreEntry> top) {
        buf.method_10804(Math.min(10, top.size()));
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            buf.method_10788(top.get(i).name(), MAX_STR);
            buf.method_10804(top.get(i).score());
        }
    }

    private static List<ScoreEntry> readTop(class_9129 buf) {
        // The count is clamped to ten again on read, matching the cap in writeTop.
        int n = Math.min(10, buf.method_10816());
        List<ScoreEntry> list = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new ScoreEntry(buf.method_10800(MAX_STR), buf.method_10816()));
        }
        return list;
    }

    /**
     * Registers all six payload types before the three receivers that handle the client-to-server
     * ones.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AbortPayload.TYPE, AbortPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> RaceManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> RaceManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> RaceManager.abort(player, payload));
        });
    }

    // ---------------- payloads ----------------

    public record OpenPayload(class_2338 pos, int cost, List<List<ScoreEntry>> laps,
                              List<String> recordNames, int[] recordCs) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("race_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.cost);
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        writeTop(buf, t < payload.laps.size() ? payload.laps.get(t) : List.of());
                        buf.method_10788(t < payload.recordNames.size() ? payload.recordNames.get(t) : "", MAX_STR);
                        buf.method_10804(t < payload.recordCs.length ? payload.recordCs[t] : 0);
                    }
                },
                buf -> {
                    // Always yields exactly TRACKS.length per-track entries, so the encoder's
                    // fillers come back as empty lists, "" and 0.
                    class_2338 pos = buf.method_10811();
                    int cost = buf.method_10816();
                    List<List<ScoreEntry>> laps = new java.util.ArrayList<>();
                    List<String> names = new java.util.ArrayList<>();
                    int[] cs = new int[RaceSim.TRACKS.length];
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        laps.add(readTop(buf));
                        names.add(buf.method_10800(MAX_STR));
                        cs[t] = buf.method_10816();
                    }
                    return new OpenPayload(pos, cost, laps, names, cs);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record StartPayload(class_2338 pos, int track) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("race_start"));
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.track);
                },
                buf -> new StartPayload(buf.method_10811(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record StartedPayload(class_2338 pos, int status, long token, int track,
                                 long seed, byte[] ghost, String ghostName) implements class_8710 {
        public static final class_8710.class_9154<StartedPayload> TYPE = new class_8710.class_9154<>(id("race_started"));
        /**
         * Token and seed travel as full longs; the ghost is a length-prefixed byte array whose
         * decoded size is capped at RaceSim.MAX_TICKS.
         */
        public static final class_9139<class_9129, StartedPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.status);
                    buf.method_52974(payload.token);
                    buf.method_10804(payload.track);
                    buf.method_52974(payload.seed);
                    buf.method_10813(payload.ghost);
                    buf.method_10788(payload.ghostName, MAX_STR);
                },
                buf -> new StartedPayload(buf.method_10811(), buf.method_10816(), buf.readLong(),
                        buf.method_10816(), buf.readLong(), buf.method_10803(RaceSim.MAX_TICKS),
                        buf.method_10800(MAX_STR)));

        /**
         * True for START_OK and START_FREE; START_NO_FUNDS, START_INVALID, START_NOT_SEATED or any
         * unknown status gives false.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record SubmitPayload(class_2338 pos, long token, byte[] inputs) implements class_8710 {
        public static final class_8710.class_9154<SubmitPayload> TYPE = new class_8710.class_9154<>(id("race_submit"));
        /**
         * Inputs use the same byte-array layout and MAX_TICKS read cap as the ghost in
         * StartedPayload.
         */
        public static final class_9139<class_9129, SubmitPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_52974(payload.token);
                    buf.method_10813(payload.inputs);
                },
                buf -> new SubmitPayload(buf.method_10811(), buf.readLong(),
                        buf.method_10803(RaceSim.MAX_TICKS)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record AbortPayload(class_2338 pos, long token) implements class_8710 {
        public static final class_8710.class_9154<AbortPayload> TYPE = new class_8710.class_9154<>(id("race_abort"));
        /**
         * Carries only the position and token, with no reason or progress.
         */
        public static final class_9139<class_9129, AbortPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_52974(payload.token);
                },
                buf -> new AbortPayload(buf.method_10811(), buf.readLong()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record ResultPayload(class_2338 pos, int place, int timeCs, int bestLapCs,
                                int tickets, int jackpot, int lapRank, boolean newRecord,
                                boolean underPar) implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE = new class_8710.class_9154<>(id("race_result"));
        public static final class_9139<class_9129, ResultPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.place);
                    buf.method_10804(payload.timeCs);
                    buf.method_10804(payload.bestLapCs);
                    buf.method_10804(payload.tickets);
                    buf.method_10804(payload.jackpot);
                    // lapRank is shifted up by one on write and down by one on read, so -1 travels
                    // as 0 and decodes back to -1.
                    buf.method_10804(payload.lapRank + 1);
                    buf.method_52964(payload.newRecord);
                    buf.method_52964(payload.underPar);
                },
                buf -> new ResultPayload(buf.method_10811(), buf.method_10816(), buf.method_10816(),
                        buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816() - 1,
                        buf.readBoolean(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
