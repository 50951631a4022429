/*
 * Fetches a Hangar project's versions and turns them into Release values for the update checker.
 * releases first resolves the owner/slug namespace. It takes it from the project string when that
 * contains a slash, or else from one project lookup that is then cached. It then requests version
 * pages recursively, carrying the releases gathered so far into each call. Each raw version is
 * filtered by visibility, platform download and Minecraft version before mapping, and its channel
 * is classified from the channel name and flags. Paging ends at the reported total, at MAX_PAGES,
 * or once any release matches the requested channel.
 */
package de.dravinia.newmaintenance.libs.qavlen.updater

import java.net.URLEncoder
import java.util.concurrent.CompletableFuture

internal class HangarSource(private val project: String) : ReleaseSource {
    private companion object {
        const val PAGE_SIZE = 25
        const val MAX_PAGES = 4

        /**
         * Maps loader names onto Hangar platform keys; for example "purpur" becomes "PAPER", and
         * an unlisted "velocity" falls through to "VELOCITY".
         */
        fun hangarPlatform(platform: String): String = when (platform) {
            "paper", "folia", "purpur", "spigot", "bukkit" -> "PAPER"
            "waterfall", "bungeecord" -> "WATERFALL"
            else -> platform.uppercase()
        }
    }

    /**
     * Null until resolved; volatile so that a value written on a future's thread is seen by later
     * calls.
     */
    @Volatile
    private var namespace: String? = project.takeIf { '/' in it }

    override val description: String
        get() = "Hangar project '$project'"

    override fun releases(http: UpdateHttp, options: UpdateOptions): CompletableFuture<List<Release>> {
        val platform = options.platform?.let { hangarPlatform(it) }
        return namespace(http).thenCompose { namespace ->
            page(http, options, platform, namespace, 0, emptyList())
        }
    }

    private fun namespace(http: UpdateHttp): CompletableFuture<String> {
        namespace?.let { return CompletableFuture.completedFuture(it) }
        // Concurrent first calls may each perform this lookup before the field is set.
        return http.getJson("api/v1/projects/$project").thenApply { json ->
            val owner = ((json as? Map<*, *>)?.get("namespace") as? Map<*, *>)?.get("owner") as? String
            val slug = ((json as? Map<*, *>)?.get("namespace") as? Map<*, *>)?.get("slug") as? String
            if (owner == null || slug == null) throw UpdateCheckException("Hangar sent an unexpected response for $description")
            "$owner/$slug".also { namespace = it }
        }
    }

    private fun page(
        http: UpdateHttp,
        options: UpdateOptions,
        platform: String?,
        namespace: String,
        index: Int,
        found: List<Release>
    ): CompletableFuture<List<Release>> = buildList {
        add("limit" to PAGE_SIZE.toString())
        // Offset is the page index times PAGE_SIZE, so index 2 requests items 50 to 74.
        add("offset" to (index * PAGE_SIZE).toString())
        platform?.let { add("platform" to it) }
    }.let { query ->
        http.getJson("api/v1/projects/$project/versions", query).thenCompose { json ->
            val versions = (json as? Map<*, *>)?.get("result") as? List<*>
                ?: throw UpdateCheckException("Hangar sent an unexpected response for $description")
            // A missing count becomes 0, which ends paging after the first page.
            val total = ((json["pagination"] as? Map<*, *>)?.get("count") as? Number)?.toInt() ?: 0
            val releases = found + versions.mapNotNull { release(it, platform, options.minecraftVersion, namespace) }
            // With a count of 200, index 2 gives 75 < 200 and 3 < 4, so a fourth page follows; at
            // index 3 the check 4 < 4 fails, capping the scan at 100 versions.
            val more = (index + 1) * PAGE_SIZE < total && index + 1 < MAX_PAGES
            // Fetch further pages only while no release on the requested channel has been found
            if (more && releases.none { options.channel.includes(it.effectiveChannel) })
                page(http, options, platform, namespace, index + 1, releases)
            else CompletableFuture.completedFuture(releases)
        }
    }

    private fun release(version: Any?, platform: String?, minecraftVersion: String?, namespace: String): Release? {
        val name = (version as? Map<*, *>)?.get("name") as? String ?: return null
        val visibility = version["visibility"] as? String ?: "public"
        if (visibility != "public") return null
        val downloads = version["downloads"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val dependencies = version["platformDependencies"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // When a platform is requested, a version without a download for that platform is dropped.
        if (platform != null && !downloads.containsKey(platform)) return null
        if (minecraftVersion != null) {
            // Without a platform, the release is kept if any platform dependency list contains the
            // Minecraft version.
            val supported = if (platform != null) listOf(dependencies[platform]) else dependencies.values
                .toList()
            if (supported.none { (it as? List<*> ?: emptyList<Any?>()).contains(minecraftVersion) }) return null
        }
        // Without a platform, the first download key in the map's iteration order is used.
        val chosen = platform ?: downloads.keys.firstOrNull()
        val download = downloads[chosen]
        // Form encoding turns spaces into plus signs, which are rewritten as %20 for use in a URL
        // path.
        val slug = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
        val channel = channel(version["channel"] as? Map<*, *>)
        val releaseUrl = secureUri("https://hangar.papermc.io/$namespace/versions/$slug") ?: return null
        // Prefers the hosted download URL and falls back to the external URL; both may be absent,
        // leaving null.
        val downloadUrl = secureUri((download as? Map<*, *>)?.get("downloadUrl") as? String)
            ?: secureUri((download as? Map<*, *>)?.get("externalUrl") as? String)
        return Release(
            version = name,
            channel = channel,
            releaseUrl = releaseUrl,
            downloadUrl = downloadUrl,
            notes = version["description"] as? String,
            publishedAt = instant(version["createdAt"] as? String)
        )
    }

    private fun channel(channel: Map<*, *>?): UpdateChannel {
        val name = (channel?.get("name") as? String).orEmpty().lowercase()
        val flags = channel?.get("flags") as? List<*> ?: emptyList<Any?>()
        val unstable = "UNSTABLE" in flags
        return when {
            // Alpha markers are checked first, so a name such as "beta-dev" is ALPHA, and the
            // UNSTABLE flag only lifts an otherwise STABLE channel to BETA.
            listOf("alpha", "snapshot", "dev", "nightly").any(name::contains) -> UpdateChannel.ALPHA
            listOf("beta", "rc", "pre").any(name::contains) || unstable -> UpdateChannel.BETA
            else -> UpdateChannel.STABLE
        }
    }
}
