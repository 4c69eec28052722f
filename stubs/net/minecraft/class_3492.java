package net.minecraft;

/** Stand-in for Minecraft's StructurePlacementData (class_3492): passed to processors; nothing is read from it. */
public class class_3492 {
}
