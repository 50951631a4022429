// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

/** The server console: prints each message sent to it as one plain-text line. */
final class Console implements CommandSender {
    private List<String> capture;

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public synchronized void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println(text);
        if (capture != null) {
            capture.add(text);
        }
    }

    /** Collects the messages sent from now on into the list, or stops collecting on null. */
    synchronized void capture(List<String> lines) {
        capture = lines;
    }
}
