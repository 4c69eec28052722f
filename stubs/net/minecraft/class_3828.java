package net.minecraft;

import com.mojang.serialization.MapCodec;

/** Stand-in for Minecraft's StructureProcessorType (class_3828): the codec a processor list entry names. */
@FunctionalInterface
public interface class_3828<P extends class_3491> {
    MapCodec<P> codec();
}
