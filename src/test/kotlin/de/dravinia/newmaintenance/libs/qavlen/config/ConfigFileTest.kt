/*
 * Exercises the YAML and JSON configuration classes against real files. The tests cover loading
 * from bundled resources, filling in missing defaults, version migrations with backups, schema and
 * type checks, and parse errors. They also cover reloads that notify listeners, and saves that use
 * a three-way merge to keep both hand edits and program changes. bundle builds a class loader
 * whose resources are plain files, and touch moves a file's timestamp forward so a modification
 * check notices the change.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A class loader serving [files] (name to text) as bundled resources. */
internal fun bundle(dir: Path, vararg files: Pair<String, String>): ClassLoader {
    // Resources live in a bundle subfolder, so they never collide with the config files the tests
    // write into dir itself.
    val root = Files.createDirectories(dir.resolve("bundle"))
    files.forEach { (name, text) -> root.resolve(name).writeText(text) }
    // With a null parent the loader does not delegate to the test class path, so the test's own
    // resources cannot be found through it.
    return URLClassLoader(arrayOf(root.toUri().toURL()), null)
}

/** Moves the file's modification time on, so an edit is seen even on coarse file clocks. */
internal fun touch(file: Path) =
    Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000))

class ConfigFileTest {
    @TempDir
    lateinit var dir: Path

    // The bundled default has a header comment, a comment above each key and one nested section.
    // trimIndent plus the trailing newline make it equal, byte for byte, to what a first load
    // copies to disk.
    private val bundled = """
        # Top comment.
        # Whether maintenance is on.
        enabled: false
        limits:
          # Most players.
          players: 20
    """.trimIndent() + "\n"

    @Test
    fun `file from bundled resource keeps hand edit, program change and comments on save`() {
        val file = dir.resolve("config.yml")
        // The file does not exist yet, so load copies the bundled resource unchanged, as the next
        // assertion checks.
        val config = YamlConfig.load(file, bundle(dir, "config.yml" to bundled))
        assertEquals(bundled, file.readText())
        config["enabled"] = true
        // Simulates a hand edit made after load: one value is changed with an inline comment and a
        // new top-level key is appended. Meanwhile memory has changed only enabled.
        file.writeText(file.readText().replace("players: 20", "players: 50 # raised") + "motd: hi\n")
        // save merges the disk edit with the in-memory change, and returns true because it wrote
        // the file.
        assertTrue(config.save())

        val text = file.readText()
        assertContains(text, "# Whether maintenance is on.\nenabled: true")
        assertContains(text, "# Most players.\n  players: 50 # raised")
        assertContains(text, "motd: hi")
        // After the save, memory also holds the hand-edited 50, so the merged result has been
        // taken back into the config object.
        assertEquals(50, config.getInt("limits.players"))
        assertEquals("hi", YamlConfig.load(file).getString("motd"))
        // Nothing changed since the last save, so save writes nothing and returns false.
        assertFalse(config.save())
    }

    @Test
    fun `missing keys are added from the bundled defaults with their comments`() {
        val file = dir.resolve("config.yml")
        // The user file lacks the limits section. load adds it with its bundled comment and keeps
        // the user's enabled: true instead of the default false.
        file.writeText("# mine\nenabled: true\n")
        val config = YamlConfig.load(file, bundle(dir, "config.yml" to bundled))
        assertEquals(20, config.getInt("limits.players"))
        assertTrue(config.getBoolean("enabled")!!)
        assertEquals("# mine\nenabled: true\nlimits:\n  # Most players.\n  players: 20\n", file.readText())
    }

    @Test
    fun `version 1 file migrates to 2 with a backup`() {
        val file = dir.resolve("app.yml")
        file.writeText("# the name\nname: old\n")
        // version(2) names the current version, and migration(1) turns a version-1 map into
        // version 2 by renaming name to title. The file has no config-version, yet the migration
        // runs, so a file without one is treated as version 1.
        val options = ConfigOptions {
            version(2)
            migration(1) { it["title"] = it["name"]; it.remove("name") }
        }
        val config = YamlConfig.load(file, options)
        assertEquals("old", config.getString("title"))
        assertEquals(2, config.getInt("config-version"))
        assertContains(file.readText(), "title: old")
        // The backup keeps the exact pre-migration text under a name matching app.yml.v1-*.bak.
        // single fails unless exactly one such file exists.
        val backup = dir.listDirectoryEntries("app.yml.v1-*.bak").single()
        assertEquals("# the name\nname: old\n", backup.readText())

        // A newer version than supported, or a failing migration, is refused and leaves the file alone.
        file.writeText("config-version: 3\n")
        // A file claiming version 3 is newer than the supported 2, so load throws and the message
        // names the version.
        assertContains(assertFailsWith<ConfigException> { YamlConfig.load(file, options) }.message!!, "version 3")
        file.writeText("name: x\n")
        val failing = ConfigOptions { version(2); migration(1) { error("boom") } }
        assertFailsWith<ConfigException> { YamlConfig.load(file, failing) }
        // The failed migration left the file exactly as it was.
        assertEquals("name: x\n", file.readText())
    }

