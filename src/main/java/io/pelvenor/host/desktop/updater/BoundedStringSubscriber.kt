package io.pelvenor.host.desktop.updater

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

/**
 * A bounded [HttpResponse.BodySubscriber] that accumulates [HttpResponse]-body chunks into a
 * [ByteArrayOutputStream] while counting the running total.  If the running total would
 * exceed [maxBytes], the subscriber cancels the upstream [Flow.Subscription] and completes the
 * [CompletableFuture] exceptionally with an [IOException].
 *
 * @param maxBytes Byte cap for the in-memory accumulation.
 */
internal class BoundedStringSubscriber(private val maxBytes: Long) : HttpResponse.BodySubscriber<String> {

    private var count = 0L

    private val baos = ByteArrayOutputStream()

    private lateinit var subscription: Flow.Subscription

    private val result = CompletableFuture<String>()

    override fun onSubscribe(subscription: Flow.Subscription) {
        this.subscription = subscription
        subscription.request(Long.MAX_VALUE)
    }

    override fun onNext(item: List<ByteBuffer>) {
        for (buf in item) {
            val len = buf.remaining()
            // The count goes up before the check, so a buffer that would cross the cap is never
            // copied. With maxBytes 100 and 60 bytes already read, a 50-byte buffer makes the
            // count 110 and fails. Reaching exactly 100 is allowed.
            count += len.toLong()
            if (count > maxBytes) {
                subscription.cancel()
                result.completeExceptionally(IOException("Response exceeded $maxBytes byte cap"))
                // After cancelling, the remaining buffers in this batch are skipped.
                return
            }
            val bytes = ByteArray(len)
            buf.get(bytes)
            baos.write(bytes)
        }
    }

    override fun onError(throwable: Throwable) {
        result.completeExceptionally(throwable)
    }

    override fun onComplete() {
        // Decoding waits until the body is complete, so a multi-byte UTF-8 character split across
        // chunks is still decoded whole.
        result.complete(baos.toString(Charsets.UTF_8))
    }

    override fun getBody(): CompletionStage<String> = result
}
