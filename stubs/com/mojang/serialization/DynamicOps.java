package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stand-in for DataFixerUpper's DynamicOps: builds and reads one data format (NBT, JSON) for codecs. */
public interface DynamicOps<T> {
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** A map with string keys, kept in the given order. */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }

    /** Rebuilds a value of this format in another one: maps, lists, strings, numbers, then booleans. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // DataFixerUpper's ops turn a value of none of these kinds, such as JSON null, into the
        // target's empty value. Here such a value fails every read and ends at getOrThrow on the
        // boolean read, which throws IllegalStateException.
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return out.createList(list.getOrThrow().map(e -> convertTo(out, e)));
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<Number> number = getNumberValue(input);
        return number.isSuccess() ? out.createNumeric(number.getOrThrow())
                : out.createBoolean(getBooleanValue(input).getOrThrow());
    }
}
