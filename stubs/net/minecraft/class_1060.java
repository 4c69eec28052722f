package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's TextureManager (class_1060): the textures by id. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        // The texture it replaces is not closed here, unlike Minecraft.
        textures.put(id, texture);
    }
}
