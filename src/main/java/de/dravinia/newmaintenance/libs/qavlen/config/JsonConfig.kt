/*
 * Creates JSON-backed configurations from a file path, a bundled classpath resource, a stream, a
 * reader or a string. File-backed instances keep their path and fill themselves through reload or
 * bundled loading. Stream, reader and string inputs build an instance without a path and parse the
 * text once through initialize.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import java.io.File
import java.io.InputStream
import java.io.Reader
import java.nio.file.Path

/** A configuration in JSON format. */
class JsonConfig private constructor(
    file: Path?,
    options: ConfigOptions
) : ConfigFile(file, ConfigFormat.JSON, options) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun load(path: Path, options: ConfigOptions = ConfigOptions.DEFAULT): JsonConfig =
            JsonConfig(path, options).also { it.reload() }

        @JvmStatic
        @JvmOverloads
        fun load(file: File, options: ConfigOptions = ConfigOptions.DEFAULT): JsonConfig =
            load(file.toPath(), options)

        @JvmStatic
        @JvmOverloads
        fun load(
            path: Path,
            classLoader: ClassLoader,
            options: ConfigOptions = ConfigOptions.DEFAULT
        ): JsonConfig {
            val bundled = bundledResource(path, classLoader)
            // The bundled resource goes both into the options and to loadBundled, so the instance
            // is built with it before being filled from it.
            val config = JsonConfig(path, options.withBundled(ConfigFormat.JSON, bundled, path))
            config.loadBundled(bundled)
            return config
        }

        @JvmStatic
        @JvmOverloads
        fun load(
            path: Path,
            resourceOwner: Class<*>,
            options: ConfigOptions = ConfigOptions.DEFAULT
        ): JsonConfig =
            load(path, resourceLoader(resourceOwner), options)

        @JvmStatic
        @JvmOverloads
        fun read(input: InputStream, options: ConfigOptions = ConfigOptions.DEFAULT): JsonConfig =
            read(input.reader(Charsets.UTF_8), options)

        @JvmStatic
        @JvmOverloads
        fun read(reader: Reader, options: ConfigOptions = ConfigOptions.DEFAULT): JsonConfig {
            val config = JsonConfig(null, options)
            // use closes the reader after reading, even when reading fails, and the whole input is
            // held in memory before parsing.
            val text = reader.use { it.readText() }
            config.initialize(text, "JSON input")
            return config
        }

        @JvmStatic
        @JvmOverloads
        fun parse(text: String, options: ConfigOptions = ConfigOptions.DEFAULT): JsonConfig {
            val config = JsonConfig(null, options)
            config.initialize(text, "JSON input")
            return config
        }
    }
}
