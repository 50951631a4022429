/*
 * Defines validators that check a whole configuration section and return every violation, with an
 * empty list meaning success, plus factories for required paths and inclusive numeric ranges.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

/** Validates a complete configuration section and returns every violation found. */
fun interface ConfigValidator {
    fun validate(config: ConfigSection): List<ConfigViolation>

    companion object {
        /** Creates a validator requiring paths. */
        @JvmStatic
        fun required(vararg paths: String): ConfigValidator = ConfigValidator { config ->
            paths.filterNot(config::contains).map { ConfigViolation(it, "is required") }
        }

        @JvmStatic
        fun range(path: String, min: Long, max: Long): ConfigValidator = ConfigValidator { config ->
            val value = config.getLong(path)
            // A null value passes, so absence is left to required; with min 1 and max 10, 0 fails
            // and 10 passes.
            if (value == null || value in min..max) emptyList()
            else listOf(ConfigViolation(path, "must be between $min and $max"))
        }
    }
}
