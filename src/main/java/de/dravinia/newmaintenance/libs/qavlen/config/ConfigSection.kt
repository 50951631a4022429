/*
 * Gives typed reads over a config section on top of one abstract lookup, get, which every scalar,
 * list and map accessor converts or rejects. Each value error names the full path, built by
 * qualify from this section's path. The message methods render text into Adventure components:
 * getComponent and getComponentOrNull go through a message cache when one exists for the section
 * and render directly otherwise. getComponentList reads a list node or splits a string into lines
 * before rendering each line.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import net.kyori.adventure.text.Component

/**
 * Typed access to a section of a config tree, addressed relative to the section by dot-separated
 * paths. The nullable scalar accessors return `null` for a missing path and throw
 * [ConfigValueException] when the stored value has the wrong type.
 */
interface ConfigSection {

    /** The section path; `""` for the root itself. */
    val path: String

    operator fun contains(path: String): Boolean

    operator fun get(path: String): Any?

    operator fun set(path: String, value: Any?)

    fun remove(path: String): Boolean

    fun keys(deep: Boolean): Set<String>

    fun toMap(): Map<String, Any?>

    fun getSection(path: String): ConfigSection?

    fun keys(): Set<String> = keys(deep = false)

    /**
     * Numbers and booleans are stringified, so a stored 5 reads back as "5". Lists, maps and other
     * types throw.
     */
    fun getString(path: String): String? = when (val value = get(path)) {
        null -> null
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> throw ConfigValueException(qualify(path), "a string", value)
    }

    fun getString(path: String, default: String): String = getString(path) ?: default

    /**
     * Conversion goes through getLong, so trimmed strings and whole doubles are also accepted. For
     * example, 3000000000 passes getLong but fails the range check and throws instead of wrapping.
     */
    fun getInt(path: String): Int? = getLong(path)?.let {
        if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt()
        else throw ConfigValueException(qualify(path), "an integer in the Int range", it)
    }

    fun getInt(path: String, default: Int): Int = getInt(path) ?: default

    fun getLong(path: String): Long? = when (val value = get(path)) {
        null -> null
        is Long, is Int, is Short, is Byte -> (value as Number).toLong()
        is Number -> {
            // Other Number types, such as Double or Float, must hold a whole value. 2.0 becomes 2,
            // while 2.5 throws.
            val d = value.toDouble()
            if (d % 1 == 0.0 && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) d.toLong()
            else throw ConfigValueException(qualify(path), "an integer", value)
        }
        is String -> value.trim().toLongOrNull()
            ?: throw ConfigValueException(qualify(path), "an integer", value)
        else -> throw ConfigValueException(qualify(path), "an integer", value)
    }

    fun getLong(path: String, default: Long): Long = getLong(path) ?: default

    fun getDouble(path: String): Double? = when (val value = get(path)) {
        null -> null
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
            ?: throw ConfigValueException(qualify(path), "a number", value)
        else -> throw ConfigValueException(qualify(path), "a number", value)
    }

    fun getDouble(path: String, default: Double): Double = getDouble(path) ?: default

    /**
     * Only the exact lowercase strings "true" and "false" are accepted. "TRUE", "yes" and numbers
     * such as 1 all throw.
     */
    fun getBoolean(path: String): Boolean? = when (val value = get(path)) {
        null -> null
        is Boolean -> value
        "true" -> true
        "false" -> false
        else -> throw ConfigValueException(qualify(path), "a boolean", value)
    }

    fun getBoolean(path: String, default: Boolean): Boolean = getBoolean(path) ?: default

    fun getList(path: String): List<Any?>? = when (val value = get(path)) {
        null -> null
        is List<*> -> value
        else -> throw ConfigValueException(qualify(path), "a list", value)
    }

    /**
     * A missing path yields an empty list rather than null. Any element that is not a string,
     * number or boolean throws, and the exception carries that element.
     */
    fun getStringList(path: String): List<String> = (getList(path) ?: emptyList()).map { element ->
        when (element) {
            is String -> element
            is Number, is Boolean -> element.toString()
            else -> throw ConfigValueException(qualify(path), "a list of strings", element)
        }
    }

