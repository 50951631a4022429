// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the server. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
