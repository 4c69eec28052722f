/*
 * Runs the server side of a ticket-paid prize wheel. open sends the client a wheel-open payload
 * carrying any pending free-spin tier. The client replies with a spin payload, and handleSpin
 * validates it, charges for it, rolls the result and hands the spin to the block entity, which
 * later calls resolve to pay out, message, broadcast and play effects. Two concurrent maps keyed
 * by player UUID are shared state: LAST_SPIN limits each player to one accepted spin per 1.5
 * seconds, and FREE holds SPIN AGAIN credits that expire after two minutes. register must run once
 * at startup, before any payload is sent or received.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Prize Wheel networking. Spinning costs tickets; the result is fixed before the animation starts.
 */
public final class WheelNetworking {
    private WheelNetworking() {}

    /**
     * Builds identifiers in the "minigamesarcade" namespace; both payload type ids come from here.
     */
    private static class_2960 id(String n) {
        return class_2960.method_60655("minigamesarcade", n);
    }

    /**
     * One shared SecureRandom feeds every random choice in this class: segment, spin length,
     * turns, jitter and the skin and plush picks.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds the System.currentTimeMillis value of each player's last accepted spin, used only for
     * the cooldown; register clears a player's entry on disconnect.
     */
    private static final Map<UUID, Long> LAST_SPIN = new ConcurrentHashMap<>();
    /** One free spin per player waiting at a given tier (from a SPIN AGAIN segment). */
    private static final Map<UUID, FreeSpin> FREE = new ConcurrentHashMap<>();

    /**
     * tier is the wheel tier the credit applies to; until is a wall-clock deadline in
     * milliseconds, after which freeTier discards the credit.
     */
    private record FreeSpin(int tier, long until) {}