    @Test
    fun `schema violation is refused with its path`() {
        // port must be an integer from 1 to 65535. mode may be absent but otherwise must be a or
        // b. Any other key fails.
        val schema = ConfigSchema.builder()
            .required("port", ConfigType.INTEGER).range("port", 1L, 65535L)
            .optional("mode", ConfigType.STRING).oneOf("mode", "a", "b")
            .rejectUnknownKeys().build()
        val options = ConfigOptions { version(1); schema(schema) }
        val file = dir.resolve("s.yml")
        file.writeText("port: 70000\nmode: c\nextra: 1\n")
        // All three violations are reported together rather than stopping at the first, each one
        // formatted as path: reason.
        val failure = assertFailsWith<ConfigValidationException> { YamlConfig.load(file, options) }
        assertEquals(
            listOf("port: must be between 1 and 65535", "mode: must be one of a, b", "extra: is not a known setting"),
            failure.violations.map { it.toString() },
        )
        file.writeText("port: 80\n")
        val config = YamlConfig.load(file, options)
        // A string where an integer is required is accepted in memory but refused at save, and the
        // file keeps its old text.
        config["port"] = "eighty"
        assertFailsWith<ConfigValidationException> { config.save() }
        assertEquals("port: 80\n", file.readText())
    }

    @Test
    fun `typed reads refuse values of the wrong type`() {
        // Each key holds a value that the matching typed getter must refuse. abc is no number,
        // 3000000000 exceeds the Int range and 3.5 has a fraction for getLong. The quoted TRUE is
        // a string, not a boolean, x cannot be an int list element, and a section is no string. A
        // string is also neither a list nor a map.
        val config = YamlConfig.parse("n: abc\nbig: 3000000000\nhalf: 3.5\nflag: 'TRUE'\nlist: [1, x]\nsec: {a: 1}\n")
        val failures = listOf<() -> Any?>(
            { config.getInt("n") }, { config.getInt("big") }, { config.getLong("half") },
            { config.getBoolean("flag") }, { config.getIntList("list") }, { config.getString("sec") },
            { config.getList("n") }, { config.getMap("n") },
        ).map { assertFailsWith<ConfigValueException> { it() }.valuePath }
        // valuePath names the failing key for each getter, in call order.
        assertEquals(listOf("n", "big", "half", "flag", "list", "sec", "n", "n"), failures)
        assertEquals("'sec' must be a string but was a section", assertFailsWith<ConfigValueException> { config.getString("sec") }.message)
        // The same big value fits a Long, a missing key yields the given default, and
        // getStringList turns the numeric element into text.
        assertEquals(3000000000L, config.getLong("big"))
        assertEquals(7, config.getInt("missing", 7))
        assertEquals(listOf("1", "x"), config.getStringList("list"))
        // An unquoted date-like scalar is read back as exactly the text written.
        assertEquals("2024-01-02", YamlConfig.parse("d: 2024-01-02").getString("d"))
    }

    @Test
    fun `invalid YAML and JSON are refused naming their source`() {
        val yml = dir.resolve("bad.yml")
        yml.writeText("a: [1\n")
        // The message names the file whose text failed to parse.
        assertContains(assertFailsWith<ConfigException> { YamlConfig.load(yml) }.message!!, "Invalid YAML in $yml")
        // A duplicate key is refused, and so is a top-level list, because the root must be a map
        // with unique keys.
        assertFailsWith<ConfigException> { YamlConfig.parse("a: 1\na: 2\n") }
        assertFailsWith<ConfigException> { YamlConfig.parse("- 1\n") }
        // The five inputs are a trailing comma, an unquoted key, content after the object, a
        // duplicate key and a top-level array, and each must be rejected.
        for (json in listOf("{\"a\": 1,}", "{a: 1}", "{\"a\": 1} {}", "{\"a\": 1, \"a\": 2}", "[1]")) {
            assertFailsWith<ConfigException>(json) { JsonConfig.parse(json) }
        }
        val file = dir.resolve("bad.json")
        file.writeText("{\"a\": }")
        assertContains(assertFailsWith<ConfigException> { JsonConfig.load(file) }.message!!, "Invalid JSON in $file")
    }

