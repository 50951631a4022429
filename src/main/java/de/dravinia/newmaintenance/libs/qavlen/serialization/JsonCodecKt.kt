@file:JvmName("JsonCodecKt")

package de.dravinia.newmaintenance.libs.qavlen.serialization

import tools.jackson.core.type.TypeReference

/** Kotlin reifying shorthand: `codec.decode<Point>(json)`. */
inline fun <reified T : Any> JsonCodec.decode(json: String): T = decode(json, object : TypeReference<T>() {})
