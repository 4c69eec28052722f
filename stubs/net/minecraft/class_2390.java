package net.minecraft;

import org.joml.Vector3f;

/** Stand-in for Minecraft's DustParticleEffect (class_2390): a coloured dust particle. */
public record class_2390(Vector3f color, float scale) implements class_2394 {
}
