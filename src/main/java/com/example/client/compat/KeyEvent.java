package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A key press or release: GLFW key code, platform scancode and GLFW modifier bits. */
@Environment(EnvType.CLIENT)
public record KeyEvent(int key, int scancode, int modifiers) {
    /** GLFW_MOD_SHIFT is set. */
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
