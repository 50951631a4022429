/*
 * Reads and writes configuration trees, which are string-keyed maps, as YAML, JSON or TOML, with
 * `fromFileName` picking the format from a file extension. Reading YAML and JSON goes to
 * `ConfigFormat` decoders, while TOML is parsed by a shared `TomlMapper` and its parse errors
 * become `ConfigException`. To write YAML, the tree becomes a SnakeYAML node graph, block comments
 * from an optional `ConfigModel` are attached, and the graph is serialized. To write TOML, null
 * list elements found by `nullPaths` are rejected and null table values are dropped. The mappers
 * and the regex live in the companion and are shared by all three constants.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigFormat
import de.dravinia.newmaintenance.libs.qavlen.config.PlainTimestamps
import tools.jackson.core.JacksonException
import tools.jackson.databind.SerializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.toml.TomlMapper
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.comments.CommentLine
import org.yaml.snakeyaml.comments.CommentType
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.representer.Representer
import java.io.StringWriter

/** Formats a configuration file can be read from and written in. */
enum class ConfigFileFormat {

    YAML {
        override fun read(text: String, source: String): Map<String, Any?> = ConfigFormat.YAML.decode(text, source)

        override fun write(tree: Map<String, Any?>, model: ConfigModel?): String {
            // An empty tree returns an empty string, so the header is skipped and
            // `node.value.first()` below never runs on an empty mapping.
            if (tree.isEmpty()) return ""
            val options = DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                indent = 2
                // A very large width keeps long scalars from being folded onto further lines.
                width = 4096
                // Without comment processing the serializer would ignore the `blockComments` set
                // on the nodes below.
                isProcessComments = true
            }
            val yaml = Yaml(SafeConstructor(LoaderOptions()), Representer(options), options, LoaderOptions(), PlainTimestamps())
            val node = yaml.represent(tree)
            if (node is MappingNode && model != null) {
                comment(node, model)
                if (model.header.isNotEmpty()) {
                    // The header goes above the first key, followed by a blank line
                    val first = node.value.first().keyNode
                    // `comment` has already run, so a first key's own comment stays below the
                    // header. For example, header ["A"] and a first-field comment ["B"] give "#
                    // A", a blank line, "# B", then the key.
                    first.blockComments = model.header.map { line(it) } + blank() + (first.blockComments ?: emptyList())
                }
            }
            val out = StringWriter().also { yaml.serialize(node, it) }.toString()
            // Strip lines that contain only indentation
            return out.replace(blankIndentation, "")
        }

        private fun comment(node: MappingNode, model: ConfigModel) {
            for ((index, tuple) in node.value.withIndex()) {
                // Non-scalar keys and fields the model does not know are left uncommented, but the
                // loop goes on.
                val field = (tuple.keyNode as? ScalarNode)?.value ?: continue
                val property = model.property(field) ?: continue
                if (property.comment.isNotEmpty()) {
                    // Every commented entry but the first is preceded by a blank line
                    tuple.keyNode.blockComments = (if (index > 0) listOf(blank()) else emptyList()) + property.comment.map { line(it) }
                }
                val value = tuple.valueNode
                // Nested tables recurse with their own model. With an element model, each
                // map-valued entry or each mapping list item is commented, and other values are
                // skipped.
                when {
                    value is MappingNode && property.nested != null -> comment(value, property.nested)
                    value is MappingNode && property.element != null -> value.value.forEach { (it.valueNode as? MappingNode)?.let { m -> comment(m, property.element) } }
                    value is SequenceNode && property.element != null -> value.value.forEach { (it as? MappingNode)?.let { m -> comment(m, property.element) } }
                }
            }
        }

        // The leading space makes the output "# text", while an empty entry gives a bare "#".
        private fun line(text: String) = CommentLine(
            null, null, if (text.isEmpty()) "" else " $text", CommentType.BLOCK,
        )

        private fun blank() = CommentLine(
            null, null, "", CommentType.BLANK_LINE,
        )
    },

    JSON {
        override fun read(text: String, source: String): Map<String, Any?> = ConfigFormat.JSON.decode(text, source)

        override fun write(tree: Map<String, Any?>, model: ConfigModel?): String = json.writeValueAsString(tree) + "\n"
    },

    TOML {
        override fun read(text: String, source: String): Map<String, Any?> = try {
            @Suppress("UNCHECKED_CAST")
            toml.readValue(text, Map::class.java) as? Map<String, Any?> ?: emptyMap()
        } catch (e: JacksonException) {
            throw ConfigException("Invalid TOML in $source: ${e.originalMessage}", e)
        }

        override fun write(tree: Map<String, Any?>, model: ConfigModel?): String {
            // Nulls inside tables are dropped on write; nulls inside lists are rejected
            val array = nullPaths(tree).firstOrNull { it.endsWith("]") }
            if (array != null) throw ConfigException("TOML cannot store null list elements, found one at '$array'")
            return toml.writeValueAsString(tree.withoutNulls())
        }

        /** A copy of the tree with null values dropped from every nested table, tables in lists too. */
        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any?>.withoutNulls(): Map<String, Any?> =
            filterValues { it != null }.mapValues { (_, value) -> withoutNulls(value) }

        // Recursing through lists lets tables inside lists lose their null values too. Null list
        // elements are kept, but `write` has already rejected them.
        @Suppress("UNCHECKED_CAST")
        private fun withoutNulls(value: Any?): Any? = when (value) {
            is Map<*, *> -> (value as Map<String, Any?>).withoutNulls()
            is List<*> -> value.map(::withoutNulls)
            else -> value
        }
    };

    internal abstract fun read(text: String, source: String): Map<String, Any?>

    /** @param model the schema the tree was built from, so the YAML writer can comment the fields it documents */
    internal abstract fun write(tree: Map<String, Any?>, model: ConfigModel?): String

    companion object {
        private val blankIndentation = Regex("(?m)^[ \\t]+$")
        private val json: JsonMapper = JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build()
        private val toml: TomlMapper = TomlMapper.builder().build()

        /** Paths of every null leaf in the tree; list elements appear as `path[index]`. */
        internal fun nullPaths(value: Any?, path: String = ""): List<String> = when (value) {
            // A null root yields a single empty path. Top-level keys get no leading dot, as in
            // "a.b[0]".
            null -> listOf(path)
            is Map<*, *> -> value.flatMap { (key, v) -> nullPaths(v, if (path.isEmpty()) "$key" else "$path.$key") }
            is List<*> -> value.flatMapIndexed { index, v -> nullPaths(v, "$path[$index]") }
            else -> emptyList()
        }

        /** Resolves the format from the file extension. */
        @JvmStatic
        fun fromFileName(name: String): ConfigFileFormat = when (name.substringAfterLast('.', "").lowercase()) {
            "yaml", "yml" -> YAML
            "json" -> JSON
            "toml" -> TOML
            else -> throw IllegalArgumentException("Cannot infer the configuration format of '$name'; pass it explicitly")
        }
    }
}
