// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Name and version of a plugin, as its plugin.yml gives them. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
