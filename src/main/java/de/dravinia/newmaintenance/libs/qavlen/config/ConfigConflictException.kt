package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * A [ConfigException] signalling conflicting configuration values.
 */
open class ConfigConflictException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
) : ConfigException(message, cause)
