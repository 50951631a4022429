/*
 * Turns configured message strings into Adventure components and caches the parsed templates for
 * each configuration file. MessageCache.component builds its cache key from the section path and
 * the message path. It builds an entry on a miss, or when the stored revision is out of date, and
 * then renders any placeholders against the stored template. Before each lookup it asks the owning
 * file, at most once per WATCH_INTERVAL_MILLIS, to reload if the file was edited on disk. The
 * top-level helpers resolve the optional prefix and render without caching. They also turn an
 * IllegalArgumentException from parsing or rendering into a ConfigException that names the
 * qualified path.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import de.dravinia.newmaintenance.libs.qavlen.language.MessageTemplate
import net.kyori.adventure.text.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Cache of parsed message templates for one loaded configuration file. */
class MessageCache(
    private val owner: ConfigFile,
) {
    private val entries = ConcurrentHashMap<String, Entry>()
    /**
     * invalidate bumps this counter. Each Entry records the value that was current when it was
     * built, and lookups discard entries whose value differs.
     */
    private val revision = AtomicLong()

    /**
     * This is a nanoTime deadline. Because it starts at 0, the first component call checks the
     * disk.
     */
    @Volatile
    private var nextCheck = 0L

    private class Entry(
        val revision: Long,
        val template: MessageTemplate,
        val prefix: Component?,
        val fixed: Component,
    )

    /** Marks this cache as stale without checking for external changes. */
    fun invalidate() {
        /**
         * The counter is incremented before the clear. So an entry built concurrently from the old
         * revision and stored after the clear still fails the revision check on its next lookup.
         */
        revision.incrementAndGet()
        entries.clear()
    }

    /** Returns a cached message component, or null when the path has no message. */
    fun component(
        section: ConfigSection,
        path: String,
        placeholders: Map<String, *>,
    ): Component? {
        watch()

        val key = qualified(section, path)
        val current = revision.get()
        val cached = entries[key]?.takeIf { it.revision == current }
            ?: create(section, path, current)?.also { entries[key] = it }
            ?: return null

        // Without placeholders, the render done once in create is reused, so only calls that pass
        // placeholders pay for rendering.
        if (placeholders.isEmpty()) {
            return cached.fixed
        }

        return try {
            MessageComponents.render(cached.template, placeholders, cached.prefix)
        } catch (failure: IllegalArgumentException) {
            throw ConfigException("Invalid message at '${qualified(section, path)}': ${failure.message}", failure)
        }
    }

    private fun create(
        section: ConfigSection,
        path: String,
        revision: Long,
    ): Entry? {
        val text = section.getString(path) ?: return null
        return try {
            val template = MessageTemplate.parse(text)
            val prefix = messagePrefix(section, path, text)
            Entry(
                revision = revision,
                template = template,
                prefix = prefix,
                fixed = MessageComponents.render(template, emptyMap<String, Any?>(), prefix),
            )
        } catch (failure: IllegalArgumentException) {
            throw ConfigException("Invalid message at '${qualified(section, path)}': ${failure.message}", failure)
        }
    }

    private fun watch() {
        val now = System.nanoTime()
        // Comparing the difference instead of the raw values keeps the check correct if nanoTime
        // wraps past Long.MAX_VALUE.
        if (now - nextCheck < 0) {
            return
        }
        nextCheck = now + TimeUnit.MILLISECONDS.toNanos(WATCH_INTERVAL_MILLIS)
        owner.reloadIfEditedOnDisk()
    }

    companion object {
        const val WATCH_INTERVAL_MILLIS = 1_000L
    }
}

const val MESSAGE_PREFIX_KEY = "prefix"

/** Returns the message cache of a configuration file or node section, or null for other sections. */
fun messageCache(section: ConfigSection): MessageCache? = when (section) {
    is ConfigFile -> section.messages
    is NodeSection -> section.messages
    else -> null
}

/**
 * Renders straight from the current string without reading or filling any MessageCache.
 */
internal fun renderMessage(
    section: ConfigSection,
    path: String,
    placeholders: Map<String, *>,
): Component? {
    val text = section.getString(path) ?: return null
    return try {
        MessageComponents.render(text, placeholders, messagePrefix(section, path, text))
    } catch (failure: IllegalArgumentException) {
        throw ConfigException("Invalid message at '${qualified(section, path)}': ${failure.message}", failure)
    }
}

internal fun messagePrefix(section: ConfigSection, path: String, text: String): Component? {
    // The prefix lookup runs only when the text references the prefix, either as a tag or as a
    // brace placeholder.
    if ("<$MESSAGE_PREFIX_KEY>" !in text && "{$MESSAGE_PREFIX_KEY}" !in text) {
        return null
    }
    val parent = path.substringBeforeLast('.', "")
    // Walks up from the message's parent. For a.b.msg it tries a.b.prefix, then a.prefix, then
    // prefix, and takes the first value that is a string.
    val fromPath = generateSequence(parent) { current ->
        if (current.isEmpty()) null else current.substringBeforeLast('.', "")
    }
        .map { if (it.isEmpty()) MESSAGE_PREFIX_KEY else "$it.$MESSAGE_PREFIX_KEY" }
        .firstNotNullOfOrNull { key -> section.get(key) as? String }
    // Only a NodeSection has a fallback beyond its own keys, which comes from enclosingPrefix.
    val value = fromPath ?: (section as? NodeSection)?.enclosingPrefix()
    if (value != null) {
        return MessageComponents.render(value)
    }
    // A referenced but missing prefix yields an empty component, not null.
    return Component.empty()
}

/**
 * Lets callers render in their own way while still reporting failures with the same
 * ConfigException message as the other helpers.
 */
internal inline fun <R> invalidMessage(
    section: ConfigSection,
    path: String,
    render: () -> R,
): R = try {
    render()
} catch (failure: IllegalArgumentException) {
    throw ConfigException("Invalid message at '${qualified(section, path)}': ${failure.message}", failure)
}

/**
 * A root section has an empty path, so the path is used as it is. Otherwise the section path and
 * the path are joined with a dot.
 */
internal fun qualified(section: ConfigSection, path: String): String =
    if (section.path.isEmpty()) path else "${section.path}.$path"
