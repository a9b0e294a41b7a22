/*
 * Shared helpers for the Robolectric tests. setOnline fakes connectivity through the
 * ConnectivityManager shadow, and launch applies it before building MainActivity, since the
 * activity reads the network during setup. The extension properties find the web view and the
 * offline container by id.
 */
package com.sybevel.sports

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The exact URL the tests expect the app to load and compare against, query string included.
 */
const val SITE = "https://sports-portal.example/deportes/?app=1"

/** Gives the active network NET_CAPABILITY_INTERNET, or takes it away. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A fresh capabilities object has no capabilities, so offline means an active network without
    // internet, not an absent network.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launch(online: Boolean = true): ActivityController<MainActivity> {
    setOnline(online)
    // setup() takes the activity through create, start and resume, so the launch-time load or
    // offline screen has already happened on return.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.offlineShown: Boolean get() = findViewById<View>(R.id.offlineContainer).visibility == View.VISIBLE

/**
 * Runs every task queued on the main looper.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
