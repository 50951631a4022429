/*
 * Holds retry limits and computes the wait before another attempt, preferring a server-given
 * delay; NONE allows one attempt only.
 */
package de.dravinia.newmaintenance.libs.qavlen.network

import java.time.Duration

/** Retry settings for selected HTTP statuses, with exponential backoff capped at [maxDelay]. */
public class RetryPolicy @JvmOverloads constructor(
    public val maxAttempts: Int = 3,
    public val initialDelay: Duration = Duration.ofMillis(250),
    public val maxDelay: Duration = Duration.ofSeconds(10),
    public val statuses: Set<Int> = setOf(429, 502, 503, 504),
) {
    init {
        require(maxAttempts in 1..10) { "maxAttempts must be between 1 and 10" }
    }

    internal fun delay(attempt: Int, retryAfter: Duration?): Duration {
        // The wait doubles per attempt, with the shift capped at 16. With defaults, attempt 3
        // gives 250 ms × 4 = 1 s. Either this or retryAfter is then cut to maxDelay.
        val exponential = initialDelay.multipliedBy(1L shl minOf(attempt - 1, 16))
        return minOf(retryAfter ?: exponential, maxDelay)
    }

    public companion object {
        @JvmField
        public val NONE: RetryPolicy = RetryPolicy(maxAttempts = 1)
    }
}
