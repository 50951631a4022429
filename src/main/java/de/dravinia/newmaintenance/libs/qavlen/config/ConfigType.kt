/*
 * Maps each expected configuration type to a readable description and a runtime check on raw
 * parsed values.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import java.math.BigInteger

/** The expected type of a configuration value. */
enum class ConfigType(internal val description: String) {
    STRING("a string"),
    INTEGER("an integer"),
    DECIMAL("a number"),
    BOOLEAN("true or false"),
    LIST("a list"),
    SECTION("a section");

    internal fun matches(value: Any?): Boolean = when (this) {
        STRING -> value is String
        INTEGER -> value is Int || value is Long || value is BigInteger
        // Any Number passes, including Int and Long, so integer values also satisfy DECIMAL.
        DECIMAL -> value is Number
        BOOLEAN -> value is Boolean
        LIST -> value is List<*>
        SECTION -> value is Map<*, *>
    }
}
