package net.minecraft;

/** Stand-in for Minecraft's EntityType (class_1299): a factory, a box size and an id, made by its Builder. */
public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>(null, 0.6f, 1.8f, "minecraft:player");
    public static final class_1299<class_1542> field_6052 =
            new class_1299<>(class_1542::new, 0.25f, 0.25f, "minecraft:item");

    private final class_4049<T> factory;
    private final class_4048 dimensions;
    private final String id;

    private class_1299(class_4049<T> factory, float width, float height, String id) {
        this.factory = factory;
        this.dimensions = new class_4048(width, height);
        this.id = id;
    }

    /** Creates an entity of this type in the world (none for players, whom the game makes itself). */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    public class_4048 method_18386() {
        return dimensions;
    }

    @Override
    public String toString() {
        return id;
    }

    /** Stand-in for EntityType.EntityFactory (class_4049). */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /** Stand-in for EntityType.Builder (class_1300). */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private float width = 0.6f;
        private float height = 1.8f;

        private class_1300(class_4049<T> factory) {
            this.factory = factory;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory);
        }

        public class_1300<T> method_17687(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Tracking range and interval: the stand-in syncs every entity to every player in its world each tick. */
        public class_1300<T> method_27299(int maxTrackingRange) {
            return this;
        }

        public class_1300<T> method_27300(int trackingTickInterval) {
            return this;
        }

        /** The stand-in has no summon command, so there is nothing to disable. */
        public class_1300<T> method_5901() {
            return this;
        }

        /** The stand-in saves no entities, so there is nothing to disable. */
        public class_1300<T> method_5904() {
            return this;
        }

        public class_1299<T> method_5905(String id) {
            return new class_1299<>(factory, width, height, id);
        }
    }
}
