package net.minecraft;

/** Stand-in for Minecraft's StatusEffectInstance (class_1293): an effect with its length, level and display flags. */
public record class_1293(class_1291 effect, int duration, int amplifier, boolean ambient, boolean showParticles,
                         boolean showIcon) {
}
