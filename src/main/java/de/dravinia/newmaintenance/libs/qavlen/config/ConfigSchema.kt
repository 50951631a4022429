/*
 * Checks a configuration section against per-path declarations of type, presence, numeric bounds
 * and allowed values, and reports each failure as a path plus message. The builder collects the
 * declarations in order and can only add bounds or choices to a path after that path is declared.
 * Building copies the declarations into an immutable schema. Validation checks each declared path
 * on its own. In strict mode it also reports every key that no declaration covers.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

import kotlin.math.abs

/**
 * Validates a [ConfigSection] against a declared [ConfigType] per path.
 *
 * Lists and nested sections are validated by their declared shape only; their
 * children are not auto-validated.
 */
class ConfigSchema private constructor(
    private val fields: Map<String, Field>,
    private val strict: Boolean,
    private val known: Set<String>
) : ConfigValidator {

    /**
     * Violations follow declaration order, and any unknown-key violations come after them.
     */
    override fun validate(config: ConfigSection): List<ConfigViolation> {
        val violations = fields.mapNotNull { (path, field) ->
            check(config, path, field)?.let { ConfigViolation(path, it) }
        }
        if (!strict) return violations

        val unknown = config.keys(true)
            .filterNot { isDeclared(it) }
            .map { ConfigViolation(it, "is not a known setting") }
        return violations + unknown
    }

    /**
     * Fluent builder.
     *
     * ```kotlin
     * val schema = ConfigSchema.builder()
     *     .required("port", ConfigType.INTEGER).range("port", 1L, 65535L)
     *     .required("motd", ConfigType.SECTION)
     *     .optional("motd.lines", ConfigType.LIST)
     *     .rejectUnknownKeys()
     *     .build()
     * ```
     */
    class Builder {
        private val fields = linkedMapOf<String, Field>()
        private var strict: Boolean = false

        fun required(path: String, type: ConfigType): Builder = field(path, type, required = true)

        fun optional(path: String, type: ConfigType): Builder = field(path, type, required = false)

        /**
         * Field is immutable, so the bounds replace the whole declaration and keep its type,
         * required flag and choices.
         */
        fun range(path: String, min: Double, max: Double): Builder = update(path) {
            require(it.type == ConfigType.INTEGER || it.type == ConfigType.DECIMAL) {
                "'$path' is not numeric"
            }
            require(min <= max) { "min must not exceed max" }
            Field(it.type, it.required, min..max, it.choices)
        }

        /**
         * Bounds are stored as doubles, so 1L..65535L becomes 1.0..65535.0.
         */
        fun range(path: String, min: Long, max: Long): Builder = range(path, min.toDouble(), max.toDouble())

        fun oneOf(path: String, vararg choices: String): Builder = update(path) {
            require(choices.isNotEmpty()) { "At least one choice is required" }
            // Duplicate choices collapse into a set, and values are later compared by their
            // toString().
            Field(it.type, it.required, it.range, choices.toSet())
        }

        /** Reports keys that are not declared anywhere in the schema. */
        fun rejectUnknownKeys(): Builder = apply { strict = true }

        /**
         * toMap copies the declarations, so later builder calls do not change an already built
         * schema.
         */
        fun build(): ConfigSchema = ConfigSchema(fields.toMap(), strict, emptySet())

        private fun field(path: String, type: ConfigType, required: Boolean): Builder {
            segments(path)
            // A path may be declared only once, whether as required or optional.
            require(path !in fields) { "'$path' is declared twice" }
            fields[path] = Field(type, required, null, null)
            return this
        }

        private fun update(path: String, change: (Field) -> Field): Builder {
            val existing = requireNotNull(fields[path]) { "Declare '$path' with required(...) or optional(...) first" }
            fields[path] = change(existing)
            return this
        }
    }

    private class Field(
        val type: ConfigType,
        val required: Boolean,
        val range: ClosedFloatingPointRange<Double>?,
        val choices: Set<String>?
    )

    private fun check(config: ConfigSection, path: String, field: Field): String? {
        /**
         * An absent path and a present null value give different messages, but both pass when the
         * field is optional.
         */
        if (!config.contains(path)) {
            return if (field.required) "is required" else null
        }
        val value = config[path]
            ?: return if (field.required) "must not be empty" else null

        if (!field.type.matches(value)) return "must be ${field.type.description}"

        field.range?.let {
            // The cast relies on the type check above and on range being allowed only for INTEGER
            // and DECIMAL fields.
            val number = (value as Number).toDouble()
            if (number !in it) return "must be between ${format(it.start)} and ${format(it.endInclusive)}"
        }

        field.choices?.let {
            if (value.toString() !in it) return "must be one of ${it.joinToString(", ")}"
        }

        return null
    }

    /**
     * Returns a new schema whose extra path counts as declared for the unknown-key check, and
     * leaves this schema unchanged.
     */
    internal fun allowing(path: String): ConfigSchema = ConfigSchema(fields, strict, known + path)

    /**
     * With "motd.lines" declared as LIST, "motd" passes as its parent and "motd.lines.0" passes as
     * its child. "motdx" fails because every prefix test includes the dot.
     */
    private fun isDeclared(path: String): Boolean {
        if (path in known) return true
        return fields.any { (declared, field) ->
            path == declared ||
                declared.startsWith("$path.") ||
                (field.type == ConfigType.SECTION || field.type == ConfigType.LIST) && path.startsWith("$declared.")
        }
    }

    private fun format(value: Double): String =
        if (value % 1.0 == 0.0 && abs(value) < 1e15) value.toLong().toString() else value.toString()

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
