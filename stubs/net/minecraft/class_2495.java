/*
 * Unlike Minecraft's NbtIntArray, a list of int tags, this stub keeps an array with no list
 * methods.
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Stand-in for Minecraft's NbtIntArray (class_2495): an int array tag. */
public final class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) {
        this.value = value;
    }

    public int[] getIntArray() {
        return value;
    }

    public byte getType() {
        return INT_ARRAY_TYPE;
    }

    public class_2520 copy() {
        return new class_2495(value.clone());
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) {
            out.writeInt(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.stream(value).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]"));
    }
}
