/*
 * Subclasses the config package's conflict exception, passing the message and optional cause
 * straight to it.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

public class ConfigConflictException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
) : de.dravinia.newmaintenance.libs.qavlen.config.ConfigConflictException(message, cause)
