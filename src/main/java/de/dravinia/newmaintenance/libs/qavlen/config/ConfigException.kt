package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * The base of the configuration failures: a file that cannot be read, written, parsed, migrated or
 * validated, or a value of the wrong type.
 */
open class ConfigException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

/**
 * Describes [value] for a [ConfigException] message: the logical kind plus a preview. Any map
 * counts as a section.
 */
internal fun describe(value: Any?): String = when (value) {
    // Checked before the type branches, because null has no class name to print.
    null -> "null"
    is Map<*, *> -> "a section"
    is List<*> -> "a list"
    is String -> "the string \"$value\""
    else -> "${value.javaClass.simpleName.lowercase()} $value"
}
