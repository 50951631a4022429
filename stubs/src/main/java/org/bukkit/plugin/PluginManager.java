// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Registers the event handlers of plugins. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
