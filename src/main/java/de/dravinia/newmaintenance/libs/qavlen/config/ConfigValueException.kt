package de.dravinia.newmaintenance.libs.qavlen.config

/** Thrown when a present configuration value is not of the requested type. */
class ConfigValueException(
    val valuePath: String,
    expected: String,
    actual: Any?
) : ConfigException("'$valuePath' must be $expected but was ${describe(actual)}")
