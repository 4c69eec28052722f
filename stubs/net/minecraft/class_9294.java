package net.minecraft;

import com.mojang.serialization.Codec;

/** Stand-in for Minecraft's MapColorComponent (class_9294): the tint of a map item. */
public record class_9294(int rgb) {
    public static final Codec<class_9294> CODEC = Codec.INT.xmap(class_9294::new, class_9294::rgb);
    public static final class_9139<class_9129, class_9294> PACKET_CODEC = class_9139.method_56434(
            class_9135.field_49675, class_9294::rgb, class_9294::new);
}
