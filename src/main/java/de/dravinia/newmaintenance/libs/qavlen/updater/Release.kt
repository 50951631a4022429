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
