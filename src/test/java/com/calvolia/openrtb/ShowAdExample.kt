/*
 * Runs the ad activity by hand under Robolectric, taking the page path, bid and debug flag from
 * system properties. It posts each line of the messages file to the page bridge, then prints what
 * the listener got, the activities started and whether the activity is finishing.
 */
package com.calvolia.openrtb

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The start example: Robolectric is the host, each line of the messages file a message from the page
@RunWith(RobolectricTestRunner::class)
class ShowAdExample {
    @Test
    fun showAd() {
        ShadowLog.stream = System.out
        // A missing debug property gives false, because Kotlin's toBoolean on a null string is
        // false.
        val controller = startAd(System.getProperty("html_path", ""), System.getProperty("bid", ""),
            System.getProperty("debug").toBoolean()) { type, url -> println("Listener got: $type $url") }
        val activity = controller.get()
        webViewOf(activity)?.let { webView ->
            shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            File(System.getProperty("messages")).readLines().forEach { pageOf(activity).postMessage(it) }
        }
        Thread.sleep(3000) // for the notices
        // generateSequence stops at the first null, so this drains every intent the activity
        // started.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("Started: ${it.action} ${it.dataString}") }
        println("Finished: ${activity.isFinishing}")
        controller.destroy()
    }
}
