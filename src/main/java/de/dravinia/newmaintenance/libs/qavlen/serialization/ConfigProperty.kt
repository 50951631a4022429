/*
 * Checks one mapped property's value against its constraint annotations, and gathers its Comment
 * lines for headers. check walks the annotation list in order and hands each known constraint to a
 * helper that returns a message or null. The first message found is returned. Each helper lets
 * through value types it does not measure, so a value of the wrong type passes instead of failing.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

/** A mapped property: its key, its constraints, and model of its value. */
internal class ConfigProperty(
    val name: String,
    val annotations: List<Annotation>,
    val nested: ConfigModel?,
    val element: ConfigModel?,
    val collection: Boolean,
) {
    /** Header comment lines for this key. */
    val comment: List<String> = annotations.filterIsInstance<Comment>().flatMap { it.value.toList() }

    /**
     * First constraint violation, or null if valid. Reads [present] so an
     * absent key fails [Required] just like one set to null.
     */
    @Suppress("ReturnCount")
    fun check(
        present: Boolean,
        value: Any?,
    ): String? {
        // The order of the annotations list decides which message is reported when several
        // constraints fail.
        annotations.forEach { annotation ->
            val problem =
                when (annotation) {
                    is Required -> ifNull(present, value)
                    is NotBlank -> ifBlank(value)
                    is Range -> ifOutside(annotation, value)
                    is Length -> ifWrongLength(annotation, value)
                    is Pattern -> ifNotMatching(annotation, value)
                    else -> null
                }

            if (problem != null) return problem
        }

        // Also reached when the list is empty or holds only unrecognized annotations.
        return null
    }

    private fun ifNull(
        present: Boolean,
        value: Any?,
    ): String? = if (!present || value == null) "is required" else null

    /**
     * Null counts as blank, while a non-null value that is not a string, such as 0, passes.
     */
    private fun ifBlank(value: Any?): String? =
        if (value == null || (value is String && value.isBlank())) "must not be blank" else null

    private fun ifOutside(
        annotation: Range,
        value: Any?,
    ): String? {
        // Non-numbers become null and pass; for Range(min = 0.0, max = 10.0) the value 12 yields
        // "expected value between 0 and 10, got 12".
        val number = (value as? Number)?.toDouble()

        // NaN lies outside every range
        return if (number != null && number !in annotation.min..annotation.max) {
            "expected value between ${annotation.min.format()} and ${annotation.max.format()}, got $value"
        } else {
            null
        }
    }

    private fun ifWrongLength(
        annotation: Length,
        value: Any?,
    ): String? {
        val length = size(value)

        // Both bounds are inclusive: Length(min = 1, max = 3) accepts "abc" but rejects "abcd"
        // with "got 4".
        return if (length != null && (length < annotation.min || length > annotation.max)) {
            "expected length between ${annotation.min} and ${annotation.max}, got $length"
        } else {
            null
        }
    }

    private fun ifNotMatching(
        annotation: Pattern,
        value: Any?,
    ): String? {
        val text = value as? String

        // matches needs the whole text to fit, so "[a-z]+" rejects "abc1"; the regex is compiled
        // on every call.
        return if (text != null && !Regex(annotation.regex).matches(text)) {
            "must match ${annotation.regex}, got '$text'"
        } else {
            null
        }
    }

    /** `size` for the types [Length] applies to — string, collection, or map. */
    private fun size(value: Any?): Int? =
        when (value) {
            is String -> value.length
            is Collection<*> -> value.size
            is Map<*, *> -> value.size
            else -> null
        }

    private fun Double.format(): String =
        when (this) {
            // Plus and minus Double.MAX_VALUE print as infinity; whole numbers lose their
            // fraction, so 5.0 prints "5" while 2.5 stays "2.5".
            Double.MAX_VALUE -> "infinity"
            -Double.MAX_VALUE -> "-infinity"
            else -> if (this % 1.0 == 0.0) toLong().toString() else toString()
        }
}
