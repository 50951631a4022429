// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** The server's command registrar, handed out by the commands lifecycle event. */
public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    void register(LiteralCommandNode<CommandSourceStack> node);
}
