/*
 * Settles each Plinko drop entirely on the server in handleDrop. It checks the requested ball
 * count, the drop column and the machine, keeps drops from one player at least 400 ms apart, and
 * takes one play item per ball unless the drop is free. It then draws a seed and a golden flag for
 * each ball, resolves the landing slot with PlinkoSim and pays tickets. The reply carries the
 * seeds, so the client can replay the fall it was dealt. LAST_DROP, keyed by player UUID, is the
 * only state kept between requests.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.PlinkoSim;
import com.example.block.PlinkoMachineBlock;
import com.example.compat.StreamCodecCompat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server side of the Plinko arcade machine. Entries are paid when the drop is
 * requested, and the server picks each ball's seed and resolves its slot; the
 * client only chooses where to drop and how many balls.
 */
public final class PlinkoNetworking {
    /**
     * Builds payload ids in the minigamesarcade namespace.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    /**
     * Status codes sent in ResultPayload.status; only an OK result comes with filled lists.
     */
    public static final int OK = 0;
    public static final int NO_FUNDS = 1;
    public static final int INVALID = 2;

    /** Open the machine screen. */
    public record OpenPayload(class_2338 pos) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("plinko_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56434(
                class_2338.field_48404, OpenPayload::pos,
                OpenPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Release the balls: how many and where on the top row. */
    public record DropPayload(class_2338 pos, int x2, int count) implements class_8710 {
        public static final class_8710.class_9154<DropPayload> TYPE = new class_8710.class_9154<>(id("plinko_drop"));
        public static final class_9139<class_9129, DropPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, DropPayload::pos,
                class_9135.field_48550, DropPayload::x2,
                class_9135.field_48550, DropPayload::count,
                DropPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Tickets for a drop, settled before the client has seen the landing. */
    public record ResultPayload(class_2338 pos, int status, int x2, List<Long> seeds,
                                List<Integer> slots, List<Integer> golden, List<Integer> tickets)
            implements class_8710 {
        public static final class_8710.class_9154<ResultPayload> TYPE = new class_8710.class_9154<>(id("plinko_result"));
        /**
         * The four lists run in parallel, one entry per ball in drop order: seed, slot, golden as
         * 1 or 0, and tickets won.
         */
        public static final class_9139<class_9129, ResultPayload> CODEC = StreamCodecCompat.composite(
                class_2338.field_48404, ResultPayload::pos,
                class_9135.field_48550, ResultPayload::status,
                class_9135.field_48550, ResultPayload::x2,
                LONGS, ResultPayload::seeds,
                INTS, ResultPayload::slots,
                INTS, ResultPayload::golden,
                INTS, ResultPayload::tickets,
                ResultPayload::new
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Both list codecs are built with a limit of 16, so no count in ArcadeEconomy.PLINKO_DROPS may
     * exceed 16 balls.
     */
    private static final class_9139<class_9129, List<Long>> LONGS =
            class_9135.field_48551.method_56433(class_9135.method_58000(16)).method_56430();
    private static final class_9139<class_9129, List<Integer>> INTS =
            class_9135.field_48550.method_56433(class_9135.method_58000(16)).method_56430();

    /** Per-player pacing, so scripted drops cannot outpace the real machine. */
    private static final Map<UUID, Long> LAST_DROP = new ConcurrentHashMap<>();

    private PlinkoNetworking() {
    }

    /**
     * Besides the open screen, registers the result format and the drop request, and queues drop
     * handling onto the server with execute.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DropPayload.TYPE, DropPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(DropPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleDrop(player, payload));
        });

        // Removing the entry on disconnect means a rejoining player's first drop is not held back
        // by the 400 ms gap.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_DROP.remove(handler.field_14140.method_5667()));
    }

    /** Open the machine. */
    public static void open(class_3222 player, class_2338 pos) {
        player.method_37908().method_8396(null, pos, class_3417.field_14725.comp_349(), class_3419.field_15245, 0.5f, 1.5f);
        ServerPlayNetworking.send(player, new OpenPayload(pos.method_10062()));
    }

    /**
     * A failure echoes the request's pos and x2 with four empty lists, and no tickets are paid.
     */
    private static void fail(class_3222 player, DropPayload payload, int status) {
        ServerPlayNetworking.send(player, new ResultPayload(payload.pos(), status, payload.x2(),
                List.of(), List.of(), List.of(), List.of()));
    }

    private static void handleDrop(class_3222 player, DropPayload payload) {
        class_3218 level = player.method_51469();
        class_2338 pos = payload.pos();

        // The count must equal one of the values in PLINKO_DROPS. The loop ORs every comparison,
        // so any single match sets countOk.
        boolean countOk = false;
        for (int c : ArcadeEconomy.PLINKO_DROPS) {
            countOk |= c == payload.count();
        }
        // For example, x2 = 16 gives x = 8.0, the lowest accepted column, and x2 = 304 gives
        // 152.0, the highest; x2 = 305 gives 152.5 and is refused.
        double x = payload.x2() / 2.0;
        if (!countOk
                || x < 8.0
                || x > 152.0
                || !level.method_8477(pos)
                || !(level.method_8320(pos).method_26204() instanceof PlinkoMachineBlock)
                || !ArcadeNetworking.inReach(player, pos)) {
            fail(player, payload, INVALID);
            return;
        }

        long now = System.currentTimeMillis();
        Long last = LAST_DROP.get(player.method_5667());
        // With a last drop at 5000 ms, a request at 5300 ms is refused (300 < 400), while one at
        // 5400 ms passes.
        if (last != null && now - last < 400) {
            fail(player, payload, INVALID);
            return;
        }

        boolean free = player.method_56992();
        int cost = payload.count();
        // The cost is one play item per ball, so a count of 5 takes 5 items; a free drop takes
        // none.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), cost)) {
            fail(player, payload, NO_FUNDS);
            return;
        }
        // The drop time is stored only after payment, so refused or unpaid requests do not restart
        // the 400 ms wait.
        LAST_DROP.put(player.method_5667(), now);

        boolean pays = true;

        List<Long> seeds = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Integer> golden = new ArrayList<>();
        List<Integer> tickets = new ArrayList<>();
        int total = 0;
        int bestBall = 0;
        boolean jackpot = false;
        for (int i = 0; i < payload.count(); i++) {
            long seed = RANDOM.nextLong();
            // Each ball is golden with probability 0.05, drawn from the same SecureRandom as its
            // seed; its slot depends only on x and the seed.
            boolean gold = RANDOM.nextDouble() < 0.05;
            int slot = PlinkoSim.resolve(x, seed);
            int won = pays ? ArcadeEconomy.plinkoTickets(slot, gold) : 0;
            seeds.add(seed);
            slots.add(slot);
            golden.add(gold ? 1 : 0);
            tickets.add(won);
            total += won;
            bestBall = Math.max(bestBall, ArcadeEconomy.plinkoTickets(slot, gold));
            // A negative slot skips the multiplier lookup. Any ball that lands in a slot whose
            // multiplier is at least 100 marks the whole drop as a jackpot.
            jackpot |= slot >= 0 && ArcadeEconomy.PLINKO_MULTIPLIERS[slot] >= 100;
        }

        if (total > 0) {
            ArcadeNetworking.giveTickets(player, total);
        }
        // The global plinko board records the best single ball, not the drop's total.
        if (bestBall > 0) {
            ArcadeGlobalScoresSavedData.get(level.method_8503())
                    .submit("plinko", player.method_5477().getString(), bestBall, level);
        }
        if (jackpot) {
            // The announcement uses the jackpot_broadcast translation key with the player's name
            // as its argument, each with its own class_124 formatting.
            level.method_8503().method_3760().method_43514(
                    class_2561.method_43469("minigamesarcade.plinko.jackpot_broadcast",
                                    class_2561.method_43470(player.method_5477().getString()).method_27692(class_124.field_1075))
                            .method_27692(class_124.field_1065), false);
        }
        if (jackpot) {
            // The occasion here is always TOP_TIER; the shown Plinko code has no pot claim like
            // pinball's.
            GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, free,
                    class_2561.method_43471("minigamesarcade.gamba.source.plinko"));
        }

        ArcadeProgress.onPlinkoDropped(player, payload.count(), free, total, jackpot);

        // Tickets are already given before this reply is sent, so the payout does not depend on
        // the client finishing its animation.
        ServerPlayNetworking.send(player, new ResultPayload(pos, OK, payload.x2(),
                seeds, slots, golden, tickets));
    }
}
