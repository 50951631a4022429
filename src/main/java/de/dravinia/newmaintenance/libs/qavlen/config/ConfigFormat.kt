package de.dravinia.newmaintenance.libs.qavlen.config

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.StringReader
import org.yaml.snakeyaml.error.YAMLException

/**
 * A text format for persisting a configuration.
 *
 * The codecs work on the logical model: a section decodes to a map.
 */
enum class ConfigFormat {

    /** YAML. An empty root encodes to empty text. */
    YAML {
        // Both parse failures and the parsed value go through root with [source], so errors name
        // the file being read.
        override fun decode(text: String, source: String): Map<String, Any?> = root(try {
            yaml().load(text)
        } catch (exception: YAMLException) {
            throw ConfigException("Invalid YAML in $source: ${exception.message}", exception)
        }, source)

        // An empty root yields empty text instead of a dumped empty mapping.
        override fun encode(root: Map<String, Any?>): String =
            if (root.isEmpty()) "" else yaml().dump(root)
    },

    /** Strict JSON. */
    JSON {
        override fun decode(text: String, source: String): Map<String, Any?> {
            // Blank text decodes to an empty root instead of a parse error, so an empty file loads
            // as no keys.
            if (text.isBlank()) return LinkedHashMap()
            val reader = JsonReader(StringReader(text))
            // Strict mode rejects lenient JSON such as comments, unquoted names and single-quoted
            // strings.
            reader.strictness = Strictness.STRICT
            val parsed = try {
                readJson(reader, "").also {
                    // After the first value, anything but the end of the document fails, for
                    // example two objects written back to back.
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw ConfigException("Unexpected content after the JSON document")
                    }
                }
            } catch (exception: IOException) {
                throw ConfigException("Invalid JSON in $source: ${exception.message}", exception)
            } catch (exception: IllegalStateException) {
                throw ConfigException("Invalid JSON in $source: ${exception.message}", exception)
            }
            return root(parsed, source)
        }

        // The trailing newline makes the written file end with a line break.
        override fun encode(root: Map<String, Any?>): String = gson.toJson(root) + "\n"
    };

    /**
     * Parses [text] into the config model, a map from key to value whose nested maps are the
     * sections.
     *
     * @param text The file content.
     * @param source A human-readable source for error messages, such as the file path.
     * @return The parsed root map.
     * @throws ConfigException When [text] is not valid in this format.
     */
    internal abstract fun decode(text: String, source: String): Map<String, Any?>

    /**
     * Serializes [root] in this format.
     *
     * @param root The root map.
     * @return The serialized text.
     */
    internal abstract fun encode(root: Map<String, Any?>): String

    companion object {

        /**
         * Infers the format of the file named [name] from its extension.
         *
         * @param name The bare file name.
         * @return The matching format, `yml`/`yaml` mapping to [YAML] and `json` to [JSON].
         * @throws IllegalArgumentException When the extension is unknown.
         */
        @JvmStatic
        fun fromFileName(name: String): ConfigFormat = when (name.substringAfterLast('.', "").lowercase()) {
            "yml", "yaml" -> YAML
            "json" -> JSON
            else -> throw IllegalArgumentException("Cannot infer configuration format of '$name'")
        }
    }
}
