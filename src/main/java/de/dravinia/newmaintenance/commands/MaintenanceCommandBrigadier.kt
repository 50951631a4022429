package de.dravinia.newmaintenance.commands

import com.mojang.brigadier.Command
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import de.dravinia.newmaintenance.NewMaintenancePlugin
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import org.bukkit.command.CommandSender

/** Registers the Brigadier command `maintenance` with its literals `on`, `off` and `status`. */
object MaintenanceCommandBrigadier {

    fun register(commands: Commands, plugin: NewMaintenancePlugin) {
        val command = MaintenanceCommand(plugin)
        commands.register(
            Commands.literal("maintenance")
                .then(literal("on", command::maintenanceOn))
                .then(literal("off", command::maintenanceOff))
                .then(literal("status", command::maintenanceStatus))
                .build()
        )
    }

    /** A literal that runs [action] for the sender of the command source. */
    private fun literal(name: String, action: (CommandSender) -> Unit): LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal(name).executes { context ->
            action(context.source.sender)
            Command.SINGLE_SUCCESS
        }
}
