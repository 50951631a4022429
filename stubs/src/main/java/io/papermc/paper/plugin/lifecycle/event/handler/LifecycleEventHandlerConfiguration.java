// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** A handler together with the event type it is for, ready to be registered. */
public final class LifecycleEventHandlerConfiguration<E extends LifecycleEvent> {
    private final LifecycleEventType<E> type;
    private final LifecycleEventHandler<? super E> handler;

    public LifecycleEventHandlerConfiguration(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        this.type = type;
        this.handler = handler;
    }

    public LifecycleEventType<E> type() {
        return type;
    }

    public LifecycleEventHandler<? super E> handler() {
        return handler;
    }
}
