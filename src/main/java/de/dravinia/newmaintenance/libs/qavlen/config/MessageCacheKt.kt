@file:JvmName("MessageCacheKt")

package de.dravinia.newmaintenance.libs.qavlen.config

import net.kyori.adventure.text.Component

const val MESSAGE_PREFIX_KEY = "prefix"

/** Returns the message cache of a configuration file or node section, or null for other sections. */
fun messageCache(section: ConfigSection): MessageCache? = when (section) {
    is ConfigFile -> section.messages
    is NodeSection -> section.messages
    else -> null
}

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
    // Prefix lookup runs only when the text names <prefix> or {prefix}.
    if ("<$MESSAGE_PREFIX_KEY>" !in text && "{$MESSAGE_PREFIX_KEY}" !in text) {
        return null
    }
    val parent = path.substringBeforeLast('.', "")
    // Searches outward from the parent; "a.b.c" tries "a.b.prefix", "a.prefix", then "prefix".
    val fromPath = generateSequence(parent) { current ->
        if (current.isEmpty()) null else current.substringBeforeLast('.', "")
    }
        .map { if (it.isEmpty()) MESSAGE_PREFIX_KEY else "$it.$MESSAGE_PREFIX_KEY" }
        .firstNotNullOfOrNull { key -> section.get(key) as? String }
    // A node section falls back to its enclosing prefix when no path level has one.
    val value = fromPath ?: (section as? NodeSection)?.enclosingPrefix()
    if (value != null) {
        val rendered = MessageComponents.render(value)
        if (rendered != null) {
            return rendered
        }
    }
    // A referenced but missing or unrenderable prefix yields an empty component, not null.
    return Component.empty()
}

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
 * Section "lobby" with path "join" gives "lobby.join"; a root section gives just "join".
 */
internal fun qualified(section: ConfigSection, path: String): String =
    if (section.path.isEmpty()) path else "${section.path}.$path"
