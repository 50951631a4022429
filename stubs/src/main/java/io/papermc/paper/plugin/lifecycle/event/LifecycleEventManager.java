// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandlerConfiguration;

/** Where a plugin registers handlers for lifecycle events. */
public interface LifecycleEventManager {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventHandlerConfiguration<E> handler);
}
