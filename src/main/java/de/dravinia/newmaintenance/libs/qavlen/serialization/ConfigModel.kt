package de.dravinia.newmaintenance.libs.qavlen.serialization

import com.fasterxml.jackson.annotation.JsonProperty
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigViolation
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.time.Duration
import java.time.temporal.TemporalAccessor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType

/**
 * A recursive reflective model of a structured class: its properties, named through the active
 * [JsonCodec], each carrying its annotations and — for structured members — a nested model, for
 * collections a model of the element type instead.
 *
 * Enums are scalars here; collections yield no scalar paths of their own.
 * The fields of a plain class include those of its superclasses, superclass first.
 */
internal class ConfigModel private constructor(val type: Class<*>, val header: List<String>)
{
    /**
     * Assigned only after the model is cached, so a self-referencing member may hold this model
     * while it is still unfilled.
     */
    lateinit var properties: List<ConfigProperty>
        private set

    /** The property directly named [name], on this level only. */
    fun property(name: String): ConfigProperty? =
        properties.firstOrNull { it.name == name }

    /** The dotted paths of every bindable scalar reachable from this model, nested paths joined by dots. */
    fun scalarPaths(prefix: String = ""): List<String> =
        properties.flatMap { property ->
            val path = join(prefix, property.name)
            // A structured type is never a collection, so these branches never overlap.
            if (property.nested != null) property.nested.scalarPaths(path)
            else if (property.collection) emptyList()
            else listOf(path)
        }

    /**
     * Validates a parsed configuration [tree] against this model, collecting every violation with its
     * dotted path rather than stopping at the first.
     */
    fun validate(tree: Map<*, *>, prefix: String, violations: MutableList<ConfigViolation>)
    {
        for (property in properties) {
            val path = join(prefix, property.name)
            // Checked apart from the value, so a missing key can be told from an explicit null.
            val present = tree.containsKey(property.name)
            val value = tree[property.name]
            // The check returns a message or null; the path is attached here.
            property.check(present, value)?.let { violations.add(ConfigViolation(path, it)) }
            // Only values of the expected shape are descended into.
            if (value is Map<*, *> && property.nested != null)
                property.nested.validate(value, path, violations)
            else if (value is List<*> && property.element != null)
                // List elements get indexed paths, such as "servers[0]", which the nested check
                // extends to "servers[0].host".
                value.forEachIndexed { index, element ->
                    if (element is Map<*, *>) property.element.validate(element, "$path[$index]", violations)
                }
            else if (value is Map<*, *> && property.element != null)
                // Map entries are addressed by key, such as "servers.main.host".
                value.forEach { (key, element) ->
                    if (element is Map<*, *>) property.element.validate(element, "$path.$key", violations)
                }
        }
    }

    private data class Declared(val name: String, val annotations: List<Annotation>, val type: Type)

