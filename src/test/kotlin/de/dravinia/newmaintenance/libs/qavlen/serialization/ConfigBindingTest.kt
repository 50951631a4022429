/*
 * Checks that YAML config sections bind to the Server data class and that a value can be written
 * back as a section. bind fills keys that are absent, or a whole absent section, from constructor
 * defaults and parses durations such as 2m. ConfigBinding.write stores a value as a new section,
 * which saveToString renders with the duration as 5s. Errors name the dotted path from the root.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigValidationException
import de.dravinia.newmaintenance.libs.qavlen.config.YamlConfig
import org.junit.jupiter.api.Test
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

data class Server(@NotBlank val host: String = "localhost", val port: Int = 25565, val timeout: Duration = Duration.ofSeconds(5))

class ConfigBindingTest {
    @Test
    fun `a section binds to a class and a value is written back as a section`() {
        val config = YamlConfig.parse("server:\n  host: example.org\n  timeout: 2m\n")
        assertEquals(Server("example.org", 25565, Duration.ofMinutes(2)), config.bind<Server>("server"))
        assertEquals(Server(), config.bind<Server>("absent"))

        ConfigBinding.write(config, "backup", Server("b", 1))
        assertEquals(Server("b", 1), config.getSection("backup")!!.bind<Server>())
        assertTrue("backup:\n  host: b\n  port: 1\n  timeout: 5s\n" in config.saveToString())
    }

    @Test
    fun `a wrong type and a broken constraint name their full path`() {
        val config = YamlConfig.parse("server:\n  port: high\nblank:\n  host: ' '\n")
        val wrong = assertFailsWith<ConfigException> { config.bind<Server>("server") }
        assertTrue("at 'server.port'" in wrong.message!!, wrong.message)
        val blank = assertFailsWith<ConfigValidationException> { config.bind<Server>("blank") }
        // A whitespace-only host breaks @NotBlank, and the violation path includes the section
        // name.
        assertEquals(listOf("blank.host"), blank.violations.map { it.path })
    }
}
