package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * A migration step from version [fromVersion] to the next.
 */
interface ConfigMigration {

    /** The version this step migrates from. */
    val fromVersion: Int

    /**
     * Applies the migration.
     *
     * @param config The current file contents.
     */
    fun migrate(config: ConfigSection)

    /**
     * Functional interface for migration lambdas, available as `Migrator` from Java.
     */
    fun interface Migrator {

        /**
         * Applies the migration.
         *
         * @param config The current file contents.
         */
        fun migrate(config: ConfigSection)
    }

    companion object {

        /**
         * Creates a migration step from a lambda, available as `ConfigMigration.of` from Java.
         *
         * @param fromVersion The version this step migrates from.
         * @param migration The migration body.
         * @return The migration step.
         */
        @JvmStatic
        fun of(fromVersion: Int, migration: Migrator): ConfigMigration =
            object : ConfigMigration {
                // Here fromVersion resolves to the function parameter, because locals outrank
                // members, so the getter returns it without recursing.
                override val fromVersion get() = fromVersion
                // Each call goes to the lambda, and nothing is cached between runs.
                override fun migrate(config: ConfigSection) = migration.migrate(config)
            }
    }
}
