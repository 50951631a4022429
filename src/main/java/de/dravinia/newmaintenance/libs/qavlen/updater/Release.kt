package de.dravinia.newmaintenance.libs.qavlen.updater

import java.net.URI
import java.time.Instant

/**
 * A concrete version published by an update source.
 * [releaseUrl] points at the release page; [downloadUrl], when known, points
 * directly at the downloadable file.
 */
public class Release(
    public val version: String,
    public val channel: UpdateChannel,
    public val releaseUrl: URI,
    public val downloadUrl: URI?,
    public val notes: String?,
    public val publishedAt: Instant?,
)

/**
 * The greater of the release's stated channel and the channel implied by its version string.
 */
public val Release.effectiveChannel: UpdateChannel
    get() = maxOf(channel, SemanticVersion.parse(version)?.channel ?: UpdateChannel.STABLE)

/**
 * Maps a platform to the loaders accepted for it, e.g. paper accepts paper, spigot and bukkit; any
 * other name matches only itself.
 */
internal fun compatibleLoaders(platform: String): List<String> = when (platform) {
    "purpur" -> listOf("purpur", "paper", "spigot", "bukkit")
    "spigot" -> listOf("spigot", "bukkit")
    "waterfall" -> listOf("waterfall", "bungeecord")
    "paper" -> listOf("paper", "spigot", "bukkit")
    else -> listOf(platform)
}

/** Reads [name] from a JSON object, or null if this is not an object or the value has another type. */
internal inline fun <reified T> Any?.field(name: String): T? = (this as? Map<*, *>)?.get(name) as? T

/** Parses [text] as a URI and accepts it only if it is https with a host. */
internal fun secureUri(text: String?): URI? = text
    ?.let { runCatching { URI.create(it) }.getOrNull() }
    ?.takeIf { it.scheme == "https" && it.host != null }

/**
 * Returns null for null or unparsable text instead of throwing.
 */
internal fun instant(text: String?): Instant? = text?.let { runCatching { Instant.parse(it) }.getOrNull() }
