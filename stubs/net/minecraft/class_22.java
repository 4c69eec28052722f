/*
 * Unlike the game's map state, tracks no players, banners, frames or locking.
 */
package net.minecraft;

import java.nio.ByteBuffer;

/** Stand-in for Minecraft's MapState (class_22): the 128×128 colour bytes of one map and where it is centred. */
public class class_22 extends class_18 {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    private final boolean showDecorations;
    private final boolean unlimitedTracking;
    public final class_5321<class_1937> dimension;
    /** Palette bytes (MapColor id × 4 + brightness), row by row. */
    public final byte[] field_122 = new byte[128 * 128];

    private class_22(int centerX, int centerZ, byte scale, boolean showDecorations, boolean unlimitedTracking,
                     class_5321<class_1937> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.showDecorations = showDecorations;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    /** A blank map whose grid cell (128 × 2^scale blocks) contains the given point. */
    public static class_22 method_32363(double centerX, double centerZ, byte scale, boolean showDecorations,
                                        boolean unlimitedTracking, class_5321<class_1937> dimension) {
        int size = 128 * (1 << scale);
        int x = (int) Math.floor((centerX + 64.0) / size) * size + size / 2 - 64;
        int z = (int) Math.floor((centerZ + 64.0) / size) * size + size / 2 - 64;
        return new class_22(x, z, scale, showDecorations, unlimitedTracking, dimension);
    }

    public class_22 method_32361() {
        class_22 copy = new class_22(centerX, centerZ, scale, showDecorations, unlimitedTracking, dimension);
        System.arraycopy(field_122, 0, copy.field_122, 0, field_122.length);
        return copy;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        nbt.method_10582("dimension", dimension.method_29177().toString());
        nbt.putInt("xCenter", centerX);
        nbt.putInt("zCenter", centerZ);
        nbt.putByte("scale", scale);
        nbt.putBoolean("trackingPosition", showDecorations);
        nbt.putBoolean("unlimitedTracking", unlimitedTracking);
        int[] packed = new int[field_122.length / 4];
        ByteBuffer.wrap(field_122).asIntBuffer().get(packed);
        // Packs four colour bytes per int, big-endian, where the game saves a byte array; fromNbt
        // unpacks them the same way.
        nbt.putIntArray("colors", packed);
        return nbt;
    }

    /** Host: reads a map saved by {@link #method_75}. */
    public static class_22 fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
        class_22 map = new class_22(nbt.getInt("xCenter"), nbt.getInt("zCenter"), nbt.getByte("scale"),
                nbt.getBoolean("trackingPosition"), nbt.getBoolean("unlimitedTracking"),
                class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(nbt.getString("dimension"))));
        ByteBuffer.wrap(map.field_122).asIntBuffer().put(nbt.getIntArray("colors"));
        return map;
    }
}