    companion object
    {
        // Keyed by class and codec together, since the codec decides property names and the same
        // class may be modelled under several codecs.
        private val cache = ConcurrentHashMap<Pair<Class<*>, JsonCodec>, ConfigModel>()

        /**
         * The cached model of [type] under [codec], or `null` when it is not a structured type.
         * Synchronized, so no other thread sees a model before it is filled.
         */
        @Synchronized
        fun of(type: Class<*>, codec: JsonCodec): ConfigModel?
        {
            if (!isStructured(type)) return null

            cache[type to codec]?.let { return it }

            val model = ConfigModel(
                type,
                type.getAnnotation(Configuration::class.java)?.header?.toList() ?: emptyList()
            )

            // The placeholder must be cached empty before filling, so members referencing this type
            // reuse it instead of recursing forever.
            val cached = cache.keys.toSet()
            cache[type to codec] = model

            try {
                model.properties = declaredProperties(type).map { property ->
                    val propertyAnnotations = property.annotations
                    val jackson = propertyAnnotations.filterIsInstance<JsonProperty>().firstOrNull()

                    ConfigProperty(
                        name = jackson?.value?.takeIf(String::isNotEmpty) ?: codec.propertyName(property.name),
                        annotations = propertyAnnotations,
                        nested = of(raw(property.type), codec),
                        element = elementType(property.type)?.let { of(raw(it), codec) },
                        collection = isCollection(raw(property.type)),
                    )
                }
            } catch (failure: Throwable) {
                // A failed fill uncaches this model and every model cached while filling it, since
                // those may hold it unfilled.
                cache.keys.retainAll(cached)
                throw failure
            }

            return model
        }

        /**
         * The declared, bindable properties of [type] in declaration order: a Kotlin primary
         * constructor keeps its parameter annotations, a record its components, and anything else
         * its non-static, non-transient, non-synthetic declared fields collected superclass first.
         */
        private fun declaredProperties(type: Class<*>): List<Declared> =
            when {
                // Kotlin classes carry Metadata, and by default Kotlin puts annotations on
                // constructor parameters rather than fields. Without a primary constructor, or with
                // one without parameters, this yields null and the field scan below applies.
                type.isAnnotationPresent(Metadata::class.java) ->
                    type.kotlin.primaryConstructor?.parameters
                        ?.mapNotNull { parameter ->
                            parameter.name?.let { Declared(it, parameter.annotations, parameter.type.javaType) }
                        }?.takeIf { it.isNotEmpty() }
                // Record component annotations are read from the canonical constructor, whose
                // parameters follow component order.
                type.isRecord ->
                    type.recordComponents.let { components ->
                        val constructor = type.getDeclaredConstructor(*components.map { it.type }.toTypedArray())

                        components.mapIndexed { index, component ->
                            Declared(component.name, constructor.parameterAnnotations[index].toList(), component.genericType)
                        }
                    }
                else -> null
            } ?: generateSequence(type) { it.superclass }
                .takeWhile { it != Any::class.java }
                .toList().reversed()
                .flatMap { it.declaredFields.toList() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .map { Declared(it.name, it.annotations.toList(), it.genericType) }

        // Type variables, wildcards and generic arrays become Any, which isStructured rejects.
        private fun raw(type: Type): Class<*> = when (type)
        {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            else -> Any::class.java
        }

        /** The type of a collection's values: an array's component, a collection's argument, or a map's value argument. */
        private fun elementType(type: Type): Type? =
            when
            {
                type is Class<*> && type.isArray -> type.componentType
                type is ParameterizedType ->
                {
                    val target = raw(type)
                    val argument = when
                    {
                        // The value argument, so Map<String, Server> yields Server.
                        Map::class.java.isAssignableFrom(target) -> type.actualTypeArguments.getOrNull(1)
                        Collection::class.java.isAssignableFrom(target) -> type.actualTypeArguments.firstOrNull()
                        else -> null
                    }

                    // A wildcard is reduced to its upper bound, so List<? extends Server> yields
                    // Server.
                    if (argument is WildcardType) argument.upperBounds.first() else argument
                }
                else -> null
            }

        private fun isCollection(type: Class<*>): Boolean =
            type.isArray || Collection::class.java.isAssignableFrom(type) || Map::class.java.isAssignableFrom(type)

        /**
         * Whether [type] is a bindable object model rather than an opaque value: primitives, numbers,
         * strings, enums, temporal types, UUIDs, durations, arrays, collections, interfaces and
         * platform types are not.
         */
        private fun isStructured(type: Class<*>): Boolean =
            !type.isPrimitive && !type.isEnum && !type.isArray && !type.isInterface &&
                !isCollection(type) && type != Any::class.java &&
                !type.name.startsWith("java.") && !type.name.startsWith("javax.") && !type.name.startsWith("kotlin.") &&
                !Number::class.java.isAssignableFrom(type) && !CharSequence::class.java.isAssignableFrom(type) &&
                !TemporalAccessor::class.java.isAssignableFrom(type) && type != UUID::class.java && type != Duration::class.java

        // join("", "port") gives "port", and join("db", "port") gives "db.port".
        private fun join(prefix: String, name: String) = if (prefix.isEmpty()) name else "$prefix.$name"
    }
}
