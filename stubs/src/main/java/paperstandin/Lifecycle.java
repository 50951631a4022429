// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;

/** Keeps a plugin's lifecycle handlers and runs those of a type when that event fires. */
final class Lifecycle implements LifecycleEventManager {
    private final List<LifecycleEventHandlerConfiguration<?>> handlers = new ArrayList<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventHandlerConfiguration<E> handler) {
        handlers.add(handler);
    }

    @SuppressWarnings("unchecked")
    <E extends LifecycleEvent> void fire(LifecycleEventType<E> type, E event) {
        for (LifecycleEventHandlerConfiguration<?> handler : handlers) {
            if (handler.type() == type) {
                ((LifecycleEventHandler<E>) handler.handler()).run(event);
            }
        }
    }
}
