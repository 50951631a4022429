// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the host when a server starts; a later server replaces an earlier one. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getName() {
        return server.getName();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
