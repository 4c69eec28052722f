package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/** Stand-in for Fabric API's KeyBindingHelper: the mod's own key bindings, each registered once. */
public final class KeyBindingHelper {
    private static final List<class_304> MODDED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        for (class_304 existing : MODDED) {
            if (existing.translationKey().equals(binding.translationKey())) {
                throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: "
                        + binding.translationKey() + "!");
            }
        }
        MODDED.add(binding);
        return binding;
    }

    /** Forgets the mod's bindings (a new session registers them again). */
    public static void clearAll() {
        MODDED.clear();
    }
}
