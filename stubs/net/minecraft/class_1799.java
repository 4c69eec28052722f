/*
 * Holds an item, a count and a map of only the components set on the stack, with a save codec and
 * two network codecs, the second refusing empty stacks.
 */
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ItemStack (class_1799): an item, a count and data components. */
@SuppressWarnings("unchecked")
public final class class_1799 implements class_9322 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    /** Components keyed by their registry id; unknown ids and values that fail to decode are errors. */
    private static final Codec<Map<class_9331<?>, Object>> COMPONENTS = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<class_9331<?>, Object> input) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<class_9331<?>, Object> e : input.entrySet()) {
                Codec<Object> codec = (Codec<Object>) e.getKey().getCodec();
                if (codec == null) {
                    continue;
                }
                DataResult<T> r = codec.encodeStart(ops, e.getValue());
                if (r.isError()) {
                    return r;
                }
                out.put(e.getKey().toString(), r.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        public <T> DataResult<Map<class_9331<?>, Object>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<class_9331<?>, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, T> e : map.entrySet()) {
                    class_9331<?> type = class_7923.field_49658.method_10223(class_2960.method_60654(e.getKey()));
                    if (type == null || type.getCodec() == null) {
                        return DataResult.error(() -> "Unknown component " + e.getKey());
                    }
                    DataResult<?> r = type.getCodec().parse(ops, e.getValue());
                    if (r.isError()) {
                        return DataResult.error(() -> e.getKey() + ": " + r.error().get().message());
                    }
                    out.put(type, r.getOrThrow());
                }
                return DataResult.success(out);
            });
        }
    };

    public static final Codec<class_1799> field_24671 = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.comapFlatMap(class_1799::itemById, item -> class_7923.field_41178.method_10221(item).toString())
                    .fieldOf("id").forGetter(class_1799::method_7909),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(class_1799::method_7947),
            COMPONENTS.optionalFieldOf("components", Map.of()).forGetter(s -> s.components)
    ).apply(i, (item, count, components) -> {
        class_1799 stack = new class_1799(item, count);
        stack.components.putAll(components);
        return stack;
    }));

    /** Count (0 = empty), item id, then the components that have a packet codec. */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56437((buf, stack) -> {
        if (stack.method_7960()) {
            class_9135.field_48550.encode(buf, 0);
            return;
        }
        class_9135.field_48550.encode(buf, stack.count);
        // Items and component types go over the wire as string ids, whereas Minecraft writes raw
        // registry ids and a patch of added and removed components.
        class_9135.field_48554.encode(buf, class_7923.field_41178.method_10221(stack.method_7909()).toString());
        List<Map.Entry<class_9331<?>, Object>> synced = stack.components.entrySet().stream()
                .filter(e -> e.getKey().getPacketCodec() != null).toList();
        class_9135.field_48550.encode(buf, synced.size());
        for (Map.Entry<class_9331<?>, Object> e : synced) {
            class_9135.field_48554.encode(buf, e.getKey().toString());
            ((class_9139<? super class_9129, Object>) e.getKey().getPacketCodec()).encode(buf, e.getValue());
        }
    }, buf -> {
        int count = class_9135.field_48550.decode(buf);
        if (count <= 0) {
            return field_8037;
        }
        class_1799 stack = new class_1799(itemById(class_9135.field_48554.decode(buf)).getOrThrow(), count);
        for (int n = class_9135.field_48550.decode(buf); n > 0; n--) {
            String id = class_9135.field_48554.decode(buf);
            class_9331<?> type = class_7923.field_49658.method_10223(class_2960.method_60654(id));
            stack.components.put(type, type.getPacketCodec().decode(buf));
        }
        return stack;
    });

    public static final class_9139<class_9129, class_1799> field_48349 = class_9139.method_56437((buf, stack) -> {
        if (stack.method_7960()) {
            throw new IllegalArgumentException("Empty ItemStack not allowed");
        }
        field_49268.encode(buf, stack);
    }, buf -> {
        class_1799 stack = field_49268.decode(buf);
        if (stack.method_7960()) {
            throw new IllegalArgumentException("Empty ItemStack not allowed");
        }
        return stack;
    });

    @Nullable
    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(@Nullable class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    private static DataResult<class_1792> itemById(String id) {
        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(id));
        return item == null || item == class_1802.AIR ? DataResult.error(() -> "Unknown item " + id)
                : DataResult.success(item);
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.AIR : item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.AIR || count <= 0;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7933(int amount) {
        this.count += amount;
    }

    public void method_7934(int amount) {
        this.count -= amount;
    }

    public int getMaxCount() {
        return method_7909().method_7882();
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public class_1799 split(int amount) {
        int n = Math.min(amount, method_7947());
        class_1799 out = method_46651(n);
        method_7934(n);
        return out;
    }

    public class_1799 method_7972() {
        return method_46651(count);
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Nullable
    @Override
    public <T> T method_57824(class_9331<? extends T> type) {
        // Only components set on this stack are returned; Minecraft's ItemStack also falls back to
        // the item's default components, so unset ones give null here.
        return (T) components.get(type);
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @Nullable
    public <T> T method_57379(class_9331<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public class_2561 method_7964() {
        // A custom name is not consulted here, unlike Minecraft, whose getName prefers the stack's
        // custom name before asking the item.
        return method_7909().method_7864(this);
    }

    /** Host: name, the item's own lines, then the lore. */
    public List<class_2561> getTooltip(class_1792.class_9635 context, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        method_7909().method_7851(this, context, lines, type);
        class_9290 lore = method_57824(class_9334.field_49632);
        if (lore != null) {
            lines.addAll(lore.lines());
        }
        return lines;
    }

    public static boolean method_7984(class_1799 left, class_1799 right) {
        return left.method_31574(right.method_7909());
    }

    /** Host: same item and same components, so the two may share a slot. */
    public static boolean areItemsAndComponentsEqual(class_1799 left, class_1799 right) {
        return method_7984(left, right) && (left.method_7960() || Objects.equals(left.components, right.components));
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909() + (components.isEmpty() ? "" : " " + components);
    }
}
