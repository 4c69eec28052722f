/*
 * Defines the eight rhythm-machine payload records and registers them by direction. Each record
 * pairs a type id with a hand-written codec whose reader must consume fields in exactly the order
 * its writer produced them. StartedPayload carries a long token, and StepPayload, SubmitPayload
 * and AbortPayload each carry a long token field of the same type. register has to run before any
 * of these payloads is sent or received, and its four receivers pass each client request to
 * DanceManager on the server thread.
 */
package com.example.network;

import com.example.arcade.DanceManager;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * All payloads for the rhythm machine. Clients send start, step, submit and abort
 * requests; the server answers with the song list, the beatmap, step feedback and the result.
 */
public final class DanceNetworking {

    private DanceNetworking() {}

    /**
     * Every payload TYPE below gets its id here, so all eight share one namespace and differ only
     * by path.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    /**
     * Status codes for StartedPayload.status; ok() treats only START_OK and START_FREE as a
     * started session, and the other four codes as not started.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_BUSY = 4;
    public static final int START_NO_SONG = 5;

    /**
     * Wire limits shared by the codecs: MAX_STR caps titles, artists and score names, MAX_JSON
     * caps the beatmap string in StartedPayload, and MAX_STEPS bounds the result count a
     * SubmitPayload reader will accept.
     */
    private static final int MAX_STR = 64;
    private static final int MAX_JSON = 1_000_000;
    private static final int MAX_STEPS = 5_000;

    /**
     * One row of the song browser. levels and steps are indexed by difficulty 0 to 2. write
     * touches exactly three slots of each, so both arrays need at least three elements or it
     * throws ArrayIndexOutOfBoundsException, while read always builds arrays of length three.
     */
    public record SongInfo(String id, String title, String artist, int bpm, int seconds,
                           int[] levels, int[] steps) {
        void write(class_9129 buf) {
            // The id is allowed 256 characters against 64 for the display strings. read uses the
            // same limits in the same order, and the two must stay in step.
            buf.method_10788(id, 256);
            buf.method_10788(title, MAX_STR);
            buf.method_10788(artist, MAX_STR);
            buf.method_10804(bpm);
            buf.method_10804(seconds);
            // Levels and step counts are interleaved per difficulty (level 0, steps 0, level 1,
            // steps 1, and so on), not written as two blocks; read undoes that same order.
            for (int d = 0; d < 3; d++) {
                buf.method_10804(levels[d]);
                buf.method_10804(steps[d]);
            }
        }

        static SongInfo read(class_9129 buf) {
            String id = buf.method_10800(256);
            String title = buf.method_10800(MAX_STR);
            String artist = buf.method_10800(MAX_STR);
            int bpm = buf.method_10816(), seconds = buf.method_10816();
            int[] lv = new int[3];
            int[] ss = new int[3];
            for (int d = 0; d < 3; d++) {
                lv[d] = buf.method_10816();
                ss[d] = buf.method_10816();
            }
            return new SongInfo(id, title, artist, bpm, seconds, lv, ss);
        }
    }

