package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's ClientPlayNetworking: receivers of the server's payloads, and payloads to the server. */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Handles a payload from the server (called as the client reads it; hop to the client with {@code execute}). */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** The client that got a payload. */
    public record Context(class_310 client) {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().has(id)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + id.id() + "\" for S2C");
        }
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void send(class_8710 payload) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        handler.send(payload);
    }

    /** Whether the server takes the payload: it is registered client-to-server (every such one has a receiver). */
    public static boolean canSend(class_8710.class_9154<?> id) {
        return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().has(id);
    }

    /** The ids the client has receivers for, which the server may send. */
    public static Set<class_8710.class_9154<?>> receiverIds() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Decodes a server payload and runs its receiver; ids without one are ignored. */
    @SuppressWarnings("unchecked")
    public static void dispatch(class_8710.class_9154<?> id, byte[] bytes, class_310 client) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.playS2C().decode(id, bytes, client.method_1562().registries()), new Context(client));
        }
    }

    /** Forgets every receiver (a new session in the same process starts clean). */
    public static void clearAll() {
        RECEIVERS.clear();
    }
}
