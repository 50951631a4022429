@file:JvmName("ConfigOptionsKt")

package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * Named like the class so Kotlin callers can write ConfigOptions { version(2) } directly.
 */
inline fun ConfigOptions(configure: ConfigOptions.Builder.() -> Unit): ConfigOptions =
    ConfigOptions.builder().apply(configure).build()
