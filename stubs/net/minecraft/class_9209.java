package net.minecraft;

import com.mojang.serialization.Codec;

/** Stand-in for Minecraft's MapIdComponent (class_9209): which map a map item shows. */
public record class_9209(int id) {
    public static final Codec<class_9209> CODEC = Codec.INT.xmap(class_9209::new, class_9209::id);
    public static final class_9139<class_9129, class_9209> PACKET_CODEC = class_9139.method_56434(
            class_9135.field_48550, class_9209::id, class_9209::new);

    /** Host: the saved-data name of this map. */
    public String asString() {
        return "map_" + id;
    }
}
