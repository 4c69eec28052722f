package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.List;

/** Stand-in for Minecraft's LoreComponent (class_9290): extra tooltip lines carried by a stack. */
public record class_9290(List<class_2561> lines) {
    /** Saved as the list of its lines. */
    public static final Codec<class_9290> CODEC = class_8824.CODEC.listOf().xmap(class_9290::new, class_9290::lines);
    public static final class_9139<class_9129, class_9290> PACKET_CODEC = class_9139.method_56434(
            class_8824.field_49666.method_56433(class_9135.method_58000(256)), class_9290::lines, class_9290::new);
}
