/*
 * Holds the settings for a typed configuration binding, collected through a fluent builder whose
 * setters change internal fields and return the same builder. build() checks that the migrations
 * match the declared version, then the private constructor copies the builder's state. Migrations
 * are sorted by source version, and the validator and source lists are copied, so later builder
 * calls do not alter a built instance. Override sources are kept in the order they were added.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigMigration

class TypedConfigOptions<T : Any> private constructor(builder: Builder<T>) {

    val format = builder.format
    val prefix = builder.prefix
    val unknownKeys = builder.unknownKeys
    val writeDefaults = builder.writeDefaults
    val backups = builder.backups
    val version = builder.version
    val versionKey = builder.versionKey
    /**
     * sortedBy returns a new ascending list, so migrations registered out of order, such as from 2
     * then from 1, still come out as 1, 2.
     */
    val migrations = builder.migrations.sortedBy { it.fromVersion }
    val validators = builder.validators.toList()
    val codec = builder.codec
    val bundled = builder.bundled
    internal val sources = builder.sources.toList()

    class Builder<T : Any> {
        internal var format: ConfigFileFormat? = null
        internal var prefix: String? = null
        internal var unknownKeys = UnknownKeys.KEEP
        internal var writeDefaults = true
        internal var backups = true
        internal var version: Int? = null
        internal var versionKey = "config-version"
        internal val migrations = mutableListOf<ConfigMigration>()
        internal val validators = mutableListOf<TypedValidator<in T>>()
        internal val sources = mutableListOf<OverrideSource>()
        internal var codec: JsonCodec = ConfigBinding.codec
        internal var bundled: ClassLoader? = null

        fun format(format: ConfigFileFormat): Builder<T> {
            this.format = format
            return this
        }

        fun prefix(path: String): Builder<T> {
            // Each dot-separated segment must be non-empty: "a.b" passes, but "a..b", ".a" and
            // "a." fail because split yields an empty segment.
            require(path.isNotBlank() && path.split('.').all { it.isNotEmpty() }) {
                "Invalid prefix '$path'"
            }
            prefix = path
            return this
        }

        fun unknownKeys(policy: UnknownKeys) = apply {
            unknownKeys = policy
        }

        fun writeDefaults(enabled: Boolean) = apply {
            writeDefaults = enabled
        }

        fun backups(enabled: Boolean) = apply {
            backups = enabled
        }

        @JvmOverloads
        fun version(current: Int, key: String = "config-version") = apply {
            // A version below 1 is rejected, so the loop in build() never sees an empty range
            // because of a negative version.
            require(current >= 1) { "Configuration versions start at 1" }
            version = current
            versionKey = key
        }

        fun migration(
            fromVersion: Int,
            migrator: ConfigMigration.Migrator
        ) = apply {
            migrations += ConfigMigration.of(fromVersion, migrator)
        }

        fun validator(validator: TypedValidator<in T>) = apply {
            validators += validator
        }

        @JvmOverloads
        fun environment(
            prefix: String,
            variables: Map<String, String> = System.getenv()
        ) = apply {
            // Trailing underscores are dropped and the prefix is upper-cased, so "app__" becomes
            // "APP". The variables are copied at call time.
            sources += OverrideSource.Environment(
                prefix.trimEnd('_').uppercase(),
                variables.toMap()
            )
        }

        @JvmOverloads
        fun systemProperties(
            prefix: String,
            properties: Map<String, String> = systemProperties()
        ) = apply {
            // Trailing dots are stripped, so "app." becomes "app".
            sources += OverrideSource.Properties(
                prefix.trimEnd('.'),
                properties.toMap()
            )
        }

        fun overrides(values: Map<String, Any?>) = apply {
            sources += OverrideSource.Values(values.toMap())
        }

        fun bundled(classLoader: ClassLoader) = apply {
            bundled = classLoader
        }

        fun bundled(resourceOwner: Class<*>) = apply {
            // classLoader is null for classes loaded by the bootstrap loader, so the system class
            // loader is used instead.
            bundled((resourceOwner.classLoader ?: ClassLoader.getSystemClassLoader()))
        }

        fun codec(codec: JsonCodec) = apply {
            this.codec = codec
        }

        fun build(): TypedConfigOptions<T> {
            // Every step from 1 up to the current version needs exactly one migration.
            version?.let { current ->
                for (from in 1 until current) {
                    // For version 3, there must be exactly one migration from 1 and one from 2;
                    // version 1 gives an empty range and needs none.
                    require(migrations.count { it.fromVersion == from } == 1) {
                        "Expected one migration from version $from"
                    }
                }
            } ?: require(migrations.isEmpty()) {
                "Migrations require version(...)"
            }
            return TypedConfigOptions(this)
        }

        // Copies every string-named property at call time, since the default argument is evaluated
        // on each call.
        private fun systemProperties(): Map<String, String> =
            System.getProperties().stringPropertyNames()
                .associateWith { System.getProperty(it) }
    }

    companion object {
        @JvmStatic
        fun <T : Any> builder(): Builder<T> = Builder()

        @JvmStatic
        fun <T : Any> defaults(): TypedConfigOptions<T> =
            builder<T>().build()
    }
}
