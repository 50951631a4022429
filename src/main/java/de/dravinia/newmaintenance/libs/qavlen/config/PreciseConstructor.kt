package de.dravinia.newmaintenance.libs.qavlen.config

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.constructor.AbstractConstruct
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.Tag

/**
 * SafeConstructor that builds `!!float` scalars as BigDecimal, keeping the
 * literal's precision. Underscores are stripped first; scalars BigDecimal
 * cannot parse fall back to the standard float construct.
 */
internal class PreciseConstructor(
    options: LoaderOptions,
) : SafeConstructor(options) {

    init {
        // The standard construct is captured before being replaced, so the fallback does not call
        // back into the override.
        val standard = yamlConstructors.getValue(Tag.FLOAT)

        yamlConstructors[Tag.FLOAT] = object : AbstractConstruct() {
            override fun construct(node: Node): Any? {
                // BigDecimal rejects underscores, so "1_000.25" becomes "1000.25" first.
                val scalar = (node as ScalarNode).value.replace("_", "")
                // Scalars such as ".inf" or ".nan" fail BigDecimal parsing and fall back to the
                // standard float construct.
                return scalar.toBigDecimalOrNull() ?: standard.construct(node)
            }
        }
    }
}