    /**
     * Unlike getInt, elements must already be integer-typed. Strings such as "3" and doubles such
     * as 3.0 throw, as does a Long outside the Int range.
     */
    fun getIntList(path: String): List<Int> = (getList(path) ?: emptyList()).map { element ->
        val value = when (element) {
            is Int, is Long, is Short, is Byte -> (element as Number).toLong()
            else -> null
        }
        if (value == null || value !in Int.MIN_VALUE..Int.MAX_VALUE) {
            throw ConfigValueException(qualify(path), "a list of integers", element)
        }
        value.toInt()
    }

    /**
     * Keys are converted with toString, so a numeric key 1 becomes "1". If two keys give the same
     * string, the later one in iteration order overwrites the earlier.
     */
    fun getMap(path: String): Map<String, Any?>? = when (val value = get(path)) {
        null -> null
        is Map<*, *> -> buildMap { value.forEach { (k, v) -> put(k.toString(), v) } }
        else -> throw ConfigValueException(qualify(path), "a section", value)
    }

    /**
     * Resolve the message at [path] into a component rendered with [placeholders]; throws
     * [ConfigException] when the message is missing.
     */
    fun getComponent(path: String, placeholders: Map<String, Any?>): Component =
        getComponentOrNull(path, placeholders)
            ?: throw ConfigException("Missing message '${qualify(path)}'")

    fun getComponent(path: String): Component = getComponent(path, emptyMap())

    fun getComponent(path: String, vararg placeholders: Pair<String, Any?>): Component =
        getComponent(path, placeholders.toMap())

    fun getComponentOrNull(path: String, placeholders: Map<String, Any?>): Component? {
        // With a cache present, rendering is delegated to it. Without one, the message is rendered
        // afresh on every call.
        val cache = messageCache(this)
        return if (cache != null) cache.component(this, path, placeholders) else renderMessage(this, path, placeholders)
    }

    fun getComponentOrNull(path: String): Component? = getComponentOrNull(path, emptyMap())

    fun getComponentOrNull(path: String, vararg placeholders: Pair<String, Any?>): Component? =
        getComponentOrNull(path, placeholders.toMap())

    /**
     * The line list of a multi-line message as components. A list node is a list of lines; a scalar
     * string is split on newlines. Each line renders with [placeholders] and its message prefix.
     */
    fun getComponentList(path: String, placeholders: Map<String, Any?>): List<Component> {
        // A list node goes through getStringList, so its elements must be scalars. Any other value
        // goes through getString, so a stored number becomes a single line and a map throws.
        val lines = when (get(path)) {
            null -> throw ConfigException("Missing message '${qualify(path)}'")
            is List<*> -> getStringList(path)
            else -> (getString(path) ?: "").split('\n')
        }
        return lines.map { line ->
            try {
                // Each line's prefix is looked up per line, using the section, the path and that
                // line's text.
                MessageComponents.render(line, placeholders, messagePrefix(this, path, line))
            } catch (e: IllegalArgumentException) {
                throw ConfigException("Invalid message at '${qualify(path)}': ${e.message}", e)
            }
        }
    }

    fun getComponentList(path: String): List<Component> = getComponentList(path, emptyMap())

    fun getComponentList(path: String, vararg placeholders: Pair<String, Any?>): List<Component> =
        getComponentList(path, placeholders.toMap())

    /**
     * For example, section "messages" and relative path "join" give "messages.join". At the root,
     * the relative path is used unchanged.
     */
    private fun qualify(relative: String): String =
        if (path.isEmpty()) relative else "$path.$relative"

    companion object {
        /** A detached section holding a deep copy of [values]. */
        @JvmStatic
        fun of(values: Map<String, Any?>): ConfigSection = detachedSection(deepCopy(values))
    }
}
