package de.dravinia.newmaintenance.libs.qavlen.config

import java.util.regex.Pattern

import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.resolver.Resolver

/**
 * Keeps `!!timestamp` from resolving implicitly so date-shaped scalars stay plain strings.
 * `!!timestamp` is reachable only by an explicit tag.
 */
internal class PlainTimestamps : Resolver() {
    /**
     * The base Resolver registers its defaults through these calls, so dropping TIMESTAMP here
     * removes it from implicit resolution.
     */
    override fun addImplicitResolver(tag: Tag, regexp: Pattern, first: String?) {
        if (tag != Tag.TIMESTAMP) super.addImplicitResolver(tag, regexp, first)
    }

    /**
     * Both overloads are overridden so neither path registers TIMESTAMP.
     */
    override fun addImplicitResolver(tag: Tag, regexp: Pattern, first: String?, limit: Int) {
        if (tag != Tag.TIMESTAMP) super.addImplicitResolver(tag, regexp, first, limit)
    }
}
