/*
 * Intercepts every response. Brotli or gzip bodies are decompressed in place, and the status is
 * then logged with the method, URL and round-trip time. A 401 also posts a logout event. Decoding
 * is needed because RestAPI sets Accept-Encoding itself, so OkHttp leaves compressed bodies alone.
 */
package com.jaltetix.app.entry.network

import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.Logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.RealResponseBody
import okio.GzipSource
import okio.buffer
import okio.source
import org.brotli.dec.BrotliInputStream
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class RestErrorHandler : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        var response = chain.proceed(request)

        // The header must match exactly, so any other encoding passes through untouched.
        if (response.header("Content-Encoding") == "br") {
            Logger.i("Content-Encoding", "${response.header("Content-Encoding")}")
            val body = response.body
            val bodySource = body!!.source()
            val inputStream = bodySource.inputStream()
            val resultSource = BrotliInputStream(inputStream).source().buffer()

            // Removing Content-Encoding stops later layers from decoding again. The length is -1
            // because the decompressed size is unknown.
            response = response.newBuilder()
                .removeHeader("Content-Encoding")
                .body(ResponseBody.create(body.contentType(), -1L, resultSource))
                .build()
        } else
            if (response.header("Content-Encoding") == "gzip") {
                Logger.i("Content-Encoding", "${response.header("Content-Encoding")}")

                val contentLength = response.body!!.contentLength()
                // GzipSource inflates lazily while the converter reads the body.
                val gzipSource = GzipSource(response.body!!.source())
                response = response.newBuilder()
                    .headers(response.headers.newBuilder().build())
                    .body(
                        RealResponseBody(
                            "${response.body!!.contentType()}",
                            contentLength,
                            gzipSource.buffer()
                        )
                    )
                    .build()
            }

        response?.let {
            val method = it.request.method
            val startTime = it.sentRequestAtMillis
            val endTime = it.receivedResponseAtMillis
            // The time comes from OkHttp's send and receive stamps, so sent at 1000 and received
            // at 1250 gives 250ms.
            val timeTaken = (endTime - startTime)

            when (it.code) {
                // Every 401 from any endpoint, including login, posts the logout event on the
                // default EventBus from the network thread.
                401 -> {
                    EventBus.getDefault().post(BusStop.LogoutMessageEvent())
                    Logger.i("HTTP $method", it.request.url.toString() + " 401 Unauthorized" + " (" + timeTaken + "ms)")
                }
                400 -> {
                    Logger.i("HTTP $method", it.request.url.toString() + " 400 Bad Request" + " (" + timeTaken + "ms)")
                }
                403 -> {
                    Logger.i("HTTP $method", it.request.url.toString() + " 403 Forbidden" + " (" + timeTaken + "ms)")
                }
                404 -> {
                    Logger.i("HTTP $method", it.request.url.toString() + " 404 Not Found" + " (" + timeTaken + "ms)")
                }
                409 -> {
                    Logger.i("HTTP $method", it.request.url.toString() + " 409 Conflict" + " (" + timeTaken + "ms)")
                }
                408 -> {
                    Logger.i("HTTP $method", it.request.url.toString() + " 408 Request Timeout" + " (" + timeTaken + "ms)")
                }
                else -> Logger.i("HTTP $method", it.request.url.toString() + " " + it.code + " (" + timeTaken + "ms)")
            }
        }
        return response
    }
}
