/*
 * Runs the server half of a photo booth: a client asks to start a paid session at a booth, uploads
 * one pixel buffer per shot, and receives printed map items back. handleStart validates the
 * request, applies a 3-second cooldown and one player per booth, charges the price, and stores a
 * Session under the player's UUID with a random nonzero token. handleShot accepts uploads only for
 * that token, in index order and within rate limits, and removes the session after the last shot.
 * Cancel, disconnect, a restart and the timeout sweep in tick all end sessions through close,
 * which refunds when nothing was captured. register must run before any payload is sent or
 * received.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;
import com.example.block.TallMachineBlock;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.class_9209;
import net.minecraft.class_9290;
import net.minecraft.class_9294;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the photo booth.
 *
 * <p>Protocol (one session per player at a time):
 * <ol>
 *   <li>{@link OpenPayload}: server tells a client to open the booth screen.</li>
 *   <li>{@link StartPayload}: client requests a session (booth position, frame style, strip or
 *       single). The server validates the booth, reach and style, reserves the booth for the player,
 *       and charges the price up front.</li>
 *   <li>{@link BeginPayload}: the session result, carrying a random session token.</li>
 *   <li>{@link ShotPayload}: one captured view per shot. The server validates, sanitises, frames,
 *       stamps the date, hands out the finished map item, and answers with a {@link PrintedPayload}.</li>
 * </ol>
 *
 * <p>A session that ends (cancel, disconnect, new session or timeout) before its first shot refunds its price.
 */
public final class PhotoNetworking {

    /**
     * Status codes sent in BeginPayload.status; clients tell outcomes apart only by these int
     * values, so changing them breaks the protocol.
     */
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;
    /** {@link PrintedPayload} statuses. */
    public static final int PRINT_OK = 0, PRINT_REJECTED = 1, PRINT_RATE_LIMITED = 2;

    /**
     * Source of the per-session tokens that tie later shot and cancel messages to the session that
     * issued them.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one live session per player UUID; sessions are replaced or removed with the
     * two-argument remove so a newer session is never dropped by mistake.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Start time of each player's last successful session, used for the cooldown; it is not
     * cleared on disconnect, so the cooldown survives a reconnect.
     */
    private static final Map<UUID, Long> LAST_SESSION = new ConcurrentHashMap<>();
    /**
     * Per-player timestamps of accepted uploads within the last minute, pruned lazily in rateOk
     * and dropped on disconnect.
     */
    private static final Map<UUID, Deque<Long>> UPLOADS = new ConcurrentHashMap<>();

