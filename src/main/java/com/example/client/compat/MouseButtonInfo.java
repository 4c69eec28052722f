package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Mouse button together with the active key modifiers. */
@Environment(EnvType.CLIENT)
public record MouseButtonInfo(int button, int modifiers) {}
