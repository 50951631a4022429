package de.dravinia.newmaintenance.libs.qavlen.language

import de.dravinia.newmaintenance.libs.qavlen.core.Durations
import java.text.ChoiceFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAccessor
import java.util.Date
import java.util.Locale

/** Renders values to text, honouring placeholder styles of the form `kind` or `kind:option`. */
object ValueFormatter {

    /**
     * Formats [value] according to [style] (`number`, `percent`, `currency`, `integer`,
     * `date`, `time`, `datetime` or `duration`, optionally followed by `:option`),
     * in [locale], with date values taken against [zone].
     * A `null` style renders the value plainly.
     */
    @JvmStatic
    @JvmOverloads
    fun format(value: Any?, style: String?, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
        // A null value yields the literal text "null" whatever the style, so a null under a number
        // style does not throw.
        if (value == null) return "null"
        val name = style?.substringBefore(':')
        // The option is everything after the first colon, so "number:#,##0.00" gives "#,##0.00". A
        // bare "date:" gives an empty option, which formatStyle rejects.
        val option = if (style != null && ':' in style) style.substringAfter(':') else null

        // Options are honoured only for number, date, time and datetime. For example, "percent"
        // with 0.25 in Locale.US gives "25%".
        return when (name) {
            "number", "percent", "currency", "integer" ->
                numberFormat(name, option, locale).format(number(value, style))
            "date", "time", "datetime" -> dateFormat(name, option, value, locale).format(temporal(value, zone, style))
            "duration" -> (value as? java.time.Duration)?.let(Durations::format)
                ?: throw IllegalArgumentException("'$style' requires a Duration")
            // name is null only when style itself is null.
            null -> formatPlain(value, locale, zone)
            else -> throw IllegalArgumentException("Unknown placeholder style '$style'")
        }
    }

    /**
     * Looks up, styles and formats a placeholder from [placeholders]. A `choice:` style renders
     * the matched branch as a message template, recursively formatting its placeholders.
     */
    @JvmStatic
    @JvmOverloads
    fun formatPlaceholder(
        segment: MessageTemplate.Segment.Placeholder,
        placeholders: Map<String, Any?>,
        locale: Locale,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // A missing key leaves "{name}" in the output. A key mapped to null instead reaches format
        // and renders "null".
        if (!placeholders.containsKey(segment.name)) return "{${segment.name}}"
        val value = placeholders[segment.name]
        val style = segment.style

        if (style != null && style.startsWith("choice:")) {
            val number = value as? Number
                ?: throw IllegalArgumentException("'${segment.name}' must be a number for choice formatting")
            // ChoiceFormat picks the branch with the highest limit not above the number. For
            // example, with "0#no files|1#one file|1<{n} files" and 2, the result is "{n} files",
            // whose {n} is then formatted from the same map.
            val branch = ChoiceFormat(style.removePrefix("choice:")).format(number.toDouble())
            return MessageTemplate.parse(branch).segments.joinToString("") { part ->
                when (part) {
                    is MessageTemplate.Segment.Text -> part.text
                    is MessageTemplate.Segment.Placeholder -> formatPlaceholder(part, placeholders, locale, zone)
                }
            }
        }

        return format(value, style, locale, zone)
    }

    /** Validates that [style] names a known placeholder style and that its option parses. */
    internal fun checkStyle(style: String) {
        val name = style.substringBefore(':')
        val option = if (':' in style) style.substringAfter(':') else null
        // For number, the DecimalFormat constructor only checks the pattern, throwing on a
        // malformed one, and the instance is discarded.
        when (name) {
            "number" -> if (option != null) DecimalFormat(option)
            "percent", "currency", "integer" -> require(option == null) { "Style '$name' takes no option" }
            "date", "time", "datetime" -> if (option != null) formatStyle(option)
            "choice" -> {
                requireNotNull(option) { "Style 'choice' requires a pattern" }
                val choiceFormat = ChoiceFormat(option)
                // Parsing every branch here surfaces template syntax errors during validation
                // rather than on first use.
                choiceFormat.formats.forEach { MessageTemplate.parse(it.toString()) }
            }
            "duration" -> require(option == null) { "Style 'duration' takes no option" }
            else -> throw IllegalArgumentException("Unknown placeholder style '$style'")
        }
    }

