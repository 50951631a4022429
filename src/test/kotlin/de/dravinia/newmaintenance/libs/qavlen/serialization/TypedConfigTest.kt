/*
 * Tests Configs, which binds a YAML, JSON or TOML file to an annotated data class and keeps it in
 * step with the disk. Configs.open creates a missing file from defaults or a bundled resource. It
 * writes @Configuration as a header and each @Comment above its kebab-case key, and checks @Range
 * and @NotBlank, reporting violations by path. The returned handle changes its value through
 * update, writes it only on save and rereads the file on reload. The options block adds overrides,
 * migrations, an unknown-key policy and a key prefix to that cycle. Each test gets a fresh
 * temporary directory.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigValidationException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@Configuration("Server settings")
data class Settings(
    @Comment("Most players at once") @Range(min = 1.0, max = 100.0) val maxPlayers: Int = 20,
    val motd: String = "Hello",
    val database: Database = Database(),
)

data class Database(@Comment("Host name") @NotBlank val host: String = "localhost", val port: Int = 3306)

data class Route(val name: String = "main", val note: String? = null)
data class Routes(val routes: List<Route> = listOf(Route()))

/** Declares its settings in the class body, so its annotations sit on fields. */
class FieldSettings {
    /**
     * Only a maximum is set, so the value 90 in the last test breaks the range of at most 60.
     */
    @Comment("Seconds between checks") @Range(max = 60.0) @JvmField var interval: Int = 5
}

class TypedConfigTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes the text, replacing any existing file, and returns the path so tests can open it.
     */
    private fun write(name: String, text: String): Path = dir.resolve(name).also { Files.writeString(it, text) }

    @Test
    fun `opens a missing file with header and comments, saves an update, refuses a range violation, encodes`() {
        val file = dir.resolve("settings.yml")
        val config = Configs.open<Settings>(file)
        val text = Files.readString(file)
        assertTrue(text.startsWith("# Server settings\n"), text)
        // The property maxPlayers appears as max-players, with its @Comment on the line directly
        // above.
        assertTrue("# Most players at once\nmax-players: 20" in text, text)
        // The nested Database section's comment is indented two spaces along with its key.
        assertTrue("  # Host name\n  host: localhost" in text, text)

        config.update { copy(maxPlayers = 50) }
        // The fresh open below reads the saved file, proving the update reached disk.
        assertTrue(config.save())
        assertEquals(50, Configs.open<Settings>(file).value.maxPlayers)

        // Only max-players is given and the rest comes from defaults; 500 is above the maximum of
        // 100, so open throws and reports the kebab-case path.
        Files.writeString(file, "max-players: 500\n")
        val error = assertFailsWith<ConfigValidationException> { Configs.open<Settings>(file) }
        assertEquals(listOf("max-players"), error.violations.map { it.path })

        val value = Settings(7, "Hi", Database("db", 1))
        // Each format is encoded and parsed back, and the result must equal the original value.
        for (format in listOf(ConfigFileFormat.JSON, ConfigFileFormat.TOML)) {
            assertEquals(value, Configs.parse<Settings>(Configs.encode(value, format), format).value)
        }
        // A null field of a table in a list is dropped in TOML, as in any other table.
        assertEquals(Routes(), Configs.parse<Routes>(Configs.encode(Routes(), ConfigFileFormat.TOML), ConfigFileFormat.TOML).value)
    }

    @Test
    fun `environment, system properties and explicit overrides win over the file and are never written`() {
        val file = write("settings.yml", "max-players: 5\nmotd: File\ndatabase:\n  port: 1\n")
        val config = Configs.open<Settings>(file) {
            // Environment names match although the prefix is given in lower case: APP_MAX_PLAYERS
            // reaches max-players and APP_DATABASE_HOST reaches database.host.
            environment("app_", mapOf("APP_MAX_PLAYERS" to "40", "APP_DATABASE_HOST" to "env", "APP_MOTD" to "env"))
            systemProperties("app.", mapOf("app.database.port" to "99"))
            // The explicit motd replaces the environment's "env", as the expected value shows.
            overrides(mapOf("motd" to "explicit"))
        }
        assertEquals(Settings(40, "explicit", Database("env", 99)), config.value)
        // Every override key names a real property, so none is reported as unknown.
        assertEquals(emptySet(), config.unknownKeys)

        config.update { copy(database = database.copy(port = 7)) }
        config.save()
        val text = Files.readString(file)
        // port stays 1 on disk although the update set it to 7, because database.port is
        // overridden and the file's value under it is kept.
        assertTrue("max-players: 5" in text && "motd: File" in text && "port: 1" in text, text)
        assertFalse("env" in text || "explicit" in text || "99" in text, text)
    }

    @Test
    fun `unknown keys are kept through a save or removed by policy`() {
        // max-player matches no property of Settings.
        val kept = write("kept.yml", "max-players: 3\nmax-player: 4\n")
        val config = Configs.open<Settings>(kept)
        assertEquals(setOf("max-player"), config.unknownKeys)
        config.update { copy(motd = "Changed") }
        config.save()
        // The unknown key and its value survive a save made for an unrelated change.
        assertTrue("max-player: 4" in Files.readString(kept))

        val removed = write("removed.json", """{"max-players": 3, "max-player": 4}""")
        Configs.open<Settings>(removed) { unknownKeys(UnknownKeys.REMOVE) }
        // The REMOVE policy dropped the key on open without a save; the trailing quote keeps
        // max-players from matching.
        assertFalse("max-player\"" in Files.readString(removed))
    }

    @Test
    fun `an older file is migrated with a backup and a newer one refused`() {
        // The file has no config-version key, yet the migration registered for version 1 runs, so
        // an unversioned file counts as version 1.
        val file = write("settings.toml", "greeting = 'Hi'\n")
        val config = Configs.open<Settings>(file) {
            version(2)
            // The migration edits the raw key map in place, renaming greeting to motd before
            // binding.
            migration(1) { it["motd"] = it["greeting"]; it.remove("greeting") }
        }
        assertEquals("Hi", config.value.motd)
        val text = Files.readString(file)
        assertTrue("config-version = 2" in text && "greeting" !in text, text)
        // Exactly one .bak file exists, and it holds the original text unchanged.
        assertEquals(listOf("greeting = 'Hi'\n"), Files.list(dir).toList().filter { it.toString().endsWith(".bak") }.map(Files::readString))

        // The file now declares version 2, newer than the declared 1, so open is refused with that
        // version in the message.
        val error = assertFailsWith<ConfigException> { Configs.open<Settings>(file) { version(1) } }
        assertTrue("version 2" in error.message!!, error.message)
    }

    @Test
    fun `hand edits made on disk meanwhile are merged on save, and an unreadable file is a conflict`() {
        val file = dir.resolve("settings.yml")
        val config = Configs.open<Settings>(file)
        val heard = mutableListOf<Settings>()
        config.addListener { heard += it }
        // An edit is made on disk after open, with a trailing YAML comment that is not part of the
        // value.
        Files.writeString(file, Files.readString(file).replace("motd: Hello", "motd: Edited # by hand"))
        config.update { copy(maxPlayers = 77) }
        assertTrue(config.save())
        // The saved value merges the in-memory maxPlayers with the motd edited on disk, and
        // listeners receive that merged value.
        assertEquals(Settings(77, "Edited"), config.value)
        assertEquals(Settings(77, "Edited"), heard.last())
        assertTrue("motd: Edited # by hand" in Files.readString(file))

        Files.writeString(file, "max-players: [\n")
        config.update { copy(maxPlayers = 78) }
        // A file that no longer parses cannot be merged, so a plain save throws; overwriting then
        // writes memory over it.
        assertFailsWith<ConfigConflictException> { config.save() }
        assertTrue(config.save(overwriteExternalChanges = true))
        assertEquals(78, config.reload().maxPlayers)
        // An overwrite writes over a broken file even when memory did not change.
        Files.writeString(file, "max-players: [\n")
        assertTrue(config.save(overwriteExternalChanges = true))
        assertEquals(78, config.reload().maxPlayers)
    }

    @Test
    fun `a bundled default creates the file, and a prefix binds one section keeping the rest`() {
        // A loader with no parent that serves only bundled.yml, so the resource comes from this
        // text alone.
        val loader = object : ClassLoader(null) {
            override fun getResourceAsStream(name: String): InputStream? =
                if (name == "bundled.yml") "# From the jar\nmax-players: 8\n".byteInputStream() else null
        }
        val bundled = dir.resolve("bundled.yml")
        assertEquals(8, Configs.open<Settings>(bundled) { bundled(loader) }.value.maxPlayers)
        // The bundled text, comment included, is copied as the new file.
        assertTrue(Files.readString(bundled).startsWith("# From the jar\nmax-players: 8\n"))

        val shared = write("shared.yml", "other: 1\nplugin:\n  settings:\n    max-players: 3\n")
        // Only the section under plugin.settings binds to Settings, and keys outside it stay in
        // the file.
        val config = Configs.open<Settings>(shared) { prefix("plugin.settings") }
        assertEquals(3, config.value.maxPlayers)
        assertTrue(Files.readString(shared).startsWith("other: 1\nplugin:\n  settings:\n    max-players: 3\n"))
        Files.writeString(shared, "plugin:\n  settings:\n    database:\n      port: x\n")
        val error = assertFailsWith<ConfigException> { config.reload() }
        // The error path begins with the prefix, naming the key's full location in the file.
        assertTrue("at 'plugin.settings.database.port'" in error.message!!, error.message)
    }

    @Test
    fun `annotations on fields are read, and an invalid file is named in its error`() {
        assertTrue(Configs.encode(FieldSettings()).startsWith("# Seconds between checks\ninterval: 5"))
        val error = assertFailsWith<ConfigValidationException> { Configs.parse<FieldSettings>("interval: 90", ConfigFileFormat.YAML) }
        assertEquals(listOf("interval"), error.violations.map { it.path })

        val broken = write("broken.yml", "max-players: [\n")
        val invalid = assertFailsWith<ConfigException> { Configs.open<Settings>(broken) }
        // The message names the file that failed to parse.
        assertTrue(broken.toString() in invalid.message!!, invalid.message)
    }
}
