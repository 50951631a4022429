// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package com.mojang.brigadier.context;

/** The context a command runs in. */
public final class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
