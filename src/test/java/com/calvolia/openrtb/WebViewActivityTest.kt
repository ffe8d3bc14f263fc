/*
 * Tests the ad activity under Robolectric with three helpers that the start example also uses:
 * startAd builds and sets up the activity, webViewOf finds its WebView, and pageOf gets the bridge
 * object the page posts to. Each test records listener calls in a list. The tests then check page
 * loading, clicks, other message types and debug toasts, and the win and billing notices sent to a
 * local HTTP server.
 */
package com.calvolia.openrtb

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The listener is set on the class before setup() runs create, start and resume, so it is in place
 * from onCreate on.
 */
fun startAd(htmlPath: String, bid: String, debug: Boolean, listener: AdEventListener) = Robolectric.buildActivity(
    WebViewActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
        .putExtra("html_path", htmlPath).putExtra("bid", bid).putExtra("debug", debug)
).also { WebViewActivity.setAdListener(listener) }.setup()

/**
 * Expects the WebView as the first child of a layout that is the first child of the content view;
 * a missing level gives null.
 */
fun webViewOf(activity: Activity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as ViewGroup?)?.getChildAt(0) as WebView?

fun pageOf(activity: Activity) = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebAppInterface

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Filled by the listener as (type, url) pairs in the order the activity reports them.
     */
    private val events = mutableListOf<Pair<String, String>>()

    private fun start(htmlPath: String = "https://ads.test/ad.html", bid: String = "{}", debug: Boolean = false) =
        startAd(htmlPath, bid, debug) { type, url -> events += type to url }

    @Test
    fun loadsPageThenPassesBidAndBlankPathLoadsNothing() {
        val webView = webViewOf(start(bid = "{\"id\":\"1\"}").get())!!
        val shadow = shadowOf(webView)
        assertEquals("https://ads.test/ad.html", shadow.lastLoadedUrl)
        // shouldOverrideUrlLoading is called with a same-host link and then an other-host link.
        shadow.webViewClient.shouldOverrideUrlLoading(webView, "https://ads.test/2.html")
        shadow.webViewClient.shouldOverrideUrlLoading(webView, "https://other.test/")
        // Only the ads.test link reached the WebView; the other.test link left the last loaded URL
        // unchanged.
        assertEquals("https://ads.test/2.html", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        assertEquals("window.loadAd('eyJpZCI6IjEifQ==');", shadow.lastEvaluatedJavascript) // {"id":"1"} in base64

        // A path of only a space builds no WebView, yet the activity still goes through destroy.
        val blank = start(" ")
        assertNull(webViewOf(blank.get()))
        assertTrue(blank.destroy().get().isDestroyed)
    }

    @Test
    fun clickOpensBrowserAndTellsListener() {
        val activity = start().get()
        pageOf(activity).postMessage("""{"type":"click","url":"shop.test/item"}""")
        pageOf(activity).postMessage("""{"type":"click","url":"https://shop.test"}""")

        assertEquals("https://shop.test", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("http://shop.test/item", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("click" to "shop.test/item", "click" to "https://shop.test"), events)
    }

    @Test
    fun otherTypesReachListenerCloseFinishesAndDebugShowsToasts() {
        val activity = start(debug = true).get()
        pageOf(activity).postMessage("""{"type":"rewarded"}""")
        assertEquals("""JS Event: {"type":"rewarded"}""", ShadowToast.getTextOfLatestToast())
        // Text that is not JSON and a click without a url add no event, as the list checked below
        // shows.
        listOf("oops", """{"type":"click"}""").forEach(pageOf(activity)::postMessage)
        pageOf(activity).postMessage("""{"type":"close"}""")

        assertTrue(activity.isFinishing)
        // Types without a url reach the listener with an empty string.
        assertEquals(listOf("rewarded" to "", "close" to ""), events)
    }

    @Test
    fun shownSendsWinAndBillingNotices() {
        val requested = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.also { requested += it }
            if (path == "/win") exchange.responseHeaders.add("Location", "/won")
            // A 302 to /won for /win tests redirect following; -1 sends headers with no body.
            exchange.sendResponseHeaders(if (path == "/win") 302 else 200, -1)
            exchange.close()
        }
        server.start()
        val host = "http://127.0.0.1:${server.address.port}"

        pageOf(start(bid = """{"nurl":"$host/win","burl":"$host/bill"}""").get()).postMessage("""{"type":"shown"}""")

        // Each poll waits up to 10 seconds, and a missing request gives null and fails the test. A
        // set is compared because the notices may arrive in any order.
        assertEquals(setOf("/win", "/won", "/bill"), List(3) { requested.poll(10, TimeUnit.SECONDS) }.toSet())
        assertEquals(listOf("shown" to ""), events)
        // With debug off, no toast is shown.
        assertNull(ShadowToast.getLatestToast())
        server.stop(0)
    }
}
