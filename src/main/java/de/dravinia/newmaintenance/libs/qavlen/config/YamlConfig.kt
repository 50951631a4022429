/*
 * Builds YAML configurations only through the companion factories, since the constructor is
 * private. Path loads pass the path to ConfigFile and then call reload. Bundled loads first look
 * up a resource, record it in the options with withBundled, and then call loadBundled. Stream,
 * reader and text input use a null path and pass the text to initialize.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.file.Path

class YamlConfig private constructor(
    file: Path?,
    options: ConfigOptions,
) : ConfigFile(file, ConfigFormat.YAML, options) {
    companion object {
        @JvmStatic @JvmOverloads fun load(path: Path, options: ConfigOptions = ConfigOptions.DEFAULT): YamlConfig =
            YamlConfig(path, options).apply { reload() }
        @JvmStatic @JvmOverloads fun load(file: File, options: ConfigOptions = ConfigOptions.DEFAULT): YamlConfig = load(file.toPath(), options)

        @JvmStatic @JvmOverloads fun load(
            path: Path,
            classLoader: ClassLoader,
            options: ConfigOptions = ConfigOptions.DEFAULT,
        ): YamlConfig {
            // The same resource is passed both to withBundled and to loadBundled, so the options
            // and the initial load refer to one lookup.
            val resource = bundledResource(path, classLoader)
            return YamlConfig(path, options.withBundled(ConfigFormat.YAML, resource, path)).apply { loadBundled(resource) }
        }

        @JvmStatic @JvmOverloads fun load(
            path: Path,
            resourceOwner: Class<*>,
            options: ConfigOptions = ConfigOptions.DEFAULT,
        ): YamlConfig = load(path, resourceLoader(resourceOwner), options)

        /**
         * Bytes are always decoded as UTF-8, whatever the platform default charset is.
         */
        @JvmStatic @JvmOverloads fun read(input: InputStream, options: ConfigOptions = ConfigOptions.DEFAULT): YamlConfig = read(InputStreamReader(input, Charsets.UTF_8), options)
        /**
         * use closes the reader even if reading fails, and the whole text is read before anything
         * is parsed.
         */
        @JvmStatic @JvmOverloads fun read(reader: Reader, options: ConfigOptions = ConfigOptions.DEFAULT): YamlConfig = YamlConfig(null, options).apply {
            initialize(reader.use { it.readText() }, "YAML input")
        }
        @JvmStatic @JvmOverloads fun parse(text: String, options: ConfigOptions = ConfigOptions.DEFAULT): YamlConfig = YamlConfig(null, options).apply { initialize(text, "YAML input") }
    }
}
