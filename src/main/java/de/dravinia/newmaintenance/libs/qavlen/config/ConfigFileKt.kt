@file:JvmName("ConfigFileKt")

package de.dravinia.newmaintenance.libs.qavlen.config

import de.dravinia.newmaintenance.libs.qavlen.core.readBundledResource
import java.io.IOException
import java.nio.file.Path

/**
 * Reads the text of the resource bundled for [path] through [loader].
 *
 * @throws ConfigException wrapping any I/O failure while reading, or when no such resource is bundled.
 */
fun bundledResource(path: Path, loader: ClassLoader): String =
    try {
        // A null result means nothing is bundled for this path and falls through to the elvis
        // throw below.
        readBundledResource(path, loader)
    } catch (exception: IOException) {
        // Only IOException is wrapped, keeping the file name in the message; other exceptions
        // propagate unchanged.
        throw ConfigException("Could not read the bundled resource '${path.fileName}'", exception)
    } ?: throw ConfigException(
        "No bundled resource '${path.fileName}' for $path; add src/main/resources/${path.fileName} " +
            "or load the file without a class loader",
    )

/** The class loader of [owner], or the system class loader when it has none. */
fun resourceLoader(owner: Class<*>): ClassLoader = owner.classLoader ?: ClassLoader.getSystemClassLoader()

/** Returns these options with their defaults decoded from the bundled [resource] text in [format]. */
fun ConfigOptions.withBundled(format: ConfigFormat, resource: String, path: Path): ConfigOptions =
    toBuilder().defaults(format.decode(resource, "bundled resource ${path.fileName}")).build()
