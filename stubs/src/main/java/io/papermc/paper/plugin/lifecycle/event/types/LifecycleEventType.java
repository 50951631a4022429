// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandlerConfiguration;

/** A kind of lifecycle event; its handlers receive events of type {@code E}. */
public final class LifecycleEventType<E extends LifecycleEvent> {
    LifecycleEventType() {
    }

    public LifecycleEventHandlerConfiguration<E> newHandler(LifecycleEventHandler<? super E> handler) {
        return new LifecycleEventHandlerConfiguration<>(this, handler);
    }
}
