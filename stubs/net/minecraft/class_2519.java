package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's NbtString (class_2519): a string tag. */
public record class_2519(String value) implements class_2520 {
    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    public byte getType() {
        return STRING_TYPE;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return quote(value);
    }

    /** SNBT quoting with double quotes and backslash escapes. */
    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
