// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
