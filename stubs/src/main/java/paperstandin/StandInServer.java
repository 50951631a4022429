// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs one plugin as a server would: enables it, registers its commands, and then takes console
 * lines and player logins. Usable in-process through {@link #start} or from a console through
 * {@link #main}.
 */
public final class StandInServer {
    private final ServerImpl server = new ServerImpl();
    private final Lifecycle lifecycle = new Lifecycle();
    private final Dispatcher dispatcher = new Dispatcher();
    private final Console console = new Console();
    private JavaPlugin plugin;

    private StandInServer() {
    }

    /** Creates the plugin, gives it its name, version, data folder and logger, enables it and registers its commands. */
    public static StandInServer start(Class<? extends JavaPlugin> mainClass, String name, String version,
            Path dataFolder) {
        StandInServer host = new StandInServer();
        Bukkit.setServer(host.server);
        try {
            host.plugin = mainClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create the plugin " + mainClass.getName(), e);
        }
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new PluginLogHandler(name));
        host.plugin.init(host.server, new PluginDescriptionFile(name, version), dataFolder.toFile(), logger,
                host.lifecycle);
        logger.info("Enabling " + name + " v" + version);
        host.plugin.setEnabled(true);
        host.plugin.onEnable();
        host.lifecycle.fire(LifecycleEvents.COMMANDS, () -> host.dispatcher);
        return host;
    }

    /** Runs a console line (without a slash) and returns the plain-text lines it sent to the console. */
    public List<String> dispatch(String line) {
        List<String> lines = new ArrayList<>();
        if (line.isBlank()) {
            return lines;
        }
        console.capture(lines);
        try {
            dispatcher.execute(line, () -> console);
        } finally {
            console.capture(null);
        }
        return lines;
    }

    /** Lets a player of that name try to join; returns null if allowed, else the kick message as plain text. */
    public String login(String playerName) {
        Player player = new StandInPlayer(playerName);
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        server.events.callEvent(event);
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            server.players.put(player.getUniqueId(), player);
            return null;
        }
        return PlainTextComponentSerializer.plainText().serialize(event.kickMessage());
    }

    /** Disables the plugin; stopping again does nothing. */
    public void stop() {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getPluginMeta().getName());
            plugin.onDisable();
            plugin.setEnabled(false);
        }
    }

    /** Loads the plugin jar named by its plugin.yml, with plugins/&lt;name&gt;/ as its data folder. */
    public static StandInServer load(Path jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                StandInServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException("No plugin.yml in " + jar);
        }
        Map<String, Object> meta;
        try (InputStream in = descriptor.openStream()) {
            meta = new Yaml().load(in);
        }
        String name = required(meta, "name");
        Class<? extends JavaPlugin> mainClass;
        try {
            mainClass = Class.forName(required(meta, "main"), true, loader).asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Main class not found in " + jar, e);
        }
        return start(mainClass, name, required(meta, "version"), Path.of("plugins", name));
    }

    private static String required(Map<String, Object> meta, String key) throws IOException {
        Object value = meta == null ? null : meta.get(key);
        if (value == null) {
            throw new IOException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    /**
     * Usage: {@code java -jar paper-stand-in.jar <plugin jar>}, in the server folder. Each input line is
     * a console command, or {@code login <name>} for a player joining, or {@code stop}.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stand-in.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer host = load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].equals("login")) {
                host.dispatch(line);
            } else if (words.length != 2) {
                System.out.println("Usage: login <name>");
            } else {
                String kickMessage = host.login(words[1]);
                System.out.println(kickMessage == null
                        ? words[1] + " logged in."
                        : words[1] + " was refused: " + kickMessage);
            }
        }
        host.stop();
        System.exit(0);
    }
}
