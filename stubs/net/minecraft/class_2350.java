package net.minecraft;

/** Stand-in for Minecraft's Direction (class_2350): the six block faces. */
public enum class_2350 implements class_3542 {
    field_11033("down", -1, class_2351.field_11052, 0, -1, 0),
    field_11036("up", -1, class_2351.field_11052, 0, 1, 0),
    field_11043("north", 2, class_2351.field_11051, 0, 0, -1),
    field_11035("south", 0, class_2351.field_11051, 0, 0, 1),
    field_11039("west", 1, class_2351.field_11048, -1, 0, 0),
    field_11034("east", 3, class_2351.field_11048, 1, 0, 0);

    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};
    private final String name;
    private final int horizontal;
    private final class_2351 axis;
    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(String name, int horizontal, class_2351 axis, int dx, int dy, int dz) {
        this.name = name;
        this.horizontal = horizontal;
        this.axis = axis;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** 0 south, 1 west, 2 north, 3 east (wraps). */
    public static class_2350 method_10139(int value) {
        return HORIZONTAL[Math.floorMod(value, 4)];
    }

    public static class_2350 method_10143(int id) {
        return values()[Math.floorMod(id, 6)];
    }

    public int method_10161() {
        return horizontal;
    }

    public float method_10144() {
        return (horizontal & 3) * 90;
    }

    public int method_10148() {
        return dx;
    }

    public int getOffsetY() {
        return dy;
    }

    public int method_10165() {
        return dz;
    }

    public class_2351 method_10166() {
        return axis;
    }

    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    /**
     * Up and down come back unchanged here, while the game's Direction throws an
     * IllegalStateException when asked to turn either of them clockwise.
     */
    public class_2350 method_10170() {
        return horizontal < 0 ? this : method_10139(horizontal + 1);
    }

    /**
     * As with the clockwise turn, up and down are returned as they are, where the game's Direction
     * throws an IllegalStateException for them.
     */
    public class_2350 method_10160() {
        return horizontal < 0 ? this : method_10139(horizontal + 3);
    }

    @Override
    public String method_15434() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stand-in for Direction.Axis (class_2351). */
    public enum class_2351 implements class_3542 {
        field_11048("x"), field_11052("y"), field_11051("z");

        private final String name;

        class_2351(String name) {
            this.name = name;
        }

        public boolean method_10179() {
            return this != field_11052;
        }

        @Override
        public String method_15434() {
            return name;
        }
    }
}
