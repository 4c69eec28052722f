/*
 * Minecraft keeps a separate class per number type under an abstract base; this stub folds all six
 * into one.
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's number tags (class_2514 AbstractNbtNumber): one class for byte, short, int, long, float and double tags. */
public final class class_2514 implements class_2520 {
    private final byte type;
    private final Number value;

    private class_2514(byte type, Number value) {
        this.type = type;
        this.value = value;
    }

    /** A tag whose type follows the number's class; other numbers become int, long or double tags. */
    public static class_2514 of(Number n) {
        if (n instanceof Byte) {
            return new class_2514(BYTE_TYPE, n);
        } else if (n instanceof Short) {
            return new class_2514(SHORT_TYPE, n);
        } else if (n instanceof Integer) {
            return new class_2514(INT_TYPE, n);
        } else if (n instanceof Long) {
            return new class_2514(LONG_TYPE, n);
        } else if (n instanceof Float) {
            return new class_2514(FLOAT_TYPE, n);
        } else if (n instanceof Double) {
            return new class_2514(DOUBLE_TYPE, n);
        }
        // Minecraft's number tags are built from primitives only; this fallback for other Number
        // classes has no counterpart there.
        String s = n.toString();
        if (s.matches("-?\\d+")) {
            long l = Long.parseLong(s);
            return l == (int) l ? new class_2514(INT_TYPE, (int) l) : new class_2514(LONG_TYPE, l);
        }
        return new class_2514(DOUBLE_TYPE, n.doubleValue());
    }

    public Number numberValue() {
        return value;
    }

    public byte getType() {
        return type;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        switch (type) {
            case BYTE_TYPE -> out.writeByte(value.byteValue());
            case SHORT_TYPE -> out.writeShort(value.shortValue());
            case INT_TYPE -> out.writeInt(value.intValue());
            case LONG_TYPE -> out.writeLong(value.longValue());
            case FLOAT_TYPE -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2514 n && n.type == type && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + type;
    }

    @Override
    public String toString() {
        return value + switch (type) {
            case BYTE_TYPE -> "b";
            case SHORT_TYPE -> "s";
            case LONG_TYPE -> "L";
            case FLOAT_TYPE -> "f";
            case DOUBLE_TYPE -> "d";
            default -> "";
        };
    }
}
