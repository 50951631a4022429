// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. */
public interface CommandSender extends Audience {
    String getName();
}
