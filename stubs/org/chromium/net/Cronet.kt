// Stand-in for Cronet, which no registry here serves: the called members, real GETs with HttpURLConnection
package org.chromium.net

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CronetEngine private constructor() {
    /**
     * The context is ignored here, while Cronet's builder uses it to set up its engine.
     */
    class Builder(context: Context) {
        fun build() = CronetEngine()
    }

    fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor) =
        UrlRequest.Builder(UrlRequest(url, callback, executor))
}

class UrlResponseInfo(val url: String, val httpStatusCode: Int)

class CronetException(message: String, cause: Throwable) : IOException(message, cause)

/**
 * Each step makes a blocking HttpURLConnection call on the given executor. Real Cronet does its
 * network work on its own threads and only runs callbacks on the executor.
 */
class UrlRequest(private var url: String, private val callback: Callback, private val executor: Executor) {
    class Builder(private val request: UrlRequest) {
        fun build() = request
    }

    abstract class Callback {
        abstract fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String)
        abstract fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo)
        abstract fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer)
        abstract fun onSucceeded(request: UrlRequest, info: UrlResponseInfo)
        abstract fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException)
    }

    private var info: UrlResponseInfo? = null
    private lateinit var body: InputStream

    fun start() = step {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val response = UrlResponseInfo(url, connection.responseCode).also { info = it }
        val location = connection.getHeaderField("Location")
        if (response.httpStatusCode in 300..399 && location != null) {
            url = URL(URL(url), location).toString()
            callback.onRedirectReceived(this, response, url)
        } else {
            body = (if (response.httpStatusCode >= 400) connection.errorStream else connection.inputStream)
                ?: InputStream.nullInputStream()
            callback.onResponseStarted(this, response)
        }
    }

    fun followRedirect() = start()

    fun read(buffer: ByteBuffer) = step {
        val bytes = ByteArray(buffer.remaining())
        val count = body.read(bytes)
        if (count < 0) {
            body.close()
            callback.onSucceeded(this, info!!)
        } else {
            callback.onReadCompleted(this, info!!, buffer.put(bytes, 0, count))
        }
    }

    private fun step(block: () -> Unit) = executor.execute {
        try {
            block()
        } catch (e: Exception) {
            callback.onFailed(this, info, CronetException("$url: $e", e))
        }
    }
}
