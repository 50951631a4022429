// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.configuration;

/** What a plugin's plugin.yml says about it. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
