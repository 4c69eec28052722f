package net.minecraft;

import com.mojang.serialization.Codec;

/** Stand-in for Minecraft's Codecs (class_5699): extra codecs. */
public final class class_5699 {
    public static final Codec<Integer> field_33442 = Codec.intRange(1, Integer.MAX_VALUE);

    private class_5699() {
    }
}
