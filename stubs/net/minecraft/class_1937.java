package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's World (class_1937), shared by the server and client worlds: chunks of block states over
 * a flat stone floor, block entities created from their blocks and ticked through {@code getTicker}, entities that
 * tick and ride, the time. Block changes run the old block's {@code onStateReplaced}, the new one's
 * {@code onBlockAdded}, and the neighbours' {@code neighborUpdate} and {@code getStateForNeighborUpdate}.
 */
public abstract class class_1937 implements class_1936 {
    /** The key of the one world the stand-in runs. */
    public static final class_5321<class_1937> field_25179 =
            class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));
    /** The top of the generated stone floor; players stand on it. */
    public static final int FLOOR_Y = -61;
    private static final int BOTTOM_Y = -64;
    private static final int SECTIONS = 24;

    private final boolean client;
    private final class_5321<class_1937> key;
    private final class_5455 registries;
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final Map<class_2338, class_5558<class_2586>> tickers = new LinkedHashMap<>();
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final class_2802 chunkManager;
    private final class_2784 border = new class_2784();
    private final class_5819 random = class_5819.method_43049(0L);
    protected long time;

    protected class_1937(boolean client, class_5321<class_1937> key, class_5455 registries) {
        this.client = client;
        this.key = key;
        this.registries = registries;
        this.chunkManager = createChunkManager();
    }

    protected class_2802 createChunkManager() {
        return new class_2802(this);
    }

    // ── World facts ──

    @Override
    public boolean method_8608() {
        return client;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    @Override
    public class_5455 method_30349() {
        return registries;
    }

    public long method_8510() {
        return time;
    }

    @Override
    public class_5819 method_8409() {
        return random;
    }

    @Override
    public class_2802 method_8398() {
        return chunkManager;
    }

    public class_2784 method_8621() {
        return border;
    }

    @Override
    public @Nullable MinecraftServer method_8503() {
        return null;
    }

    @Override
    public int method_31607() {
        return BOTTOM_Y;
    }

    @Override
    public int method_31600() {
        return BOTTOM_Y + SECTIONS * 16;
    }

    public int method_32890() {
        return SECTIONS;
    }

    public int method_31603(int sectionY) {
        return sectionY - (BOTTOM_Y >> 4);
    }

    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < BOTTOM_Y || pos.method_10264() >= method_31600();
    }

    public boolean method_8477(class_2338 pos) {
        return !method_31606(pos) && border.method_11952(pos);
    }

    // ── Chunks and block states ──

    /** The chunk at the chunk coordinates, generated (a stone floor) on first use when {@code create}. */
    public @Nullable class_2818 chunk(int cx, int cz, boolean create) {
        long k = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        class_2818 chunk = chunks.get(k);
        if (chunk == null && create) {
            chunk = new class_2818(new class_1923(cx, cz), SECTIONS);
            chunks.put(k, chunk);
            class_2680 stone = class_2246.STONE.method_9564();
            class_2826 floor = chunk.method_38259(method_31603(FLOOR_Y >> 4));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    floor.set(x, FLOOR_Y & 15, z, stone);
                }
            }
        }
        return chunk;
    }

    /** Every chunk made so far, for saving and for a joining client. */
    public List<class_2818> chunks() {
        return new ArrayList<>(chunks.values());
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (method_31606(pos)) {
            return class_2246.field_10124.method_9564();
        }
        return section(pos).method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }

    private class_2826 section(class_2338 pos) {
        return chunk(pos.method_10263() >> 4, pos.method_10260() >> 4, true).method_38259(method_31603(pos.method_10264() >> 4));
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return setBlockState(pos, state, flags, 512);
    }

    /**
     * Replaces a block state. Flag 1 tells the neighbours (neighborUpdate), 2 sends the change to clients, 16 skips
     * the neighbours' shape updates (a neighbour turned to air is broken, without drops: no loot tables), 64 marks a
     * move; shape updates recurse up to {@code depth} times.
     */
    public boolean setBlockState(class_2338 pos, class_2680 state, int flags, int depth) {
        if (!method_8477(pos)) {
            return false;
        }
        pos = pos.method_10062();
        class_2680 old = section(pos).set(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, state);
        if (old == state) {
            return false;
        }
        boolean moved = (flags & 64) != 0;
        if (!client) {
            old.method_26204().method_9536(old, this, pos, state, moved);
        }
        if (old.method_26204() != state.method_26204()) {
            method_8544(pos);
        }
        if (!client) {
            state.method_26204().method_9615(state, this, pos, old, moved);
        }
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 be = blockEntities.get(pos);
            if (be == null) {
                be = provider.method_10123(pos, state);
                if (be != null) {
                    addBlockEntity(be);
                }
            } else {
                be.method_31664(state);
                updateTicker(be);
            }
        }
        if ((flags & 2) != 0) {
            method_8413(pos, old, state, flags);
        }
        if ((flags & 1) != 0) {
            for (class_2350 dir : class_2350.values()) {
                class_2338 at = pos.method_10093(dir);
                class_2680 neighbour = method_8320(at);
                neighbour.method_26204().method_9612(neighbour, this, at, old.method_26204(), pos, false);
            }
        }
        if ((flags & 16) == 0 && depth > 0) {
            for (class_2350 dir : class_2350.values()) {
                class_2338 at = pos.method_10093(dir);
                class_2680 neighbour = method_8320(at);
                class_2680 updated = neighbour.method_26204().method_9559(neighbour, dir.method_10153(), state, this, at, pos);
                if (updated != neighbour) {
                    setBlockState(at, updated, updated.method_26215() ? 3 : flags & ~33, depth - 1);
                }
            }
        }
        return true;
    }

    /** Block-change listeners: the server sends the change (and block entity data) to the clients. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** No comparators in the stand-in. */
    public void method_8455(class_2338 pos, class_2248 block) {
    }

    /** isReceivingRedstonePower: the stand-in's one power source is a redstone block on any side. */
    public boolean method_49803(class_2338 pos) {
        for (class_2350 dir : class_2350.values()) {
            if (method_8320(pos.method_10093(dir)).method_27852(class_2246.REDSTONE_BLOCK)) {
                return true;
            }
        }
        return false;
    }

    /** True when no block's collision shape overlaps the box. */
    public boolean method_8587(@Nullable class_1297 entity, class_238 box) {
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++) {
            for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++) {
                for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++) {
                    class_2338 at = new class_2338(x, y, z);
                    class_2680 state = method_8320(at);
                    if (!state.method_26215() && state.method_26204().method_9549(state, this, at, class_3726.ABSENT)
                            .getBoundingBoxes().stream().anyMatch(b -> b.offset(at.method_10263(), at.method_10264(), at.method_10260()).intersects(box))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // ── Block entities ──

    @Override
    public @Nullable class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** Puts a block entity in the world and gives it its ticker. */
    public void addBlockEntity(class_2586 be) {
        be.setWorld(this);
        class_2586 old = blockEntities.put(be.method_11016(), be);
        if (old != null && old != be) {
            old.method_11012();
        }
        updateTicker(be);
    }

    public void method_8544(class_2338 pos) {
        class_2586 be = blockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null) {
            be.method_11012();
        }
    }

    public List<class_2586> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(class_2586 be) {
        class_2680 state = be.method_11010();
        class_5558<class_2586> ticker = state.method_26204() instanceof class_2343 provider
                ? (class_5558<class_2586>) provider.method_31645(this, state, (class_2591<class_2586>) be.method_11017()) : null;
        if (ticker == null) {
            tickers.remove(be.method_11016());
        } else {
            tickers.put(be.method_11016(), ticker);
        }
    }

    /** Creates the block entity of the block at the position from saved or synced data. */
    public void loadBlockEntity(class_2338 pos, class_2487 nbt) {
        class_2680 state = method_8320(pos);
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 be = provider.method_10123(pos, state);
            if (be != null) {
                addBlockEntity(be);
                be.read(nbt, registries);
            }
        }
    }

    // ── Entities ──

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481()) {
            return false;
        }
        entity.setWorld(this);
        entities.put(entity.method_5628(), entity);
        return true;
    }

    public List<class_1297> entities() {
        return new ArrayList<>(entities.values());
    }

    /** Takes an entity out of this world (a player leaving, a synced entity removed). */
    public void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5628(), entity);
    }

    public List<? extends class_1657> method_18456() {
        return method_8390(class_1657.class, null, e -> true);
    }

    /** The entities of the class whose box meets the given one (any box when null) and that pass the filter. */
    public <T extends class_1297> List<T> method_8390(Class<T> entityClass, @Nullable class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (entityClass.isInstance(e) && !e.method_31481() && (box == null || intersects(e.method_5829(), box, 0))
                    && predicate.test(entityClass.cast(e))) {
                out.add(entityClass.cast(e));
            }
        }
        return out;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> entityClass, class_238 box) {
        return method_8390(entityClass, box, e -> !e.method_7325());
    }

    /** Whether two boxes overlap once the first is grown by {@code margin} on every side. */
    public static boolean intersects(class_238 a, class_238 b, double margin) {
        return a.field_1323 - margin < b.field_1320 && a.field_1320 + margin > b.field_1323
                && a.field_1322 - margin < b.field_1325 && a.field_1325 + margin > b.field_1322
                && a.field_1321 - margin < b.field_1324 && a.field_1324 + margin > b.field_1321;
    }

    // ── Effects (the server world prints sounds; a client world may record them) ──

    public void method_43128(@Nullable class_1657 source, double x, double y, double z, class_3414 sound,
                             class_3419 category, float volume, float pitch) {
    }

    @Override
    public void method_8396(@Nullable class_1657 source, class_2338 pos, class_3414 sound, class_3419 category,
                            float volume, float pitch) {
        method_43128(source, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound,
                category, volume, pitch);
    }

    /** A sound only the client plays (the server world ignores it, as the game does). */
    public void method_45446(class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch,
                             boolean useDistance) {
    }

    @Override
    public void method_8406(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz) {
    }

    @Override
    public void method_8444(@Nullable class_1657 player, int eventId, class_2338 pos, int data) {
    }

    /** Entity statuses drive client animations only, which the stand-in does not draw. */
    public void method_8421(class_1297 entity, byte status) {
    }

    // ── Sync to client worlds ──

    /** A changed block. */
    public record BlockUpdate(class_2338 pos, class_2680 state) {
    }

    /** A whole chunk: per section a copy of its states (null = air), and its block entities' data. */
    public record ChunkData(int x, int z, class_2680[][] sections, Map<class_2338, class_2487> blockEntities) {
    }

    /** An entity as the server has it this tick: created on the client when its id is new, else updated. */
    public record EntityState(class_1299<?> type, int id, java.util.UUID uuid, class_243 pos, class_243 velocity,
                              float yaw, float pitch, float headYaw, boolean sneaking, int vehicle,
                              List<class_2945.Value> data) {
    }

    /** An entity gone from the server world. */
    public record EntityRemove(int id) {
    }

    /** The server world's clock. */
    public record Time(long time) {
    }

    /** The chunk's states and block entities, as sent to a client that joins. */
    public ChunkData chunkData(class_2818 chunk) {
        class_2680[][] sections = new class_2680[SECTIONS][];
        for (int i = 0; i < SECTIONS; i++) {
            class_2826 section = chunk.method_38259(i);
            sections[i] = section.method_38292() ? null : section.states.clone();
        }
        Map<class_2338, class_2487> bes = new LinkedHashMap<>();
        int cx = chunk.method_12004().field_9181, cz = chunk.method_12004().field_9180;
        blockEntities.forEach((pos, be) -> {
            if (pos.method_10263() >> 4 == cx && pos.method_10260() >> 4 == cz) {
                bes.put(pos, be.method_16887(registries));
            }
        });
        return new ChunkData(cx, cz, sections, bes);
    }

    /** Applies one world message from the server to this (client) world; true if it was one. */
    public boolean applySync(Object message) {
        if (message instanceof BlockUpdate u) {
            setBlockState(u.pos(), u.state(), 16, 0);
        } else if (message instanceof ChunkData c) {
            class_2818 chunk = chunk(c.x(), c.z(), true);
            for (int i = 0; i < SECTIONS; i++) {
                class_2826 section = chunk.method_38259(i);
                java.util.Arrays.fill(section.states, null);
                section.nonAir = 0;
                for (int j = 0; c.sections()[i] != null && j < 4096; j++) {
                    if (c.sections()[i][j] != null) {
                        section.set(j & 15, j >> 8, (j >> 4) & 15, c.sections()[i][j]);
                    }
                }
            }
            c.blockEntities().forEach(this::loadBlockEntity);
        } else if (message instanceof class_2622 p) {
            class_2586 be = blockEntities.get(p.pos());
            if (be != null && be.method_11017() == p.blockEntityType()) {
                be.read(p.nbt(), registries);
            }
        } else if (message instanceof EntityState s) {
            class_1297 e = entities.get(s.id());
            if (e == null) {
                e = createSynced(s);
                if (e == null) {
                    return true;
                }
                e.setIdentity(s.id(), s.uuid());
                method_8649(e);
            }
            e.method_33574(s.pos());
            e.method_18799(s.velocity());
            e.method_36456(s.yaw());
            e.method_36457(s.pitch());
            e.method_5847(s.headYaw());
            e.method_5660(s.sneaking());
            e.field_6011.apply(s.data());
            class_1297 vehicle = entities.get(s.vehicle());
            if (vehicle != e.method_5854()) {
                if (vehicle == null) {
                    e.method_5848();
                } else {
                    e.method_5873(vehicle, true);
                }
            }
        } else if (message instanceof EntityRemove r) {
            class_1297 e = entities.get(r.id());
            if (e != null) {
                e.method_31472();
                removeEntity(e);
            }
        } else if (message instanceof Time t) {
            time = t.time();
        } else {
            return false;
        }
        return true;
    }

    /** Makes the client copy of a server entity (players are the client's own to make: override). */
    protected @Nullable class_1297 createSynced(EntityState state) {
        return state.type().method_5883(this);
    }

    // ── Ticking ──

    /** One tick: the clock, then the block-entity tickers, then the entities (a passenger follows its vehicle). */
    public void tickWorld() {
        time++;
        for (Map.Entry<class_2338, class_5558<class_2586>> e : new ArrayList<>(tickers.entrySet())) {
            class_2586 be = blockEntities.get(e.getKey());
            if (be != null && !be.method_11015()) {
                e.getValue().tick(this, e.getKey(), be.method_11010(), be);
            }
        }
        for (class_1297 e : entities()) {
            if (!e.method_31481()) {
                e.field_6012++;
                e.method_5773();
                if (e.method_5854() != null) {
                    e.method_5854().updatePassengerPosition(e);
                }
            }
            if (e.method_31481()) {
                removeEntity(e);
            }
        }
    }
}
