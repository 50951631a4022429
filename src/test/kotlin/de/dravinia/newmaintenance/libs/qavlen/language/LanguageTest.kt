/*
 * Tests the message template parser and the value formatter without components. A fixed US locale
 * and UTC keep the number and date output stable. render joins the parsed segments, passing text
 * through and formatting each placeholder from the given values.
 */
package de.dravinia.newmaintenance.libs.qavlen.language

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LanguageTest {
    private fun render(source: String, vararg values: Pair<String, Any?>): String =
        MessageTemplate.parse(source).segments.joinToString("") {
            when (it) {
                is MessageTemplate.Segment.Text -> it.text
                is MessageTemplate.Segment.Placeholder -> ValueFormatter.formatPlaceholder(it, values.toMap(), Locale.US, ZoneOffset.UTC)
            }
        }

    @Test
    fun `template fills named, styled and choice placeholders`() {
        // {{x}} escapes to a literal {x}. d counts as a placeholder name even though it appears
        // only inside a choice branch.
        val source = "{{x}} {a} {b:number:0.00} {c:choice:0#none|1#one|1<{c} of {d}} {e}"
        assertEquals(setOf("a", "b", "c", "d", "e"), MessageTemplate.parse(source).placeholderNames)
        // 1234 gets a grouping comma and e with a null value prints null. In the next call, the
        // absent a and e stay as written.
        assertEquals("{x} 1,234 2.50 3 of all null", render(source, "a" to 1234, "b" to 2.5, "c" to 3, "d" to "all", "e" to null))
        assertEquals("{x} {a} 2.50 none {e}", render(source, "b" to 2.5, "c" to 0))
        // A Long value selects choice branches the same way an Int does.
        assertEquals("one", render("{c:choice:0#none|1#one|1<many}", "c" to 1L))
    }

    @Test
    fun `malformed templates are refused`() {
        // Each source breaks one rule: a stray or unclosed brace, a space in a name, an unknown
        // style, a bad percent pattern, a choice with no branches, or an unknown date style.
        for (source in listOf("a}", "{a", "{a b}", "{a:nope}", "{a:percent:x}", "{a:choice}", "{a:date:tiny}")) {
            assertFailsWith<IllegalArgumentException>(source) { MessageTemplate.parse(source) }
        }
        // A choice on a non-number parses fine and fails only when rendered.
        assertContains(assertFailsWith<IllegalArgumentException> { render("{c:choice:0#a}", "c" to "x") }.message!!, "must be a number")
    }

    @Test
    fun `value styles format numbers, dates and durations`() {
        val us = Locale.US
        assertEquals("25%", ValueFormatter.format(0.25, "percent", us))
        // integer rounds 2.6 to 3, and a Duration with no style is formatted like the duration
        // style.
        assertEquals("3", ValueFormatter.format(2.6, "integer", us))
        assertEquals("1d2h", ValueFormatter.format(Duration.ofHours(26), "duration", us))
        assertEquals("1h", ValueFormatter.format(Duration.ofHours(1), null, us))
        assertEquals("Jan 2, 2024", ValueFormatter.format(Instant.parse("2024-01-02T03:04:05Z"), "date", us, ZoneOffset.UTC))
        assertContains(ValueFormatter.format(LocalDateTime.of(2024, 1, 2, 3, 4, 5), "datetime:full", us), "Tuesday, January 2, 2024")
        assertEquals("1.5", ValueFormatter.format(1.5, null, us))
        // Each pair gives a value with a style that cannot format it.
        for ((value, style) in listOf("x" to "number", 5 to "duration", "x" to "date", 5 to "nope")) {
            assertFailsWith<IllegalArgumentException>(style) { ValueFormatter.format(value, style, us) }
        }
    }
}