    /**
     * Server-to-client message; freeTier is -1 when the player has no live credit, otherwise the
     * tier that can be spun for free.
     */
    public record OpenPayload(class_2338 pos, int freeTier) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("wheel_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56435(
                class_2338.field_48404, OpenPayload::pos, class_9135.field_48550, OpenPayload::freeTier, OpenPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Client-to-server spin request; because tier comes from the client, handleSpin range-checks
     * it before using it as an array index.
     */
    public record SpinPayload(class_2338 pos, int tier) implements class_8710 {
        public static final class_8710.class_9154<SpinPayload> TYPE = new class_8710.class_9154<>(id("wheel_spin"));
        public static final class_9139<class_9129, SpinPayload> CODEC = class_9139.method_56435(
                class_2338.field_48404, SpinPayload::pos, class_9135.field_48550, SpinPayload::tier, SpinPayload::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** The free-spin credit this player may cash in on their next wheel, or -1. */
    private static int freeTier(class_3222 sp) {
        FreeSpin f = FREE.get(sp.method_5667());
        if (f == null) return -1;
        // Expired credits are dropped lazily, at the moment they are read, rather than by any
        // timer.
        if (System.currentTimeMillis() > f.until()) {
            FREE.remove(sp.method_5667());
            return -1;
        }
        return f.tier();
    }

    /** Hook: open the wheel for this player. */
    public static void open(class_3222 sp, class_2338 pos) {
        class_3218 world = sp.method_51469();
        // The pattern binding means the wheel still opens when the block entity is missing or of
        // another type; it is refused only when a wheel entity reports busy at the current world
        // time.
        if (world.method_8321(pos) instanceof PrizeWheelBlockEntity be && be.busy(world.method_8510())) {
            sp.method_7353(class_2561.method_43471("minigamesarcade.wheel.busy").method_27692(class_124.field_1054), true);
            return;
        }
        world.method_8396(null, pos, class_3417.field_14725.comp_349(), class_3419.field_15245, 0.5f, 1.3f);
        // The free tier sent here is only a snapshot; handleSpin checks it again at spin time, so
        // a credit that expires in between still costs tickets.
        ServerPlayNetworking.send(sp, new OpenPayload(pos, freeTier(sp)));
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpinPayload.TYPE, SpinPayload.CODEC);
        // The spin is queued onto the server thread with execute, so handleSpin touches world and
        // block-entity state only from there.
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE, (payload, context) ->
                context.server().execute(() -> handleSpin(context.player(), payload)));
        // Only the cooldown entry is cleared on disconnect; a FREE credit survives until it is
        // used or expires.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> LAST_SPIN.remove(h.field_14140.method_5667()));
    }

    private static void handleSpin(class_3222 sp, SpinPayload payload) {
        class_3218 world = sp.method_51469();
        class_2338 pos = payload.pos();
        int tier = payload.tier();
        // The tier bound is checked first so that WHEEL_COSTS[tier] further down cannot go out of
        // range. The loaded-position, reach, block-entity and busy checks follow, and every
        // rejection up to the cooldown is silent except the busy message.
        if (tier < 0 || tier >= PrizeWheel.tiers()) return;
        if (!world.method_8477(pos) || !ArcadeNetworking.inReach(sp, pos)) return;
        if (!(world.method_8321(pos) instanceof PrizeWheelBlockEntity be)) return;
        long now = world.method_8510();
        if (be.busy(now)) {
            sp.method_7353(class_2561.method_43471("minigamesarcade.wheel.busy").method_27692(class_124.field_1054), true);
            return;
        }
        long ms = System.currentTimeMillis();
        Long last = LAST_SPIN.get(sp.method_5667());
        // For example, a last spin at 10,000 ms and a request at 11,200 ms gives 1,200 < 1,500, so
        // the request is silently dropped.
        if (last != null && ms - last < 1500) return;
        // Pay for it (creative and free-spin credits cost nothing).
        boolean free = freeTier(sp) == tier;
        boolean creative = sp.method_56992();
        int cost = ArcadeEconomy.WHEEL_COSTS[tier];
        // Short-circuiting means takeTickets runs only for paid spins, so free or creative spins
        // never touch the ticket balance.
        if (!free && !creative && !ArcadeNetworking.takeTickets(sp, cost)) {
            sp.method_7353(class_2561.method_43469("minigamesarcade.wheel.no_tickets", new Object[]{cost})
                    .method_27692(class_124.field_1061), true);
            world.method_8396(null, pos, class_3417.field_14624.comp_349(), class_3419.field_15245, 0.7f, 0.6f);
            return;
        }
        // The credit is consumed and the cooldown stamped only after payment succeeded, so a
        // failed payment leaves both unchanged.
        if (free) FREE.remove(sp.method_5667());
        LAST_SPIN.put(sp.method_5667(), ms);

        // The winning segment is fixed here, before the animation parameters are chosen, and the
        // animation is then built to land on it.
        int seg = PrizeWheel.roll(RANDOM, tier);
        // nextInt(41) yields 0 to 40, so spins last 140 to 180 ticks, and turns comes out as 3, 4
        // or 5.
        int spinTicks = 140 + RANDOM.nextInt(41);
        int turns = 3 + RANDOM.nextInt(3);
        // nextFloat is in [0, 1), so the jitter falls in [-0.38, 0.38).
        float jitter = (RANDOM.nextFloat() - 0.5f) * 0.76f; // stay within the segment
        // Starting from the stored rest angle lets the new spin continue from where the previous
        // one stopped.
        float start = be.restAngle();
        float target = PrizeWheel.target(start, seg, turns, jitter);
        // The spinner's name and UUID are stored so resolve can find the player later or fall back
        // to dropping prizes, and can name them in a broadcast.
        be.startSpin(now, spinTicks, start, target, seg, tier, sp.method_5477().getString(), sp.method_5667());
        world.method_8396(null, pos, class_3417.field_15134, class_3419.field_15245, 0.5f, 1.6f);
        world.method_8396(null, pos, class_3417.field_14793.comp_349(), class_3419.field_15245, 0.8f, 1.0f + tier * 0.25f);
        // Free and creative spins are reported to progress with a cost of 0.
        ArcadeProgress.onWheelSpun(sp, tier, free || creative ? 0 : cost);
    }

    // ─── Resolution & prizes (called by the block entity) ───

    private static class_1792 randomSkin() {
        // Repeated entries act as weights; with 11 entries the odds are classic 2/11, neon 3/11,
        // creeper 3/11, ruby 2/11 and gold 1/11.
        var skins = new class_1792[]{
                ModItems.SKIN_CLASSIC, ModItems.SKIN_CLASSIC,
                ModItems.SKIN_NEON, ModItems.SKIN_NEON, ModItems.SKIN_NEON,
                ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER,
                ModItems.SKIN_RUBY, ModItems.SKIN_RUBY,
                ModItems.SKIN_GOLD};
        return skins[RANDOM.nextInt(skins.length)];
    }

    /** A random plush, or a prize ticket if there are no plushies. */
    private static class_1792 randomPlush() {
        java.util.List<class_2248> plushies = ModBlocks.PLUSHIES;
        // With an empty plush list the pick falls back to a prize ticket, so the method never
        // indexes an empty list.
        return plushies.isEmpty() ? ModItems.PRIZE_TICKET : plushies.get(RANDOM.nextInt(plushies.size())).method_8389();
    }

    /** Called when a spin finishes. Pays / drops the prize and broadcasts big wins. */
    public static void resolve(class_3218 world, class_2338 pos, PrizeWheelBlockEntity be) {
        // markPaid runs before the range check, so it happens even when the stored result is
        // invalid and nothing is awarded.
        be.markPaid();
        int seg = be.result();
        // A result outside 0 to 15 ends resolution with no prize, message or effect.
        if (seg < 0 || seg >= 16) return;
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(seg);
        // The stored tier is clamped before indexing WHEEL_TIER_MULT; with three tiers, a stored 7
        // becomes 2 and -1 becomes 0.
        int tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, be.tier()));
        int mult = ArcadeEconomy.WHEEL_TIER_MULT[tier];

