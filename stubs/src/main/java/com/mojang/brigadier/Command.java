// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** What a command node runs; returns a result count. */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context);
}
