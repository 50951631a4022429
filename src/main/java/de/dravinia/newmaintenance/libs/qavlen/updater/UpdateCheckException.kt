package de.dravinia.newmaintenance.libs.qavlen.updater

import java.time.Instant

/**
 * A failed update check, with an optional point in time after which a retry is allowed.
 */
public class UpdateCheckException(
    public val reason: String,
    cause: Throwable? = null,
    /** When a retry is allowed again, if known. */
    public val retryAfter: Instant? = null,
) : RuntimeException(reason, cause)
