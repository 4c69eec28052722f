package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's NbtElement (class_2520): one NBT value; {@code toString()} gives its SNBT form. */
public interface class_2520 {
    byte BYTE_TYPE = 1;
    byte SHORT_TYPE = 2;
    byte INT_TYPE = 3;
    byte LONG_TYPE = 4;
    byte FLOAT_TYPE = 5;
    byte DOUBLE_TYPE = 6;
    byte STRING_TYPE = 8;
    byte LIST_TYPE = 9;
    byte COMPOUND_TYPE = 10;
    byte INT_ARRAY_TYPE = 11;
    /** Matches any number type in {@code NbtCompound.contains(key, type)}. */
    byte NUMBER_TYPE = 99;

    byte getType();

    class_2520 copy();

    /** Writes the payload (without type and name) in the binary NBT format. */
    void write(DataOutput out) throws IOException;

    default String asString() {
        return toString();
    }
}
