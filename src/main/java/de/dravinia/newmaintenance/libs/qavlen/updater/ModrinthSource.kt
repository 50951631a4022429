/*
 * Fetches the version list of one Modrinth project through the shared UpdateHttp client and turns
 * each usable entry into a Release, newest first. The query narrows results by loader names,
 * widened from the configured platform by compatibleLoaders, and by Minecraft version, and each
 * returned entry is checked against the same filters again. Entries missing a version number, id
 * or project id, or whose status is not listed, are dropped. A response that is not a JSON array
 * fails the future with UpdateCheckException.
 */
package de.dravinia.newmaintenance.libs.qavlen.updater

import java.util.concurrent.CompletableFuture

class ModrinthSource(private val project: String) : ReleaseSource {
    override val description: String get() = "Modrinth project '$project'"

    override fun releases(http: UpdateHttp, options: UpdateOptions): CompletableFuture<List<Release>> {
        // Example: platform "paper" gives paper, spigot and bukkit, so a version tagged only for
        // bukkit still matches; with no platform set, no loader filter is applied.
        val loaders = options.platform?.let { compatibleLoaders(it) }
        val query = buildList {
            if (loaders != null) add("loaders" to http.jsonArray(loaders))
            options.minecraftVersion?.let { add("game_versions" to http.jsonArray(listOf(it))) }
        }
        return http.getJson("v2/project/$project/version", query).thenApply { value ->
            val versions = value as? List<*> ?: throw UpdateCheckException("Modrinth sent an unexpected response for $description")
            val minecraftVersion = options.minecraftVersion
            // Results are sorted by publishedAt, newest first; entries with a missing or
            // unparseable date end up last, because Kotlin orders null below any value.
            versions.mapNotNull { version ->
                val versionMap = version as? Map<*, *>
                val number = versionMap.field<String>("version_number") ?: return@mapNotNull null
                val id = versionMap.field<String>("id") ?: return@mapNotNull null
                val projectId = versionMap.field<String>("project_id") ?: return@mapNotNull null
                // A missing status counts as listed.
                val status = versionMap.field<String>("status") ?: "listed"
                if (status != "listed") return@mapNotNull null
                // An entry passes if it shares at least one loader with the list and names the
                // exact Minecraft version.
                if (loaders != null && versionMap.field<List<Any?>>("loaders").orEmpty().none { it in loaders }) return@mapNotNull null
                if (minecraftVersion != null && minecraftVersion !in versionMap.field<List<Any?>>("game_versions").orEmpty()) return@mapNotNull null
                // Any other version_type, including a missing one, maps to STABLE.
                val channel = when (versionMap.field<String>("version_type")) {
                    "alpha" -> UpdateChannel.ALPHA
                    "beta" -> UpdateChannel.BETA
                    else -> UpdateChannel.STABLE
                }
                val files = versionMap.field<List<Any?>>("files").orEmpty()
                // Falls back to the first file when none is flagged primary; with no files, or a
                // URL that is not https, downloadUrl becomes null.
                val primary = files.firstOrNull { it.field<Boolean>("primary") == true } ?: files.firstOrNull()
                Release(
                    version = number,
                    channel = channel,
                    releaseUrl = requireNotNull(secureUri("https://modrinth.com/project/$projectId/version/$id")),
                    downloadUrl = secureUri(primary.field<String>("url")),
                    notes = versionMap.field("changelog"),
                    publishedAt = instant(versionMap.field<String>("date_published")),
                )
            }.sortedByDescending { it.publishedAt }
        }
    }
}
