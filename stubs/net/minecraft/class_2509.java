package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stand-in for Minecraft's NbtOps (class_2509): codecs over NBT tags. */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }

    public class_2520 createNumeric(Number value) {
        return class_2514.of(value);
    }

    public class_2520 createBoolean(boolean value) {
        return class_2514.of((byte) (value ? 1 : 0));
    }

    public class_2520 createString(String value) {
        return class_2519.method_23256(value);
    }

    public class_2520 createList(Stream<class_2520> values) {
        // This stub always builds a plain list tag. Minecraft's NbtOps builds a byte, int or long
        // array tag when every element is of that number type.
        class_2499 list = new class_2499();
        values.forEach(list::add);
        return list;
    }

    @Override
    public class_2520 createIntList(IntStream values) {
        return new class_2495(values.toArray());
    }

    public class_2520 createMap(Map<String, class_2520> values) {
        class_2487 nbt = new class_2487();
        values.forEach(nbt::put);
        return nbt;
    }

    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.numberValue())
                : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        if (input instanceof class_2495 a) {
            return DataResult.success(Arrays.stream(a.getIntArray()).mapToObj(class_2514::of));
        }
        return input instanceof class_2499 l ? DataResult.success(l.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
        if (!(input instanceof class_2487 nbt)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, class_2520> map = new LinkedHashMap<>();
        nbt.getKeys().forEach(k -> map.put(k, nbt.get(k)));
        return DataResult.success(map);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
