// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file read into nested maps, addressed by dotted paths such as {@code a.b.c}. */
public final class YamlConfiguration {
    private final Map<String, Object> root;
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private YamlConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> root = new LinkedHashMap<>();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    root = section(loaded);
                }
            } catch (IOException | YAMLException e) {
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return new YamlConfiguration(root);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Whether the path has a value in the file itself, not counting defaults. */
    public boolean isSet(String path) {
        // Defaults never count here, even with copyDefaults on, unlike Bukkit, where isSet with
        // copyDefaults on also counts a path that only has a default.
        return get(root, path) != null;
    }

    public void addDefault(String path, Object value) {
        set(defaults, path, value);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return value(path) instanceof Boolean value ? value : fallback;
    }

    public String getString(String path) {
        Object value = value(path);
        return value == null || value instanceof Map ? null : value.toString();
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) {
            copyMissing(defaults, root);
        }
        StringBuilder text = new StringBuilder();
        if (options.header != null && !options.header.isEmpty()) {
            for (String line : options.header.split("\n", -1)) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            text.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        text.append(new Yaml(dumper).dump(root));
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }

    private Object value(String path) {
        Object value = get(root, path);
        return value != null ? value : get(defaults, path);
    }

    private static Object get(Map<String, Object> map, String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(key);
        }
        return current;
    }

    private static void set(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map<?, ?>)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = cast(section.get(keys[i]));
        }
        section.put(keys[keys.length - 1], value);
    }

    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object present = to.get(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> section) {
                if (present == null) {
                    present = new LinkedHashMap<String, Object>();
                    to.put(entry.getKey(), present);
                }
                if (present instanceof Map<?, ?>) {
                    copyMissing(cast(section), cast(present));
                }
            } else if (present == null) {
                to.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Copies a loaded mapping with its keys as strings, so that paths find them. */
    private static Map<String, Object> section(Map<?, ?> loaded) {
        Map<String, Object> section = new LinkedHashMap<>();
        loaded.forEach((key, value) ->
                section.put(String.valueOf(key), value instanceof Map<?, ?> child ? section(child) : value));
        return section;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
