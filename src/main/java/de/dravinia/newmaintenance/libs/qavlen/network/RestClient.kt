package de.dravinia.newmaintenance.libs.qavlen.network

import de.dravinia.newmaintenance.libs.qavlen.serialization.JsonCodec
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.charset.Charset
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit

/**
 * Small REST client over Java's [HttpClient].
 */
public class RestClient private constructor(builder: Builder) : AutoCloseable {
    // A base path without a trailing slash gets one, so resolving keeps its last segment.
    private val baseUri = builder.baseUri.let { if (it.rawPath.endsWith("/")) it else URI.create("$it/") }
    /**
     * The builder's headers are copied, so later changes to the builder do not reach this client.
     */
    private val headers = builder.headers.toMap()
    private val requestTimeout = builder.requestTimeout
    private val retry = builder.retry

    /** The configured JSON codec encoding and decoding responses. */
    public val codec: JsonCodec = builder.codec
    private val maxResponseSize = builder.maxResponseSize
    private val client = HttpClient.newBuilder()
        .connectTimeout(builder.connectTimeout)
        .followRedirects(if (builder.followRedirects) HttpClient.Redirect.NORMAL else HttpClient.Redirect.NEVER)
        .build()

    /** Starts a GET request for [path] relative to the configured base URI. */
    public fun get(path: String): Request = Request("GET", path)

    /** Starts a DELETE request for [path] relative to the configured base URI. */
    public fun delete(path: String): Request = Request("DELETE", path)

    /** Starts a POST request. [json] uses the configured [JsonCodec] by default. */
    public fun post(path: String): Request = Request("POST", path)

    /** Starts a PUT request. [json] uses the configured [JsonCodec] by default. */
    public fun put(path: String): Request = Request("PUT", path)

    /** Starts a PATCH request. [json] uses the configured [JsonCodec] by default. */
    public fun patch(path: String): Request = Request("PATCH", path)

    /** Starts a request with an arbitrary HTTP method, upper-cased for matching. */
    public fun request(method: String, path: String): Request = Request(method.uppercase(), path)

    public override fun close(): Unit = client.close()

