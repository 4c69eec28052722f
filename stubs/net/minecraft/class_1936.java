package net.minecraft;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's WorldAccess (class_1936): a world that changes blocks, spawns and plays effects. */
public interface class_1936 extends class_4538 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    boolean method_8649(class_1297 entity);

    void method_8396(@Nullable class_1657 source, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);

    class_2802 method_8398();

    void method_8406(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz);

    class_5819 method_8409();

    void method_8444(@Nullable class_1657 player, int eventId, class_2338 pos, int data);

    @Nullable
    MinecraftServer method_8503();
}
