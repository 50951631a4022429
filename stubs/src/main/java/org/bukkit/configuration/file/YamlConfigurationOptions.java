// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.configuration.file;

/** How a {@link YamlConfiguration} is saved. */
public final class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    /** Text written as comment lines at the top of the saved file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Whether defaults missing from the file are written into it on save. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
