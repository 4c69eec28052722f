package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ClientChunkManager (class_631): the chunks the client has been sent. */
public class class_631 extends class_2802 {
    public class_631(class_1937 world) {
        super(world);
    }

    public @Nullable class_2818 method_2857(int x, int z, class_2806 leastStatus, boolean create) {
        return world.chunk(x, z, create);
    }
}
