package com.example.network;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.CustomPrizes;
import com.example.block.ChangeMachineBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.TicketMuncherBlock;
import com.example.item.TicketVoucherItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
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
 * The change machine, prize counter and ticket muncher links.
 *
 * The server decides every outcome from real inventory counts. The change machine turns
 * emeralds into play tokens, the prize counter turns prize tickets into prizes, and the
 * muncher eats loose tickets and hands back an equivalent stored-value voucher item.
 */
public final class ShopNetworking {

    /** Which shop an {@link OpenShopPayload} opens. */
    public static final int KIND_CHANGE = 0;
    public static final int KIND_PRIZE = 1;
    public static final int KIND_MUNCHER = 2;

    /**
     * Result codes reach the client as plain ints in ShopResultPayload, so both sides must share
     * this numbering; renumbering one changes what every client reports.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_FUNDS = 1;
    public static final int RESULT_INVALID = 2;
    public static final int RESULT_SLOW_DOWN = 3;
    public static final int RESULT_SOLD_OUT = 4;

    /** Cap on the value of a single stored-value voucher. */
    public static final int MAX_VOUCHER = 1_000_000;

    /** Minimum time between two shop actions of the same player. */
    private static final long ACTION_COOLDOWN_MS = 120L;

    /**
     * Time of each player's latest shop action, keyed by UUID. It is only written after a request
     * passes the block check, because throttled() runs after valid() in every handler.
     */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();

    private ShopNetworking() {}

