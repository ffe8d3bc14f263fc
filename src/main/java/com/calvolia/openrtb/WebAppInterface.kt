/*
 * Bridges JavaScript in the ad page to native code. The page calls postMessage with a JSON string,
 * which is parsed on the UI thread and handled according to its type. A click opens the url
 * outside the app, shown requests each non-null nurl and burl through the shared Cronet engine,
 * and close finishes the hosting activity. Every type is also passed to the static listener on
 * WebViewActivity.
 */
package com.calvolia.openrtb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine
import org.json.JSONException
import org.json.JSONObject

// Interface that is accessible to Webviews
class WebAppInterface(private val context: Context, private val cronetEngine: CronetEngine, private val debug: Boolean,
                      private val nurl: String?, private val burl: String?) {
    private fun openWebpage(uri: String, context: Context) {
        val url = if (!uri.startsWith("http://") && !uri.startsWith("https://")) "http://$uri" else uri
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    private fun sendRequest(url: String) {
        // Each request gets its own new single-thread executor, and NoticeCallback receives the
        // results on it.
        cronetEngine.newUrlRequestBuilder(url, NoticeCallback(), Executors.newSingleThreadExecutor())
            .build()
            .start()
    }

    @JavascriptInterface
    fun postMessage(messageJson: String) {
        // Track incoming events from webview
        // json contains:
        // {"type":"close"}
        // {"type":"click", "url":"URL"}
        Log.d("WebView", "Received from JS: $messageJson")

        (context as? Activity)?.runOnUiThread { try {
            if (debug) {
                Toast.makeText(context, "JS Event: $messageJson", Toast.LENGTH_SHORT).show()
            }

            // Malformed JSON, or a missing type or url key, throws JSONException, which is logged
            // below; such a message never reaches the listener.
            val json = JSONObject(messageJson)
            val type = json.getString("type")

            when (type) {
                "click" -> {
                    openWebpage(json.getString("url"), context)
                    WebViewActivity.listener.OnAdEventReceived(type, json.getString("url"))
                }
                "shown" -> {
                    // Requests go out nurl first, then burl, and a null one is skipped. If both
                    // are null, nothing is sent, but the listener is still told.
                    listOfNotNull(nurl, burl).forEach { sendRequest(it) }
                    WebViewActivity.listener.OnAdEventReceived(type, "")
                }
                "close" -> {
                    // The listener is told before finish(). The cast holds because this block runs
                    // only when the safe cast above succeeded.
                    WebViewActivity.listener.OnAdEventReceived(type, "")
                    (context as Activity).finish()
                }
                else -> {
                    WebViewActivity.listener.OnAdEventReceived(type, "")
                }
            }
        } catch (e: JSONException) { Log.e("WebView", "Bad message from JS: ${e.message}") } }
    }
}
