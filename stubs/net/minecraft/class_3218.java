package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerWorld (class_3218): the server's world. It prints the sounds played in it, sends
 * block, block-entity and entity changes to the players' clients after each tick, and saves its blocks.
 */
public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final class_5138 structures = new class_5138();
    private final Set<class_2338> changed = new LinkedHashSet<>();
    private int nextMapId;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, class_5455 registries) {
        super(false, key, registries);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public long method_8412() {
        return server.seed();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<class_3222> method_18456() {
        return (List<class_3222>) super.method_18456();
    }

    public @Nullable class_1297 method_14190(UUID uuid) {
        for (class_1297 e : entities()) {
            if (e.method_5667().equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    public class_26 method_17983() {
        return server.stateManager();
    }

    public class_5138 method_27056() {
        return structures;
    }

    /** Particles are not drawn by the stand-in; gives the number of players who would see them. */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // No particle packet is sent, and every player counts at any distance. Minecraft sends the
        // packet only to players within range and returns how many it reached.
        return method_18456().size();
    }

    @Override
    public void method_43128(@Nullable class_1657 source, double x, double y, double z, class_3414 sound,
                             class_3419 category, float volume, float pitch) {
        // Only the sound's id and position are printed. The source player, category, volume and
        // pitch are ignored, whereas Minecraft sends a sound packet to nearby players other than
        // the source.
        server.print(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound.method_14833(), x, y, z));
    }

    // ── Maps ──

    public class_9209 method_17889() {
        // Each world keeps its own counter from zero, which save() stores. Minecraft draws map ids
        // from one counter shared by all worlds and kept in the overworld's persistent state.
        return new class_9209(nextMapId++);
    }

    public void method_17890(class_9209 id, class_22 state) {
        method_17983().method_123(id.asString(), state);
    }

    // ── Sync to the clients ──

    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        changed.add(pos.method_10062());
    }

    /** Sends a joining client every chunk and block entity of this world. */
    public void sendWorld(class_3244 handler) {
        for (class_2818 chunk : chunks()) {
            handler.send(chunkData(chunk));
        }
    }

    /** After a tick: the clock, the changed blocks with their block-entity packets, then every entity's state. */
    public void flush() {
        List<class_3222> players = method_18456();
        Map<class_1297, List<class_2945.Value>> changes = new HashMap<>();
        for (class_1297 e : entities()) {
            if (!e.method_31481()) {
                changes.put(e, e.field_6011.takeChanges(false));
            }
        }
        for (class_3222 player : players) {
            class_3244 handler = player.field_13987;
            if (!handler.hasClient()) {
                continue;
            }
            handler.send(new Time(time));
            for (class_2338 pos : changed) {
                handler.send(new BlockUpdate(pos, method_8320(pos)));
                class_2586 be = method_8321(pos);
                class_2596<?> packet = be == null ? null : be.method_38235();
                if (packet != null) {
                    handler.send(packet);
                }
            }
            Set<Integer> present = new HashSet<>();
            for (class_1297 e : changes.keySet()) {
                boolean known = handler.knownEntities.contains(e.method_5628());
                class_1297 v = e.method_5854();
                handler.send(new EntityState(e.method_5864(), e.method_5628(), e.method_5667(), e.method_19538(),
                        e.method_18798(), e.method_36454(), e.method_36455(), e.method_5791(), e.method_5715(),
                        v == null ? -1 : v.method_5628(), known ? changes.get(e) : e.field_6011.takeChanges(true)));
                present.add(e.method_5628());
            }
            for (int id : handler.knownEntities) {
                if (!present.contains(id)) {
                    handler.send(new EntityRemove(id));
                }
            }
            handler.knownEntities.clear();
            handler.knownEntities.addAll(present);
            handler.sendPlayerSync();
        }
        changed.clear();
    }

    // ── Saving ──

    /** The blocks that differ from the generated floor, the block entities, the clock and the map counter. */
    public class_2487 save() {
        class_2487 nbt = new class_2487();
        nbt.method_10544("time", time);
        nbt.putInt("nextMapId", nextMapId);
        class_2499 blocks = new class_2499();
        for (class_2818 chunk : chunks()) {
            for (int i = 0; i < method_32890(); i++) {
                int y0 = (i + (method_31607() >> 4)) << 4;
                for (int j = 0; j < 4096; j++) {
                    class_2338 pos = new class_2338((chunk.method_12004().field_9181 << 4) + (j & 15), y0 + (j >> 8),
                            (chunk.method_12004().field_9180 << 4) + ((j >> 4) & 15));
                    class_2680 state = chunk.method_38259(i).method_12254(j & 15, j >> 8, (j >> 4) & 15);
                    if (!state.method_26215() || pos.method_10264() == FLOOR_Y) {
                        class_2487 b = new class_2487();
                        b.method_10544("pos", pos.method_10063());
                        b.put("state", class_2680.CODEC.encodeStart(class_2509.field_11560, state).getOrThrow());
                        class_2586 be = method_8321(pos);
                        if (be != null) {
                            b.put("be", be.createNbt(method_30349()));
                        }
                        blocks.add(b);
                    }
                }
            }
        }
        nbt.put("blocks", blocks);
        return nbt;
    }

    /** Restores what {@link #save()} wrote: states first, then the block entities' data. */
    public void load(class_2487 nbt) {
        time = nbt.method_10537("time");
        nextMapId = nbt.getInt("nextMapId");
        class_2499 blocks = nbt.getList("blocks", class_2520.COMPOUND_TYPE);
        for (int i = 0; i < blocks.size(); i++) {
            class_2487 b = blocks.getCompound(i);
            setBlockState(class_2338.method_10092(b.method_10537("pos")), class_2680.CODEC.parse(class_2509.field_11560, b.get("state")).getOrThrow(), 16, 0);
        }
        for (int i = 0; i < blocks.size(); i++) {
            class_2487 b = blocks.getCompound(i);
            class_2586 be = method_8321(class_2338.method_10092(b.method_10537("pos")));
            if (be != null && b.contains("be")) {
                be.read(b.getCompound("be"), method_30349());
            }
        }
    }
}
