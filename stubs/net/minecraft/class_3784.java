package net.minecraft;

/** Stand-in for Minecraft's StructurePoolElement (class_3784): one piece a template pool can pick. */
public abstract class class_3784 {
}
