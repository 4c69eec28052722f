package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/** Stand-in for Minecraft's CommandManager (class_2170): the server's command tree, built by the mods. */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** Builds the tree: every mod registers its commands through the Fabric callback. */
    public class_2170() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { }, class_5364.field_25421);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** Runs a command line (without the slash); a failure goes back to the source as an error. */
    public void method_44252(class_2168 source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    /** Stand-in for CommandManager.RegistrationEnvironment (class_5364): the stand-in's server is integrated. */
    public enum class_5364 {
        field_25421
    }
}
