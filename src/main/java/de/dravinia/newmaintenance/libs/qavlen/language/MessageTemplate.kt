package de.dravinia.newmaintenance.libs.qavlen.language

/**
 * A pre-scanned message pattern.
 *
 * Parsing splits the source once into segments, so they can be walked without scanning the string again.
 *
 * Grammar:
 * - `{name}` inserts the argument for `name`.
 * - `{name:style}` formats it with a style.
 * - `{{` and `}}` are literal braces.
 */
class MessageTemplate private constructor(
    val source: String,
    val segments: List<Segment>,
) {

    /** One piece of a template — either literal [Text] or a [Placeholder]. */
    sealed interface Segment {
        data class Text(val text: String) : Segment
        data class Placeholder(val name: String, val style: String?) : Segment
    }

    /** The distinct argument names referenced anywhere in this template, including inside nested choices. */
    val placeholderNames: Set<String> by lazy {
        // A linked set drops repeated names but keeps first-use order.
        segments.flatMapTo(linkedSetOf()) { segment ->
            when (segment) {
                is Segment.Text -> emptyList()
                is Segment.Placeholder -> listOf(segment.name) + nestedNames(segment.style)
            }
        }
    }

    override fun toString(): String = source

    companion object {
        private val namePattern = Regex("""[A-Za-z0-9_.-]+""")

        /** `choice:` styles contain their own sub-templates, which may reference other arguments. */
        private fun nestedNames(style: String?): List<String> {
            if (style == null || !style.startsWith("choice:")) return emptyList()
            // Drop each selector up to its `#`, `<` or `≤` marker so only the sub-templates are parsed.
            val body = style.removePrefix("choice:")
            // Strips each selector through its first marker, both at the start and after every
            // `|`. For example, `0#none|1#one {n}` becomes `none|one {n}`, which parses to the
            // name `n`.
            return parse(body.replace(Regex("""(^|\|)[^#<≤]*[#<≤]"""), "$1")).placeholderNames.toList()
        }

        @JvmStatic
        fun parse(source: String): MessageTemplate {
            val segments = mutableListOf<Segment>()
            val literal = StringBuilder()
            var index = 0

            fun flush() {
                if (literal.isNotEmpty()) {
                    segments += Segment.Text(literal.toString())
                    literal.clear()
                }
            }

            while (index < source.length) {
                val char = source[index]
                when {
                    // The escape checks must come before the single-brace branches, or `{{` would
                    // open a placeholder.
                    char == '{' && source.startsWith("{{", index) -> {
                        literal.append('{')
                        index += 2
                    }

                    char == '}' && source.startsWith("}}", index) -> {
                        literal.append('}')
                        index += 2
                    }

                    char == '{' -> {
                        // Depth counting lets a `choice:` style contain whole `{...}`
                        // sub-templates. Returns -1 if the braces never balance.
                        val end = closingBrace(source, index)
                        require(end > 0) { "Unclosed placeholder at index $index in \"$source\"" }
                        // Flush first so literal text stays ahead of the placeholder in segment
                        // order.
                        flush()
                        segments += placeholder(source.substring(index + 1, end), source)
                        index = end + 1
                    }

                    // A `}` that is neither doubled nor closing a placeholder is rejected rather
                    // than kept as text.
                    char == '}' -> {
                        throw IllegalArgumentException("Unmatched '}' at index $index in \"$source\"")
                    }

                    else -> {
                        literal.append(char)
                        index++
                    }
                }
            }
            flush()
            return MessageTemplate(source, segments)
        }

        private fun placeholder(body: String, source: String): Segment.Placeholder {
            // The name ends at the first `:` and is trimmed, so `{ n }` names `n`. The style is
            // kept untrimmed, and `{n:}` gives an empty, non-null style.
            val name = body.substringBefore(':').trim()
            require(name.matches(namePattern)) { "Invalid placeholder name '$name' in \"$source\"" }
            val style = if (':' in body) body.substringAfter(':') else null
            if (style != null) ValueFormatter.checkStyle(style) // validate the style while parsing
            return Segment.Placeholder(name, style)
        }

        /** Finds the `}` matching the `{` at [start], honouring nested braces from `choice:` styles. */
        private fun closingBrace(source: String, start: Int): Int {
            var depth = 0
            for (i in start until source.length) {
                when (source[i]) {
                    '{' -> depth++
                    '}' -> if (--depth == 0) return i
                }
            }
            return -1
        }
    }
}
