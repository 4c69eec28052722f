package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Stand-in for Minecraft's NbtCompound (class_2487): named NBT values; getters give 0/""/empty for a missing or wrong-typed key. */
public final class class_2487 implements class_2520 {
    /**
     * Keeps insertion order, so getKeys, write and toString follow the order keys were put, while
     * the game's compound sits on a HashMap with no set order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    // ── Members the mod calls ──

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public void method_10544(String key, long value) {
        put(key, class_2514.of(value));
    }

    public void method_10582(String key, String value) {
        put(key, class_2519.method_23256(value));
    }

    public class_2520 method_10566(String key, class_2520 element) {
        // A null element is stored as given here, while the game's compound refuses it with an
        // IllegalArgumentException.
        return entries.put(key, element);
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    // ── Host members ──

    public class_2520 put(String key, class_2520 element) {
        return method_10566(key, element);
    }

    public class_2520 get(String key) {
        return method_10580(key);
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Whether the key holds the given tag type ({@code NUMBER_TYPE} matches any number). */
    public boolean contains(String key, int type) {
        byte t = getType(key);
        return t == type || type == NUMBER_TYPE && t >= BYTE_TYPE && t <= DOUBLE_TYPE;
    }

    /** The type of the key's tag, or 0 when absent. */
    public byte getType(String key) {
        class_2520 e = entries.get(key);
        return e == null ? 0 : e.getType();
    }

    public Set<String> getKeys() {
        return entries.keySet();
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int getSize() {
        return entries.size();
    }

    /** Copies every entry of another compound into this one. */
    public class_2487 copyFrom(class_2487 other) {
        other.entries.forEach((k, v) -> entries.put(k, v.copy()));
        return this;
    }

    private Number number(String key) {
        return entries.get(key) instanceof class_2514 n ? n.numberValue() : 0;
    }

    public void putByte(String key, byte value) {
        put(key, class_2514.of(value));
    }

    public void putShort(String key, short value) {
        put(key, class_2514.of(value));
    }

    public void putInt(String key, int value) {
        put(key, class_2514.of(value));
    }

    public void putFloat(String key, float value) {
        put(key, class_2514.of(value));
    }

    public void putDouble(String key, double value) {
        put(key, class_2514.of(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new class_2495(value));
    }

    public void putUuid(String key, UUID uuid) {
        putIntArray(key, new int[]{(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()});
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    public int[] getIntArray(String key) {
        return entries.get(key) instanceof class_2495 a ? a.getIntArray() : new int[0];
    }

    public boolean containsUuid(String key) {
        return getIntArray(key).length == 4;
    }

    public UUID getUuid(String key) {
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public class_2487 getCompound(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under the key if its elements have the given type (or it is empty), else a new empty list. */
    public class_2499 getList(String key, int type) {
        return entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.getHeldType() == type) ? l : new class_2499();
    }

    // ── Tag ──

    public byte getType() {
        return COMPOUND_TYPE;
    }

    public class_2487 copy() {
        return method_10553();
    }

    public class_2487 method_10553() {
        return new class_2487().copyFrom(this);
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().getType());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : class_2519.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
