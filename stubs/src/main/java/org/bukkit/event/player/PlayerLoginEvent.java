// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired when a player tries to join; a listener may refuse the login. */
public class PlayerLoginEvent extends Event {
    private final Player player;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public PlayerLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Result getResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    /** The outcome of a login. */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }
}
