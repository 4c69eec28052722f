package com.mojang.brigadier.context;

/** Stand-in for brigadier's CommandContext: what a running command knows, here its source. */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
