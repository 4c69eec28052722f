package net.minecraft;

/** Stand-in for Minecraft's StatusEffect (class_1291): a kind of status effect, named by its id. */
public record class_1291(class_2960 id) {
}
