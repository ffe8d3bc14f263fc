/*
 * Shows an ad page full screen in a WebView and passes it the bid. onCreate reads html_path, bid
 * and debug from the launching intent and takes nurl and burl from the bid JSON. It finishes at
 * once if the path is blank. After the page loads, the bid is handed to the page's window.loadAd
 * as base64, and the page reports back through the WebAppInterface registered as Android. One
 * CronetEngine is kept in the companion and reused by later instances, and back presses are
 * ignored, so only the page's close event ends the activity.
 */
package com.calvolia.openrtb

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import org.chromium.net.CronetEngine
import org.json.JSONObject

class WebViewActivity : Activity() {
    private val TAG = "OpenRtb"

    private lateinit var webView: WebView

    private var nurl: String? = null
    private var burl: String? = null

    private lateinit var cronetEngine: CronetEngine

    private var debug = false

    /**
     * setAdListener must be called before the page sends any event, because WebAppInterface reads
     * the lateinit listener for every message.
     */
    companion object {
        @JvmStatic
        lateinit var listener: AdEventListener

        private var sharedCronetEngine: CronetEngine? = null

        @JvmStatic
        fun setAdListener(adListener: AdEventListener) {
            listener = adListener
        }
    }

    private fun enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+, use the new WindowInsetsController
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.systemBars())
            // Swiping from an edge shows the bars briefly, and they hide again afterwards.
            controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // For older versions, use the deprecated systemUiVisibility flags
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    private fun handleBackDispatcher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, a no-op callback consumes back gestures, so they neither finish
            // the activity nor navigate the page. Older versions rely on the empty onBackPressed
            // below.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                // Disable back
            }
        }
    }

    @Deprecated("This method has been deprecated in favor of using the\n" +
            "      {@link OnBackPressedDispatcher}.")
    override fun onBackPressed() {
        // Disable backpress
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first instance builds the engine from the application context. Later instances reuse
        // it, so the engine outlives any single activity.
        cronetEngine = sharedCronetEngine ?: CronetEngine.Builder(applicationContext).build().also { sharedCronetEngine = it }

        handleBackDispatcher()

        val htmlPath = intent.getStringExtra("html_path") ?: ""
        Log.i(TAG, "Received html_path from intent: $htmlPath")

        val bid = intent.getStringExtra("bid") ?: ""

        Log.i(TAG, "Received bid from intent: $bid")

        // A blank bid leaves nurl and burl null, and a missing key also gives null. A non-blank
        // bid that is not valid JSON throws JSONException out of onCreate.
        if (bid.isNotBlank()) {
            val bidJson = JSONObject(bid)
            nurl = bidJson.optString("nurl", null)
            burl = bidJson.optString("burl", null)
        }

        debug = intent.getBooleanExtra("debug", false);

        // This check comes after the intent parsing, so a blank path finishes before any WebView
        // is created.
        if (htmlPath.isBlank()) {
            finish()
            return
        }

        // Create a FrameLayout container
        val container = FrameLayout(this)

        webView = WebView(this)
        container.addView(webView)

        setContentView(container)
        enterImmersiveMode()

        // Configure WebView settings
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true   // Enable JavaScript
        settings.domStorageEnabled = true   // Enable DOM storage if needed
        settings.allowFileAccess = true     // Access files in assets
        settings.allowContentAccess = true

        settings.mediaPlaybackRequiresUserGesture = false

        // Set WebViewClient to handle navigation within the WebView
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {

                if (view != null && url != null && Uri.parse(url).authority == Uri.parse(htmlPath).authority) {
                    view.loadUrl(url)
                }
                return true // we have handled the url
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs after every finished page load, including in-view navigations, so
                // loadAd can be called more than once.
                sendBidToJs(bid)
            }
        }

        // The interface is added before loadUrl so the page's scripts can call
        // Android.postMessage. It receives the nurl and burl parsed above.
        webView.addJavascriptInterface(WebAppInterface(this, cronetEngine, debug, nurl, burl), "Android");

        // Load the provided html_path
        webView.loadUrl(htmlPath)

        Log.i(TAG, "Loaded webview from " + htmlPath)
    }

    override fun onDestroy() {
        // The WebView is only created when a html_path was supplied
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    fun sendBidToJs(bid: String) {
        // The bid string needs to be escaped correctly to be passed as a JS string literal.
        // The simplest way is often to use base64 encoding.
        val base64Bid = Base64.encodeToString(bid.toByteArray(), Base64.NO_WRAP)
        // NO_WRAP base64 contains only letters, digits, +, / and =, so it fits inside single
        // quotes without escaping. The page has to decode it.
        webView.evaluateJavascript("window.loadAd('$base64Bid');", null)

        Log.i(TAG, "Sent bid to webview.")
    }
}