    /**
     * Payload types are registered before any receiver for them, since Fabric refuses a receiver
     * for an unregistered type.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenShopPayload.TYPE, OpenShopPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShopResultPayload.TYPE, ShopResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChangePayload.TYPE, ChangePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyPrizePayload.TYPE, BuyPrizePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MunchPayload.TYPE, MunchPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(MunchPayload.TYPE, (payload, context) -> {
            var player = context.player();
            // The handler reads and changes inventory and world state, so it runs through the
            // server's executor with the player captured here.
            context.server().execute(() -> handleMunch(player, payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(ChangePayload.TYPE, (payload, context) -> {
            var player = context.player();
            context.server().execute(() -> handleChange(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPrizePayload.TYPE, (payload, context) -> {
            var player = context.player();
            context.server().execute(() -> handleBuy(player, payload));
        });
        // Drop the player's cooldown entry when they leave, so LAST_ACTION doesn't keep one entry
        // for every player who ever used a shop.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_ACTION.remove(handler.field_14140.method_5667()));
    }

    // --- shop block interactions --------------------------------------------------------------

    /** Open the emerald→token change machine. */
    public static void openChangeMachine(class_3222 player, class_2338 pos) {
        player.method_37908().method_8396(null, pos, class_3417.field_18311.comp_349(),
                class_3419.field_15245, 0.5F, 1.2F);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_CHANGE,
                ArcadeNetworking.currentPot(player)));
    }

    /** Open the prize counter; syncs the prize admin data first. */
    public static void openPrizeCounter(class_3222 player, class_2338 pos) {
        player.method_37908().method_8396(null, pos, class_3417.field_14725.comp_349(),
                class_3419.field_15245, 0.5F, 1.4F);
        // Sent ahead of the open packet on the same connection, so the prize data reaches the
        // client before the counter screen opens.
        PrizeAdminNetworking.sync(player);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_PRIZE,
                ArcadeNetworking.currentPot(player)));
    }

    /** Open the ticket muncher. */
    public static void openMuncher(class_3222 player, class_2338 pos) {
        player.method_37908().method_8396(null, pos, class_3417.field_18311.comp_349(),
                class_3419.field_15245, 0.5F, 0.9F);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_MUNCHER,
                ArcadeNetworking.currentPot(player)));
    }

    // --- ticket muncher -----------------------------------------------------------------------

    /**
     * Eat loose prize tickets, and optionally fold all existing stored-value vouchers in too,
     * and hand back one equivalent voucher item. A lone voucher with no loose tickets to add is
     * refused, and a total over the voucher cap is refused rather than clamped.
     */
    private static void handleMunch(class_3222 player, MunchPayload payload) {
        class_2338 pos = payload.pos();
        // amount must be -1 (all loose tickets) or positive. 0 and anything below -1 are refused
        // before the cooldown is touched.
        if (!valid(player, pos, TicketMuncherBlock.class) || payload.amount() == 0
                || payload.amount() < -1) {
            reply(player, KIND_MUNCHER, RESULT_INVALID, "voucher", 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_MUNCHER, RESULT_SLOW_DOWN, "voucher", 0);
            return;
        }
        int fromHand = ArcadeNetworking.countItems(player, ArcadeEconomy.prizeItem());
        // Example: amount 50 with 30 tickets held takes 30; amount -1 also takes all 30.
        int takeHand = payload.amount() < 0 ? fromHand : Math.min(fromHand, payload.amount());
        // A long, because the voucher sum below multiplies each voucher's value by its stack count
        // and can pass int range.
        long total = takeHand;
        // Counts voucher items, not slots: one slot holding three vouchers adds 3.
        int stored = 0;
        if (payload.merge()) {
            var inv = player.method_31548();
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 s = inv.method_5438(i);
                if (s.method_31574(ModItems.TICKET_VOUCHER)) {
                    total += (long) TicketVoucherItem.amount(s) * s.method_7947();
                    stored += s.method_7947();
                }
            }
        }
        // A single existing voucher with nothing added would only be reprinted as itself.
        if (total <= 0 || total > MAX_VOUCHER || (stored == 1 && takeHand == 0)) {
            // Over the cap reports RESULT_INVALID; an empty total or a lone voucher reports
            // RESULT_NO_FUNDS. Example: two vouchers of 600,000 make 1,200,000, which is refused
            // whole rather than printed at 1,000,000.
            reply(player, KIND_MUNCHER, total > MAX_VOUCHER ? RESULT_INVALID : RESULT_NO_FUNDS,
                    "voucher", 0);
            return;
        }
        // Nothing is taken before this point, so every refusal above leaves the inventory as it
        // was.
        ArcadeNetworking.takeItems(player, ArcadeEconomy.prizeItem(), takeHand);
        if (payload.merge()) {
            var inv = player.method_31548();
            for (int i = 0; i < inv.method_5439(); i++) {
                // Removes every voucher that was summed in the first pass, because the new voucher
                // carries their value.
                if (inv.method_5438(i).method_31574(ModItems.TICKET_VOUCHER)) {
                    inv.method_5447(i, class_1799.field_8037);
                }
            }
            inv.method_5431();
        }
        // total lies between 1 and MAX_VOUCHER here, so the int casts are exact.
        ArcadeNetworking.giveStack(player,
                TicketVoucherItem.of(ModItems.TICKET_VOUCHER, (int) total));
        var level = player.method_37908();
        level.method_8396(null, pos, class_3417.field_20614,
                class_3419.field_15245, 0.6F, 1.4F);
        level.method_8396(null, pos, class_3417.field_17484,
                class_3419.field_15245, 0.7F, 1.2F);
        ArcadeProgress.onVoucherPrinted(player, (int) total);
        reply(player, KIND_MUNCHER, RESULT_OK, "voucher", (int) total);
    }

    // --- inbound ------------------------------------------------------------------------------

    /** Player-sent request to trade emeralds in for play tokens out of the change machine. */
    public record ChangePayload(class_2338 pos, int emeralds) implements class_8710 {
        public static final class_8710.class_9154<ChangePayload> TYPE = new class_8710.class_9154<>(id("change"));
        /**
         * Codec entry order is the wire order; client and server must encode the same fields in
         * the same sequence.
         */
        public static final class_9139<class_9129, ChangePayload> CODEC = class_9139.method_56435(
                class_2338.field_48404, ChangePayload::pos,
                class_9135.field_48550, ChangePayload::emeralds,
                ChangePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player-sent request to cash prize tickets in for a counter prize. */
    public record BuyPrizePayload(class_2338 pos, String prize) implements class_8710 {
        public static final class_8710.class_9154<BuyPrizePayload> TYPE = new class_8710.class_9154<>(id("buy_prize"));
        public static final class_9139<class_9129, BuyPrizePayload> CODEC = class_9139.method_56435(
                class_2338.field_48404, BuyPrizePayload::pos,
                class_9135.method_56364(128), BuyPrizePayload::prize,
                BuyPrizePayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player-sent request to feed the muncher. {@code amount == -1} means "all of it". */
    public record MunchPayload(class_2338 pos, int amount, boolean merge) implements class_8710 {
        public static final class_8710.class_9154<MunchPayload> TYPE = new class_8710.class_9154<>(id("munch"));
        /**
         * amount is a signed int on the wire; -1 is the only negative value handleMunch accepts.
         */
        public static final class_9139<class_9129, MunchPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, MunchPayload::pos,
                class_9135.field_48550, MunchPayload::amount,
                class_9135.field_48547, MunchPayload::merge,
                MunchPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // --- outbound -----------------------------------------------------------------------------

    /**
     * Open a shop screen; {@code kind} is one of the {@code KIND_*} constants.
     */
    public record OpenShopPayload(class_2338 pos, int kind, int pot) implements class_8710 {
        public static final class_8710.class_9154<OpenShopPayload> TYPE = new class_8710.class_9154<>(id("open_shop"));
        public static final class_9139<class_9129, OpenShopPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, OpenShopPayload::pos,
                class_9135.field_48550, OpenShopPayload::kind,
                class_9135.field_48550, OpenShopPayload::pot,
                OpenShopPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Outcome of a shop action: which shop, the result code, what it concerned, and an amount. */
    public record ShopResultPayload(int kind, int result, String what, int amount)
            implements class_8710 {
        public static final class_8710.class_9154<ShopResultPayload> TYPE = new class_8710.class_9154<>(id("shop_result"));
        public static final class_9139<class_9129, ShopResultPayload> CODEC = class_9139.method_56905(
                class_9135.field_48550, ShopResultPayload::kind,
                class_9135.field_48550, ShopResultPayload::result,
                class_9135.method_56364(128), ShopResultPayload::what,
                class_9135.field_48550, ShopResultPayload::amount,
                ShopResultPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // --- helpers ------------------------------------------------------------------------------

    private static class_2960 id(String path) {
        // Every payload id in this class uses the minigamesarcade namespace. Renaming a path
        // breaks clients that still use the old id.
        return class_2960.method_60655("minigamesarcade", path);
    }

    /** The block at {@code pos} is loaded, of the given kind, and within the player's reach. */
    private static boolean valid(class_3222 player, class_2338 pos,
            Class<? extends class_2248> kind) {
        class_3218 level = player.method_51469();
        return level.method_8477(pos)
                && kind.isInstance(level.method_8320(pos).method_26204())
                && ArcadeNetworking.inReach(player, pos);
    }

    /** True if this click is too soon after the player's previous one. */
    private static boolean throttled(class_3222 player) {
        // The timestamp is written even for a refused click, so rapid clicking keeps extending the
        // wait. Example: clicks at 0, 100 and 200 ms are each 100 ms apart, under 120, so the
        // second and third are both refused.
        long now = System.currentTimeMillis();
        Long last = LAST_ACTION.put(player.method_5667(), now);
        return last != null && now - last < ACTION_COOLDOWN_MS;
    }

    // --- change machine -----------------------------------------------------------------------

    /** Trade emeralds in for play tokens out of the change machine, four tokens per emerald. */
    private static void handleChange(class_3222 player, ChangePayload payload) {
        class_2338 pos = payload.pos();
        // A request is limited to 1–16 emeralds, so one trade gives at most 64 tokens.
        if (!valid(player, pos, ChangeMachineBlock.class)
                || payload.emeralds() < 1 || payload.emeralds() > 16) {
            reply(player, KIND_CHANGE, RESULT_INVALID, "tokens", 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_CHANGE, RESULT_SLOW_DOWN, "tokens", 0);
            return;
        }
        // Example: asking for 16 with 5 emeralds held trades 5 emeralds for 20 tokens.
        int wanted = Math.min(payload.emeralds(),
                ArcadeNetworking.countItems(player, class_1802.field_8687));
        // Emeralds are taken before any tokens are given. If taking fails, the player receives
        // nothing.
        if (wanted < 1 || !ArcadeNetworking.takeItems(player, class_1802.field_8687, wanted)) {
            reply(player, KIND_CHANGE, RESULT_NO_FUNDS, "tokens", 0);
            return;
        }
        int tokens = wanted * 4;
        ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), tokens);
        player.method_37908().method_8396(player, pos, class_3417.field_26980,
                class_3419.field_15245, 0.7F, 1.6F);
        ArcadeProgress.onTokensBought(player, tokens);
        reply(player, KIND_CHANGE, RESULT_OK, "tokens", tokens);
    }

    /** Redeem prize tickets for a {@link CustomPrizes custom prize} from the prize counter. */
    private static void handleBuy(class_3222 player, BuyPrizePayload payload) {
        class_2338 pos = payload.pos();
        // The prize is looked up before the block check, so an unknown id is answered with the id
        // exactly as the client sent it.
        var prize = CustomPrizes.find(player.method_37908().method_8503(), payload.prize());
        if (prize == null || !valid(player, pos, PrizeCounterBlock.class)) {
            reply(player, KIND_PRIZE, RESULT_INVALID, payload.prize(), 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_PRIZE, RESULT_SLOW_DOWN, prize.id(), 0);
            return;
        }
        if (prize.soldOut()) {
            reply(player, KIND_PRIZE, RESULT_SOLD_OUT, prize.id(), 0);
            return;
        }
        // Creative players, and prizes priced 0 or less, skip payment entirely.
        boolean creative = player.method_56992();
        if (!creative && prize.price() > 0
                && !ArcadeNetworking.takeTickets(player, prize.price())) {
            reply(player, KIND_PRIZE, RESULT_NO_FUNDS, prize.id(), prize.price());
            return;
        }
        // Count the unit only once payment has been taken.
        if (prize.stock() > 0) {
            // A sale is only recorded for prizes with a positive stock; other prizes are never
            // counted down here.
            CustomPrizes.sold(player.method_37908().method_8503(), prize.id());
            PrizeAdminNetworking.broadcast(player.method_37908().method_8503());
        }
        // Hand out copies so the prize's own stacks are never given away.
        for (class_1799 reward : prize.rewards().get()) {
            ArcadeNetworking.giveStack(player, reward.method_7972());
        }
        player.method_37908().method_8396(player, pos, class_3417.field_14709,
                class_3419.field_15245, 0.5F, 1.5F);
        ArcadeProgress.onPrizeBought(player, prize);
        // The reply carries the price even when creative mode skipped payment.
        reply(player, KIND_PRIZE, RESULT_OK, prize.id(), prize.price());
    }

    /**
     * Every handler path ends in exactly one reply, refusals included. amount is 0 unless a count
     * or price applies.
     */
    private static void reply(class_3222 player, int kind, int result, String what,
            int amount) {
        ServerPlayNetworking.send(player, new ShopResultPayload(kind, result, what, amount));
    }
}
