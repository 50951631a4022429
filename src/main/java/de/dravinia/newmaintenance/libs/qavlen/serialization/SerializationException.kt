package de.dravinia.newmaintenance.libs.qavlen.serialization

/**
 * A value that could not be encoded or decoded. [path] is the dotted field path of the failure,
 * such as `items[2].id`, or `null` when it lies at the root.
 */
class SerializationException @JvmOverloads constructor(
    message: String?,
    fieldPath: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    val path: String? = fieldPath
}
