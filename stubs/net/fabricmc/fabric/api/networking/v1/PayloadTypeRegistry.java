package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, one registry per direction. Both
 * sides encode and decode payloads through it, so every payload really crosses as bytes.
 */
public final class PayloadTypeRegistry<B extends class_9129> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("S2C");
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("C2S");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ? extends class_8710>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered in " + direction);
        }
    }

    public boolean has(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    /** Encodes the payload with the codec registered for its id. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload, class_5455 registries) {
        class_9139<B, class_8710> codec = (class_9139<B, class_8710>) codec(payload.method_56479());
        class_9129 buf = new class_9129(Unpooled.buffer(), registries);
        codec.encode((B) buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** Decodes bytes of the given id; every byte must be read. */
    @SuppressWarnings("unchecked")
    public class_8710 decode(class_8710.class_9154<?> id, byte[] bytes, class_5455 registries) {
        class_9129 buf = new class_9129(Unpooled.wrappedBuffer(bytes), registries);
        class_8710 payload = ((class_9139<B, class_8710>) codec(id)).decode((B) buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + id.id() + " has " + buf.readableBytes() + " bytes left over");
        }
        return payload;
    }

    private class_9139<? super B, ? extends class_8710> codec(class_8710.class_9154<?> id) {
        class_9139<? super B, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is not registered in " + direction);
        }
        return codec;
    }

    /** Forgets every registration (a new session in the same process starts clean). */
    public static void clearAll() {
        S2C.codecs.clear();
        C2S.codecs.clear();
    }
}
