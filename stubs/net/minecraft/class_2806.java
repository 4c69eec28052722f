package net.minecraft;

/** Stand-in for Minecraft's ChunkStatus (class_2806): the stand-in's chunks are always complete. */
public final class class_2806 {
    public static final class_2806 field_12803 = new class_2806();

    private class_2806() {
    }
}
