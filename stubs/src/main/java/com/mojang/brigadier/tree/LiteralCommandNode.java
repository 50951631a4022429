// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A node of the command tree that matches one literal word. */
public final class LiteralCommandNode<S> {
    private final String literal;
    private final Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Command<S> command) {
        this.literal = literal;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    /** What runs when the input ends at this node, or null if it needs more words. */
    public Command<S> getCommand() {
        return command;
    }

    public LiteralCommandNode<S> getChild(String literal) {
        return children.get(literal);
    }

    public Collection<LiteralCommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(LiteralCommandNode<S> child) {
        children.put(child.getLiteral(), child);
    }
}