    @Test
    fun `JSON configuration loads, saves and parses`() {
        val file = dir.resolve("c.json")
        // big exceeds the Long range and must survive as its exact digits, and 0.1 must read back
        // as the double 0.1.
        val resource = "{\"a\": {\"b\": 1}, \"big\": 12345678901234567890, \"d\": 0.1}"
        // The options' defaults add x on top of the bundled resource before the first write, so
        // the new file already contains it.
        val config = JsonConfig.load(file, bundle(dir, "c.json" to resource), ConfigOptions { defaults(mapOf("x" to true)) })
        assertContains(file.readText(), "\"x\": true")
        assertEquals(1, config.getInt("a.b"))
        assertEquals("12345678901234567890", config.getString("big"))
        assertEquals(0.1, config.getDouble("d"))
        assertEquals(true, JsonConfig.load(file).getBoolean("x"))
        config["a.c"] = listOf("q")
        config.save()
        val reread = JsonConfig.parse(file.readText())
        assertEquals(listOf("q"), reread.getStringList("a.c"))
        // keys(true) lists only leaf paths, so a.b and a.c appear but the section a itself does
        // not.
        assertEquals(setOf("a.b", "a.c", "big", "d", "x"), reread.keys(true))
        // Reading from a stream gives the same serialized text as the in-memory config, so the
        // save output is stable across a round trip.
        assertEquals(config.saveToString(), JsonConfig.read(file.toFile().inputStream()).saveToString())
    }

    @Test
    fun `reloadIfModified picks up edits and tells listeners`() {
        val file = dir.resolve("r.yml")
        file.writeText("a: 1\nb: 2\n")
        val config = YamlConfig.load(file)
        val changes = mutableListOf<String>()
        // The listener gets one change per reload, set or remove, and closing the registration
        // stops further calls.
        val registration = config.addListener { changes += it.toString() }
        // An unmodified file reports false.
        assertFalse(config.reloadIfModified())
        file.writeText("a: 1\nb: 3\n")
        // Moves the timestamp on, so the rewrite is seen even if it fell in the same clock tick as
        // the load.
        touch(file)
        assertTrue(config.reloadIfModified())
        assertEquals(3, config.getInt("b"))
        // After a reload the new timestamp is the baseline, so a second check finds nothing.
        assertFalse(config.reloadIfModified())
        config["a"] = 5
        config.remove("a")
        registration.close()
        config["b"] = 9
        // The reload reports only the changed path b, with reload=true. The set and the remove of
        // a each report reload=false. The set of b after close is not recorded.
        assertEquals(listOf("ConfigChange(paths=[b], reload=true)", "ConfigChange(paths=[a], reload=false)",
            "ConfigChange(paths=[a], reload=false)"), changes)
    }

    @Test
    fun `save refuses an edit that broke the file unless told to overwrite`() {
        val file = dir.resolve("e.yml")
        file.writeText("a: 1\n")
        val config = YamlConfig.load(file)
        config["a"] = 2
        // The disk file breaks after load. save cannot merge with text it cannot parse and throws
        // a conflict, while save(true) overwrites the file with memory.
        file.writeText("a: [\n")
        assertFailsWith<ConfigConflictException> { config.save() }
        assertTrue(config.save(true))
        assertEquals("a: 2\n", file.readText())
        // A config parsed from a string has no backing file, so save throws.
        assertFailsWith<ConfigException> { YamlConfig.parse("a: 1").save() }
        val copy = dir.resolve("copy.yml")
        config.saveTo(copy)
        assertEquals("a: 2\n", copy.readText())
        // Writing elsewhere leaves the backing file's baseline alone, and an overwrite writes even
        // when memory did not change.
        config["a"] = 3
        // Saving to the copy does not count as saving the backing file, so save still writes a: 3
        // and returns true.
        config.saveTo(copy)
        assertTrue(config.save())
        assertEquals("a: 3\n", file.readText())
        file.writeText("a: [\n")
        assertTrue(config.save(true))
        assertEquals("a: 3\n", file.readText())
    }

    @Test
    fun `three-way merge keeps one-sided edits and prefers the file on conflicts`() {
        // base is the last saved state, file is the disk now and memory is the program's state.
        // Each key shows one merge case.
        val base = mapOf("a" to 1, "b" to 1, "c" to 1, "s" to mapOf("x" to 1, "y" to 1), "gone" to 1)
        val file = mapOf("a" to 2, "b" to 1, "c" to 3, "s" to mapOf("x" to 2, "y" to 1), "new" to 1)
        val memory = mapOf("a" to 1, "b" to 5, "c" to 4, "s" to mapOf("x" to 1, "y" to 3), "gone" to 1)
        // a changed only on disk and b only in memory, so both edits are kept. c changed on both
        // sides, so the file's 3 wins and c is listed as a conflict. Inside s, each side's single
        // edit survives. gone was deleted on disk and stays deleted, and new was added on disk and
        // is kept.
        val result = ConfigMerge.merge(base, file, memory)
        assertEquals(mapOf("a" to 2, "b" to 5, "c" to 3, "s" to mapOf("x" to 2, "y" to 3), "new" to 1), result.values)
        assertEquals(listOf("c"), result.conflicts)
    }
}
