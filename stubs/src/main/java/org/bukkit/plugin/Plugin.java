// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin, as libraries such as bStats see it. */
public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
