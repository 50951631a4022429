// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

/** A player on the server. */
public interface Player extends CommandSender {
    UUID getUniqueId();
}
