package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Stand-in for brigadier's CommandDispatcher: a tree of registered commands that parses and runs input lines. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Walks the tree word by word (literals first, then arguments) and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                reader.expect(' ');
            }
            CommandNode<S> next = null;
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null || child.getType() == null || !child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    Object value = child.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        args.put(child.getName(), value);
                        next = child;
                    }
                } catch (CommandSyntaxException ignored) {
                    // try the next argument node
                }
            }
            if (next == null) {
                reader.setCursor(start);
                throw reader.error("Unknown or incomplete command");
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }
}
