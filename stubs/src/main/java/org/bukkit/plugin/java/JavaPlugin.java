// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin's main class, which needs a no-arg constructor. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private LifecycleEventManager lifecycleManager;
    private boolean enabled;

    /** Called by the server that loads the plugin, before {@link #onEnable()}. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
            LifecycleEventManager lifecycleManager) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.lifecycleManager = lifecycleManager;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server when it enables or disables the plugin. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
