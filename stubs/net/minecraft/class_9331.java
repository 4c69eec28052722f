package net.minecraft;

import com.mojang.serialization.Codec;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ComponentType (class_9331): a data component with its save and network codecs. */
public final class class_9331<T> {
    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final class_9139<? super class_9129, T> packetCodec;

    private class_9331(@Nullable Codec<T> codec, @Nullable class_9139<? super class_9129, T> packetCodec) {
        this.codec = codec;
        this.packetCodec = packetCodec;
    }

    public static <T> class_9332<T> method_57873() {
        return new class_9332<>();
    }

    /** Null for a component that is not saved. */
    @Nullable
    public Codec<T> getCodec() {
        return codec;
    }

    /** Null for a component that is not sent to clients. */
    @Nullable
    public class_9139<? super class_9129, T> getPacketCodec() {
        return packetCodec;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_49658.method_10221(this));
    }

    /** Stand-in for ComponentType.Builder (class_9332). */
    public static final class class_9332<T> {
        private Codec<T> codec;
        private class_9139<? super class_9129, T> packetCodec;

        public class_9332<T> method_57881(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public class_9332<T> method_57882(class_9139<? super class_9129, T> packetCodec) {
            this.packetCodec = packetCodec;
            return this;
        }

        public class_9331<T> method_57880() {
            return new class_9331<>(codec, packetCodec);
        }
    }
}
