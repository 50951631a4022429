/*
 * Handles the maintenance subcommands: on and off write the maintenance-enabled flag and save the
 * main config at once, then reply from the message config, while status reads the flag back. Each
 * call reads plugin.config and plugin.messageConfig anew, so objects replaced by initConfigs are
 * used.
 */
package de.dravinia.newmaintenance.commands

import de.dravinia.newmaintenance.NewMaintenancePlugin
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender

class MaintenanceCommand(private val plugin: NewMaintenancePlugin) {
    fun maintenanceOn(sender: CommandSender) {
        plugin.config.set("maintenance-enabled", true)
        plugin.config.save()

        val finalMessage: Component = plugin.messageConfig.getComponent("messages.maintenance-command-on")
        sender.sendMessage(finalMessage)
    }

    fun maintenanceOff(sender: CommandSender) {
        plugin.config.set("maintenance-enabled", false)
        plugin.config.save()

        val finalMessage: Component = plugin.messageConfig.getComponent("messages.maintenance-command-off")
        sender.sendMessage(finalMessage)
    }

    fun maintenanceStatus(sender: CommandSender) {
        // A missing or null flag counts as disabled.
        val status = plugin.config.getBoolean("maintenance-enabled") ?: false
        val statusText: Component = if (status) {
            plugin.messageConfig.getComponent("messages.enabled")
        } else {
            plugin.messageConfig.getComponent("messages.disabled")
        }

        // The chosen component fills the status placeholder, so a true flag inserts
        // messages.enabled.
        val formattedMessage = plugin.messageConfig
            .getComponent("messages.maintenance-command-status", "status" to statusText)

        sender.sendMessage(formattedMessage)
    }
}