    /** Mutable per-request configuration returning itself for chaining. */
    public inner class Request(private val method: String, private val path: String) {
        private var body: String? = null
        private val query = mutableListOf<Pair<String, String>>()
        private val requestHeaders = LinkedHashMap<String, String>()
        private var timeout = requestTimeout

        /**
         * Appends one already-decoded query parameter. Keys and values are
         * encoded once; multiple entries with the same key are preserved.
         */
        public fun query(name: String, value: Any): Request = apply { query += name to value.toString() }
        /** Adds or replaces one request header for this call only. */
        public fun header(name: String, value: String): Request = apply { requestHeaders[name] = value }
        /** Overrides the client default timeout for this call. */
        public fun timeout(timeout: Duration): Request = apply { this.timeout = timeout }

        /** Serializes [value] as JSON and defaults Content-Type to application/json. */
        public fun json(value: Any?): Request = apply {
            body = codec.encode(value)
            // A Content-Type set earlier through header() is kept. body() always overwrites it.
            requestHeaders.putIfAbsent("Content-Type", "application/json")
        }

        /** Sends [text] with one exact Content-Type and no JSON interpretation. */
        public fun body(text: String, contentType: String): Request = apply {
            body = text
            requestHeaders["Content-Type"] = contentType
        }

        /**
         * Sends the request, retrying only idempotent methods after I/O failure,
         * timeout or a configured retryable status. The retry count includes
         * the initial attempt. Non-retryable results are returned, not thrown.
         */
        public fun send(): CompletableFuture<HttpResult> = attempt(build(), 1)
        /** Sends the request and decodes a successful response into [type]. */
        public fun <T : Any> sendJson(type: Class<T>): CompletableFuture<T> =
            send().thenApply { it.requireSuccess().json(type) }

        private fun build(): HttpRequest {
            val resolved = baseUri.resolve(path.removePrefix("/"))
            val requestUri = if (query.isEmpty()) resolved else URI.create(buildString {
                append(resolved)
                // A query already in the path is kept, and the added parameters follow it after
                // "&".
                append(if (resolved.rawQuery == null) '?' else '&')
                append(query.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) })
            })
            val publisher = body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody()
            val builder = HttpRequest.newBuilder(requestUri).timeout(timeout).method(method, publisher)
            (headers + requestHeaders).forEach { (name, value) -> builder.header(name, value) }
            // The Accept header defaults to application/json unless this call or the client set Accept.
            builder.setHeader("Accept", requestHeaders["Accept"] ?: headers["Accept"] ?: "application/json")
            return builder.build()
        }

        private fun attempt(request: HttpRequest, attemptNumber: Int): CompletableFuture<HttpResult> {
            // attemptNumber starts at 1, so maxAttempts of 3 allows at most two retries. POST and
            // PATCH are never retried.
            val canRetry = method in idempotent && attemptNumber < retry.maxAttempts
            return client.sendAsync(request) { info ->
                LimitedText(maxResponseSize, charset(info.headers()))
            }.handle { response, failure ->
                val failure = (failure as? CompletionException)?.cause ?: failure
                if (failure != null && canRetry && (failure is IOException || failure is HttpTimeoutException)) {
                    // Transport failures carry no response, so no Retry-After hint is passed.
                    later(retry.delay(attemptNumber, null)) { attempt(request, attemptNumber + 1) }
                } else if (failure != null) {
                    CompletableFuture.failedFuture<HttpResult>(failure)
                } else if (canRetry && response.statusCode() in retry.statuses) {
                    later(retry.delay(attemptNumber, retryAfter(response))) { attempt(request, attemptNumber + 1) }
                } else {
                    // Error statuses that are not retried complete normally; callers decide
                    // through HttpResult.
                    CompletableFuture.completedFuture(HttpResult(response.statusCode(), response.headers(), response.body(), codec))
                }
            }.thenCompose { it }
        }

        // delayedExecutor waits without holding a thread. toMillis drops any sub-millisecond part
        // of the delay.
        private fun later(delay: Duration, next: () -> CompletableFuture<HttpResult>): CompletableFuture<HttpResult> =
            CompletableFuture.supplyAsync({ }, CompletableFuture.delayedExecutor(delay.toMillis(), TimeUnit.MILLISECONDS)).thenCompose { next() }
    }

    /**
     * Builder for [RestClient]. Defaults are explicit and use short bounded
     * timeouts; callers can tighten/extend them or disable retries per service.
     */
    public class Builder(internal val baseUri: URI) {
        internal val headers = LinkedHashMap<String, String>()
        internal var connectTimeout = Duration.ofSeconds(5)
        internal var requestTimeout = Duration.ofSeconds(15)
        internal var retry = RetryPolicy()
        internal var codec = JsonCodec.default
        /**
         * 16 MiB, which is 16,777,216 bytes.
         */
        internal var maxResponseSize: Long = 16L * 1024 * 1024
        internal var followRedirects = true
        public fun header(name: String, value: String): Builder = apply { headers[name] = value }
        public fun connectTimeout(timeout: Duration): Builder = apply { connectTimeout = timeout }
        public fun requestTimeout(timeout: Duration): Builder = apply { requestTimeout = timeout }
        public fun retry(policy: RetryPolicy): Builder = apply { retry = policy }
        public fun codec(codec: JsonCodec): Builder = apply { this.codec = codec }
        public fun maxResponseSize(bytes: Long): Builder = apply { require(bytes > 0) { "maxResponseSize must be positive" }; maxResponseSize = bytes }
        public fun followRedirects(enabled: Boolean): Builder = apply { followRedirects = enabled }
        public fun build(): RestClient = RestClient(this)
    }

    public companion object {
        /**
         * Methods outside this set, such as POST and PATCH, are never retried.
         */
        private val idempotent = setOf("GET", "HEAD", "PUT", "DELETE", "OPTIONS")
        /**
         * URLEncoder encodes a space as "+" and a literal "+" as "%2B", so this replace only
         * affects spaces: "a b+c" becomes "a%20b%2Bc".
         */
        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

        /**
         * Only the delta-seconds form is read, for example "120" gives 120 seconds. An HTTP-date
         * or a negative value gives null.
         */
        private fun retryAfter(response: HttpResponse<*>): Duration? =
            response.headers().firstValue("Retry-After").map { it.trim().toLongOrNull() }.orElse(null)?.takeIf { it >= 0 }?.let(Duration::ofSeconds)

        @JvmStatic
        /** Creates a builder with the absolute [baseUri] used by every request. */
        public fun builder(baseUri: String): Builder = URI.create(baseUri).let {
            // A relative URI has no scheme and is rejected here.
            require(it.scheme == "http" || it.scheme == "https") { "Only http and https URIs are supported" }
            Builder(it)
        }

        /**
         * Reads the charset parameter, for example text/plain; charset="ISO-8859-1". A missing,
         * malformed or unsupported charset falls back to UTF-8.
         */
        private fun charset(headers: HttpHeaders): Charset = headers.firstValue("Content-Type")
            .map { it.split(';').map(String::trim).firstOrNull { p -> p.startsWith("charset=", true) } }
            .map { it?.substringAfter('=')?.trim('"') }
            .map { runCatching { it?.let(Charset::forName) }.getOrNull() }
            .orElse(null) ?: Charsets.UTF_8
    }
}
