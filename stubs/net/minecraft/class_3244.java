package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): one player's connection. Messages for the
 * player's client wait in a queue the client drains; payload bytes from the client wait until the next server tick.
 */
public class class_3244 {
    public final class_3222 field_14140;
    private final MinecraftServer server;
    private final Queue<Object> toClient = new ArrayDeque<>();
    private final Queue<Payload> fromClient = new ArrayDeque<>();
    private Set<class_8710.class_9154<?>> clientChannels;
    /** Entity ids the client has been sent. */
    final Set<Integer> knownEntities = new HashSet<>();

    /** A custom payload encoded with its registered codec. */
    public record Payload(class_8710.class_9154<?> id, byte[] bytes) {
    }

    /** The player's own state for its client: inventory slots, selected slot, mode, item in use. */
    public record PlayerSync(List<class_1799> inventory, int selectedSlot, boolean creative, class_1268 activeHand,
                             int useTimeLeft) {
    }

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        field_14140.method_5814(x, y, z);
        field_14140.method_36456(yaw);
        field_14140.method_36457(pitch);
    }

    // ── The client's side of the seam ──

    /** Attaches the player's client, which has receivers for these payload ids; the world follows on the next tick. */
    public void attachClient(Set<class_8710.class_9154<?>> channels) {
        clientChannels = Set.copyOf(channels);
        knownEntities.clear();
        toClient.clear();
        server.method_30002().sendWorld(this);
    }

    public boolean hasClient() {
        return clientChannels != null;
    }

    public boolean canSend(class_8710.class_9154<?> id) {
        return clientChannels != null && clientChannels.contains(id);
    }

    /** Takes every message queued for the client, oldest first. */
    public List<Object> drainToClient() {
        List<Object> out = new ArrayList<>(toClient);
        toClient.clear();
        return out;
    }

    /** A payload from the client; its receiver runs at the start of the next server tick. */
    public void receive(class_8710.class_9154<?> id, byte[] bytes) {
        fromClient.add(new Payload(id, bytes));
    }

    // ── The server's side ──

    /** Queues a message for the client (dropped when no client is attached). */
    public void send(Object message) {
        if (clientChannels != null) {
            toClient.add(message);
        }
    }

    /** Decodes the client's payloads and hands them to their receivers. */
    public void processInbound() {
        for (Payload p; (p = fromClient.poll()) != null; ) {
            try {
                ServerPlayNetworking.dispatch(p.id(), p.bytes(), field_14140, server);
            } catch (RuntimeException e) {
                server.print("[server] bad packet " + p.id().id() + " from " + field_14140.name() + ": " + e);
            }
        }
    }

    /** The player's own state, sent after each tick. */
    public void sendPlayerSync() {
        class_1661 inv = field_14140.method_31548();
        List<class_1799> stacks = new ArrayList<>();
        for (int i = 0; i < inv.method_5439(); i++) {
            stacks.add(inv.method_5438(i).method_7972());
        }
        send(new PlayerSync(stacks, inv.field_7545, field_14140.method_7337(), field_14140.method_6058(),
                field_14140.method_6014()));
    }
}
