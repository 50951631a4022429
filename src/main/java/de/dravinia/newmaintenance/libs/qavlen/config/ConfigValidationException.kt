package de.dravinia.newmaintenance.libs.qavlen.config

/** Thrown when a complete configuration validation pass finds one or more violations. */
class ConfigValidationException(
    val violations: List<ConfigViolation>
) : ConfigException(
    violations.joinToString(
        separator = "\n  ",
        prefix = "Configuration validation failed:\n  "
    )
)
