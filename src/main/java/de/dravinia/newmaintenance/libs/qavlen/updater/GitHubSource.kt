/*
 * Fetches a repository's release list from the GitHub API, turns each usable entry into a Release
 * and returns them newest first. The request sends JSON accept and API version headers, plus the
 * token when one is set. A payload that is not a list fails the future with UpdateCheckException.
 */
package de.dravinia.newmaintenance.libs.qavlen.updater

import java.util.concurrent.CompletableFuture

/**
 * Reads releases from a GitHub repository's releases API. A token supplied through
 * [UpdateOptions] is sent as a bearer token when it is not blank.
 */
public class GitHubSource(private val repository: String) : ReleaseSource {

    override val description: String = "GitHub repository '$repository'"

    override fun releases(http: UpdateHttp, options: UpdateOptions): CompletableFuture<List<Release>> {
        val headers = buildMap {
            put("Accept", "application/vnd.github+json")
            put("X-GitHub-Api-Version", "2022-11-28")
            // The token is read on each call, and a null or blank value sends no Authorization
            // header.
            options.githubToken?.get()?.takeUnless { it.isNullOrBlank() }?.let {
                put("Authorization", "Bearer $it")
            }
        }
        return http.getJson(
            path = "repos/$repository/releases",
            query = listOf("per_page" to PAGE_SIZE.toString()),
            headers = headers,
        ).thenApply { payload ->
            val releases = payload as? List<*>
                ?: throw UpdateCheckException("GitHub sent an unexpected response for $description")
            // Entries that are not objects, are drafts, or lack a tag or usable page link map to
            // null and are dropped.
            releases.mapNotNull { it.release(options.platform) }.sortedByDescending { it.publishedAt }
        }
    }

    private fun Any?.release(platform: String?): Release? {
        val release = this as? Map<*, *> ?: return null
        if (release["draft"] as? Boolean == true) return null
        val tag = release["tag_name"] as? String ?: return null
        val homepage = secureUri(release["html_url"] as? String) ?: return null
        val assets = release["assets"] as? List<*> ?: emptyList<Any?>()
        // Only assets whose name ends in .jar, in any letter case, can become the download.
        val jars = assets.filter { ((it as? Map<*, *>)?.get("name") as? String)?.endsWith(".jar", ignoreCase = true) == true }
        val asset = when {
            // With platform "paper", "plugin-Paper.jar" wins over an earlier "plugin-spigot.jar".
            // The cast holds because jars contains only maps.
            platform != null -> jars.firstOrNull { (it as Map<*, *>)["name"].let { name -> name is String && name.contains(platform, ignoreCase = true) } }
                ?: jars.firstOrNull()
            else -> jars.firstOrNull()
        } as? Map<*, *>
        // With no jar, downloadUrl is null. Prerelease entries become BETA.
        return Release(
            version = tag,
            channel = if (release["prerelease"] as? Boolean == true) UpdateChannel.BETA else UpdateChannel.STABLE,
            releaseUrl = homepage,
            downloadUrl = secureUri(asset?.get("browser_download_url") as? String),
            notes = release["body"] as? String,
            publishedAt = instant(release["published_at"] as? String),
        )
    }

    private companion object {
        /**
         * Only one page is requested, so at most 30 releases are ever considered.
         */
        const val PAGE_SIZE: Int = 30
    }
}
