// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the server's lifecycle, such as the registration of commands. */
public interface LifecycleEvent {
}
