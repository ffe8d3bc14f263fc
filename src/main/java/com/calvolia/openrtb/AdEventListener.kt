package com.calvolia.openrtb

// The host app's listener for the events that the ad page posts
fun interface AdEventListener {
    fun OnAdEventReceived(type: String, url: String)
}
