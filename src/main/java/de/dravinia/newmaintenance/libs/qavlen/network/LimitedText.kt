/*
 * Buffers an HTTP response body in memory and completes a future with its text once the stream
 * ends. onSubscribe must run first, as it stores the subscription and requests all data at once;
 * onNext then copies each buffer into the shared byte stream, cancelling and failing the future
 * when the limit would be passed.
 */
package de.dravinia.newmaintenance.libs.qavlen.network

import java.io.ByteArrayOutputStream
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

/** Collects a response body as text, failing once it grows beyond [limit] bytes. */
internal class LimitedText(private val limit: Long, private val charset: Charset) : HttpResponse.BodySubscriber<String> {
    private val result = CompletableFuture<String>()
    private val bytes = ByteArrayOutputStream()
    private lateinit var subscription: Flow.Subscription

    override fun getBody(): CompletionStage<String> = result

    override fun onSubscribe(subscription: Flow.Subscription) {
        this.subscription = subscription
        subscription.request(Long.MAX_VALUE)
    }

    override fun onNext(item: List<ByteBuffer>) {
        // Ignores buffers that arrive after an overflow failure.
        if (result.isDone) return
        for (buffer in item) {
            // Checked before copying: with limit 10, eight stored bytes plus a three-byte buffer
            // fail, while exactly 10 bytes pass.
            if (bytes.size() + buffer.remaining() > limit) {
                subscription.cancel()
                result.completeExceptionally(HttpResponseTooLargeException(limit))
                return
            }
            val chunk = ByteArray(buffer.remaining())
            buffer.get(chunk)
            bytes.write(chunk)
        }
    }

    override fun onError(throwable: Throwable) {
        result.completeExceptionally(throwable)
    }

    override fun onComplete() {
        result.complete(bytes.toString(charset))
    }
}
