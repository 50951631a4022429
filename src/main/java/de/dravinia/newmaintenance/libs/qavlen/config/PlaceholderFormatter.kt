package de.dravinia.newmaintenance.libs.qavlen.config

import de.dravinia.newmaintenance.libs.qavlen.language.MessageTemplate

/**
 * Renders one placeholder segment to the text spliced into a message.
 */
fun interface PlaceholderFormatter {
    /**
     * The returned string replaces this placeholder in the rendered message.
     */
    fun format(placeholder: MessageTemplate.Segment.Placeholder): String
}
