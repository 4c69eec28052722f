package com.example.compat;

import com.mojang.serialization.Codec;

import java.util.stream.IntStream;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_6903;
import net.minecraft.class_7225;

/** Write side of a block entity's saved data: typed setters over an NBT compound. */
public final class ValueOutput {
    private final class_2487 nbt;
    private final class_6903<class_2520> ops;

    private ValueOutput(class_2487 nbt, class_6903<class_2520> ops) {
        this.nbt = nbt;
        this.ops = ops;
    }

    /** Writes into the compound, encoding registry entries (item stacks) through the lookup. */
    public static ValueOutput of(class_2487 nbt, class_7225.class_7874 registries) {
        return new ValueOutput(nbt, registries.method_57093(class_2509.field_11560));
    }

    /** Stores the encoded value; a value that fails to encode is skipped. */
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(ops, value).result().ifPresent(element -> nbt.method_10566(key, element));
    }

    public void putString(String key, String value) {
        store(key, Codec.STRING, value);
    }

    public void putInt(String key, int value) {
        store(key, Codec.INT, value);
    }

    public void putLong(String key, long value) {
        store(key, Codec.LONG, value);
    }

    public void putFloat(String key, float value) {
        store(key, Codec.FLOAT, value);
    }

    public void putBoolean(String key, boolean value) {
        store(key, Codec.BOOL, value);
    }

    public void putIntArray(String key, int[] value) {
        nbt.method_10566(key, ops.createIntList(IntStream.of(value)));
    }
}
