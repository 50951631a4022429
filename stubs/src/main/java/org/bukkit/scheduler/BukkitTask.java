// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
}
