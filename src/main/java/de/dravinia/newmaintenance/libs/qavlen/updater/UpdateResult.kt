package de.dravinia.newmaintenance.libs.qavlen.updater

import java.net.URI
import java.time.Instant

/** Result of an update check. */
sealed interface UpdateResult {
    /**
     * Every variant carries the checked version, so callers can report it without matching on the
     * type.
     */
    val currentVersion: String

    /** A release newer than [currentVersion] is available. */
    data class Available(
        override val currentVersion: String,
        val latestVersion: String,
        val channel: UpdateChannel,
        val releaseUrl: URI,
        val downloadUrl: URI?,
        val releaseNotes: String?,
        val publishedAt: Instant?
    ) : UpdateResult

    /** No newer release was found. */
    data class UpToDate(
        override val currentVersion: String,
        val latestVersion: String?
    ) : UpdateResult

    /** An update could not be determined. */
    data class Failed @JvmOverloads constructor(
        override val currentVersion: String,
        val reason: String,
        val cause: Throwable? = null,
        val retryAfter: Instant? = null
    ) : UpdateResult
}
