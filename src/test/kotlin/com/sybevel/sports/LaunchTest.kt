/*
 * Checks start-up against the network state. Online, the activity loads SITE with the app's
 * user-agent suffix and with JavaScript and DOM storage on. Offline, it shows the offline
 * container and loads nothing; the retry button loads the site only once the network has
 * NET_CAPABILITY_INTERNET.
 */
package com.sybevel.sports

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun onlineLaunchLoadsTheSiteWithTheAppUserAgent() {
        val activity = launch().get()
        val settings = activity.webView.settings
        assertEquals(SITE, shadowOf(activity.webView).lastLoadedUrl)
        // The suffix is appended to the default agent, hence the leading space.
        assertTrue(settings.userAgentString.endsWith(" KYMSportsApp/1.4"))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(activity.offlineShown)
    }

    @Test
    fun offlineLaunchShowsTheOfflineScreenAndRetryLoadsOnceOnline() {
        val activity = launch(online = false).get()
        assertTrue(activity.offlineShown)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // A retry while still offline keeps the offline screen and explains it with a toast.
        activity.findViewById<android.view.View>(R.id.btnRetry).performClick()
        assertEquals("Aún no hay conexión a internet", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.offlineShown)

        // Changes the capabilities of the same active network, so the running activity sees the
        // change on its next check.
        setOnline(true)
        activity.findViewById<android.view.View>(R.id.btnRetry).performClick()
        assertFalse(activity.offlineShown)
        assertEquals(SITE, shadowOf(activity.webView).lastLoadedUrl)
    }
}
