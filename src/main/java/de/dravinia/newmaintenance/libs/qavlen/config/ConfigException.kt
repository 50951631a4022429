package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * The base of the configuration failures: a file that cannot be read, written, parsed, migrated or
 * validated, or a value of the wrong type.
 */
open class ConfigException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
