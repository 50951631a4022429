@file:JvmName("YamlComments")

package de.dravinia.newmaintenance.libs.qavlen.config

import java.io.StringWriter
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer

/**
 * Copies the comments of [previous] onto the matching keys of [updated] and returns the merged text.
 *
 * @param previous the file as it was before the rewrite.
 * @param updated the file as it is after the rewrite.
 * @return [updated] with the comments of [previous] placed beside their keys. Returns [updated]
 * unchanged if it is blank, if either file cannot be parsed, or if the result cannot be written.
 */
fun preserveYamlComments(previous: String, updated: String): String {
    // A blank file has nothing to carry comments, so it is returned before any parsing.
    if (updated.isBlank()) return updated
    val old = compose(previous) ?: return updated
    val node = compose(updated) ?: return updated

    transfer(old, node)
    return serialize(node) ?: updated
}

/**
 * Same as [preserveYamlComments], and also adds the comments from [bundled] to every key that was
 * not in [previous] at all.
 *
 * @param bundled the default copy of the file, which is where the comments for new keys come from.
 */
fun preserveYamlComments(previous: String, updated: String, bundled: String): String {
    val kept = preserveYamlComments(previous, updated)
    // Previous is composed again here because it only tells which keys the user already had.
    val user = compose(previous) ?: return kept
    val defaults = compose(bundled) ?: return kept
    // Parsing kept again gives a tree that already carries the user's comments, so only new keys
    // change.
    val node = compose(kept) ?: return kept
    addNewKeyComments(defaults, node, user)
    return serialize(node) ?: kept
}

/**
 * Walks the three trees in step; for keys of [node] that [user] does not have, copies the
 * comments of the matching key in [bundled]. Keys [user] already has are descended into.
 */
private fun addNewKeyComments(bundled: Node, node: Node, user: Node) {
    if (bundled !is MappingNode || node !is MappingNode) return
    // When user is not a mapping, no key counts as existing, so every key found in bundled gets
    // bundled comments.
    val existing = (user as? MappingNode)?.value?.associateBy { it.key() } ?: emptyMap()
    val defaults = bundled.value.associateBy { it.key() }

    node.value.replaceAll { tuple ->
        val source = defaults[tuple.key()] ?: return@replaceAll tuple
        val match = existing[tuple.key()]
        if (match != null) {
            addNewKeyComments(source.valueNode, tuple.valueNode, match.valueNode)
            return@replaceAll tuple
        }
        // New key: take the bundled key's style and comments, falling back to its own comments.
        val keyNode = restyled(source.keyNode, tuple.keyNode)
        keyNode.blockComments = source.keyNode.blockComments ?: tuple.keyNode.blockComments
        keyNode.inLineComments = source.keyNode.inLineComments ?: tuple.keyNode.inLineComments
        NodeTuple(keyNode, transfer(source.valueNode, tuple.valueNode))
    }
}

private fun NodeTuple.key(): String? = (keyNode as? ScalarNode)?.value

/** Dumps [node] as block-style YAML, or null if the dump fails — the caller then keeps its fallback. */
private fun serialize(node: Node): String? = try {
    StringWriter().also { yaml.serialize(node, it) }.toString()
        .replace(blankIndentation, "")
} catch (_: YAMLException) {
    null
}

/** A line holding nothing but spaces or tabs; such lines are emptied in the serialized output. */
private val blankIndentation = Regex("(?m)^[ \\t]+$")

private val yaml = run {
    val loaderOptions = LoaderOptions().apply {
        setProcessComments(true)
        isAllowDuplicateKeys = false
        // Past this many aliases, or past the code point limit, compose throws and the caller
        // keeps its fallback text.
        maxAliasesForCollections = 50
        codePointLimit = 8 * 1024 * 1024
    }
    val dumperOptions = DumperOptions().apply {
        isProcessComments = true
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        indent = 2
        // Wide enough that long values are not folded onto several lines.
        width = 4096
    }
    Yaml(SafeConstructor(loaderOptions), Representer(dumperOptions), dumperOptions, loaderOptions)
}

private fun compose(text: String): Node? = try {
    yaml.compose(text.reader())
} catch (_: YAMLException) {
    null // unparsable input: callers fall back to the text they already have
}

private fun transfer(old: Node, node: Node): Node {
    // Take over the old scalar style first; this may replace the node.
    val target = restyled(old, node)

    // The old comments win; where the old node has none, the new node keeps its own.
    target.blockComments = old.blockComments ?: node.blockComments
    target.inLineComments = old.inLineComments ?: node.inLineComments
    target.endComments = old.endComments ?: node.endComments

    if (old is MappingNode && target is MappingNode) {
        // If a name appears twice, associateBy keeps the last tuple, so only that one supplies
        // comments.
        val oldTuples = old.value.associateBy { it.key() }
        target.value.replaceAll { tuple ->
            val match = oldTuples[tuple.key()] ?: return@replaceAll tuple
            // Keys matched by name get the old key's style and comments, values are merged recursively.
            val keyNode = restyled(match.keyNode, tuple.keyNode)
            // Unlike the new-key case, there is no fallback here: if the old key had no comments,
            // the new key's own comments are dropped.
            keyNode.blockComments = match.keyNode.blockComments
            keyNode.inLineComments = match.keyNode.inLineComments
            NodeTuple(keyNode, transfer(match.valueNode, tuple.valueNode))
        }
    } else if (old is SequenceNode && target is SequenceNode) {
        // Items are paired by position, not content: with 3 old items and 5 new ones, the first 3
        // are merged and the last 2 keep their own comments.
        for (i in 0 until minOf(old.value.size, target.value.size)) {
            target.value[i] = transfer(old.value[i], target.value[i])
        }
    }

    return target
}

/** True when both scalars are tagged as strings. */
private fun isText(old: ScalarNode, node: ScalarNode): Boolean =
    old.tag == Tag.STR && node.tag == Tag.STR

/**
 * For two string scalars where [old] has a non-plain style that differs from [node]'s, returns a
 * copy of [node] in [old]'s style, carrying [node]'s comments. Otherwise returns [node] itself.
 */
private fun restyled(old: Node, node: Node): Node {
    if (old is ScalarNode && node is ScalarNode && isText(old, node)) {
        // A plain old style is never forced onto the node, which keeps the style it was written
        // in.
        if (old.scalarStyle == DumperOptions.ScalarStyle.PLAIN || old.scalarStyle == node.scalarStyle) {
            return node
        }
        val restyled = ScalarNode(node.tag, node.value, node.startMark, node.endMark, old.scalarStyle)
        restyled.blockComments = node.blockComments
        restyled.inLineComments = node.inLineComments
        restyled.endComments = node.endComments
        return restyled
    }
    return node
}
