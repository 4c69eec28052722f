package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's PacketCodecs (class_9135): the basic network codecs. */
public final class class_9135 {
    public static final class_9139<ByteBuf, Boolean> field_48547 = class_9139.method_56437(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final class_9139<ByteBuf, Integer> field_48550 = class_9139.method_56437(class_9135::writeVarInt, class_9135::readVarInt);
    public static final class_9139<ByteBuf, Long> field_48551 = class_9139.method_56437(class_9135::writeVarLong, class_9135::readVarLong);
    public static final class_9139<ByteBuf, Float> field_48552 = class_9139.method_56437(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final class_9139<ByteBuf, Integer> field_49675 = class_9139.method_56437(ByteBuf::writeInt, ByteBuf::readInt);
    public static final class_9139<ByteBuf, String> field_48554 = method_56364(32767);
    public static final class_9139<ByteBuf, Long> LONG = class_9139.method_56437(ByteBuf::writeLong, ByteBuf::readLong);
    public static final class_9139<ByteBuf, Double> DOUBLE = class_9139.method_56437(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final class_9139<ByteBuf, Byte> BYTE = class_9139.method_56437((b, v) -> b.writeByte(v), ByteBuf::readByte);
    /** A compound written as its binary NBT form. */
    public static final class_9139<ByteBuf, class_2487> NBT_COMPOUND =
            method_56895(Integer.MAX_VALUE).xmap(class_2507::fromBytes, class_2507::toBytes);

    private class_9135() {
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** UTF-8 strings of at most {@code maxLength} characters. */
    public static class_9139<ByteBuf, String> method_56364(int maxLength) {
        return class_9139.method_56437((buf, s) -> {
            if (s.length() > maxLength) {
                throw new IllegalStateException("String too big (" + s.length() + " > " + maxLength + ")");
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxLength * 3 || size < 0) {
                // Minecraft's string codec throws netty's DecoderException for a bad length here,
                // and EncoderException when writing a string that is too long, rather than
                // IllegalStateException.
                throw new IllegalStateException("String too big (" + size + " bytes)");
            }
            String s = buf.readCharSequence(size, StandardCharsets.UTF_8).toString();
            if (s.length() > maxLength) {
                throw new IllegalStateException("String too big (" + s.length() + " > " + maxLength + ")");
            }
            return s;
        });
    }

    public static class_9139<ByteBuf, byte[]> method_56895(int maxLength) {
        return class_9139.method_56437((buf, bytes) -> {
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxLength || size < 0) {
                throw new IllegalStateException("Byte array too big (" + size + " > " + maxLength + ")");
            }
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** Lists of at most {@code maxLength} elements, size first. */
    public static <B extends ByteBuf, V> class_9139.class_9140<B, V, List<V>> method_58000(int maxLength) {
        return codec -> class_9139.method_56437((buf, list) -> {
            // Any list size is written here; Minecraft refuses to encode a list longer than
            // maxLength, where this stub checks the limit only when reading.
            writeVarInt(buf, list.size());
            list.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxLength || size < 0) {
                throw new IllegalStateException("List too big (" + size + " > " + maxLength + ")");
            }
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(codec.decode(buf));
            }
            return list;
        });
    }
}
