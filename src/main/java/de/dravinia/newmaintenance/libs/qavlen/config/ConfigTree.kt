/*
 * Keeps configuration as nested string-keyed maps and provides the path, merge and parsing
 * operations on them. Dotted paths are split by segments and walked by lookup, put and delete.
 * normalize converts every value that put, mergeDefaults, deepCopy and root store to strings,
 * booleans, Int, Long, Double, BigInteger, BigDecimal, lists or LinkedHashMap sections.
 * changedPaths flattens two trees with leafPaths and lookup and compares them. yaml and readJson
 * parse input: duplicate keys are rejected, and readJson narrows numbers with the same rules as
 * normalize.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.math.BigDecimal
import java.util.Date
import java.util.UUID
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.representer.Representer

/**
 * Splits a dot-joined configuration path into its keys. Keys containing a literal `.` therefore
 * cannot be addressed.
 */
internal fun segments(path: String): List<String> {
    val result = path.split('.')
    // "a.b" gives [a, b], while "", "a..b" and ".a" each produce an empty key and are rejected.
    if (path.isEmpty() || result.any(String::isEmpty)) {
        throw IllegalArgumentException("Invalid configuration path '$path'")
    }
    return result
}

/**
 * An empty prefix marks the top level, so join("", "a") is "a" and join("a", "b") is "a.b".
 */
internal fun join(prefix: String, key: String): String = if (prefix.isEmpty()) key else "$prefix.$key"

@Suppress("UNCHECKED_CAST")
internal fun lookup(root: Map<String, Any?>, path: List<String>): Any? {
    var current: Any? = root
    for (segment in path) {
        // Missing is returned both for an absent key and when a value on the way is not a section,
        // so a stored null stays distinguishable from absence.
        val section = current as? Map<String, Any?> ?: return Missing
        if (!section.containsKey(segment)) return Missing
        current = section[segment]
    }
    return current
}

@Suppress("UNCHECKED_CAST")
internal fun put(root: MutableMap<String, Any?>, path: List<String>, value: Any?) {
    var section = root
    // Absent sections, and keys mapped to null (getOrPut treats null as absent), get a new
    // LinkedHashMap; setting a.b.c where a.b is 5 fails and names 'a.b'.
    path.dropLast(1).forEachIndexed { index, segment ->
        section = section.getOrPut(segment) { LinkedHashMap<String, Any?>() } as? MutableMap<String, Any?>
            ?: throw ConfigException("Cannot set '${path.joinToString(".")}': '${path.take(index + 1)
                .joinToString(".")}' is not a section")
    }
    // path.last() requires a non-empty path, which segments guarantees.
    section[path.last()] = normalize(value)
}

@Suppress("UNCHECKED_CAST")
internal fun delete(root: MutableMap<String, Any?>, path: List<String>): Boolean {
    // For a deeper path the parent comes from lookup; Missing or a non-section parent fails the
    // cast, so false is returned.
    val parent = if (path.size == 1) root else lookup(root, path.dropLast(1)) as? MutableMap<String, Any?> ?: return false
    if (!parent.containsKey(path.last())) return false
    parent.remove(path.last())
    return true
}

/** Converts values to YAML-safe, JSON-compatible standard Java values. */
@Suppress("UNCHECKED_CAST")
internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Int, is Long, is Double -> value
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { result ->
        for ((rawKey, entryValue) in value) {
            // Non-string keys are stringified, e.g. Integer 1 becomes "1"; LinkedHashMap keeps the
            // input order.
            val key = rawKey as? String ?: rawKey?.toString() ?: throw ConfigException("Configuration keys must not be null")
            result[key] = normalize(entryValue)
        }
    }
    is Iterable<*> -> value.mapTo(ArrayList(), ::normalize)
    is Array<*> -> value.mapTo(ArrayList(), ::normalize)
    is Short, is Byte -> (value as Number).toInt()
    is Float -> value.toDouble()
    is java.math.BigInteger -> if (value.bitLength() < Long.SIZE_BITS) value.toString().narrow() else value
    is java.math.BigDecimal -> {
        // compareTo ignores scale, so 1.50 becomes 1.5, while 0.10000000000000000001 reads back as
        // "0.1", differs, and stays a BigDecimal; 1e400 becomes Infinity and fails the first
        // check.
        val narrowed = value.toDouble()
        // Only finite doubles that represent the decimal exactly are used.
        @Suppress("KotlinConstantConditions")
        if (Math.abs(narrowed) <= Double.MAX_VALUE && BigDecimal(narrowed.toString()).compareTo(value) == 0) {
            narrowed
        } else {
            value // lossless precision must not degrade to a lossy double
        }
    }
    is Number -> value.toString().narrow()
    is CharSequence, is UUID -> value.toString()
    is Enum<*> -> value.name
    is Date -> value.toInstant().toString()
    else -> throw ConfigException("Unsupported configuration value of type ${value::class.java.name}")
}

