/*
 * Checks how configuration values render as Adventure components from angle-bracket tags and brace
 * placeholders. The tests cover prefixes, choice and number styles, sections and line lists,
 * errors that name their path, and messages edited on disk being picked up. plain flattens a
 * component to its text by walking its children recursively, so the tests compare text and ignore
 * colours.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import org.junit.jupiter.api.io.TempDir

/** The text of [component] without its styling. */
internal fun plain(component: Component): String =
    ((component as? TextComponent)?.content() ?: "") + component.children().joinToString("") { plain(it) }

class MessagesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * <prefix> in items resolves to the top-level prefix. lobby defines its own prefix, and both
     * {prefix} and <prefix> inside lobby use that one instead.
     */
    private val messages = """
        prefix: "<gray>[S]</gray> "
        messages:
          items: "<prefix><red>Hi {name}, {n:choice:0#no items|1#one item|1<{n} items}</red>"
          status: "<gray>Mode is {status}</gray>"
          lobby:
            prefix: "[L] "
            join: "{prefix}{who} joined after {time:duration}"
            lines:
              - "<prefix>first"
              - "second {n:number:0.00}"
            text: "a\n<prefix>b"
    """.trimIndent()

    @Test
    fun `message renders placeholders, a choice style and its prefix`() {
        val file = dir.resolve("messages.yml")
        val config = YamlConfig.load(file, bundle(dir, "messages.yml" to messages))
        // With n=1 the choice picks the 1# branch. The prefix renders as the first child, so its
        // gray colour is checked on children().first().
        val one = config.getComponent("messages.items", "name" to "Ann", "n" to 1)
        assertEquals("[S] Hi Ann, one item", plain(one))
        assertEquals(NamedTextColor.GRAY, one.children().first().color())
        assertEquals("[S] Hi Bo, 3 items", plain(config.getComponent("messages.items", mapOf("name" to "Bo", "n" to 3))))
        // Without values each placeholder stays as its name in braces, and the choice placeholder
        // collapses to {n}.
        assertEquals("[S] Hi {name}, {n}", plain(config.getComponent("messages.items")))
        // A section taken from messages still resolves <prefix> to the top-level prefix, so the
        // lookup reaches beyond the section.
        assertEquals("[S] Hi Cy, no items", plain(config.getSection("messages")!!.getComponent("items", "name" to "Cy", "n" to 0)))
    }

    @Test
    fun `components, sections, nested prefixes and line lists`() {
        val config = YamlConfig.parse(messages)
        // A Component can itself be a placeholder value, and its text appears in place of
        // {status}.
        val status = config.getComponent("messages.status", "status" to Component.text("on", NamedTextColor.RED))
        assertEquals("Mode is on", plain(status))
        val lobby = config.getSection("messages.lobby")!!
        // 90 minutes formats as 1h30m through the duration style. The full-path call gives the
        // same result, so the nested prefix depends on where the message sits, not on which
        // section object is used.
        assertEquals("[L] Eve joined after 1h30m", plain(lobby.getComponent("join", "who" to "Eve", "time" to Duration.ofMinutes(90))))
        assertEquals("[L] Eve joined after 1h30m", plain(config.getComponent("messages.lobby.join", "who" to "Eve", "time" to Duration.ofMinutes(90))))
        // Each list element renders on its own with the same values, and 2.5 with the pattern 0.00
        // gives 2.50.
        assertEquals(listOf("[L] first", "second 2.50"), config.getComponentList("messages.lobby.lines", "n" to 2.5).map(::plain))
        // A single string containing a newline yields one component per line, and each line
        // resolves its own <prefix>.
        assertEquals(listOf("a", "[L] b"), config.getComponentList("messages.lobby.text").map(::plain))
        // A raw <name> tag takes its format from the tag's argument; a caller's prefix overrides the configured one.
        assertEquals("cost 3.50", plain(MessageComponents.render("cost <price:number:0.00>", mapOf("price" to 3.5))))
        assertEquals("X: hi", plain(MessageComponents.render("<prefix>hi", mapOf("prefix" to Component.text("X: ")), Component.text("Y"))))
    }

    @Test
    fun `missing or broken messages fail naming their path`() {
        // bad has an unclosed brace, worse has an unknown style, and num has a number style that
        // will be given a string.
        val config = YamlConfig.parse("m:\n  bad: 'x {n'\n  worse: '{n:bogus}'\n  num: '{n:number}'\n")
        assertEquals("Missing message 'm.none'", assertFailsWith<ConfigException> { config.getComponent("m.none") }.message)
        assertEquals("Missing message 'm.none'", assertFailsWith<ConfigException> { config.getSection("m")!!.getComponentList("none") }.message)
        // The OrNull variant returns null for a missing path, where the other getters throw.
        assertEquals(null, config.getComponentOrNull("m.none"))
        for (path in listOf("m.bad", "m.worse")) {
            assertContains(assertFailsWith<ConfigException> { config.getComponent(path) }.message!!, "Invalid message at '$path'")
        }
        // The number style fails only at render time, once it meets the value x.
        assertContains(assertFailsWith<ConfigException> { config.getComponent("m.num", "n" to "x") }.message!!, "requires a number")
    }

    @Test
    fun `message edited on disk or set by the program is shown next`() {
        val file = dir.resolve("messages.yml")
        // Loaded from a bundled resource, so the file exists on disk and can be watched.
        val config = YamlConfig.load(file, bundle(dir, "messages.yml" to "messages:\n  kick: \"<red>Old</red>\"\n"))
        assertEquals("Old", plain(config.getComponent("messages.kick")))
        file.writeText("messages:\n  kick: \"<red>New text</red>\"\n")
        touch(file)
        // Waits past the cache's watch interval, so the next lookup checks the file again.
        Thread.sleep(MessageCache.WATCH_INTERVAL_MILLIS + 100)
        assertEquals("New text", plain(config.getComponent("messages.kick")))
        // A broken edit is logged, and the last good text stays in use.
        file.writeText("messages: [\n")
        touch(file)
        Thread.sleep(MessageCache.WATCH_INTERVAL_MILLIS + 100)
        assertEquals("New text", plain(config.getComponent("messages.kick")))
        // A value set in code replaces the cached text immediately, without waiting for the
        // interval.
        config["messages.kick"] = "Set"
        assertEquals("Set", plain(config.getComponent("messages.kick")))
    }
}
