// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Finds the event handler methods of listeners and calls them when an event fires. */
final class EventBus implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1
                    && Event.class.isAssignableFrom(parameters[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Passes the event to each handler of an enabled plugin whose parameter type takes it. */
    void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + handler.method(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
