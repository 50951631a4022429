package de.dravinia.newmaintenance.libs.qavlen.updater

import de.dravinia.newmaintenance.libs.qavlen.network.HttpResponseTooLargeException
import de.dravinia.newmaintenance.libs.qavlen.network.HttpResult
import de.dravinia.newmaintenance.libs.qavlen.network.RestClient
import de.dravinia.newmaintenance.libs.qavlen.network.RetryPolicy
import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap

/**
 * A small asynchronous HTTP client for update checks against a single host.
 *
 * Responses are decoded as JSON; `304 Not Modified` responses are answered locally from the
 * body cached alongside the ETag. Rate limit answers are translated into the earliest moment
 * a new request may be issued, and a missing project is reported differently from a host
 * that is merely busy.
 *
 * Redirects are followed by hand, only within the same origin and up to a fixed chain length.
 * 502/503/504 answers are retried by the client's retry policy.
 */
class UpdateHttp(
    private val base: URI,
    userAgent: String,
    timeout: Duration,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {
    /**
     * Automatic redirects are off so follow can enforce the same-origin rule. The connect timeout
     * never exceeds 5 seconds.
     */
    private val client: RestClient =
        RestClient.builder(base.toString())
            .followRedirects(false)
            .connectTimeout(minOf(timeout, Duration.ofSeconds(5)))
            .requestTimeout(timeout)
            .maxResponseSize(MAX_RESPONSE_SIZE)
            .retry(RetryPolicy(maxAttempts = 2, statuses = setOf(502, 503, 504)))
            .header("User-Agent", userAgent)
            .build()

    /**
     * Entries are written from completion callbacks while getJson may run on other threads.
     */
    private val tagged = ConcurrentHashMap<String, Tagged>()

    /**
     * Fetches JSON from [path] (relative to the host base), sending [query] as query
     * parameters and [headers] verbatim. Repeated calls reuse the ETag cached for the same
     * path and query and the matching response body.
     */
    fun getJson(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        headers: Map<String, String> = emptyMap(),
    ): CompletableFuture<Any?> {
        // The query is part of the cache key in the order given, so the same parameters in another
        // order get their own ETag entry. Headers are not part of the key.
        val key = path +
            query.joinToString(prefix = "?", separator = "&") { "${it.first}=${it.second}" }
        val remembered = tagged[key]
        val request = client.get(path).also { call ->
            query.forEach { (name, value) -> call.query(name, value) }
            headers.forEach { (name, value) -> call.header(name, value) }
            remembered?.let { call.header("If-None-Match", it.etag) }
        }
        // handle yields a nested future, and thenCompose flattens it so failures from respond
        // propagate.
        return request.send().handle { response, error ->
            when {
                // A 304 with nothing remembered falls through and fails as "answered with HTTP
                // 304".
                error == null && response?.status == NOT_MODIFIED && remembered != null ->
                    CompletableFuture.completedFuture(remembered.json)
                else -> respond(response, error, redirects = 0, headers, key)
            }
        }.thenCompose { it }
    }

    /** Drops remembered ETags and their bodies. */
    fun forget() {
        // After clearing, the next request for each key downloads the full body again.
        tagged.clear()
    }

    /** Serializes strings as a JSON array using the client's codec. */
    fun jsonArray(values: List<String>): String = client.codec.encode(values)

    /**
     * The key is null when following a redirect, so a body reached through a redirect is never
     * cached.
     */
    private fun respond(
        response: HttpResult?,
        error: Throwable?,
        redirects: Int,
        headers: Map<String, String>,
        key: String? = null,
    ): CompletableFuture<Any?> {
        if (error != null) return CompletableFuture.failedFuture(translate(error))
        // handle passes a null response only together with an error, which is returned above.
        val result = checkNotNull(response)
        return when (result.status) {
            in 200..299 -> {
                val json = decode(result)
                remember(key, result, json)
                CompletableFuture.completedFuture(json)
            }
            301, 302, 303, 307, 308 -> follow(result, redirects, headers)
            else -> CompletableFuture.failedFuture(statusFailure(result))
        }
    }

    private fun remember(key: String?, response: HttpResult, json: Any?) {
        val etag = response.headers.firstValue("ETag").orElse(null)
        // A 2xx answer without an ETag leaves any earlier entry for the key in place.
        if (key != null && etag != null) tagged[key] = Tagged(etag, json)
    }

    private fun follow(
        response: HttpResult,
        redirects: Int,
        headers: Map<String, String>,
    ): CompletableFuture<Any?> {
        val target = response.headers.firstValue("Location").orElse(null)
            ?.let { runCatching { base.resolve(it) }.getOrNull() }
        // The first response counts as zero redirects, so three redirects are followed and a
        // fourth fails.
        if (target == null || !sameOrigin(target) || redirects >= MAX_REDIRECTS) {
            return CompletableFuture.failedFuture(
                UpdateCheckException("${base.host} redirected to an unexpected location"),
            )
        }
        // The redirected request carries the caller's headers but no query parameters of its own
        // and no If-None-Match. Location is resolved against the base URI, not against the URL
        // that redirected.
        val request = client.get(target.toString()).also { call ->
            headers.forEach { (name, value) -> call.header(name, value) }
        }
        return request.send().handle { next, error -> respond(next, error, redirects + 1, headers) }
            .thenCompose { it }
    }

    // Redirects are only followed when they keep the scheme, host and port of the base URI.
    private fun sameOrigin(location: URI): Boolean =
        location.host == base.host &&
            location.scheme == base.scheme &&
            location.port == base.port

    private fun decode(response: HttpResult): Any? =
        try {
            // The exception thrown here surfaces through the returned future, because respond runs
            // inside handle.
            client.codec.decode(response.body, Any::class.java)
        } catch (exception: RuntimeException) {
            throw UpdateCheckException("${base.host} sent a response that is not valid JSON", exception)
        }

    private fun statusFailure(response: HttpResult): UpdateCheckException =
        when {
            // A 403 is treated as a rate limit only when X-RateLimit-Remaining is exactly "0".
            response.status == TOO_MANY_REQUESTS ||
                (response.status == FORBIDDEN && response.headers.firstValue("X-RateLimit-Remaining").orElse(null) == "0") -> {
                val until = retryAfter(response)
                UpdateCheckException("${base.host} rate limit reached; next check allowed at $until", retryAfter = until)
            }
            response.status == NOT_FOUND ->
                UpdateCheckException("Not found on ${base.host}; check the project name")
            response.status == UNAUTHORIZED ->
                UpdateCheckException("${base.host} rejected the credentials")
            else -> UpdateCheckException("${base.host} answered with HTTP ${response.status}")
        }

    // The instant to resume checking: Retry-After (delta or HTTP date, capped at 24 hours),
    // then X-RateLimit-Reset (Unix time or delta), then a minute.
    private fun retryAfter(response: HttpResult): Instant {
        val now = clock.instant()
        val latest = now.plusSeconds(MAX_WAIT_SECONDS)
        val raw = response.headers.firstValue("Retry-After").orElse(null)?.trim()
        // A numeric delta is clamped to 0..86400 seconds: 120 gives now + 120 s, and 100000 gives
        // now + 24 h.
        raw?.toLongOrNull()?.let { return now.plusSeconds(it.coerceIn(0, MAX_WAIT_SECONDS)) }
        if (raw != null) {
            runCatching {
                ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
            }.getOrNull()?.let { return minOf(it, latest) }
        }
        val reset = response.headers.firstValue("X-RateLimit-Reset").orElse(null)
            ?.trim()?.toLongOrNull()
        return when {
            reset == null -> now.plusSeconds(DEFAULT_WAIT_SECONDS)
            // Values above one billion are read as Unix seconds, capped at 24 hours ahead. Smaller
            // values are deltas with a floor of one second: 30 gives now + 30 s, and 0 gives now +
            // 1 s.
            reset > UNIX_TIME_THRESHOLD -> minOf(Instant.ofEpochSecond(reset), latest)
            else -> now.plusSeconds(reset.coerceIn(1, MAX_WAIT_SECONDS))
        }
    }

    private fun translate(failure: Throwable): UpdateCheckException {
        // Only one level of CompletionException is unwrapped.
        val cause = if (failure is CompletionException) failure.cause ?: failure else failure
        return when (cause) {
            is UpdateCheckException -> cause
            is HttpTimeoutException -> UpdateCheckException("${base.host} did not answer in time", cause)
            is HttpResponseTooLargeException ->
                UpdateCheckException("${base.host} sent a response larger than ${cause.limit} bytes", cause)
            is IOException ->
                UpdateCheckException(
                    "Could not reach ${base.host}: ${cause.message ?: cause.javaClass.simpleName}", cause)
            else ->
                UpdateCheckException(
                    "Update check against ${base.host} failed: ${cause.javaClass.simpleName}", cause)
        }
    }

    override fun close() {
        client.close()
    }

    private companion object {
        /** Upper bound on the body size of responses that carry update metadata. */
        const val MAX_RESPONSE_SIZE: Long = 8 * 1024 * 1024

        /** Longest redirect chain that is followed before the check fails. */
        const val MAX_REDIRECTS: Int = 3

        const val NOT_MODIFIED: Int = 304
        const val UNAUTHORIZED: Int = 401
        const val FORBIDDEN: Int = 403
        const val NOT_FOUND: Int = 404
        const val TOO_MANY_REQUESTS: Int = 429

        const val DEFAULT_WAIT_SECONDS: Long = 60
        const val MAX_WAIT_SECONDS: Long = 24 * 60 * 60
        const val UNIX_TIME_THRESHOLD: Long = 1_000_000_000
    }

    /**
     * The ETag and its decoded body are stored together so a 304 is answered with the body that
     * matches the tag.
     */
    private class Tagged(val etag: String, val json: Any?)
}
