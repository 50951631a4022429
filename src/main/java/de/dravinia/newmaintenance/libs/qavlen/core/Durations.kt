/*
 * Converts between Duration and text, and rejects negative values in both directions. Parsing
 * accepts either ISO-8601 or compact unit sequences. Formatting always produces the compact form.
 * Both directions share the units map, and format depends on its insertion order running from
 * weeks down to milliseconds.
 */
package de.dravinia.newmaintenance.libs.qavlen.core

import java.time.Duration

object Durations {
    private val units = linkedMapOf(
        "w" to Duration.ofDays(7), "d" to Duration.ofDays(1), "h" to Duration.ofHours(1),
        "m" to Duration.ofMinutes(1), "s" to Duration.ofSeconds(1), "ms" to Duration.ofMillis(1),
    )
    /**
     * "ms" comes before "m" in the alternation so that "5ms" is not read as five minutes followed
     * by a stray "s". Matching ignores case, and the unit is lowercased before the map lookup.
     */
    private val part = Regex("(\\d+)(ms|w|d|h|m|s)", RegexOption.IGNORE_CASE)

    // Accepts ISO-8601 ("PT1H30M") or compact unit form ("1h 30m"); negative values are rejected.
    @JvmStatic fun parse(text: String): Duration {
        val input = text.trim(); if (input.isEmpty()) throw IllegalArgumentException("Duration must not be empty")
        if (input.startsWith("P", true)) return Duration.parse(input).also { if (it.isNegative) throw IllegalArgumentException("Duration must not be negative") }
        // Spaces are removed, so "1h 30m" becomes "1h30m". consumed marks the index just after the
        // previous match.
        val compact = input.replace(" ", ""); var consumed = 0; var total = Duration.ZERO
        for (match in part.findAll(compact)) {
            // A gap between matches means unrecognised characters. For example, "1hx30m" finds 30m
            // at index 3 while consumed is 2.
            if (match.range.first != consumed) throw IllegalArgumentException("Invalid duration '$text'")
            // Digits too long for a Long produce null and throw. Duration arithmetic can still
            // overflow here and throw ArithmeticException.
            total = total.plus(units.getValue(match.groupValues[2].lowercase()).multipliedBy(match.groupValues[1].toLongOrNull() ?: throw IllegalArgumentException("Duration '$text' is too large")))
            consumed = match.range.last + 1
        }
        // This rejects trailing text such as "1h30" and input with no match at all, such as "abc".
        if (consumed != compact.length || consumed <= 0) throw IllegalArgumentException("Invalid duration '$text'")
        return total
    }

    @JvmStatic fun format(duration: Duration): String {
        if (duration.isNegative) throw IllegalArgumentException("Duration must not be negative")
        if (duration.isZero) return "0s"
        var remaining = duration; val builder = StringBuilder()
        for ((suffix, unit) in units) {
            // dividedBy truncates, so 90 minutes gives 1 at "h" with 30 minutes left, then 30 at
            // "m", producing "1h30m". Any remainder smaller than a millisecond is dropped.
            val amount = remaining.dividedBy(unit)
            if (amount > 0) { builder.append(amount).append(suffix); remaining = remaining.minus(unit.multipliedBy(amount)) }
        }
        return builder.toString()
    }
}
