package net.minecraft;

/** Stand-in for Minecraft's ParticleEffect (class_2394): what a particle looks like. */
public interface class_2394 {
}
