package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ComponentHolder (class_9322): only what this mod calls. */
public interface class_9322 {
    @Nullable
    <T> T method_57824(class_9331<? extends T> type);

    default <T> T method_57825(class_9331<? extends T> type, T fallback) {
        T value = method_57824(type);
        return value != null ? value : fallback;
    }
}
