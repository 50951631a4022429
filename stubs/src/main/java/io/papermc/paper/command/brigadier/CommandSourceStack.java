// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** The source a command runs for. */
public interface CommandSourceStack {
    CommandSender getSender();
}
