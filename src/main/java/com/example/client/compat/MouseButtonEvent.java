package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A mouse button event at a screen position. */
@Environment(EnvType.CLIENT)
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
