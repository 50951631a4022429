// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

/** Holds the registered command trees and runs typed command lines through them. */
final class Dispatcher implements Commands {
    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new LinkedHashMap<>();

    @Override
    public void register(LiteralCommandNode<CommandSourceStack> node) {
        roots.put(node.getLiteral(), node);
    }

    /** Walks the words of the line down the literal nodes and runs the command of the last one. */
    void execute(String line, CommandSourceStack source) {
        CommandSender sender = source.getSender();
        String[] words = line.trim().split("\\s+");
        LiteralCommandNode<CommandSourceStack> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) {
            node = node.getChild(words[i]);
        }
        if (node == null) {
            sender.sendMessage(Component.text("Unknown command: " + String.join(" ", words)));
        } else if (node.getCommand() == null) {
            String choices = node.getChildren().stream()
                    .map(LiteralCommandNode::getLiteral)
                    .collect(Collectors.joining("|", " <", ">"));
            sender.sendMessage(Component.text("Usage: " + String.join(" ", words) + choices));
        } else {
            try {
                node.getCommand().run(new CommandContext<>(source));
            } catch (RuntimeException e) {
                sender.sendMessage(Component.text("An error occurred while running: " + String.join(" ", words)));
                e.printStackTrace();
            }
        }
    }
}
