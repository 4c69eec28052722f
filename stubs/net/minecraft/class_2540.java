package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** Stand-in for Minecraft's PacketByteBuf (class_2540): a netty buffer with the game's read/write helpers. */
public class class_2540 extends DuplicatedByteBuf {
    /**
     * Reads and writes move only this buffer's own indices, which are copied from the parent at
     * construction. Minecraft's PacketByteBuf passes index changes on to the wrapped buffer.
     */
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public class_2540 method_10804(int value) {
        class_9135.writeVarInt(this, value);
        return this;
    }

    public int method_10816() {
        return class_9135.readVarInt(this);
    }

    public class_2540 method_10788(String string, int maxLength) {
        class_9135.method_56364(maxLength).encode(this, string);
        return this;
    }

    public String method_10800(int maxLength) {
        return class_9135.method_56364(maxLength).decode(this);
    }

    public class_2540 method_10813(byte[] array) {
        class_9135.method_56895(Integer.MAX_VALUE).encode(this, array);
        return this;
    }

    public byte[] method_10803(int maxSize) {
        return class_9135.method_56895(maxSize).decode(this);
    }

    public class_2540 method_10807(class_2338 pos) {
        writeLong(pos.method_10063());
        return this;
    }

    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_52997(int value) {
        writeByte(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        writeFloat(value);
        return this;
    }
}
