/*
 * Turns a message template and a placeholder map into an Adventure Component through MiniMessage.
 * Each template placeholder becomes a numbered synthetic tag in the markup, and a matching
 * resolver inserts either a component or the formatter's text. Map entries also become resolvers
 * for raw tags written in the text. The prefix is then registered. The text and line overloads
 * parse their input and go through the template overload.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import de.dravinia.newmaintenance.libs.qavlen.language.MessageTemplate
import de.dravinia.newmaintenance.libs.qavlen.language.ValueFormatter
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import java.util.Locale

object MessageComponents {

    private const val PREFIX = "prefix"

    private val tagName = Regex("[a-z0-9_-]+")

    /**
     * Rendert eine MiniMessage-Nachricht mit Qavlen-Platzhaltern.
     * Nicht behandelte Platzhalter folgen der Message-Placeholder-Formatter-Pipeline
     * und werden als unparsed Text eingefuegt.
     */
    @JvmStatic
    @JvmOverloads
    fun render(
        text: String,
        placeholders: Map<String, Any?> = emptyMap(),
        prefix: ComponentLike? = null,
    ): Component = render(MessageTemplate.parse(text), placeholders, prefix)

    @JvmStatic
    @JvmOverloads
    fun render(
        template: MessageTemplate,
        placeholders: Map<String, Any?>,
        prefix: ComponentLike?,
        miniMessage: MiniMessage = MiniMessage.miniMessage(),
        formatter: PlaceholderFormatter = { ValueFormatter.formatPlaceholder(it, placeholders, Locale.ROOT) },
    ): Component {
        val markup = StringBuilder()
        val resolvers = mutableListOf<TagResolver>()
        // A "prefix" entry in the map wins over the prefix argument, which is then ignored.
        val configuredPrefix = prefix.takeUnless { PREFIX in placeholders }

        template.segments.forEach { segment ->
            when (segment) {
                is MessageTemplate.Segment.Text -> markup.append(segment.text)
                is MessageTemplate.Segment.Placeholder -> {
                    // Tags are numbered by the current resolver count, so placeholders get
                    // qavlen_arg_0, qavlen_arg_1 and so on in order and never collide.
                    val tag = "qavlen_arg_${resolvers.size}"
                    markup.append('<').append(tag).append('>')
                    val value = placeholders[segment.name]
                    resolvers += when {
                        segment.name == PREFIX && configuredPrefix != null -> Placeholder.component(tag, configuredPrefix)
                        // Component values are inserted unchanged. Any other value, including a
                        // missing name, goes through the formatter and is inserted unparsed, so
                        // markup inside it stays literal text.
                        value is ComponentLike && segment.name in placeholders -> Placeholder.component(tag, value)
                        else -> Placeholder.unparsed(tag, formatter.format(segment))
                    }
                }
            }
        }

        // Raw `<name>` tags in the template resolve from the same
        // placeholder map as explicit arguments.
        placeholders.forEach { (name, value) ->
            tagPlaceholder(name, value, miniMessage, formatter)?.let { resolvers += it }
        }
        // This only runs when the map has no "prefix" entry, so it never duplicates a prefix
        // resolver from the map loop.
        configuredPrefix?.let { resolvers.add(Placeholder.component(PREFIX, it)) }

        // All resolvers are combined into one, so synthetic tags, raw map tags and the prefix
        // resolve in a single pass.
        return miniMessage.deserialize(markup.toString(), TagResolver.resolver(resolvers))
    }

    private fun tagPlaceholder(
        name: String,
        value: Any?,
        miniMessage: MiniMessage,
        formatter: PlaceholderFormatter,
    ): TagResolver? {
        // A name outside lowercase letters, digits, "_" and "-" gets no resolver. So does the name
        // of a built-in tag, so for example a "bold" entry cannot replace <bold>.
        if (!tagName.matches(name) || miniMessage.tags().has(name)) {
            return null
        }
        return TagResolver.resolver(name) { arguments, _ ->
            if (value is ComponentLike) return@resolver Tag.selfClosingInserting(value)
            // Tag arguments are joined with colons into the format. For example, <amount:2:x>
            // gives "2:x", and a bare <amount> gives a null format.
            val format = generateSequence { if (arguments.hasNext()) arguments.pop().value() else null }
                .joinToString(":")
                .takeIf(String::isNotEmpty)
            Tag.selfClosingInserting(
                Component.text(formatter.format(MessageTemplate.Segment.Placeholder(name, format)))
            )
        }
    }

    /**
     * Rendert mehrzeilige Eintraege zeilenweise, sodass jede Zeile einzeln
     * verarbeitet wird.
     */
    @JvmStatic
    @JvmOverloads
    fun renderLines(
        text: String,
        placeholders: Map<String, Any?> = emptyMap(),
        prefix: ComponentLike? = null,
    ): List<Component> = text.split('\n').map { render(it, placeholders, prefix) }
}