// Parses a numeric string into Int, Long, BigInteger or a normalized BigDecimal, whichever fits.
private fun String.narrow(): Any = when {
    // "42" gives Int 42 and "3000000000" gives Long; a digit string too large for Long falls to
    // BigInteger, and anything with a point or exponent goes through the BigDecimal rule in
    // normalize.
    toLongOrNull() != null -> { val long = toLong(); if (long in Int.MIN_VALUE..Int.MAX_VALUE) long.toInt() else long }
    none { it == '.' || it == 'e' || it == 'E' } -> java.math.BigInteger(this)
    else -> normalize(BigDecimal(this))!!
}

@Suppress("UNCHECKED_CAST")
internal fun deepCopy(node: Map<String, Any?>): MutableMap<String, Any?> = normalize(node) as MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun leafPaths(node: Map<String, Any?>, prefix: String = ""): Set<String> = buildSet {
    for ((key, value) in node) {
        val path = join(prefix, key)
        // Empty sections and lists count as leaves, so {a: {b: 1, c: {}}, d: 2} yields a.b, a.c
        // and d.
        if (value is Map<*, *> && value.isNotEmpty()) this += leafPaths(value as Map<String, Any?>, path) else this += path
    }
}

internal fun changedPaths(before: Map<String, Any?>, after: Map<String, Any?>): Set<String> {
    val old = leafValues(before)
    val new = leafValues(after)
    // The containsKey check catches a leaf changing between null and absent, which old[it] and
    // new[it] alone cannot tell apart; results are sorted.
    return (old.keys + new.keys).filterTo(sortedSetOf()) { old[it] != new[it] || old.containsKey(it) != new.containsKey(it) }
}

private fun leafValues(node: Map<String, Any?>): Map<String, Any?> =
    leafPaths(node).associateWith { lookup(node, segments(it)) }

@Suppress("UNCHECKED_CAST")
internal fun mergeDefaults(target: MutableMap<String, Any?>, defaults: Map<String, Any?>, prefix: String = ""): List<String> {
    val added = mutableListOf<String>()
    for ((key, defaultValue) in defaults) {
        val path = join(prefix, key)
        // Keys already in the target keep their own values; only missing ones are copied, and
        // their paths are returned.
        if (!target.containsKey(key)) {
            target[key] = normalize(defaultValue)
            added += path
        } else {
            val current = target[key]
            val currentSection = current is Map<*, *>
            val defaultSection = defaultValue is Map<*, *>
            when {
                currentSection && defaultSection ->
                    added += mergeDefaults(current as MutableMap<String, Any?>, defaultValue as Map<String, Any?>, path)
                // A null in the target is left in place without a conflict, whatever the default
                // holds.
                currentSection != defaultSection && current != null ->
                    throw ConfigException(
                        "Key conflict at '$path': the file contains " +
                            "${if (currentSection) "a section" else "a value"} where the defaults define " +
                            if (defaultSection) "a section" else "a value",
                    )
            }
        }
    }
    return added
}

/**
 * Keys holding null are still written, and characters such as < are not HTML-escaped.
 */
internal val gson: Gson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()

internal fun root(value: Any?, source: String): Map<String, Any?> = when (value) {
    // An empty document yields an empty section.
    null -> mutableMapOf()
    is Map<*, *> -> deepCopy(value.entries.associate { it.key.toString() to it.value })
    else -> throw ConfigException("The root of $source must be a section, not ${value.javaClass.simpleName}")
}

internal fun yaml(): Yaml {
    val loader = LoaderOptions().apply {
        // Duplicate keys are rejected here, as readJson does for JSON.
        isAllowDuplicateKeys = false
        // Limits alias expansion to guard against alias bombs.
        maxAliasesForCollections = 50
        codePointLimit = 8 * 1024 * 1024
    }
    val dumper = DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        indent = 2
        indicatorIndent = 0
        // A width of 4096 keeps long scalars on one line when dumped.
        width = 4096
        // Comments are not processed.
        isProcessComments = false
    }
    return Yaml(PreciseConstructor(loader), Representer(dumper), dumper, loader, PlainTimestamps())
}

internal fun readJson(reader: JsonReader, path: String): Any? = when (reader.peek()) {
    JsonToken.BEGIN_OBJECT -> LinkedHashMap<String, Any?>().also { result ->
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // The path is only used for this message; array elements keep their parent's path.
            if (result.containsKey(key)) throw ConfigException("Duplicate JSON key '${join(path, key)}'")
            result[key] = readJson(reader, join(path, key))
        }
        reader.endObject()
    }
    JsonToken.BEGIN_ARRAY -> ArrayList<Any?>().also { result ->
        reader.beginArray()
        while (reader.hasNext()) result += readJson(reader, path)
        reader.endArray()
    }
    // Numbers are taken as text and narrowed, so 1 stays Int and large values keep their
    // precision.
    JsonToken.NUMBER -> reader.nextString().narrow()
    JsonToken.BOOLEAN -> reader.nextBoolean()
    // nextNull returns Unit, which is mapped to a null value.
    JsonToken.NULL -> reader.nextNull().let { null }
    else -> reader.nextString()
}
