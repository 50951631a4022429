package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigSection
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigValidationException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigViolation
import de.dravinia.newmaintenance.libs.qavlen.core.Durations
import tools.jackson.core.JacksonException
import tools.jackson.databind.PropertyNamingStrategies
import java.time.Duration

/** Binds config sections to models and writes models back to sections. */
public object ConfigBinding {
    /**
     * Built on first use. Kebab-case naming maps a field maxPlayers to the key max-players, enums
     * match in any case, and durations are stored as strings via Durations.
     */
    @JvmStatic
    public val codec: JsonCodec by lazy {
        JsonCodec.builder()
            .propertyNaming(PropertyNamingStrategies.KEBAB_CASE)
            .caseInsensitiveEnums(true)
            .stringType(Duration::class.java, Durations::format, Durations::parse)
            .build()
    }

    /** Converts a section into a model and validates its declared constraints. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @JvmOverloads
    public fun <T : Any> bind(section: ConfigSection, type: Class<T>, codec: JsonCodec = this.codec): T {
        try {
            val value = codec.convert(section.toMap(), type)
            validate(value, section.path, codec)
            return value
        } catch (exception: SerializationException) {
            val fieldPath = exception.path.orEmpty()
            // Empty parts are dropped: section "server" with field "port" gives "server.port", a
            // root section gives "port", and with both empty no location is named.
            val fullPath = listOf(section.path, fieldPath).filter(String::isNotEmpty).joinToString(".")
            val message =
                (exception.cause as? JacksonException)?.originalMessage ?: exception.message
            throw ConfigException(
                "Invalid configuration${if (fullPath.isEmpty()) "" else " at '$fullPath'"}: $message",
                exception,
            )
        }
    }

    /** Binds a nested section, or an empty section when the nested one is absent. */
    @JvmStatic
    @JvmOverloads
    public fun <T : Any> bind(section: ConfigSection, path: String, type: Class<T>, codec: JsonCodec = this.codec): T =
        bind(section.getSection(path) ?: EmptySection(join(section.path, path)), type, codec)

    /** Validates declared constraints when the type has a config model. */
    private fun validate(value: Any?, path: String, codec: JsonCodec) {
        if (value == null) return
        // Types without a config model are returned without constraint checks.
        val model = ConfigModel.of(value::class.java, codec) ?: return
        val violations = mutableListOf<ConfigViolation>()
        // Checked in map form, so violations use the section's kebab-case keys.
        model.validate(toMap(value, codec), path, violations)
        if (violations.isNotEmpty()) throw ConfigValidationException(violations)
    }

    /** Converts a model to a string-keyed map suitable for section writes. */
    @JvmStatic
    @JvmOverloads
    public fun toMap(value: Any, codec: JsonCodec = this.codec): Map<String, Any?> =
        codec.convert(value, Map::class.java).entries.associate { it.key.toString() to it.value }

    /** Writes a model as a nested section. */
    @JvmStatic
    @JvmOverloads
    public fun write(section: ConfigSection, path: String, value: Any, codec: JsonCodec = this.codec) {
        section.set(path, toMap(value, codec))
    }

    /**
     * A root prefix is empty, so no leading dot is added.
     */
    private fun join(prefix: String, path: String): String = if (prefix.isEmpty()) path else "$prefix.$path"

    /** An empty, read-only section standing in for an absent one. */
    private class EmptySection(override val path: String) : ConfigSection {
        override fun contains(path: String): Boolean = false
        override fun get(path: String): Any? = null
        /**
         * This section only stands in for reads.
         */
        override fun set(path: String, value: Any?): Unit = throw UnsupportedOperationException()
        override fun remove(path: String): Boolean = false
        override fun keys(deep: Boolean): Set<String> = emptySet()
        override fun toMap(): Map<String, Any?> = emptyMap()
        override fun getSection(path: String): ConfigSection? = null
    }
}

/** Reified convenience for the binding API. */
public inline fun <reified T : Any> ConfigSection.bind(): T =
    ConfigBinding.bind(this, T::class.java)
/**
 * Binds the nested section at path, or an empty one when it is absent.
 */
public inline fun <reified T : Any> ConfigSection.bind(path: String): T =
    ConfigBinding.bind(this, path, T::class.java)
