package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ChunkManager (class_2802): the chunks of its world. */
public class class_2802 {
    protected final class_1937 world;

    public class_2802(class_1937 world) {
        this.world = world;
    }

    /** The chunk at the chunk coordinates; null when it does not exist and {@code create} is false. */
    public @Nullable class_2791 method_12121(int x, int z, class_2806 leastStatus, boolean create) {
        return world.chunk(x, z, create);
    }
}
