package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

/** Stand-in for Minecraft's RegistryWrapper (class_7225): read access to one registry's entries. */
public interface class_7225<T> extends class_7871<T> {
    /** Stand-in for RegistryWrapper.WrapperLookup (class_7874): the registries, found by their keys. */
    interface class_7874 {
        <T> Optional<class_7225<T>> method_46759(class_5321<? extends class_2378<? extends T>> registryRef);

        /** Ops over a format that codecs can use to resolve registry entries. */
        default <V> class_6903<V> method_57093(DynamicOps<V> delegate) {
            return new class_6903<>(delegate, this);
        }
    }
}
