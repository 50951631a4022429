package de.dravinia.newmaintenance.libs.qavlen.network

import de.dravinia.newmaintenance.libs.qavlen.serialization.JsonCodec
import java.net.http.HttpHeaders

/** An HTTP response with its status, headers and text body. */
public class HttpResult internal constructor(
    public val status: Int,
    public val headers: HttpHeaders,
    public val body: String,
    private val codec: JsonCodec,
) {
    /**
     * Any status from 200 to 299 counts as success, so redirects and errors both fail.
     */
    public val isSuccess: Boolean get() = status in 200..299

    /** Decodes the body as JSON into [type]. */
    public fun <T : Any> json(type: Class<T>): T = codec.decode(body, type)

    /**
     * Returns the same instance so calls can chain; a failure carries both status and body.
     */
    public fun requireSuccess(): HttpResult {
        if (!isSuccess) throw HttpStatusException(status, body)
        return this
    }
}
