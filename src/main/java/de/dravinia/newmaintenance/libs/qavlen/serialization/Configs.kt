package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import java.io.InputStream
import java.nio.file.Path

/** Entry point for the typed, annotations-driven flavor. */
object Configs {
    /** Opens the typed config at [path] as [type]. */
    @JvmStatic
    @JvmOverloads
    fun <T : Any> open(
        path: Path,
        type: Class<T>,
        options: TypedConfigOptions<T> = TypedConfigOptions.defaults(),
    ): TypedConfig<T> {
        // An explicit format in the options takes precedence over the file extension.
        val format = options.format ?: ConfigFileFormat.fromFileName(path.fileName.toString())

        // Null text means the content comes from the path rather than from a string.
        return TypedConfig(type, path, format, options, null)
    }

    /** A typed config parsed from [text] (not bound to a file). */
    @JvmStatic
    @JvmOverloads
    fun <T : Any> parse(
        text: String,
        type: Class<T>,
        format: ConfigFileFormat,
        options: TypedConfigOptions<T> = TypedConfigOptions.defaults(),
    ): TypedConfig<T> = TypedConfig(type, null, format, options, text)

    /** A typed config parsed from [input], which is read as UTF-8 and closed. */
    @JvmStatic
    @JvmOverloads
    fun <T : Any> read(
        input: InputStream,
        type: Class<T>,
        format: ConfigFileFormat,
        options: TypedConfigOptions<T> = TypedConfigOptions.defaults(),
    ): TypedConfig<T> = parse(input.use { it.readBytes().decodeToString() }, type, format, options)

    /**
     * Serializes [value] to text in [format]. Fails for TOML when dropping
     * null values would change what reads back.
     */
    @Suppress("ThrowsCount")
    @JvmStatic
    @JvmOverloads
    fun encode(
        value: Any,
        format: ConfigFileFormat = ConfigFileFormat.YAML,
        codec: JsonCodec = ConfigBinding.codec,
    ): String {
        val tree = ConfigBinding.toMap(value, codec)
        // The model is built from the runtime class, so annotations on a subclass shape the
        // output.
        val text = format.write(tree, ConfigModel.of(value::class.java, codec))

        // TOML has no null, so null entries are dropped from the text. The check runs only when
        // the tree actually holds nulls.
        if (format == ConfigFileFormat.TOML && ConfigFileFormat.nullPaths(tree).isNotEmpty()) {
            // Reads the text back and compares it with equals. Dropped nulls are accepted when the
            // decoded value still equals the original.
            if (codec.convert(format.read(text, "TOML"), value::class.java) != value) {
                throw ConfigException("TOML cannot store null at ${ConfigFileFormat.nullPaths(tree).joinToString { "'$it'" }} without changing the value")
            }
        }

        return text
    }

    /** Kotlin reifying-overload shorthands. */
    inline fun <reified T : Any> open(
        path: Path,
        configure: TypedConfigOptions.Builder<T>.() -> Unit = {},
    ): TypedConfig<T> {
        // The caller's configure block runs on a fresh builder before build, so defaults apply to
        // anything it leaves unset.
        val builder = TypedConfigOptions.builder<T>().apply(configure)

        return open(path, T::class.java, builder.build())
    }

    inline fun <reified T : Any> parse(
        text: String,
        format: ConfigFileFormat,
        configure: TypedConfigOptions.Builder<T>.() -> Unit = {},
    ): TypedConfig<T> {
        val builder = TypedConfigOptions.builder<T>().apply(configure)

        return parse(text, T::class.java, format, builder.build())
    }
}
