// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plugin runs in. */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    boolean getOnlineMode();

    String getVersion();

    String getName();
}
