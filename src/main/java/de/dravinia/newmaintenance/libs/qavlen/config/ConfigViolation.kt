package de.dravinia.newmaintenance.libs.qavlen.config

/** One validation failure and the path where it occurred. */
data class ConfigViolation(
    val path: String,
    val message: String
) {
    /**
     * An empty path prints the message alone, without a leading colon.
     */
    override fun toString(): String =
        if (path.isEmpty()) message else "$path: $message"
}