    /**
     * Whole-number boxes use the integer instance, so no fraction digits appear. Date is converted
     * to Instant and rendered through the Instant branch. Unlisted types fall back to toString.
     */
    private fun formatPlain(value: Any, locale: Locale, zone: ZoneId): String = when (value) {
        is Byte, is Short, is Int, is Long -> NumberFormat.getIntegerInstance(locale).format(value)
        is Number -> NumberFormat.getInstance(locale).format(value)
        is java.time.Duration -> Durations.format(value)
        is Instant -> DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale).format(value.atZone(zone))
        is Date -> formatPlain(value.toInstant(), locale, zone)
        is LocalDate -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale).format(value)
        is LocalTime -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale).format(value)
        is ZonedDateTime, is OffsetDateTime, is LocalDateTime -> DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).format(value as TemporalAccessor)
        else -> value.toString()
    }

    /**
     * The locale's DecimalFormatSymbols keep separators local even with a custom pattern. For
     * example, "#,##0.00" with 1234.5 in Locale.GERMANY gives "1.234,50".
     */
    private fun numberFormat(kind: String, option: String?, locale: Locale): NumberFormat = when (kind) {
        "percent" -> NumberFormat.getPercentInstance(locale)
        "currency" -> NumberFormat.getCurrencyInstance(locale)
        "integer" -> NumberFormat.getIntegerInstance(locale)
        else -> if (option != null) DecimalFormat(option, DecimalFormatSymbols.getInstance(locale))
        else NumberFormat.getInstance(locale)
    }

    private fun dateFormat(kind: String, option: String?, value: Any, locale: Locale): DateTimeFormatter {
        // Without an option, time defaults to SHORT and date or datetime to MEDIUM.
        val style = if (option != null) formatStyle(option)
        else if (kind == "time") FormatStyle.SHORT else FormatStyle.MEDIUM
        // FormatStyle is declared FULL, LONG, MEDIUM, SHORT, so "< MEDIUM" means FULL or LONG. For
        // example, "datetime:long" on a LocalDateTime uses LONG for the date and MEDIUM for the
        // time.
        val formatter = when {
            kind == "date" -> DateTimeFormatter.ofLocalizedDate(style)
            kind == "time" -> DateTimeFormatter.ofLocalizedTime(style)
            // A LocalDateTime has no zone, so its time part is capped at MEDIUM
            value is LocalDateTime && style < FormatStyle.MEDIUM ->
                DateTimeFormatter.ofLocalizedDateTime(style, FormatStyle.MEDIUM)
            else -> DateTimeFormatter.ofLocalizedDateTime(style)
        }
        return formatter.withLocale(locale)
    }

    /**
     * Lowercasing with Locale.ROOT makes "LONG" match the same as "long" under any default locale.
     */
    private fun formatStyle(option: String): FormatStyle = when (option.lowercase(Locale.ROOT)) {
        "short" -> FormatStyle.SHORT
        "medium" -> FormatStyle.MEDIUM
        "long" -> FormatStyle.LONG
        "full" -> FormatStyle.FULL
        else -> throw IllegalArgumentException("Unknown date style '$option'")
    }

    private fun number(value: Any, style: String?): Number =
        value as? Number ?: throw IllegalArgumentException("'$style' requires a number, got ${value.javaClass.simpleName}")

    /**
     * Instant and Date are placed in zone so the localized formatters have date and time fields.
     * Other temporals pass through unchanged, so a ZonedDateTime keeps its own zone. A LocalDate
     * under "time" then fails inside the formatter with a DateTimeException.
     */
    private fun temporal(value: Any, zone: ZoneId, style: String?): TemporalAccessor = when (value) {
        is Instant -> value.atZone(zone)
        is Date -> value.toInstant().atZone(zone)
        is TemporalAccessor -> value
        else -> throw IllegalArgumentException("'$style' requires a date or time, got ${value.javaClass.simpleName}")
    }
}
