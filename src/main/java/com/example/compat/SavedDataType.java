package com.example.compat;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_4284;

/** What a saved data is: its id (which names its file), how to create a fresh one, and its codec. */
public record SavedDataType<T extends CompatSavedData>(class_2960 id, Supplier<T> constructor, Codec<T> codec,
                                                       class_4284 dataFixType) {
}
