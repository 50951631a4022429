// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.event;

/** Base type of the events fired to listeners. */
public abstract class Event {
}
