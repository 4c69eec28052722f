package net.minecraft;

/** Stand-in for Minecraft's SimpleParticleType (class_2400): a particle with no parameters, named by its id. */
public record class_2400(class_2960 id) implements class_2394 {
}
