/*
 * Validates a value and returns its violations; it is contravariant, so supertype validators
 * apply.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigViolation

fun interface TypedValidator<in T : Any> {
    fun validate(value: T): List<ConfigViolation>
}
