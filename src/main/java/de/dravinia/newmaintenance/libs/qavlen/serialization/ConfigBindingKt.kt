@file:JvmName("ConfigBindingKt")

package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigSection

/** Reified convenience for the binding API. */
public inline fun <reified T : Any> ConfigSection.bind(): T =
    ConfigBinding.bind(this, T::class.java)
/**
 * Binds the nested section at path, or an empty one when it is absent.
 */
public inline fun <reified T : Any> ConfigSection.bind(path: String): T =
    ConfigBinding.bind(this, path, T::class.java)
