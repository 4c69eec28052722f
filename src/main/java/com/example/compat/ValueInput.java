package com.example.compat;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_6903;
import net.minecraft.class_7225;

/** Read side of a block entity's saved data: typed getters with defaults over an NBT compound. */
public final class ValueInput {
    private final class_2487 nbt;
    private final class_6903<class_2520> ops;

    private ValueInput(class_2487 nbt, class_6903<class_2520> ops) {
        this.nbt = nbt;
        this.ops = ops;
    }

    /** Reads from the compound, resolving registry entries (item stacks) through the lookup. */
    public static ValueInput of(class_2487 nbt, class_7225.class_7874 registries) {
        return new ValueInput(nbt, registries.method_57093(class_2509.field_11560));
    }

    /** The decoded value, or empty when the key is missing or does not decode. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        class_2520 element = nbt.method_10580(key);
        return element == null ? Optional.empty() : codec.parse(ops, element).result();
    }

    public String getStringOr(String key, String def) {
        return read(key, Codec.STRING).orElse(def);
    }

    public int getIntOr(String key, int def) {
        return read(key, Codec.INT).orElse(def);
    }

    public long getLongOr(String key, long def) {
        return read(key, Codec.LONG).orElse(def);
    }

    public float getFloatOr(String key, float def) {
        return read(key, Codec.FLOAT).orElse(def);
    }

    public boolean getBooleanOr(String key, boolean def) {
        return read(key, Codec.BOOL).orElse(def);
    }

    public Optional<int[]> getIntArray(String key) {
        return read(key, Codec.INT.listOf()).map(list -> list.stream().mapToInt(Integer::intValue).toArray());
    }
}
