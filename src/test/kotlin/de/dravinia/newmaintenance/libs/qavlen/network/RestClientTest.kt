/*
 * Exercises RestClient against a LocalServer that records each request and answers with the Reply
 * its handler lambda returns. Each test builds a client from the server's URI, joins the futures
 * of its calls, then checks the decoded results and server.requests. That list holds requests in
 * arrival order, retries included, so every index assertion depends on the exact sequence of
 * calls. Failures surface from join as a CompletionException, and the tests inspect its cause for
 * the library's exception types or the JDK timeout.
 */
package de.dravinia.newmaintenance.libs.qavlen.network

import de.dravinia.newmaintenance.libs.qavlen.serialization.JsonCodec
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.CompletionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertFalse

class RestClientTest {
    data class Item(val name: String, val count: Int)

    /**
     * Three attempts with a 1 ms initial delay keep retry tests quick while still letting a GET be
     * repeated after a 503.
     */
    private val fast = RetryPolicy(maxAttempts = 3, initialDelay = Duration.ofMillis(1))

    @Test
    fun `GET with query decodes JSON and POST sends a JSON body`() {
        /**
         * Every request gets the same 200 JSON reply, so the GET, POST and PATCH from the first
         * client and the GET from the second all succeed.
         */
        LocalServer { Reply(200, """{"name":"pick","count":3}""", mapOf("Content-Type" to "application/json")) }.use { server ->
            RestClient.builder(server.uri.toString()).header("X-Client", "test").build().use { client ->
                val item = client.get("/items").query("q", "a b+c").query("q", 2).sendJson(Item::class.java).join()
                assertEquals(Item("pick", 3), item)
                // No leading slash here: "items" resolves under the base URI, which ends in a
                // slash, and still reaches /items.
                val posted = client.post("items").json(Item("axe", 1)).send().join()
                assertEquals(200, posted.status)
                client.patch("items/1").body("count=2", "text/plain").send().join()
            }
            // This second client's single GET becomes the fourth recorded request.
            RestClient.builder("${server.uri}api/v2").header("Accept", "text/plain").build().use { it.get("items").send().join() }
            // Destructuring takes only the first three of the four recorded requests.
            val (get, post, patch) = server.requests
            assertEquals("GET" to "/items", get.method to get.uri.path)
            assertEquals("q=a%20b%2Bc&q=2", get.uri.rawQuery)
            assertEquals(listOf("test"), get.headers["X-Client"])
            // The first client sets no Accept header, so this value comes from sendJson.
            assertEquals(listOf("application/json"), get.headers["Accept"])
            assertEquals("POST", post.method)
            assertEquals(Item("axe", 1), JsonCodec.default.decode(post.body, Item::class.java))
            // json() sets the Content-Type of the POST body.
            assertEquals("application/json", post.headers.getFirst("Content-Type"))
            assertEquals(listOf("PATCH", "count=2", "text/plain"), listOf(patch.method, patch.body, patch.headers.getFirst("Content-Type")))
            // A base path without a trailing slash keeps its last segment, and a client-level Accept is sent alone.
            assertEquals("/api/v2/items" to listOf("text/plain"), server.requests[3].uri.path to server.requests[3].headers["Accept"])
        }
    }

    @Test
    fun `a 503 is retried for GET but not for POST, and error statuses come back as results`() {
        // The counter makes the first request of each round answer 503 and every later one answer
        // 404, each with a Retry-After of zero.
        var calls = 0
        LocalServer { Reply(if (++calls == 1) 503 else 404, "missing", mapOf("Retry-After" to "0")) }.use { server ->
            RestClient.builder(server.uri.toString()).retry(fast).build().use { client ->
                val get = client.get("a").send().join()
                assertEquals(404, get.status)
                // Two requests: the 503, then the retry that got 404, which is not retried and
                // comes back as a result rather than an exception.
                assertEquals(2, server.requests.size)
                // Resetting the counter makes the next request, the POST, hit the 503.
                calls = 0
                assertEquals(503, client.post("a").json(mapOf("x" to 1)).send().join().status)
                // Only one more request was made, so the POST was not retried.
                assertEquals(3, server.requests.size)
                // With sendJson a non-success status fails the future with HttpStatusException,
                // which carries the status and the response body.
                val failure = assertFailsWith<CompletionException> { client.get("a").sendJson(Item::class.java).join() }
                val status = assertIs<HttpStatusException>(failure.cause)
                assertEquals(404 to "missing", status.status to status.body)
            }
        }
    }

    @Test
    fun `a body over the size limit is refused and one at the limit is read`() {
        // The body for /big is 11 characters and every other body is exactly 10, against a limit
        // of 10.
        LocalServer { Reply(200, if (it.uri.path == "/big") "12345678901" else "1234567890") }.use { server ->
            RestClient.builder(server.uri.toString()).maxResponseSize(10).build().use { client ->
                assertEquals("1234567890", client.get("ok").send().join().body)
                val failure = assertFailsWith<CompletionException> { client.get("big").send().join() }
                assertEquals(10, assertIs<HttpResponseTooLargeException>(failure.cause).limit)
            }
        }
    }

    @Test
    fun `redirects are followed unless turned off, and a slow answer times out`() {
        // /old redirects to /new, which falls to the else branch; /slow sleeps 400 ms before
        // answering.
        LocalServer {
            when (it.uri.path) {
                "/old" -> Reply(302, headers = mapOf("Location" to "/new"))
                "/slow" -> { Thread.sleep(400); Reply(200, "late") }
                else -> Reply(200, "\"moved\"")
            }
        }.use { server ->
            RestClient.builder(server.uri.toString()).build().use { assertEquals("\"moved\"", it.get("old").send().join().body) }
            // Retries are off, so the slow request is sent once and its failure is that attempt's
            // timeout.
            RestClient.builder(server.uri.toString()).followRedirects(false).retry(RetryPolicy.NONE).build().use { client ->
                val redirect = client.get("old").send().join()
                assertEquals(302, redirect.status)
                assertFalse(redirect.isSuccess)
                // The 100 ms per-request timeout is shorter than the 400 ms the handler sleeps.
                val failure = assertFailsWith<CompletionException> { client.get("slow").timeout(Duration.ofMillis(100)).send().join() }
                assertIs<HttpTimeoutException>(failure.cause)
            }
        }
    }
}
