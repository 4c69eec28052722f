package net.minecraft;

/** Stand-in for Minecraft's StructureWorldAccess (class_5281): a world structures are placed in. */
public interface class_5281 extends class_1936 {
    long method_8412();
}
