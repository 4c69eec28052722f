package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, and where its answers go. */
public class class_2168 {
    private final class_2165 output;
    private final @Nullable class_1297 entity;

    public class_2168(class_2165 output, @Nullable class_1297 entity) {
        this.output = output;
        this.entity = entity;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Whether the source has this operator permission level (hasPermissionLevel). */
    public boolean method_9259(int level) {
        return entity != null && entity.method_5687(level);
    }

    /** Sends command feedback to the source (sendFeedback). */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        output.method_43496(message.get());
    }

    public void method_9213(class_2561 message) {
        output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
