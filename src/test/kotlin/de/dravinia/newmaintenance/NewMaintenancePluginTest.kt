/*
 * Runs the plugin end to end on a StandInServer. Each test writes a config.yml into a fresh
 * temporary plugins folder, starts the server, then drives it through command text and simulated
 * logins, checking the replies and the files on disk. start records the server in host, so the
 * AfterEach hook can stop it even when an assertion fails. Together the tests check four things:
 * defaults are merged into existing files, the commands write the flag to disk at once, the login
 * check reads that flag, and edits to messages.yml show up in the next message.
 */
package de.dravinia.newmaintenance

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paperstandin.StandInServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Starts the real plugin on the stand-in server, with the update check off so nothing reaches the internet. */
class NewMaintenancePluginTest {

    /**
     * JUnit makes a new directory for every test, so each start sees an empty folder and no file
     * carries over from another test.
     */
    @TempDir
    lateinit var plugins: Path

    private val data: Path get() = plugins.resolve("NewMaintenance")
    /**
     * Stays null in a test that fails before start runs, which is why stop uses a safe call.
     */
    private var host: StandInServer? = null

    /**
     * The default config only turns the update check off, so every other key must come from the
     * bundled defaults. The bStats folder gets a config with enabled false before the server
     * starts, so it is already there when the plugin enables.
     */
    private fun start(config: String = "check-update: false\n"): StandInServer {
        Files.createDirectories(data)
        Files.writeString(data.resolve("config.yml"), config)
        Files.createDirectories(plugins.resolve("bStats"))
        Files.writeString(plugins.resolve("bStats/config.yml"), "enabled: false\n")
        return StandInServer.start(NewMaintenancePlugin::class.java, "NewMaintenance", "1.0.0", data).also { host = it }
    }

    @AfterEach
    fun stop() {
        host?.stop()
    }

    @Test
    fun `enable creates the bundled files and keeps the existing ones, adding the keys they lack`() {
        // The hand comment and the existing key must survive the merge, and maintenance-enabled is
        // added because the file lacked it.
        start("# mine\ncheck-update: false\n")

        val config = Files.readString(data.resolve("config.yml"))
        assertTrue(config.contains("# mine") && config.contains("check-update: false"), config)
        assertTrue(config.contains("maintenance-enabled: false"), config)
        assertTrue(Files.readString(data.resolve("messages.yml")).contains("maintenance-kick:"))
    }

    @Test
    fun `maintenance on and off save the flag at once and reply, keeping comments and hand edits`() {
        val server = start()
        // The file is rewritten after enable, so the command's save must keep this hand edit
        // rather than write back only what was loaded at start.
        Files.writeString(data.resolve("config.yml"), "# edited by hand\ncheck-update: false\nmaintenance-enabled: false\n")

        assertEquals(listOf("Maintenance mode is now enabled."), server.dispatch("maintenance on"))
        val on = Files.readString(data.resolve("config.yml"))
        assertTrue(on.contains("# edited by hand") && on.contains("maintenance-enabled: true"), on)

        assertEquals(listOf("Maintenance mode is now disabled."), server.dispatch("maintenance off"))
        assertTrue(Files.readString(data.resolve("config.yml")).contains("maintenance-enabled: false"))
    }

    @Test
    fun `status fills its placeholder with the enabled or disabled message`() {
        val server = start()

        // dispatch returns the reply lines sent to the sender. Before maintenance is switched on,
        // {status} is filled from the disabled message.
        assertEquals(listOf("Maintenance mode is disabled."), server.dispatch("maintenance status"))
        server.dispatch("maintenance on")
        assertEquals(listOf("Maintenance mode is enabled."), server.dispatch("maintenance status"))
    }

    @Test
    fun `a login is refused with the kick message only while maintenance is on`() {
        val server = start()

        // login returns null when the login is allowed and the kick text when it is refused.
        assertNull(server.login("Steve"))
        server.dispatch("maintenance on")
        assertEquals("The server is under maintenance. Please try again later.", server.login("Steve"))
    }

    @Test
    fun `messages edited on disk while running are used for the next message`() {
        val server = start()
        // Renders once before the edit, so the message cache has already read the file before it
        // changes on disk.
        server.dispatch("maintenance status")
        val messages = data.resolve("messages.yml")
        // Only the fixed text in front of the placeholder changes. The status word still comes
        // from the disabled message, which gives "Wartung: disabled.".
        Files.writeString(messages, Files.readString(messages).replace("Maintenance mode is {status}", "Wartung: {status}"))
        // The message cache looks at the file at most once a second.
        Thread.sleep(1_100)

        assertEquals(listOf("Wartung: disabled."), server.dispatch("maintenance status"))
    }
}
