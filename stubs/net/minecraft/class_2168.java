package net.minecraft;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, where, and with what rights. */
public class class_2168 {
    private final class_2165 output;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final @Nullable class_1297 entity;

    public class_2168(class_2165 output, class_243 position, class_3218 world, int level, String name,
                      class_2561 displayName, MinecraftServer server, @Nullable class_1297 entity) {
        this.output = output;
        this.position = position;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public @Nullable class_1297 method_9228() {
        return entity;
    }

    public @Nullable class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 method_9222() {
        return position;
    }

    public String method_9214() {
        return name;
    }

    public class_2561 method_9223() {
        return displayName;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.method_43496(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output.method_43496(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
    }

    public void method_45068(class_2561 message) {
        output.method_43496(message);
    }
}
