package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerPlayNetworking: payloads to a player's client and receivers of the client's. */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** Handles a payload from a client (called on the server thread, at the start of a tick). */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** Who sent a payload, and the server that got it. */
    public record Context(class_3222 player, MinecraftServer server) {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().has(id)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + id.id() + "\" for C2S");
        }
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Encodes the payload now and queues it for the player's client. */
    public static void send(class_3222 player, class_8710 payload) {
        byte[] bytes = PayloadTypeRegistry.playS2C().encode(payload, player.field_13995.method_30611());
        player.field_13987.send(new class_3244.Payload(payload.method_56479(), bytes));
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return player.field_13987.canSend(id);
    }

    /** Decodes a client's payload and runs its receiver; unknown ids are ignored, as the game does. */
    @SuppressWarnings("unchecked")
    public static void dispatch(class_8710.class_9154<?> id, byte[] bytes, class_3222 player, MinecraftServer server) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.playC2S().decode(id, bytes, server.method_30611()), new Context(player, server));
        }
    }

    /** Forgets every receiver (a new session in the same process starts clean). */
    public static void clearAll() {
        RECEIVERS.clear();
    }
}
