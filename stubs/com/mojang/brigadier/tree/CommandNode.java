package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

/** Stand-in for brigadier's CommandNode: a literal word with its children and its command (if it ends one). */
public class CommandNode<S> {
    private final String name;
    private Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    /** Whether this source may use the node: one that may not finds no such command. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one of the same name gets the new command and children merged in. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.putIfAbsent(node.name, node);
        if (old != null) {
            if (node.command != null) {
                old.command = node.command;
            }
            node.children.values().forEach(old::addChild);
        }
    }
}
