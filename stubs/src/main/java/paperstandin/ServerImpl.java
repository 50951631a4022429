// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server as the plugin sees it: events, scheduler and the players who logged in. */
final class ServerImpl implements Server {
    final EventBus events = new EventBus();
    final Map<UUID, Player> players = new ConcurrentHashMap<>();

    /** Runs each task at once, on the thread that hands it over. */
    private final BukkitScheduler scheduler = (plugin, task) -> {
        task.run();
        return new BukkitTask() {
        };
    };

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** Offline mode: players get UUIDs made from their names. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }
}
