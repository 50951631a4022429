/*
 * Boots the plugin on Paper: it starts bStats metrics, schedules command registration, loads the
 * message and main YAML configs from the data folder, registers the login listener and, unless
 * turned off, runs an asynchronous Modrinth update check whose outcome is only logged. Both config
 * properties are lateinit, so the listener and the update check must come after initConfigs.
 */
package de.dravinia.newmaintenance

import de.dravinia.newmaintenance.commands.MaintenanceCommandBrigadier
import org.bstats.bukkit.Metrics
import de.dravinia.newmaintenance.libs.qavlen.config.YamlConfig
import de.dravinia.newmaintenance.libs.qavlen.updater.UpdateChecker
import de.dravinia.newmaintenance.libs.qavlen.updater.UpdateResult
import de.dravinia.newmaintenance.listeners.PlayerLoginListener
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import org.bukkit.plugin.java.JavaPlugin

class NewMaintenancePlugin : JavaPlugin() {

    lateinit var messageConfig: YamlConfig
    /**
     * Set only by initConfigs, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: YamlConfig

    override fun onEnable() {
        Metrics(this, 35462)

        // This only attaches a handler, and registration runs when Paper fires the commands
        // lifecycle event, so calling it before initConfigs does not read either config.
        registerCommands()
        initConfigs()

        server.pluginManager.registerEvents(PlayerLoginListener(this), this)

        // A missing key counts as true, so update checks are on by default.
        if (config.getBoolean("check-update", true)) {
            val checker = UpdateChecker.modrinth(
                projectId = "aXq1wdra",
                currentVersion = pluginMeta.version
            ) {
                platform("paper")
                minecraftVersion("26.3")
            }

            checker.checkAsync().thenAccept { result: UpdateResult ->
                when (result) {
                    is UpdateResult.UpToDate ->
                        logger.info("No update available. You are on the latest version!")
                    is UpdateResult.Available ->
                        logger.info("Update ${result.latestVersion}: ${result.releaseUrl}")
                    is UpdateResult.Failed ->
                        logger.warning("Update check failed: ${result.reason}")
                }
            }
        }
    }

    fun initConfigs() {
        messageConfig = YamlConfig.load(dataFolder.toPath().resolve("messages.yml"), this::class.java.classLoader)
        config = YamlConfig.load(dataFolder.toPath().resolve("config.yml"), this::class.java.classLoader)
    }

    fun registerCommands() {
        lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS.newHandler { event ->
            MaintenanceCommandBrigadier.register(event.registrar(), this)
        })
    }
}
