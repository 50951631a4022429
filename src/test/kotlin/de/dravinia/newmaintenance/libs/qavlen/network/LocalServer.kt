/*
 * Runs a real HTTP server on a free loopback port for network tests. Each request is recorded in
 * requests and answered by the given function. uri gives the base address, and close stops the
 * server without delay.
 */
package de.dravinia.newmaintenance.libs.qavlen.network

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/** One request as the local server saw it. */
class Seen(val method: String, val uri: URI, val headers: Headers, val body: String)

/** What the local server answers. */
class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

/** An HTTP server on 127.0.0.1 that answers every request through [answer] and records it. */
class LocalServer(private val answer: (Seen) -> Reply) : AutoCloseable {
    /**
     * Copy-on-write, so a test can read the list while the server's handler thread appends to it.
     */
    val requests = CopyOnWriteArrayList<Seen>()
    /**
     * Port 0 lets the system pick a free port, which uri reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val seen = Seen(exchange.requestMethod, exchange.requestURI, exchange.requestHeaders,
                exchange.requestBody.readAllBytes().decodeToString())
            requests += seen
            val reply = answer(seen)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body.encodeToByteArray()
            // A length of -1 tells HttpServer there is no body. Otherwise the exact byte count is
            // sent as a fixed length.
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Started during construction, so uri can be called as soon as the object exists.
        start()
    }
    val uri: URI = URI.create("http://127.0.0.1:${server.address.port}/")

    override fun close() = server.stop(0)
}
