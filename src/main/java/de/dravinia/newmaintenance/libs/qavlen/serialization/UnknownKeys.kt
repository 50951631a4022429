/*
 * Three policies for unknown configuration keys; the builder defaults to KEEP.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

enum class UnknownKeys {

    KEEP,
    WARN,
    REMOVE
}