        java.util.UUID who = be.spinnerId();
        // The spinner is looked up among online players by UUID; an unknown or offline spinner
        // yields null, which leads to the drop branch.
        @org.jetbrains.annotations.Nullable class_3222 sp =
                who == null ? null : world.method_8503().method_3760().method_14602(who);

        java.util.List<class_1799> prizes = new java.util.ArrayList<>();
        int ticketsWon = 0;
        int ticketValue = 0; // used to decide how loud the win is

        switch (s.kind()) {
            case TICKETS -> {
                // For example, amount 25 at multiplier 2 gives 50 tickets as prize items and a
                // ticketValue of 50.
                ticketsWon = s.amount() * mult;
                ticketValue = ticketsWon;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketsWon);
            }
            case TOKENS -> {
                addItems(prizes, ArcadeEconomy.playItem(), s.amount() * mult);
                // Tokens weigh three tickets each for loudness, so 40 tokens give a ticketValue of
                // 120.
                ticketValue = s.amount() * mult * 3;
            }
            case PLUSH -> {
                for (int i = 0; i < mult; i++) prizes.add(new class_1799(randomPlush()));
                ticketValue = 60 * mult;
            }
            case SKIN -> {
                for (int i = 0; i < mult; i++) prizes.add(new class_1799(randomSkin()));
                ticketValue = 150 * mult;
            }
            case DIAMOND -> {
                addItems(prizes, class_1802.field_8477, mult);
                ticketValue = 50 * mult;
            }
            case JACKPOT -> {
                prizes.add(new class_1799(ModBlocks.GOLDEN_CABINET.method_8389()));
                ticketsWon = 100 * mult;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketsWon);
                ticketValue = 2000;
            }
            case SPIN_AGAIN -> {
                // The credit is for the tier just spun and lasts 120,000 ms; putting it replaces
                // any earlier credit the player held.
                if (who != null) FREE.put(who, new FreeSpin(tier, System.currentTimeMillis() + 120000L));
            }
            case BANKRUPT -> { /* nothing */ }
        }

        class_2561 segName = class_2561.method_43471(s.nameKey());
        class_2561 prizeText = describe(s, prizes, segName);

        // Items go straight to the player only when the spinner was found and passes this state
        // check; otherwise they are dropped at the wheel.
        if (sp != null && !sp.method_14239()) {
            for (class_1799 stack : prizes) ArcadeNetworking.giveStack(sp, stack);
            // Personal feedback.
            switch (s.kind()) {
                case SPIN_AGAIN -> sp.method_7353(
                        class_2561.method_43471("minigamesarcade.wheel.spin_again").method_27692(class_124.field_1075), true);
                case BANKRUPT -> sp.method_7353(
                        class_2561.method_43471("minigamesarcade.wheel.bankrupt").method_27692(class_124.field_1079), true);
                default -> sp.method_7353(
                        class_2561.method_43469("minigamesarcade.wheel.won", new Object[]{prizeText})
                                .method_27692(class_124.field_1065), true);
            }
            // SPIN_AGAIN and BANKRUPT add no stacks, so they get only the action-bar line and no
            // chat message.
            if (!prizes.isEmpty()) {
                sp.method_43496(class_2561.method_43469("minigamesarcade.wheel.won_chat", new Object[]{prizeText})
                        .method_27692(class_124.field_1065));
            }
            // A wheel win can add a little gamba bonus on top.
            class_2561 wheelSource = class_2561.method_43471("minigamesarcade.gamba.source.prize_wheel");
            // Jackpots use a fixed bonus occasion and BANKRUPT and SPIN_AGAIN get no bonus. Other
            // wins use the tier's chance, with the index clamped so tiers past the array's end
            // reuse its last entry.
            if (s.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                com.example.arcade.GambaCompat.bonus(sp, com.example.arcade.GambaCompat.Occasion.JACKPOT, false, wheelSource);
            } else if (s.kind() != ArcadeEconomy.WheelKind.BANKRUPT && s.kind() != ArcadeEconomy.WheelKind.SPIN_AGAIN) {
                double chance = ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE[
                        Math.min(tier, ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE.length - 1)];
                com.example.arcade.GambaCompat.bonus(sp, chance, ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, false, wheelSource);
            }
            ArcadeProgress.onWheelWon(sp, s.kind(), ticketsWon);
        } else {
            // Spinner left or is unknown. Drop the prizes in front of the wheel.
            class_2350 facing = be.method_11010().method_28498(PrizeWheelBlock.field_11177)
                    ? be.method_11010().method_11654(PrizeWheelBlock.field_11177) : class_2350.field_11043;
            // The drop spot is computed from the wheel position and facing, using the fixed
            // fallback direction when the block state has no facing property.
            class_2338 drop = pos.method_10074().method_10093(facing);
            for (class_1799 stack : prizes) class_2248.method_9577(world, drop, stack);
        }

        // Big-win announcement.
        boolean big = s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                || s.kind() == ArcadeEconomy.WheelKind.DIAMOND
                || ticketValue >= 300;
        // A win is big for JACKPOT, DIAMOND, or ticketValue of 300 or more; a SKIN at multiplier 2
        // gives exactly 300. The broadcast needs a stored spinner name but goes out even if the
        // spinner is offline.
        if (big && !be.spinner().isEmpty()) {
            world.method_8503().method_3760().method_43514(class_2561.method_43469(
                    s.kind() == ArcadeEconomy.WheelKind.JACKPOT ? "minigamesarcade.wheel.jackpot_broadcast" : "minigamesarcade.wheel.broadcast",
                    new Object[]{class_2561.method_43470(be.spinner()).method_27692(class_124.field_1075), prizeText})
                    .method_27692(class_124.field_1065), false);
        }

        // Effects play for every segment that passed the range check, whether prizes were given or
        // dropped.
        effects(world, pos, be.method_11010(), s.kind(), big);
    }

    private static void addItems(java.util.List<class_1799> out, class_1792 item, int count) {
        // Splits count into stacks no larger than the item's maximum, floored at 1 so the loop
        // always ends; 150 with a cap of 64 gives 64, 64 and 22, and a count of zero or less adds
        // nothing.
        int cap = Math.max(1, item.method_7882());
        while (count > 0) {
            int n = Math.min(count, cap);
            out.add(new class_1799(item, n));
            count -= n;
        }
    }

    /** "5x Diamond" style description of the prizes. */
    private static class_2561 describe(ArcadeEconomy.WheelSegment s, java.util.List<class_1799> prizes, class_2561 segName) {
        // With no prizes, such as for BANKRUPT or SPIN_AGAIN, the text is just the segment name.
        if (prizes.isEmpty()) return segName;
        java.util.List<class_1799> merged = new java.util.ArrayList<>();
        for (class_1799 st : prizes) {
            boolean found = false;
            for (class_1799 m : merged) {
                // Stacks the equality check treats as matching are summed into one entry, so the
                // 64, 64 and 22 split reads as a single 150.
                if (class_1799.method_7984(m, st)) {
                    m.method_7933(st.method_7947());
                    found = true;
                    break;
                }
            }
            if (!found) merged.add(st.method_46651(st.method_7947()));
        }
        class_5250 line = class_2561.method_43473();
        for (int i = 0; i < merged.size(); i++) {
            class_1799 m = merged.get(i);
            if (i > 0) line.method_10852(class_2561.method_43470(", "));
            // Produces text such as "150x Name, 2x Other", joining entries with ", ".
            line.method_10852(class_2561.method_43470(m.method_7947() + "x ")).method_10852(m.method_7964());
        }
        return line;
    }

    private static void effects(class_3218 world, class_2338 center, class_2680 state, ArcadeEconomy.WheelKind kind, boolean big) {
        class_2350 facing = state.method_28498(PrizeWheelBlock.field_11177)
                ? state.method_11654(PrizeWheelBlock.field_11177) : class_2350.field_11043;
        // The effect point sits 0.45 blocks from the block centre along the facing direction,
        // close to the front face.
        double fx = center.method_10263() + 0.5 + facing.method_10148() * 0.45;
        double fy = center.method_10264() + 0.5;
        double fz = center.method_10260() + 0.5 + facing.method_10165() * 0.45;
        // BANKRUPT and SPIN_AGAIN return early with their own effects; every other kind gets the
        // base particles and chime, and more only when big.
        if (kind == ArcadeEconomy.WheelKind.BANKRUPT) {
            world.method_14199(class_2398.field_11251, fx, fy, fz, 24, 0.6, 0.6, 0.6, 0.02);
            world.method_8396(null, center, class_3417.field_18310.comp_349(), class_3419.field_15245, 0.9f, 0.6f);
            return;
        }
        if (kind == ArcadeEconomy.WheelKind.SPIN_AGAIN) {
            world.method_14199(class_2398.field_11207, fx, fy, fz, 20, 0.7, 0.7, 0.7, 0.04);
            world.method_8396(null, center, class_3417.field_26980, class_3419.field_15245, 1.0f, 1.2f);
            return;
        }
        // Normal / good win — particles + chime.
        world.method_14199(class_2398.field_11211, fx, fy, fz, 14, 0.8, 0.8, 0.8, 0.0);
        world.method_8396(null, center, class_3417.field_14709, class_3419.field_15245, 0.8f, 1.2f);
        if (!big) return;
        // Bright streamer "confetti" volleys.
        class_2350 right = PrizeWheelBlock.right(facing);
        // Three volleys at i = -1, 0 and 1 are spaced 1.3 blocks apart along the right-hand axis;
        // the centre one sits at fy + 1.9 and the outer two 0.3 higher.
        for (int i = -1; i <= 1; i++) {
            double bx = fx + right.method_10148() * i * 1.3;
            double bz = fz + right.method_10165() * i * 1.3;
            world.method_14199(class_2398.field_11248, bx, fy + 1.9 + Math.abs(i) * 0.3, bz,
                    40, 0.15, 0.15, 0.15, 0.18);
        }
        world.method_14199(class_2398.field_29644, fx, fy, fz, 30, 1.0, 1.0, 1.0, 0.1);
        world.method_8396(null, center, class_3417.field_15188, class_3419.field_15245, 1.5f, 1.0f);
        world.method_8396(null, center, class_3417.field_14800, class_3419.field_15245, 1.2f, 1.0f);
        world.method_8396(null, center, class_3417.field_15195, class_3419.field_15245, 1.0f, 1.0f);
        // Jackpots add a heavier particle burst and two more sounds on top of the big-win effects.
        if (kind == ArcadeEconomy.WheelKind.JACKPOT) {
            world.method_14199(class_2398.field_11220, fx, fy, fz, 120, 1.2, 1.2, 1.2, 0.5);
            world.method_8396(null, center, class_3417.field_14917, class_3419.field_15245, 1.5f, 0.8f);
            world.method_8396(null, center, class_3417.field_17265, class_3419.field_15245, 1.5f, 1.0f);
        }
    }
}
