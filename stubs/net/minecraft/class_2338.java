package net.minecraft;

import io.netty.buffer.ByteBuf;

/** Stand-in for Minecraft's BlockPos (class_2338): an immutable block position (see the Mutable one). */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);
    public static final class_9139<ByteBuf, class_2338> field_48404 =
            class_9135.LONG.xmap(class_2338::method_10092, class_2338::method_10063);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block containing a point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Packs x and z in 26 bits each and y in 12. */
    public long method_10063() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | y & 0xFFF;
    }

    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public class_2338 method_10062() {
        return this;
    }

    /**
     * This stub always builds a new position, even for a zero offset, while Minecraft's BlockPos
     * returns the same instance then; the results are equal either way.
     */
    public class_2338 add(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10084() {
        return add(0, 1, 0);
    }

    public class_2338 method_10086(int distance) {
        return add(0, distance, 0);
    }

    public class_2338 method_10074() {
        return add(0, -1, 0);
    }

    public class_2338 method_10087(int distance) {
        return add(0, -distance, 0);
    }

    public class_2338 method_10093(class_2350 direction) {
        return method_10079(direction, 1);
    }

    public class_2338 method_10079(class_2350 direction, int distance) {
        return add(direction.method_10148() * distance, direction.getOffsetY() * distance, direction.method_10165() * distance);
    }

    /** Stand-in for BlockPos.Mutable (class_2339): a position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
