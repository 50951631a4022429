/*
 * Covers the small file and time helpers. These are duration parsing and formatting, atomic writes
 * through symbolic links, create-if-missing, timestamped backups, and a ResourceScope that closes
 * what it owns in reverse order. Each test works in its own TempDir. The POSIX permission and link
 * calls require a file system that supports them.
 */
package de.dravinia.newmaintenance.libs.qavlen.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `durations parse compact and ISO forms and format largest unit first`() {
        // Compact forms allow spaces between units and accept upper-case units. PT1M30S shows that
        // the ISO-8601 form is accepted too.
        assertEquals(Duration.ofMinutes(90), Durations.parse("1h 30m"))
        assertEquals(Duration.ofMillis(5), Durations.parse("5MS"))
        assertEquals(Duration.ofDays(8), Durations.parse("1w1d"))
        assertEquals(Duration.ofSeconds(90), Durations.parse("PT1M30S"))
        // format writes each non-zero unit from weeks down to milliseconds, and writes zero as 0s.
        assertEquals("1w1d1h1m1s1ms", Durations.format(Durations.parse("1w 1d 1h 1m 1s 1ms")))
        assertEquals("0s", Durations.format(Duration.ZERO))
        // The rejected inputs are empty text, a number with no unit, junk between, before or after
        // units, negatives in either form, and a count too large to hold.
        for (bad in listOf("", "10", "1hx2m", "x1h", "1h x", "-5m", "PT-1H", "99999999999999999999s")) {
            assertFailsWith<IllegalArgumentException>(bad) { Durations.parse(bad) }
        }
        assertFailsWith<IllegalArgumentException> { Durations.format(Duration.ofSeconds(-1)) }
    }

    @Test
    fun `atomic writes replace the linked file, keep its mode and leave no temporary files`() {
        val real = dir.resolve("real.yml")
        real.writeText("old")
        Files.setPosixFilePermissions(real, PosixFilePermissions.fromString("rw-------"))
        val link = Files.createSymbolicLink(dir.resolve("link.yml"), real.fileName)
        // Writing through the link replaces the target's contents. The link stays a link, and the
        // target keeps its rw------- mode.
        writeAtomically(link, "new")
        assertTrue(Files.isSymbolicLink(link))
        assertEquals("new", real.readText())
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(real)))
        // Missing parent directories are created.
        writeAtomically(dir.resolve("sub/fresh.yml"), "made")
        assertEquals("made", dir.resolve("sub/fresh.yml").readText())
        // Only the three expected entries remain, so neither write left a temporary file behind.
        assertEquals(listOf("link.yml", "real.yml", "sub"), dir.listDirectoryEntries().map { it.fileName.toString() }.sorted())
    }

    @Test
    fun `backups never overwrite each other and createIfMissing keeps existing files`() {
        val file = dir.resolve("c.yml")
        // Returns true only when it created the file. The second call leaves the existing file
        // alone.
        assertTrue(createIfMissing(file, "one"))
        assertFalse(createIfMissing(file, "two"))
        assertEquals("one", file.readText())
        val first = backupFile(file, "v1")
        file.writeText("changed")
        // Two backups with the same tag get distinct names, a repeat within the same second ending
        // in -2 per the pattern. Each backup keeps the text the file had at that moment.
        val second = backupFile(file, "v1")
        assertTrue(first.fileName.toString().matches(Regex("""c\.yml\.v1-\d{8}-\d{6}(-2)?\.bak""")))
        assertEquals(setOf("one", "changed"), setOf(first.readText(), second.readText()))
        // Backing up a file that does not exist throws IOException.
        assertFailsWith<IOException> { backupFile(dir.resolve("none.yml"), "v1") }
    }

    @Test
    fun `resource scope closes in reverse order and reports the first failure`() {
        val closed = mutableListOf<String>()
        val scope = ResourceScope()
        scope.own(AutoCloseable { closed += "a"; throw IllegalStateException("a") })
        scope.own(AutoCloseable { closed += "b"; throw IllegalStateException("b") })
        scope.own(AutoCloseable { closed += "c" })
        // Closing runs c, b, a in that order. b fails first, so its exception is thrown and a's
        // later failure is attached as suppressed.
        val failure = assertFailsWith<IllegalStateException> { scope.close() }
        assertEquals(listOf("c", "b", "a"), closed)
        assertEquals("b", failure.message)
        assertEquals(listOf("a"), failure.suppressed.map { it.message })
        // A second close does nothing, and a resource owned after close is closed at once, as late
        // shows.
        scope.close()
        scope.own(AutoCloseable { closed += "late" })
        assertEquals(listOf("c", "b", "a", "late"), closed)
    }
}
