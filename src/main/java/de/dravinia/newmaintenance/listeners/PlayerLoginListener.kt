package de.dravinia.newmaintenance.listeners

import de.dravinia.newmaintenance.NewMaintenancePlugin
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerLoginEvent

/** Refuses logins with the kick message from messages.yml while maintenance is enabled. */
class PlayerLoginListener(private val plugin: NewMaintenancePlugin) : Listener {

    @EventHandler
    fun onPlayerLogin(event: PlayerLoginEvent) {
        // A missing key reads as disabled, as in the status command.
        if (plugin.config.getBoolean("maintenance-enabled", false)) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, plugin.messageConfig.getComponent("messages.maintenance-kick"))
        }
    }
}
