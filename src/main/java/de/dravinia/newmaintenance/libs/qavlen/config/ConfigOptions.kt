/*
 * Collects defaults, validators, schemas, migrations and version settings in a mutable Builder,
 * then checks and freezes them into ConfigOptions through build(). When a version is set, build()
 * requires exactly one migration from each version 1 through current-1 and none outside that
 * range. Schemas are turned into validators and appended after plain validators. toBuilder()
 * copies the options back so they can be adjusted and built again.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

/** Immutable configuration options. */
class ConfigOptions private constructor(
    val defaults: Map<String, Any?>,
    val validators: List<ConfigValidator>,
    val migrations: List<ConfigMigration>,
    val version: Int?,
    val versionKey: String,
    val backups: Boolean,
    val writeDefaults: Boolean
) {
    /**
     * Schemas are not restored, since build() already folded them into validators; rebuilding
     * therefore does not add them twice.
     */
    fun toBuilder(): Builder {
        return Builder().also { builder ->
            builder.defaults.putAll(defaults)
            builder.validators.addAll(validators)
            builder.migrations.addAll(migrations)
            builder.version = version
            builder.versionKey = versionKey
            builder.backups = backups
            builder.writeDefaults = writeDefaults
        }
    }

    class Builder {
        /**
         * A linked map keeps defaults in insertion order.
         */
        internal val defaults = linkedMapOf<String, Any?>()
        internal val validators = mutableListOf<ConfigValidator>()
        internal val schemas = mutableListOf<ConfigSchema>()
        internal val migrations = mutableListOf<ConfigMigration>()
        internal var version: Int? = null
        internal var versionKey = "config-version"
        internal var backups = true
        internal var writeDefaults = true

        /**
         * Repeated calls merge into the same map through mergeDefaults.
         */
        fun defaults(values: Map<String, Any?>): Builder {
            mergeDefaults(defaults, values)
            return this
        }

        fun defaults(section: ConfigSection): Builder =
            defaults(section.toMap())

        fun validator(validator: ConfigValidator): Builder = apply { validators += validator }

        fun schema(schema: ConfigSchema): Builder = apply { schemas += schema }

        @JvmOverloads
        fun version(current: Int, key: String = "config-version"): Builder = apply {
            // With version 1 no migrations are needed, because the range 1 until 1 is empty.
            require(current >= 1) { "Configuration versions start at 1" }
            segments(key)
            version = current
            versionKey = key
        }

        fun migration(migration: ConfigMigration): Builder = apply { migrations += migration }

        fun migration(fromVersion: Int, migrator: ConfigMigration.Migrator): Builder =
            migration(ConfigMigration.of(fromVersion, migrator))

        fun backups(enabled: Boolean): Builder = apply { backups = enabled }

        fun writeDefaults(enabled: Boolean): Builder = apply { writeDefaults = enabled }

        fun build(): ConfigOptions {
            val current = version
            if (current == null) {
                // Unversioned options may not carry migrations.
                require(migrations.isEmpty()) { "Migrations require version(...)" }
            } else {
                val byFrom = migrations.groupBy { it.fromVersion }
                byFrom.forEach { (from, list) ->
                    require(list.size == 1) { "More than one migration from version $from" }
                }
                // For version 3 this needs migrations from 1 and 2; a missing 2 fails with
                // "Missing migration from version 2 to 3".
                for (from in 1 until current) {
                    require(byFrom.containsKey(from)) { "Missing migration from version $from to ${from + 1}" }
                }
                // Rejects extra steps such as a migration from 3 or 0 when the version is 3.
                require(byFrom.keys.all { from -> from in 1 until current }) {
                    "Migrations must start between 1 and ${current - 1}"
                }
            }
            // With a version set, each schema goes through allowing(versionKey) so the version
            // entry is permitted.
            val schemaValidators = schemas.map { schema ->
                if (version == null) schema else schema.allowing(versionKey)
            }
            return ConfigOptions(
                defaults = deepCopy(defaults),
                validators = validators + schemaValidators,
                migrations = migrations.sortedBy { it.fromVersion },
                version = version,
                versionKey = versionKey,
                backups = backups,
                writeDefaults = writeDefaults
            )
        }
    }

    companion object {
        /**
         * No version, so no migrations; backups and writeDefaults are on and the key is
         * "config-version".
         */
        @JvmField
        val DEFAULT: ConfigOptions = builder().build()

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/**
 * Lets Kotlin callers build options with a configuring lambda.
 */
inline fun ConfigOptions(configure: ConfigOptions.Builder.() -> Unit): ConfigOptions =
    ConfigOptions.builder().apply(configure).build()
