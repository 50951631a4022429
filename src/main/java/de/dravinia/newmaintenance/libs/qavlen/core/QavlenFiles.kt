@file:JvmName("QavlenFiles")

package de.dravinia.newmaintenance.libs.qavlen.core

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private const val MAX_LINKS = 40

@JvmOverloads
fun writeAtomically(
    target: Path,
    text: String,
    charset: Charset = Charsets.UTF_8,
) {
    val normalizedTarget = target.toAbsolutePath()
    // Following links makes the move replace the file a link points to, not the link itself, and
    // puts the temporary file beside the real target.
    val destination = normalizedTarget.resolveSymbolicLinks()
    val directory = destination.parent
        ?: throw IllegalArgumentException("$target has no parent directory")
    Files.createDirectories(directory)


    // The temporary file shares the destination's directory so the move stays on one filesystem
    // and can be atomic.
    val temporary = Files.createTempFile(
        directory,
        ".${destination.fileName}",
        ".tmp",
    )
    try {
        FileChannel.open(
            temporary,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(text.toByteArray(charset))
            // A single write may take only part of the buffer, so loop until it is drained.
            while (buffer.hasRemaining()) {
                channel.write(buffer)
            }
            // Flush content and metadata before the rename, so the destination never names a file
            // whose data is not yet stored.
            channel.force(true)
        }
        // A fresh temporary file gets default permissions; copying the existing ones keeps the
        // replaced file's mode.
        copyPermissions(destination, temporary)
        try {
            Files.move(
                temporary,
                destination,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the file, but not atomically.
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary file is gone, so this only cleans up on failure.
        Files.deleteIfExists(temporary)
    }
}

fun backupFile(file: Path, label: String): Path {
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    repeat(MAX_BACKUPS_PER_SECOND) { index ->
        val suffix = if (index == 0) "" else "-${index + 1}"
        val backup = file.resolveSibling("${file.fileName}.$label-$stamp$suffix.bak")
        try {
            // Without REPLACE_EXISTING the copy fails on an existing name, so no earlier backup is
            // ever overwritten.
            return Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES)
        } catch (_: FileAlreadyExistsException) {
            // Try the next collision-free name.
        }
    }
    throw IOException("Too many backups of $file within one second")
}

private fun Path.resolveSymbolicLinks(): Path {
    var current = this
    // The limit ends link cycles that would otherwise loop forever.
    repeat(MAX_LINKS) {
        if (!Files.isSymbolicLink(current)) {
            return current
        }
        // resolveSibling() keeps a relative link relative to its real parent.
        current = current.resolveSibling(Files.readSymbolicLink(current)).normalize()
    }
    throw IOException("Too many levels of symbolic links: $this")
}

private fun copyPermissions(source: Path, target: Path) {
    if (!Files.exists(source)) return
    try {
        Files.getPosixFilePermissions(source)
            .also { permissions -> Files.setPosixFilePermissions(target, permissions) }
    } catch (_: UnsupportedOperationException) {
        // POSIX attributes are unavailable on non-Unix filesystems.
    }
}

/**
 * Creates the file with the given text if it does not exist yet.
 *
 * Returns true only when this call published the file. The content is first
 * written to a temporary file and then moved without replacement, so the target
 * is never visible in a partially written state.
 */
@JvmOverloads
fun createIfMissing(
    target: Path,
    text: String,
    charset: Charset = Charsets.UTF_8,
): Boolean {
    if (Files.exists(target)) return false
    val directory = target.toAbsolutePath().parent
        ?: throw IllegalArgumentException("$target has no parent directory")
    Files.createDirectories(directory)
    val temporary = Files.createTempFile(
        directory,
        ".${target.fileName}",
        ".tmp",
    )
    try {
        Files.writeString(temporary, text, charset)
        return try {
            // Moving without REPLACE_EXISTING fails if the target appeared meanwhile.
            Files.move(temporary, target)
            true
        } catch (_: FileAlreadyExistsException) {
            false
        }
    } finally {
        Files.deleteIfExists(temporary)
    }
}

/**
 * Reads the class-path resource named like the target file, or returns null if
 * there is no such resource.
 */
@JvmOverloads
fun readBundledResource(
    file: Path,
    loader: ClassLoader,
    charset: Charset = Charsets.UTF_8,
): String? {
    val name = file.fileName?.toString()
        ?: throw IllegalArgumentException("$file has no file name")
    return loader.getResourceAsStream(name)?.use { input ->
        String(input.readBytes(), charset)
    }
}

private const val MAX_BACKUPS_PER_SECOND = 1_000