    /** Cabinet selection: song browser data. No chart JSON here. */
    public record OpenPayload(class_2338 pos, List<SongInfo> songs,
                              Map<String, List<ScoreEntry>> tops) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE =
                new class_8710.class_9154<>(id("dance_open"));
        /**
         * Layout: position, song count, each song, then the number of score boards and, for each
         * board, a key of up to 300 characters, an entry count and name/score pairs.
         */
        public static final class_9139<class_9129, OpenPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_10804(p.songs.size());
                    for (SongInfo s : p.songs) s.write(buf);
                    buf.method_10804(p.tops.size());
                    for (Map.Entry<String, List<ScoreEntry>> e : p.tops.entrySet()) {
                        buf.method_10788(e.getKey(), 300);
                        buf.method_10804(e.getValue().size());
                        for (ScoreEntry s : e.getValue()) {
                            buf.method_10788(s.name(), MAX_STR);
                            buf.method_10804(s.score());
                        }
                    }
                }, buf -> {
                    class_2338 pos = buf.method_10811();
                    // The announced song count is clamped to 512 before the loop, which bounds how
                    // many SongInfo reads one packet can trigger.
                    int n = Math.min(buf.method_10816(), 512);
                    List<SongInfo> songs = new ArrayList<>();
                    for (int i = 0; i < n; i++) songs.add(SongInfo.read(buf));
                    // The board count is clamped the same way, to at most 2048.
                    int t = Math.min(buf.method_10816(), 2048);
                    // Boards go into a HashMap, so the order the server wrote them in is not kept,
                    // and a repeated key keeps the last list read.
                    Map<String, List<ScoreEntry>> tops = new HashMap<>();
                    for (int i = 0; i < t; i++) {
                        String key = buf.method_10800(300);
                        // Each board is limited to its first 10 entries, the same cap
                        // ResultPayload applies to its top list.
                        int k = Math.min(buf.method_10816(), 10);
                        List<ScoreEntry> list = new ArrayList<>();
                        for (int j = 0; j < k; j++) list.add(new ScoreEntry(buf.method_10800(MAX_STR), buf.method_10816()));
                        tops.put(key, list);
                    }
                    return new OpenPayload(pos, songs, tops);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Client asks the server to start a song on this cabinet. */
    public record StartPayload(class_2338 pos, String song, int difficulty) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE =
                new class_8710.class_9154<>(id("dance_start"));
        /**
         * The song id uses the same 256 limit as SongInfo.id. difficulty travels as a plain int
         * with no range check in the codec.
         */
        public static final class_9139<class_9129, StartPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_10788(p.song, 256);
                    buf.method_10804(p.difficulty);
                }, buf -> new StartPayload(buf.method_10811(), buf.method_10800(256), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server's answer to a start attempt: the full beatmap on success. */
    public record StartedPayload(class_2338 pos, int status, long token, String song,
                                 int difficulty, String json) implements class_8710 {
        public static final class_8710.class_9154<StartedPayload> TYPE =
                new class_8710.class_9154<>(id("dance_started"));
        /**
         * The beatmap JSON is allowed up to MAX_JSON, one million characters, far above any other
         * string limit in these payloads. The token is written as a long and read back with
         * readLong.
         */
        public static final class_9139<class_9129, StartedPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_10804(p.status);
                    buf.method_52974(p.token);
                    buf.method_10788(p.song, 256);
                    buf.method_10804(p.difficulty);
                    buf.method_10788(p.json, MAX_JSON);
                }, buf -> new StartedPayload(buf.method_10811(), buf.method_10816(),
                        buf.readLong(), buf.method_10800(256), buf.method_10816(), buf.method_10800(MAX_JSON)));

        /**
         * For example, status 1 (START_FREE) returns true and status 2 (START_NO_FUNDS) returns
         * false.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Client -> server: a step the player registered (or missed). */
    public record StepPayload(class_2338 pos, long token, int lane, int judge,
                              int combo, int score, int life) implements class_8710 {
        public static final class_8710.class_9154<StepPayload> TYPE =
                new class_8710.class_9154<>(id("dance_step"));
        /**
         * lane and judge use the byte-sized writer and are read back with readByte, so only their
         * low eight bits survive. A lane of 300 reads back as 44, and a judge of 200 reads back as
         * -56 because readByte is signed. combo, score and life use the full integer writer.
         */
        public static final class_9139<class_9129, StepPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_52974(p.token);
                    buf.method_52997(p.lane);
                    buf.method_52997(p.judge);
                    buf.method_10804(p.combo);
                    buf.method_10804(p.score);
                    buf.method_10804(p.life);
                }, buf -> new StepPayload(buf.method_10811(), buf.readLong(), buf.readByte(),
                        buf.readByte(), buf.method_10816(), buf.method_10816(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server -> client feedback for one step registered during a cabinet session. */
    public record StepFxPayload(class_2338 pos, int lane, int judge, int combo,
                                int score, int life) implements class_8710 {
        public static final class_8710.class_9154<StepFxPayload> TYPE =
                new class_8710.class_9154<>(id("dance_step_fx"));
        /**
         * Same layout as StepPayload without the token, with the same byte-sized lane and judge.
         */
        public static final class_9139<class_9129, StepFxPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_52997(p.lane);
                    buf.method_52997(p.judge);
                    buf.method_10804(p.combo);
                    buf.method_10804(p.score);
                    buf.method_10804(p.life);
                }, buf -> new StepFxPayload(buf.method_10811(), buf.readByte(), buf.readByte(),
                        buf.method_10816(), buf.method_10816(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Per-note results, zigzag-coded. */
    public record SubmitPayload(class_2338 pos, long token, int[] results) implements class_8710 {
        public static final class_8710.class_9154<SubmitPayload> TYPE =
                new class_8710.class_9154<>(id("dance_submit"));
        public static final class_9139<class_9129, SubmitPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_52974(p.token);
                    buf.method_10804(p.results.length);
                    // Zigzag maps signed results to non-negative ints before writing. r = -1 gives
                    // (-2) ^ (-1) = 1, r = 1 gives 2 and r = 3 gives 6, so small negative values
                    // stay as small as small positive ones.
                    for (int r : p.results) buf.method_10804((r << 1) ^ (r >> 31));
                }, buf -> {
                    class_2338 pos = buf.method_10811();
                    long token = buf.readLong();
                    int n = buf.method_10816();
                    // The count is checked before the array is allocated. A negative count, or one
                    // above MAX_STEPS, makes decoding fail with an exception instead of allocating
                    // a huge array.
                    if (n < 0 || n > MAX_STEPS) throw new IllegalArgumentException("too many dance results: " + n);
                    int[] results = new int[n];
                    for (int i = 0; i < n; i++) {
                        int zigzag = buf.method_10816();
                        // Inverse of the writer's zigzag: 1 gives 0 ^ -1 = -1, and 6 gives 3 ^ 0 =
                        // 3. The unsigned shift stops the top bit from being copied down for large
                        // encoded values.
                        results[i] = (zigzag >>> 1) ^ -(zigzag & 1);
                    }
                    return new SubmitPayload(pos, token, results);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Abort the running session. */
    public record AbortPayload(class_2338 pos, long token) implements class_8710 {
        public static final class_8710.class_9154<AbortPayload> TYPE =
                new class_8710.class_9154<>(id("dance_abort"));
        public static final class_9139<class_9129, AbortPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    // Only the cabinet position and token are sent; no reason code goes with an
                    // abort.
                    buf.method_10807(p.pos);
                    buf.method_52974(p.token);
                }, buf -> new AbortPayload(buf.method_10811(), buf.readLong()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Final session verdict. */
    public record ResultPayload(class_2338 pos, boolean accepted, int score, int grade, int tickets,
                                int jackpot, int rank, boolean fullCombo,
                                List<ScoreEntry> top) implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE =
                new class_8710.class_9154<>(id("dance_result"));
        public static final class_9139<class_9129, ResultPayload> CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10807(p.pos);
                    buf.method_52964(p.accepted);
                    buf.method_10804(p.score);
                    // grade and rank are sent one higher and the reader subtracts one, so a value
                    // of -1 travels as 0 and comes back as -1.
                    buf.method_10804(p.grade + 1);
                    buf.method_10804(p.tickets);
                    buf.method_10804(p.jackpot);
                    buf.method_10804(p.rank + 1);
                    buf.method_52964(p.fullCombo);
                    buf.method_10804(p.top.size());
                    for (ScoreEntry s : p.top) {
                        buf.method_10788(s.name(), MAX_STR);
                        buf.method_10804(s.score());
                    }
                }, buf -> {
                    class_2338 pos = buf.method_10811();
                    boolean accepted = buf.readBoolean();
                    int score = buf.method_10816(), grade = buf.method_10816() - 1, tickets = buf.method_10816();
                    int jackpot = buf.method_10816(), rank = buf.method_10816() - 1;
                    boolean full = buf.readBoolean();
                    // The writer sends every entry in top, but the reader takes at most the first
                    // 10.
                    int n = Math.min(buf.method_10816(), 10);
                    List<ScoreEntry> top = new ArrayList<>();
                    for (int i = 0; i < n; i++) top.add(new ScoreEntry(buf.method_10800(MAX_STR), buf.method_10816()));
                    return new ResultPayload(pos, accepted, score, grade, tickets, jackpot, rank, full, top);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The four server-to-client types go to playS2C and the four client-to-server types go to
     * playC2S. This happens before the receivers are added, because Fabric requires a payload type
     * to be registered before a receiver for it.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StepFxPayload.TYPE, StepFxPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StepPayload.TYPE, StepPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AbortPayload.TYPE, AbortPayload.CODEC);

        // Each receiver takes the player from the context first, then queues the DanceManager call
        // through server().execute so it runs on the server thread. The four receivers differ only
        // in which DanceManager method they call.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DanceManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(StepPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DanceManager.step(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DanceManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> DanceManager.abort(player, payload));
        });
    }
}
