/*
 * Sends a notice request and throws its response away. Redirects are followed, and the body is
 * read in 16 KiB chunks and discarded until the request ends. The final status or error goes to
 * the log.
 */
package com.calvolia.openrtb

import android.util.Log
import java.nio.ByteBuffer
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

// A notice's callback: follows redirects, drops the body, logs the outcome
class NoticeCallback : UrlRequest.Callback() {
    private val TAG = "OpenRtb"

    override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
        request.followRedirect()
    }

    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
        request.read(ByteBuffer.allocateDirect(16 * 1024))
    }

    override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
        // clear() resets the position and limit, so the same direct buffer is refilled by the next
        // read and the bytes just read are dropped.
        byteBuffer.clear()
        request.read(byteBuffer)
    }

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
        Log.i(TAG, "Notice sent: ${info.httpStatusCode} ${info.url}")
    }

    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
        Log.e(TAG, "Notice failed: ${error.message}")
    }
}
