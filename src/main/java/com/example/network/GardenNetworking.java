/*
 * Carries Garden Defense traffic: three client requests (start a run, submit a finished run, buy
 * from the shop) and four server replies (console view, start answer, run result, shop answer).
 * The handlers defer every request to GardenManager on the server thread. Each codec is written by
 * hand over the packet buffer, and its writer and reader must list the same fields in the same
 * order, mostly as varints. View is the progress block embedded in the open, result and shop
 * replies: six varints, then exactly LEVEL_COUNT best scores. StartedPayload hands out a token and
 * seed, and SubmitPayload carries a token back with the recorded actions.
 */
package com.example.network;

import com.example.arcade.GardenManager;
import com.example.arcade.GardenProgressSavedData;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Garden Defense traffic: the console view, run start and submit, results and the card shop. */
public final class GardenNetworking {
    /**
     * Maximum length of a leaderboard name, enforced both when writing and when reading.
     */
    private static final int MAX_STR = 64;
    /** Two ints per recorded action. */
    private static final int MAX_ACTION_INTS = 2 * GardenSim.MAX_ACTIONS;

    private GardenNetworking() {
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ProgressPayload.TYPE, ProgressPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyPayload.TYPE, BuyPayload.CODEC);

        // Each handler captures the player and defers the GardenManager call to the server thread.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> GardenManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> GardenManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> GardenManager.buy(player, payload));
        });
    }

    /** A player's progress as the console shows it; best holds one score per level. */
    public record View(int unlocked, int cards, int coins, int slots, int loadout, int beaten, int[] best) {
        /**
         * Both checks delegate to GardenProgressSavedData.Progress using the packed cards and
         * beaten values.
         */
        public boolean owns(int card) {
            return GardenProgressSavedData.Progress.owns(cards, card);
        }

        public boolean beat(int level) {
            return GardenProgressSavedData.Progress.beat(beaten, level);
        }

        /**
         * Six header varints, then one score per level: levels missing from best are sent as 0 and
         * entries beyond LEVEL_COUNT are dropped, so a two-entry array is padded with zeros.
         */
        static void write(class_9129 buf, View view) {
            for (int v : new int[] {view.unlocked, view.cards, view.coins, view.slots, view.loadout, view.beaten}) {
                buf.method_10804(v);
            }
            for (int level = 0; level < GardenSim.LEVEL_COUNT; level++) {
                buf.method_10804(level < view.best.length ? view.best[level] : 0);
            }
        }

        /**
         * Mirrors write, and always returns a best array of exactly LEVEL_COUNT, whatever length
         * the sender held.
         */
        static View read(class_9129 buf) {
            int[] head = new int[6];
            for (int i = 0; i < head.length; i++) {
                head[i] = buf.method_10816();
            }
            int[] best = new int[GardenSim.LEVEL_COUNT];
            for (int level = 0; level < best.length; level++) {
                best[level] = buf.method_10816();
            }
            return new View(head[0], head[1], head[2], head[3], head[4], head[5], best);
        }
    }

    // ---------------- payloads ----------------

    public record OpenPayload(class_2338 pos, View view, int costEarly, int costLate, List<ScoreEntry> top)
            implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("garden_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    View.write(buf, payload.view);
                    buf.method_10804(payload.costEarly);
                    buf.method_10804(payload.costLate);
                    // At most 10 leaderboard entries are written, so a list of 15 sends a count of
                    // 10 and its first 10 entries.
                    buf.method_10804(Math.min(10, payload.top.size()));
                    for (ScoreEntry entry : payload.top.subList(0, Math.min(10, payload.top.size()))) {
                        buf.method_10788(entry.name(), MAX_STR);
                        buf.method_10804(entry.score());
                    }
                },
                buf -> {
                    class_2338 pos = buf.method_10811();
                    View view = View.read(buf);
                    int early = buf.method_10816();
                    int late = buf.method_10816();
                    List<ScoreEntry> top = new ArrayList<>();
                    // The count is capped at 10 again on read, so a larger count still makes the
                    // reader take only 10 entries.
                    for (int i = Math.min(10, buf.method_10816()); i > 0; i--) {
                        top.add(new ScoreEntry(buf.method_10800(MAX_STR), buf.method_10816()));
                    }
                    return new OpenPayload(pos, view, early, late, top);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record StartPayload(class_2338 pos, int level, int loadout) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("garden_start"));
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    // Position, then level and loadout as varints, in the order the reader's
                    // constructor call consumes them.
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.level);
                    buf.method_10804(payload.loadout);
                },
                buf -> new StartPayload(buf.method_10811(), buf.method_10816(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** The answer to a start: status 0 ok, 1 free run, 2 short of tokens, 3 invalid, 4 level locked. */
    public record StartedPayload(class_2338 pos, int status, long token, int level, long seed, int loadout)
            implements class_8710 {
        public static final class_8710.class_9154<StartedPayload> TYPE = new class_8710.class_9154<>(id("garden_started"));
        public static final class_9139<class_9129, StartedPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    // token and seed are written as 8-byte longs and read back with readLong; the
                    // other numbers are varints.
                    buf.method_10807(payload.pos);
                    buf.method_10804(payload.status);
                    buf.method_52974(payload.token);
                    buf.method_10804(payload.level);
                    buf.method_52974(payload.seed);
                    buf.method_10804(payload.loadout);
                },
                buf -> new StartedPayload(buf.method_10811(), buf.method_10816(), buf.readLong(),
                        buf.method_10816(), buf.readLong(), buf.method_10816()));

        /**
         * Status 0 and the free-run status 1 both let the run begin; 2 to 4 are refusals.
         */
        public boolean ok() {
            return status == 0 || status == 1;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** A finished run: the recorded [tick, code] pairs and the tick it ended on. */
    public record SubmitPayload(class_2338 pos, long token, int endTick, int[] actions) implements class_8710 {
        public static final class_8710.class_9154<SubmitPayload> TYPE = new class_8710.class_9154<>(id("garden_submit"));
        public static final class_9139<class_9129, SubmitPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_52974(payload.token);
                    buf.method_10804(payload.endTick);
                    // The length prefix tells the reader how many varints follow.
                    buf.method_10804(payload.actions.length);
                    for (int v : payload.actions) {
                        buf.method_10804(v);
                    }
                },
                buf -> {
                    class_2338 pos = buf.method_10811();
                    long token = buf.readLong();
                    int end = buf.method_10816();
                    int n = buf.method_10816();
                    // A negative or oversized count fails decoding with an exception before the
                    // array is allocated, so a large length prefix cannot force a large
                    // allocation. Actions arrive as flat [tick, code] pairs.
                    if (n < 0 || n > MAX_ACTION_INTS) throw new IllegalArgumentException("too many garden actions: " + n);
                    int[] actions = new int[n];
                    for (int i = 0; i < n; i++) {
                        actions[i] = buf.method_10816();
                    }
                    return new SubmitPayload(pos, token, end, actions);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record ResultPayload(class_2338 pos, boolean valid, boolean won, int level, int score, int coins,
                                int tickets, int jackpot, int rank, boolean unlockedNext, View view)
            implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE = new class_8710.class_9154<>(id("garden_result"));
        public static final class_9139<class_9129, ResultPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    buf.method_52964(payload.valid);
                    buf.method_52964(payload.won);
                    buf.method_10804(payload.level);
                    buf.method_10804(payload.score);
                    buf.method_10804(payload.coins);
                    buf.method_10804(payload.tickets);
                    buf.method_10804(payload.jackpot);
                    // The rank is shifted by one so that -1 travels as 0, a one-byte varint,
                    // instead of the five bytes a negative varint takes; the reader subtracts 1.
                    buf.method_10804(payload.rank + 1);
                    buf.method_52964(payload.unlockedNext);
                    // View comes last, after the flags and totals, and the reader reads it last
                    // too.
                    View.write(buf, payload.view);
                },
                buf -> new ResultPayload(buf.method_10811(), buf.readBoolean(), buf.readBoolean(),
                        buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(),
                        buf.method_10816(), buf.method_10816() - 1, buf.readBoolean(), View.read(buf)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** The shop's answer: message 1 bought, 2 not enough coins, 3 not for sale. */
    public record ProgressPayload(class_2338 pos, View view, int message) implements class_8710 {
        public static final class_8710.class_9154<ProgressPayload> TYPE = new class_8710.class_9154<>(id("garden_progress"));
        public static final class_9139<class_9129, ProgressPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    // Position, then the View block, then the shop message code.
                    buf.method_10807(payload.pos);
                    View.write(buf, payload.view);
                    buf.method_10804(payload.message);
                },
                buf -> new ProgressPayload(buf.method_10811(), View.read(buf), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** A shop purchase: a card id, or 100 for one more loadout slot. */
    public record BuyPayload(class_2338 pos, int item) implements class_8710 {
        public static final class_8710.class_9154<BuyPayload> TYPE = new class_8710.class_9154<>(id("garden_buy"));
        public static final class_9139<class_9129, BuyPayload> CODEC = class_9139.method_56437(
                (buf, payload) -> {
                    buf.method_10807(payload.pos);
                    // item is a card id, or 100 for an extra loadout slot.
                    buf.method_10804(payload.item);
                },
                buf -> new BuyPayload(buf.method_10811(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
