package de.dravinia.newmaintenance.libs.qavlen.serialization

import java.io.InputStream
import java.util.function.Function
import tools.jackson.core.JacksonException
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.DatabindException
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.JacksonModule
import tools.jackson.databind.JavaType
import tools.jackson.databind.MapperFeature
import tools.jackson.databind.PropertyNamingStrategy
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.SerializationFeature
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinModule

/**
 * Thin, opinionated wrapper around Jackson 3 [JsonMapper].
 *
 * Defaults:
 *  - Kotlin module registered.
 *  - Unknown properties are NOT failed on by default.
 *    Flip to explicit if you want strictness.
 *  - Property names keep their declared Kotlin name; opt into a naming strategy (e.g. SNAKE_CASE)
 *    via [builder] when the wire format needs it.
 *
 * Get an instance via [builder] or, for the common case, [JsonCodec.default].
 */
class JsonCodec private constructor(
    internal val mapper: JsonMapper,
) {
    /** Serialize [value] to a JSON string. */
    fun encode(value: Any?): String = wrap { mapper.writeValueAsString(value) }

    /** Serialize [value] to UTF-8 JSON bytes. */
    fun encodeToBytes(value: Any?): ByteArray = wrap { mapper.writeValueAsBytes(value) }

    /** Deserialize [json] into the Java [type]. */
    fun <T : Any> decode(json: String, type: Class<T>): T =
        wrap { mapper.readValue(json, type) }

    /** Deserialize UTF-8 JSON [json] into [type]. */
    fun <T : Any> decode(json: ByteArray, type: Class<T>): T =
        wrap { mapper.readValue(json, type) }

    /** Deserialize a streaming JSON source into [type]. */
    fun <T : Any> decode(json: InputStream, type: Class<T>): T =
        wrap { mapper.readValue(json, type) }

    /** Type-token deserialization for generic types (lists/maps of Kotlin classes). */
    fun <T : Any> decode(json: String, type: TypeReference<T>): T =
        wrap { mapper.readValue(json, type) }

    /** JSON array -> list of [elementType] values. */
    fun <T : Any> decodeList(json: String, elementType: Class<T>): List<T> =
        wrap { mapper.readValue(json, listType(elementType)) }

    /** JSON object -> map of [valueType] values, with string keys. */
    fun <V : Any> decodeMap(json: String, valueType: Class<V>): Map<String, V> =
        wrap {
            // A LinkedHashMap keeps the JSON object's key order in the returned map.
            mapper.readValue(
                json,
                mapper.typeFactory.constructMapType(
                    java.util.LinkedHashMap::class.java,
                    String::class.java,
                    valueType,
                ),
            )
        }

    /** Re-encode an already-parsed value into a different Kotlin type. */
    fun <T : Any> convert(value: Any?, type: Class<T>): T =
        wrap { mapper.convertValue(value, type) }

    /**
     * A new [Builder] pre-loaded with this codec's configuration — the idiomatic way to derive a
     * variant (e.g. strict parsing on top of [default]).
     */
    fun toBuilder(): Builder = Builder(mapper.rebuild())

    /** The name [name] is written as on the wire, honouring the configured naming strategy. */
    internal fun propertyName(name: String): String =
        mapper.serializationConfig().propertyNamingStrategy?.nameForField(
            mapper.serializationConfig(),
            null,
            name,
        ) ?: name

    /**
     * A Class<T> cannot carry generic arguments, so the element type is supplied to the type
     * factory explicitly.
     */
    private fun listType(elementType: Class<*>): JavaType =
        mapper.typeFactory.constructCollectionType(List::class.java, elementType)

    /**
     * Rethrow Jackson failures as [SerializationException] so SDK callers depend only on this
     * package's exception type and still get the offending field path out.
     */
    private inline fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (e: DatabindException) {
        // Joins the reference chain into a dotted path. Named entries become ".name" and array
        // elements become "[i]", so a chain of items, 2, id reads "items[2].id". The leading dot
        // is stripped, and an empty chain (a root-level failure) becomes null.
        val path = e.path.joinToString(separator = "") { ref ->
            ref.propertyName?.let { ".$it" } ?: "[${ref.index}]"
        }.removePrefix(".").ifEmpty { null }
        // Uses originalMessage, which leaves out Jackson's appended location text. The path suffix
        // is only added when a path exists, e.g. "... (at items[2].id)".
        throw SerializationException(
            "${e.originalMessage}${if (path != null) " (at $path)" else ""}",
            fieldPath = path,
            cause = e,
        )
    } catch (e: JacksonException) {
        // This catch must stay after the DatabindException catch. That type is a JacksonException,
        // so swapping the order would lose the field path.
        throw SerializationException(e.originalMessage, cause = e)
    }

    /** Builder for the rarely-needed config knobs. */
    class Builder internal constructor(private val builder: JsonMapper.Builder) {
        /**
         * One module collects all stringType registrations for this builder. It is unnamed, so each
         * gets its own registration id and a toBuilder() variant keeps the codec's string types.
         */
        private val module = SimpleModule()

        /** Pretty-print serialized output. Defaults to compact. */
        fun prettyPrint(enabled: Boolean): Builder = apply {
            builder.configure(SerializationFeature.INDENT_OUTPUT, enabled)
        }

        /** Fail deserialization when the JSON contains properties the type doesn't declare. */
        fun failOnUnknownProperties(enabled: Boolean): Builder = apply {
            // This overrides the lax default set in builder().
            builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, enabled)
        }

        /**
         * Register a string-backed type the payload compares as text — anything whose wire form
         * is a string but whose in-memory form wants richer operations.
         * [fromText] is expected to throw [IllegalArgumentException] on malformed input; that
         * becomes a deserialization error against [type] rather than leaking as the raw parse failure.
         */
        fun <T : Any> stringType(
            type: Class<T>,
            toText: Function<T, String>,
            fromText: Function<String, T>,
        ): Builder = apply {
            module.addSerializer(
                type,
                object : ValueSerializer<T>() {
                    override fun serialize(value: T, generator: JsonGenerator, context: SerializationContext) {
                        // Whatever toText returns is always written as a JSON string token.
                        generator.writeString(toText.apply(value))
                    }
                },
            )
            module.addDeserializer(
                type,
                object : ValueDeserializer<T>() {
                    override fun deserialize(parser: JsonParser, context: DeserializationContext): T {
                        // valueAsString yields null for objects and arrays. Those are handed to
                        // Jackson's unexpected-token handling instead of reaching fromText.
                        val raw: String = parser.valueAsString
                            ?: return type.cast(context.handleUnexpectedToken(type, parser))
                        return try {
                            fromText.apply(raw)
                        } catch (e: IllegalArgumentException) {
                            // handleWeirdStringValue normally throws a databind error, so wrap
                            // reports it with the field path. Only IllegalArgumentException is
                            // converted; other exceptions from fromText propagate unchanged.
                            type.cast(context.handleWeirdStringValue(type, raw, e.message ?: "invalid value"))
                        }
                    }
                },
            )
        }

        /**
         * How Kotlin property names map to JSON keys (e.g. [tools.jackson.databind.PropertyNamingStrategies.SNAKE_CASE]).
         * Defaults to the declared name as-is.
         */
        fun propertyNaming(strategy: PropertyNamingStrategy): Builder = apply {
            builder.propertyNamingStrategy(strategy)
        }

        /**
         * Match enum constants case-insensitively on the way in (so `"active"` and `"ACTIVE"` both
         * bind). Writing is unaffected — constants still serialize by their declared names.
         */
        fun caseInsensitiveEnums(enabled: Boolean): Builder = apply {
            builder.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, enabled)
        }

        /** Escape hatch — register an arbitrary Jackson module. */
        fun module(module: JacksonModule): Builder = apply {
            builder.addModule(module)
        }

        /**
         * The shared string-type module is attached only here. It therefore includes every
         * stringType call made before build, regardless of order relative to module().
         */
        fun build(): JsonCodec = JsonCodec(builder.addModule(module).build())
    }

    /**
     * The default `lazy` mode is synchronized, so the default codec is built at most once across
     * threads.
     */
    companion object {
        /** Default codec used when the caller doesn't need any custom config. Lazily built, thread-safe. */
        @JvmStatic
        val default: JsonCodec by lazy { builder().build() }

        /**
         * FAIL_ON_NULL_FOR_PRIMITIVES makes a JSON null bound to a primitive (Int, Boolean, ...)
         * fail instead of becoming 0 or false.
         */
        @JvmStatic
        fun builder(): Builder = Builder(
            JsonMapper.builder()
                .addModule(KotlinModule.Builder().build())
                // Dates are written as ISO-8601 strings, not epoch numbers.
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                // Durations are written as ISO-8601 strings too.
                .disable(DateTimeFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
                // Lax by default; callers who want strictness can opt in.
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES),
        )
    }
}

/** Kotlin reifying shorthand: `codec.decode<Point>(json)`. */
inline fun <reified T : Any> JsonCodec.decode(json: String): T = decode(json, object : TypeReference<T>() {})
