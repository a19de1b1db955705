package io.pelvenor.host.desktop.updater

import java.io.IOException
import java.io.OutputStream
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

/**
 * A [HttpResponse.BodySubscriber] that streams [HttpResponse]-body chunks into an
 * [OutputStream] ([out]). If a write fails with an [IOException], the subscriber cancels
 * the upstream [Flow.Subscription] and completes the [CompletableFuture] exceptionally
 * with that exception.
 *
 * @param out The [OutputStream] to write the streamed bytes into.
 */
internal class BoundedFileSubscriber(private val out: OutputStream) : HttpResponse.BodySubscriber<Unit> {

    private lateinit var sub: Flow.Subscription

    private val future = CompletableFuture<Unit>()

    override fun onSubscribe(subscription: Flow.Subscription) {
        sub = subscription
        // Demand is unbounded and no backpressure is applied, so any size limit has to be enforced
        // by out itself.
        subscription.request(Long.MAX_VALUE)
    }

    override fun onNext(item: List<ByteBuffer>) {
        try {
            for (buf in item) {
                // The bytes are copied into an array because OutputStream writes arrays. get()
                // also moves the buffer's position to its limit.
                val bytes = ByteArray(buf.remaining())
                buf.get(bytes)
                out.write(bytes)
            }
        } catch (e: IOException) {
            sub.cancel()
            future.completeExceptionally(e)
        }
    }

    override fun onError(throwable: Throwable) {
        future.completeExceptionally(throwable)
    }

    override fun onComplete() {
        future.complete(Unit)
    }

    override fun getBody(): CompletionStage<Unit> = future
}
