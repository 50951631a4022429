// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.entity.Player;

/** A player joining an offline-mode server: the UUID is made from the name. */
final class StandInPlayer implements Player {
    private final String name;
    private final UUID uniqueId;

    StandInPlayer(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }
}
