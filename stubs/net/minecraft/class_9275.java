package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's BlockStateComponent (class_9275): block-state property values carried by a stack. */
public record class_9275(Map<String, String> comp_2381) {
    public static final Codec<class_9275> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(class_9275::new, class_9275::comp_2381);
    public static final class_9139<class_9129, class_9275> PACKET_CODEC = class_9139.method_56437((buf, c) -> {
        class_9135.field_48550.encode(buf, c.comp_2381.size());
        c.comp_2381.forEach((k, v) -> {
            class_9135.field_48554.encode(buf, k);
            class_9135.field_48554.encode(buf, v);
        });
    }, buf -> {
        Map<String, String> map = new LinkedHashMap<>();
        for (int n = class_9135.field_48550.decode(buf); n > 0; n--) {
            map.put(class_9135.field_48554.decode(buf), class_9135.field_48554.decode(buf));
        }
        return new class_9275(map);
    });

    /** The state with every property named here (and valid for it) set to the given value. */
    public class_2680 applyToState(class_2680 state) {
        for (class_2769<?> property : state.getEntries().keySet()) {
            state = with(state, property, comp_2381.get(property.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return value == null ? state : property.parse(value).map(v -> state.method_11657(property, v)).orElse(state);
    }
}
