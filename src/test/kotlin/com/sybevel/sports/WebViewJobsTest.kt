/*
 * Calls MainActivity's web view callbacks by hand and checks pull to refresh, the progress bar,
 * error handling, renderer crashes, link routing, back navigation and the script run at page
 * start. The clients come from the WebView shadow, and requests and errors are built in the test
 * rather than coming from real loads. JUnit creates a new instance for each test, so each one
 * starts from an activity freshly launched online by the field initializers.
 */
package com.sybevel.sports

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val controller = launch()
    private val activity = controller.get()
    private val webView = activity.webView
    private val client = shadowOf(webView).webViewClient

    /**
     * Only the URL and the main-frame flag vary; the flag decides whether an error counts against
     * the whole page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS failure, sent both for a subresource and for the main frame.
     */
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun pullToRefreshReloadsOnlineAndShowsTheOfflineScreenOffline() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The app's refresh listener is reachable only through SwipeRefreshLayout's private
        // mListener field, read by reflection; a renamed field would break this test.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        onRefresh.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(activity.offlineShown)

        setOnline(false)
        // Set by hand so the test can see that the offline path turns the spinner off.
        swipe.isRefreshing = true
        onRefresh.onRefresh()
        assertFalse(swipe.isRefreshing)
        assertTrue(activity.offlineShown)
        // Still one reload: a refresh while offline does not reload.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun progressBarFollowsTheLoadAndMainFrameErrorsShowTheOfflineScreen() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val chrome = shadowOf(webView).webChromeClient
        // Below 100 the bar is shown with that value; at 100 it is hidden.
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)

        // Subresource failures, a DNS error for a script and a 500 for an image, must not bring up
        // the offline screen.
        client.onReceivedError(webView, request("https://sports-portal.example/app.js", mainFrame = false), hostNotFound)
        client.onReceivedHttpError(webView, request("https://sports-portal.example/logo.png", mainFrame = false),
            WebResourceResponse("image/png", "utf-8", 500, "Error", emptyMap(), null))
        assertFalse(activity.offlineShown)

        client.onReceivedError(webView, request(SITE), hostNotFound)
        assertTrue(activity.offlineShown)
        // A new page start hides the offline screen, and a main-frame HTTP 500 shows it again.
        client.onPageStarted(webView, SITE, null)
        assertFalse(activity.offlineShown)
        client.onReceivedHttpError(webView, request(SITE), WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        assertTrue(activity.offlineShown)
    }

    @Test
    fun rendererCrashDropsTheWebViewAndRetryRecreatesTheActivity() {
        // Returning true tells the WebView that the app handled the crash, which keeps the app
        // process alive; the view must also be detached and destroyed.
        assertTrue(client.onRenderProcessGone(webView, null))
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertTrue(activity.offlineShown)

        activity.findViewById<View>(R.id.btnRetry).performClick()
        idleMain()
        // Retry after a crash must recreate the activity, so the controller holds a new instance
        // once the looper is idle.
        assertNotSame(activity, controller.get())
    }

    @Test
    fun linksOutsideTheSportsSectionOpenOutsideAndWhatsAppInANewTask() {
        // Requires the override result to equal whether an activity was started, and any started
        // intent to be ACTION_VIEW of the same URI.
        fun opened(url: String): Intent? {
            val overridden = client.shouldOverrideUrlLoading(webView, request(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(url, overridden, started != null)
            return started?.also { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(Uri.parse(url), it.data) }
        }
        // /deportes paths on the host, with or without www, stay in the WebView.
        assertNull(opened("https://sports-portal.example/deportes/futbol"))
        assertNull(opened("https://www.sports-portal.example/deportes"))
        // Each of these opens outside in the same task: the path match is case-sensitive and needs
        // a segment boundary ("/deportesx" fails), and it also checks the scheme and host.
        for (url in listOf("https://sports-portal.example/Deportes", "https://sports-portal.example/deportesx",
                "http://sports-portal.example/deportes/", "https://other.example/deportes/", "tel:+34600000000", "mailto:a@b.example")) {
            assertEquals(url, 0, opened(url)!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // WhatsApp links, web or app scheme, get FLAG_ACTIVITY_NEW_TASK.
        for (url in listOf("https://wa.me/34600000000", "https://api.whatsapp.com/send?text=gol", "whatsapp://send?text=gol")) {
            assertEquals(url, Intent.FLAG_ACTIVITY_NEW_TASK, opened(url)!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // With activity checks on, startActivity throws when nothing resolves; the app must start
        // nothing and return false.
        shadowOf(activity.application).checkActivities(true)
        assertNull(opened("https://other.example/"))
    }

    @Test
    fun backGoesThroughTheHistoryAndLeavesFromTheOfflineScreen() {
        // With history, back goes back and does not finish.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back finishes the activity.
        assertTrue(activity.isFinishing)

        val offline = launch(online = false).get()
        shadowOf(offline.webView).setCanGoBack(true)
        // On the offline screen, back finishes even though the web view reports history.
        offline.onBackPressedDispatcher.onBackPressed()
        assertTrue(offline.isFinishing)
        assertEquals(0, shadowOf(offline.webView).goBackInvocations)
    }

    @Test
    fun pageStartRunsTheScriptThatDefinesTheBridgeAndHidesTheNavigation() {
        // The started page must get a script that defines window.AndroidBridge posting share
        // messages through KymNative, and CSS that hides the navbar and the visitor counter.
        client.onPageStarted(webView, SITE, null)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("window.AndroidBridge = {"))
        assertTrue(script.contains("KymNative.postMessage(JSON.stringify({action:'share'"))
        assertTrue(script.contains("nav.navbar, .navbar, #navbarNav, #visitor-counter"))
        assertTrue(script.contains("display: none !important"))
    }
}
