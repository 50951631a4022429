// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that hands out a registrar, such as the one for commands. */
public interface RegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}
