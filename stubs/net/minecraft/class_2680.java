package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's BlockState (class_2680): a block with its property values. */
public class class_2680 extends class_4970.class_4971 {
    /** Host: {Name, Properties} as the world saves states; unknown names fail, unknown values keep the default. */
    public static final Codec<class_2680> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.comapFlatMap(class_2680::blockById, b -> class_7923.field_41175.method_10221(b).toString())
                    .fieldOf("Name").forGetter(class_2680::method_26204),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of())
                    .forGetter(class_2680::propertyNames)
    ).apply(i, (block, properties) -> new class_9275(properties).applyToState(block.method_9564())));

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        super(block, entries);
    }

    private static DataResult<class_2248> blockById(String id) {
        return class_7923.field_41175.method_17966(class_2960.method_60654(id))
                .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown block " + id));
    }

    private Map<String, String> propertyNames() {
        Map<String, String> names = new LinkedHashMap<>();
        getEntries().forEach((p, v) -> names.put(p.getName(), valueName(p, v)));
        return names;
    }
}