    /**
     * Two-digit day, month and year joined by dots: eight characters, within the 16-character cap
     * on BeginPayload.date.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);
    /**
     * Day without padding, abbreviated month name in UK form and four-digit year; used only in
     * item lore.
     */
    private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK);

    private static class_2960 id(String path) {
        return class_2960.method_60655("minigamesarcade", path);
    }

    private PhotoNetworking() {}

    /**
     * Registers all six payload types, three for each direction, before attaching receivers,
     * because a receiver needs its type registered first.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PrintedPayload.TYPE, PrintedPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShotPayload.TYPE, ShotPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CancelPayload.TYPE, CancelPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            // Each handler is queued through the server's execute, so session state and world
            // access happen in the server's task order.
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ShotPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> handleShot(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(CancelPayload.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            context.server().execute(() -> {
                Session s = SESSIONS.get(player.method_5667());
                // A cancel is ignored unless its token matches the current session, so a late
                // cancel from an earlier session cannot end a newer one.
                if (s != null && s.token == payload.token()) close(player, s);
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.field_14140.method_5667());
            // Closing here refunds a session that had no shots yet; a session with shots is just
            // dropped.
            if (s != null) close(handler.field_14140, s);
            UPLOADS.remove(handler.field_14140.method_5667());
        });
        ServerTickEvents.END_SERVER_TICK.register(PhotoNetworking::tick);
    }

    /** Opens the photo screen on the client for the booth whose lower half is at {@code lowerPos}. */
    public static void openBooth(class_3222 player, class_2338 lowerPos) {
        player.method_37908().method_8396(null, lowerPos, class_3417.field_18311.comp_349(),
                class_3419.field_15245, 0.5f, 1.6f);
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.method_10062()));
    }

    private static boolean isBooth(class_3218 world, class_2338 pos) {
        class_2680 st = world.method_8320(pos);
        // Accepts only a PhotoBoothBlock whose HALF property is field_12607, so the client must
        // send the same booth position that openBooth sent.
        return st.method_26204() instanceof PhotoBoothBlock && st.method_11654(TallMachineBlock.HALF) == class_2756.field_12607;
    }

    private static String stamp() {
        return LocalDate.now().format(STAMP);
    }

    private static void handleStart(class_3222 player, StartPayload p) {
        class_3218 world = player.method_51469();
        class_2338 pos = p.pos().method_10062();
        String date = stamp();
        // Validation comes first: a failed method_8477 check, a non-booth block, the player being
        // out of reach, or a style outside 0 to styles()-1 yields INVALID. For example, with 5
        // styles, 4 is accepted and 5 is rejected.
        if (!world.method_8477(pos) || !isBooth(world, pos) || !ArcadeNetworking.inReach(player, pos)
                || p.style() < 0 || p.style() >= PhotoFrames.styles()) {
            ServerPlayNetworking.send(player, new BeginPayload(INVALID, 0L, 0, date));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_SESSION.get(player.method_5667());
        // Example: a session started at t blocks new starts until t+3000 ms, so a request at
        // t+2500 gets COOLDOWN and one at t+3000 passes.
        if (last != null && now - last < 3000L) {
            ServerPlayNetworking.send(player, new BeginPayload(COOLDOWN, 0L, 0, date));
            return;
        }
        // Another player's session at the same position and dimension makes the booth BUSY; the
        // caller's own session is skipped here and handled below.
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            Session other = e.getValue();
            if (!e.getKey().equals(player.method_5667()) && other.pos.equals(pos)
                    && other.dimension.equals(world.method_27983())) {
                ServerPlayNetworking.send(player, new BeginPayload(BUSY, 0L, 0, date));
                return;
            }
        }
        Session previous = SESSIONS.get(player.method_5667());
        // The caller's old session is closed, refunding it if empty, before payment; it stays
        // closed even if this request then fails with NO_FUNDS.
        if (previous != null) close(player, previous);

        // A strip always takes 4 shots and a single takes 1; a strip costs 3 and a single costs 1.
        int shots = p.strip() ? Math.max(1, 4) : 1;
        int cost = p.strip() ? 3 : 1;
        // When method_56992 returns true, no payment is taken, and the session stores cost 0 so
        // close never refunds it.
        boolean free = player.method_56992();
        if (!free && cost > 0 && !ArcadeNetworking.payPlay(player, cost)) {
            ServerPlayNetworking.send(player, new BeginPayload(NO_FUNDS, 0L, 0, date));
            return;
        }
        // The cooldown starts only after a session is actually granted, so rejected or unpaid
        // requests do not delay a retry.
        LAST_SESSION.put(player.method_5667(), now);
        long token;
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        SESSIONS.put(player.method_5667(), new Session(token, world.method_27983(), pos, p.style(), shots,
                free ? 0 : cost, free, now));
        world.method_8396(null, pos, class_3417.field_14627, class_3419.field_15245, 0.5f, 1.5f);
        ServerPlayNetworking.send(player, new BeginPayload(free ? FREE : OK, token, shots, date));
    }

    /** A client uploads a shot at most every 1.5 s and at most 12 times a minute. */
    private static boolean rateOk(class_3222 player, Session s, long now) {
        // lastUploadMs is 0 until the first accepted upload, so the 1.5 s gap applies from the
        // second shot of a session onward.
        if (s.lastUploadMs > 0L && now - s.lastUploadMs < 1500L) return false;
        Deque<Long> times = UPLOADS.computeIfAbsent(player.method_5667(), k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000L) times.pollFirst();
        // Example: if 12 accepted uploads are still under 60 s old, the 13th is refused until the
        // oldest ages out. Refused uploads are not recorded, so retries do not extend the wait.
        if (times.size() >= 12) return false;
        times.addLast(now);
        s.lastUploadMs = now;
        return true;
    }

    private static void handleShot(class_3222 player, ShotPayload p) {
        Session s = SESSIONS.get(player.method_5667());
        // An upload with no session or a stale token is dropped without a reply.
        if (s == null || s.token != p.token()) return;
        long now = System.currentTimeMillis();

        byte[] px = p.pixels();
        // The index must equal the number of shots taken so far, so shots arrive in order and a
        // repeat of an accepted index is rejected. The buffer must be exactly 16384 bytes, and the
        // player must still be in the session's dimension and within reach of the booth.
        if (p.index() != s.taken || px == null || px.length != 16384
                || !player.method_37908().method_27983().equals(s.dimension)
                || !ArcadeNetworking.inReach(player, s.pos)) {
            MiniGamesArcade.LOGGER.debug("Photo booth: rejected upload from {} (index {} / {}, {} bytes)",
                    player.method_5477().getString(), p.index(), s.taken, px == null ? -1 : px.length);
            ServerPlayNetworking.send(player, new PrintedPayload(s.token, p.index(), PRINT_REJECTED));
            return;
        }
        // The rate check runs only after validation, so rejected uploads use up no quota.
        if (!rateOk(player, s, now)) {
            ServerPlayNetworking.send(player, new PrintedPayload(s.token, p.index(), PRINT_RATE_LIMITED));
            return;
        }

        // Client-supplied pixels are sanitised before they are framed and printed.
        byte[] pixels = px.clone();
        PhotoFrames.sanitize(pixels);
        // A second copy keeps the sanitised but unframed pixels for the strip collage, because
        // apply then changes pixels in place.
        s.raw.add(pixels.clone());
        // The seed token XOR shot index differs for each shot of a session; for shot 0 it is the
        // token itself.
        PhotoFrames.apply(pixels, s.style, stamp(), s.token ^ s.taken);
        s.taken++;
        // Tokens are counted as spent on the first accepted shot, the same moment close stops
        // refunding.
        if (s.taken == 1 && !s.free && s.cost > 0) {
            player.method_7339(ArcadeProgress.TOKENS_SPENT, s.cost);
        }

        class_3218 world = player.method_51469();
        // For a strip, the shot number passed is s.taken after the increment, so lore reads 1 to
        // 4. A single passes 0, which leaves out the shot line.
        class_1799 map = print(world, player, pixels, s.style, s.shots > 1 ? s.taken : 0, s.shots, false);
        ArcadeNetworking.giveStack(player, map);
        player.method_7281(ArcadeProgress.PHOTOS_TAKEN);
        ArcadeProgress.onPhotoTaken(player);
        // Particles start at the centre of the booth block, 1.6 blocks above its base.
        double startX = s.pos.method_10263() + 0.5, startY = s.pos.method_10264() + 1.6, startZ = s.pos.method_10260() + 0.5;
        world.method_8396(null, s.pos, class_3417.field_15015.comp_349(),
                class_3419.field_15245, 0.8f, 1.9f);
        world.method_8396(null, s.pos, class_3417.field_15204.comp_349(), class_3419.field_15245, 0.6f, 0.6f);
        world.method_14199(class_2398.field_11207, startX, startY, startZ, 14, 0.25, 0.25, 0.25, 0.04);
        world.method_14199(class_2398.field_29643, startX, startY, startZ, 8, 0.3, 0.3, 0.3, 0.1);
        // Reports the index of the shot just printed, which is s.taken minus one after the
        // increment.
        ServerPlayNetworking.send(player, new PrintedPayload(s.token, s.taken - 1, PRINT_OK));

        if (s.taken >= s.shots) {
            if (s.shots > 1) {
                // The collage is built from the raw unframed copies in shot order and then printed
                // once more as a strip item.
                byte[] collage = PhotoFrames.collage(s.raw, stamp());
                class_1799 strip = print(world, player, collage, s.style, 0, s.shots, true);
                ArcadeNetworking.giveStack(player, strip);
            }
            world.method_8396(null, s.pos, class_3417.field_15197, class_3419.field_15245, 0.6f, 0.8f);
            // A completed session is removed without going through close, so no refund can happen.
            SESSIONS.remove(player.method_5667(), s);
        }
    }

    /** Allocates server-side map data and wraps it in a photo item with name and lore. */
    private static class_1799 print(class_3218 world, class_3222 player, byte[] pixels, int style,
                                   int shot, int shots, boolean strip) {
        // Each print takes a new map id from the world, so every shot and strip gets its own map
        // data.
        class_9209 mapId = world.method_17889();
        class_22 fresh = class_22.method_32363(player.method_23317(), player.method_23321(), (byte) 0, false, false,
                world.method_27983());
        // Copies only as many bytes as both arrays hold, so a size mismatch cannot overflow either
        // one.
        System.arraycopy(pixels, 0, fresh.field_122, 0, Math.min(pixels.length, fresh.field_122.length));
        class_22 data = fresh.method_32361();
        world.method_17890(mapId, data);
        data.method_80();

        class_1799 stack = new class_1799(class_1802.field_8204);
        // Sets four components on the stack: the new map id, the int 0xFF3EC8, a translated name
        // that depends on strip, and the lore list built below.
        stack.method_57379(class_9334.field_49646, mapId);
        stack.method_57379(class_9334.field_49645, new class_9294(0xFF3EC8));
        stack.method_57379(class_9334.field_50239, class_2561.method_43471(strip
                ? "item.minigamesarcade.photo_strip" : "item.minigamesarcade.photo_snapshot")
                .method_27692(class_124.field_1076));
        // Lore shows the player's name, the date, the frame style name and an optional "shot n of
        // m" line, then a fixed booth line.
        List<class_2561> lore = new ArrayList<>();
        lore.add(line(class_2561.method_43469("minigamesarcade.photo.lore.by", player.method_5477().getString()),
                class_124.field_1075));
        lore.add(line(class_2561.method_43469("minigamesarcade.photo.lore.date", LocalDate.now().format(LONG_DATE)),
                class_124.field_1080));
        lore.add(line(class_2561.method_43469("minigamesarcade.photo.lore.frame",
                class_2561.method_43471("minigamesarcade.photo.style." + PhotoFrames.styleKey(style))),
                class_124.field_1080));
        if (shot > 0) {
            lore.add(line(class_2561.method_43469("minigamesarcade.photo.lore.shot", shot, shots), class_124.field_1080));
        }
        lore.add(line(class_2561.method_43471("minigamesarcade.photo.lore.booth"), class_124.field_1064));
        stack.method_57379(class_9334.field_49632, new class_9290(lore));
        return stack;
    }

    private static class_2561 line(class_5250 t, class_124 color) {
        // Applies the given formatting to the whole line and passes false to method_10978.
        return t.method_27694(s -> s.method_10977(color).method_10978(false));
    }

    /** Ends a session; a session that captured nothing refunds its up-front price. */
    private static void close(class_3222 player, Session s) {
        SESSIONS.remove(player.method_5667(), s);
        if (s.taken == 0 && !s.free && s.cost > 0) {
            ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), s.cost);
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, and skips all work when there are no sessions.
        if (server.method_3780() % 20 != 0 || SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because close removes entries from SESSIONS during the loop.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            Session s = e.getValue();
            // The timeout grows with the shot count: a single expires after 68 s and a strip after
            // 92 s.
            if (now - s.createdMs > 60_000L + s.shots * 8_000L) {
                class_3222 player = server.method_3760().method_14602(e.getKey());
                // With no online player there is nobody to refund, so the entry is simply removed.
                if (player != null) close(player, s);
                else SESSIONS.remove(e.getKey(), s);
            }
        }
    }

    /**
     * Mutable state of one player's booth visit. The final fields are fixed when the session
     * starts; taken and lastUploadMs change as shots are accepted.
     */
    private static final class Session {
        final long token;
        final class_5321<class_1937> dimension;
        final class_2338 pos;
        final int style;
        final int shots;
        /**
         * Zero for free sessions, which turns off both the refund and the tokens-spent count.
         */
        final int cost;
        final boolean free;
        final long createdMs;
        /**
         * Sanitised unframed shots in the order they arrived, read only when building the strip
         * collage.
         */
        final List<byte[]> raw = new ArrayList<>();
        /**
         * Number of accepted shots; it is also the index the next upload must carry.
         */
        int taken;
        long lastUploadMs;

        Session(long token, class_5321<class_1937> dimension, class_2338 pos, int style, int shots,
                int cost, boolean free, long now) {
            this.token = token;
            this.dimension = dimension;
            this.pos = pos;
            this.style = style;
            this.shots = shots;
            this.cost = cost;
            this.free = free;
            this.createdMs = now;
        }
    }

    /**
     * Sent by openBooth; it carries only the booth's position.
     */
    public record OpenPayload(class_2338 pos) implements class_8710 {
        public static final class_8710.class_9154<OpenPayload> TYPE = new class_8710.class_9154<>(id("photo_open"));
        public static final class_9139<class_9129, OpenPayload> CODEC = class_9139.method_56434(
                class_2338.field_48404, OpenPayload::pos, OpenPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The client's start request. Style and position are checked in handleStart, not by the codec.
     */
    public record StartPayload(class_2338 pos, int style, boolean strip) implements class_8710 {
        public static final class_8710.class_9154<StartPayload> TYPE = new class_8710.class_9154<>(id("photo_start"));
        public static final class_9139<class_9129, StartPayload> CODEC = class_9139.method_56436(
                class_2338.field_48404, StartPayload::pos,
                class_9135.field_48550, StartPayload::style,
                class_9135.field_48547, StartPayload::strip,
                StartPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Reply to a start request. Token and shots are 0 on every failure status, and the codec caps
     * date at 16 characters.
     */
    public record BeginPayload(int status, long token, int shots, String date) implements class_8710 {
        public static final class_8710.class_9154<BeginPayload> TYPE = new class_8710.class_9154<>(id("photo_begin"));
        public static final class_9139<class_9129, BeginPayload> CODEC = class_9139.method_56905(
                class_9135.field_48550, BeginPayload::status,
                class_9135.field_48551, BeginPayload::token,
                class_9135.field_48550, BeginPayload::shots,
                class_9135.method_56364(16), BeginPayload::date,
                BeginPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The codec caps the byte array at 16384, and handleShot then requires exactly that length.
     */
    public record ShotPayload(long token, int index, byte[] pixels) implements class_8710 {
        public static final class_8710.class_9154<ShotPayload> TYPE = new class_8710.class_9154<>(id("photo_shot"));
        public static final class_9139<class_9129, ShotPayload> CODEC = class_9139.method_56436(
                class_9135.field_48551, ShotPayload::token,
                class_9135.field_48550, ShotPayload::index,
                class_9135.method_56895(16384), ShotPayload::pixels,
                ShotPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only the token, which must match the current session for the cancel to take effect.
     */
    public record CancelPayload(long token) implements class_8710 {
        public static final class_8710.class_9154<CancelPayload> TYPE = new class_8710.class_9154<>(id("photo_cancel"));
        public static final class_9139<class_9129, CancelPayload> CODEC = class_9139.method_56434(
                class_9135.field_48551, CancelPayload::token, CancelPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Acknowledges one upload with a PRINT_ status and the shot index it refers to.
     */
    public record PrintedPayload(long token, int index, int status) implements class_8710 {
        public static final class_8710.class_9154<PrintedPayload> TYPE = new class_8710.class_9154<>(id("photo_printed"));
        public static final class_9139<class_9129, PrintedPayload> CODEC = class_9139.method_56436(
                class_9135.field_48551, PrintedPayload::token,
                class_9135.field_48550, PrintedPayload::index,
                class_9135.field_48550, PrintedPayload::status,
                PrintedPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
