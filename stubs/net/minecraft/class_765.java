package net.minecraft;

/** Stand-in for Minecraft's LightmapTextureManager (class_765): packing of block and sky light levels. */
public final class class_765 {
    private class_765() {
    }

    public static int method_23687(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int method_24186(int light) {
        return (light & 0xFFFF) >> 4;
    }

    public static int method_24187(int light) {
        return light >> 20 & 0xFFFF;
    }
}
