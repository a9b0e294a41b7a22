/*
 * Drives the app's "KymNative" web message bridge the way the page would and checks what comes
 * out: share intents, MediaStore inserts, a direct file write behind a storage permission request,
 * and the toasts. Setup launches MainActivity online and reports SITE as the started page, which
 * the app requires before it handles any message. SupportLibReflectionUtil.postMessage hands each
 * message to the listener the app registered. Each post then waits for the worker threads it
 * spawned and drains the main looper, so assertions see finished work.
 */
package com.sybevel.sports

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Bytes every test sends and expects back unchanged, whether in the shared file, the
     * MediaStore stream or the Pictures file.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    /**
     * Plain Base64 with no data-URL prefix; the share test also sends it with a
     * "data:image/png;base64," prefix, so both forms reach the decoder.
     */
    private val image = Base64.getEncoder().encodeToString(png)
    private lateinit var activity: MainActivity

    @Before
    fun openTheSportsPage() {
        activity = launch().get()
        // The bridge test shows that messages are dropped once the started page lies outside
        // /deportes/, so this call is what lets the other tests' posts be handled.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, SITE, null)
    }

    /** Posts as the page does and waits for the app's worker threads and their UI work. */
    private fun post(json: String, origin: String = "https://sports-portal.example", mainFrame: Boolean = true) =
        joinWorkers { SupportLibReflectionUtil.postMessage(activity.webView, "KymNative", origin, mainFrame, json) }

    /**
     * Snapshots the live threads, runs block, then joins only the new threads whose names start
     * with "Thread-" (the default name of an unnamed Thread), waiting up to 60 seconds each. A
     * worker given any other name would not be waited on.
     */
    private fun joinWorkers(block: () -> Unit) {
        val before = Thread.getAllStackTraces().keys
        block()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(60_000) }
        // Runs after the joins because the workers post their toasts and startActivity calls back
        // to the main looper.
        idleMain()
    }

    @Test
    fun shareSendsThePngThroughTheFileProviderAimedAtWhatsAppWhenInstalled() {
        // No WhatsApp is installed yet, so the send intent must carry no package and any handler
        // can take it.
        post("""{"action":"share","image":"$image","caption":"Gol"}""")
        assertNull(shadowOf(activity).nextStartedActivity.`package`)

        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // Registers a launcher activity for com.whatsapp so that the app's check finds WhatsApp
        // installed.
        shadowOf(activity.packageManager).addActivityIfNotPresent(whatsApp)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            whatsApp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // This post uses the data-URL form, so the prefix must be stripped before decoding.
        post("""{"action":"share","image":"data:image/png;base64,$image","caption":"Gol"}""")

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/png", sent.type)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("Gol", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The read grant lets the receiving app open the content URI.
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sybevel.sports.fileprovider", stream.authority)
        assertEquals("shared_images", stream.pathSegments[0])
        // The URI's last segment names the file under cacheDir/shared_images; matching bytes prove
        // the decode and write.
        assertArrayEquals(png, File(activity.cacheDir, "shared_images/${stream.lastPathSegment}").readBytes())
    }

    @Test
    fun saveInsertsTheImageIntoMediaStore() {
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // The test expects the app's insert to yield image id 1 and to write through that URI, so
        // the bytes land in written.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)

        post("""{"action":"save","image":"$image"}""")

        // single() also fails if the app inserts more than once.
        val values = resolver.insertStatements.single().contentValues
        // The name must be KYM_Story_, then digits, then .png, e.g. KYM_Story_42.png.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("KYM_Story_\\d+\\.png")))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/KYMSports", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(png, written.toByteArray())
        assertEquals("Imagen guardada en Galería", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Insert returns null and queries return null; once registered under MediaStore's authority,
     * it makes the insert yield no item, which sends the app down its direct-file path.
     */
    class NoItemProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Answers the app's storage request as the system's permission dialog does. */
    private fun answerStorageRequest(result: Int) = joinWorkers {
        // The app must ask for WRITE_EXTERNAL_STORAGE alone before the answer is given.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Delivers the result to the activity the permission request started, carrying the extras
        // the system dialog returns: one name and one result code.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun withoutAMediaStoreItemSaveAsksForStorageAndWritesUnderPictures() {
        // Replaces the resolver's provider for MediaStore's authority for the rest of this test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, NoItemProvider())

        post("""{"action":"save","image":"$image"}""")
        // A denied answer must produce only the denial toast.
        answerStorageRequest(PackageManager.PERMISSION_DENIED)
        assertEquals("Permiso de almacenamiento denegado", ShadowToast.getTextOfLatestToast())

        post("""{"action":"save","image":"$image"}""")
        // A granted answer must write the file into the public Pictures directory under KYMSports.
        answerStorageRequest(PackageManager.PERMISSION_GRANTED)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "KYMSports")
        // single fails on zero or on several matching files.
        assertArrayEquals(png, dir.listFiles()!!.single { it.name.matches(Regex("KYM_Story_\\d+\\.png")) }.readBytes())
        assertEquals("Imagen guardada en Galería", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeIgnoresOtherOriginsSubframesAndPagesOutsideDeportes() {
        val share = """{"action":"share","image":"$image"}"""
        // Same host, different name: rejected.
        post(share, origin = "https://evil.example")
        // Same host over http: rejected, so the origin match includes the scheme.
        post(share, origin = "http://sports-portal.example")
        // A subframe message is rejected even from the right origin.
        post(share, mainFrame = false)
        // A started page outside /deportes/ must turn the bridge off for the posts that follow.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://sports-portal.example/noticias/", null)
        post(share)
        assertNull(shadowOf(activity).nextStartedActivity)
        // No toast at all, so the ignored messages are dropped silently, not reported.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun bridgeReportsMalformedJsonAndBadBase64() {
        // Unparseable JSON gets the generic processing toast.
        post("{not json")
        assertEquals("No se pudo procesar la imagen", ShadowToast.getTextOfLatestToast())
        // A single Base64 character can't encode a whole byte, so the decode fails inside share
        // and the share error toast is shown.
        post("""{"action":"share","image":"A"}""")
        assertEquals("Error al compartir imagen", ShadowToast.getTextOfLatestToast())
    }
}
