package com.sybevel.sports

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var offlineContainer: LinearLayout
    private lateinit var btnRetry: Button

    // URL que cargará la WebView. Incluye ?app=1 para que la web sepa que está
    // dentro de la app Android.
    private val targetUrl = "https://sports-portal.example/deportes/?app=1"

    // Acciones nativas que la web solicita a través del canal "KymNative"
    inner class WebAppInterface {

        // Comprueba que la página cargada sea https, del dominio propio y de
        // la sección deportes. Cualquier otro origen/ruta se ignora silenciosamente.
        private fun isTrustedCaller(): Boolean {
            // Runs on the worker thread started for each bridge message, so it reads
            // currentLoadedUrl, which is written on the UI thread, through the @Volatile field.
            val raw = currentLoadedUrl ?: return false
            val uri = try { Uri.parse(raw) } catch (_: Exception) { return false }
            val host = uri.host?.lowercase(Locale.ROOT) ?: ""
            val path = uri.path ?: ""
            val secureScheme = uri.scheme?.lowercase(Locale.ROOT) == "https"
            val trustedHost = host == "sports-portal.example" || host == "www.sports-portal.example"
            // The host comparison ignores case, but the path must match exactly.
            // "/deportes/futbol" passes; "/Deportes" and "/deportesx" do not.
            val deportesPath = path == "/deportes" || path.startsWith("/deportes/") || path == "/deportes.html"
            return secureScheme && trustedHost && deportesPath
        }

        // Comparte la imagen con WhatsApp o, si no se puede, con el selector del sistema
        fun shareImage(base64Data: String, captionText: String) {
            if (!isTrustedCaller()) return
            // Protegemos contra payloads gigantes que puedan agotar memoria
            if (base64Data.length > 10_485_760) return
            try {
                // Limpiar el formato data:image/png;base64,
                val cleanedBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
                // Malformed base64 throws IllegalArgumentException, which the outer catch turns
                // into the error toast.
                val imageBytes = Base64.decode(cleanedBase64, Base64.DEFAULT)

                // Guardar en el caché interno para poder compartirlo a través de FileProvider
                val sharedDir = File(cacheDir, "shared_images")
                if (!sharedDir.exists()) sharedDir.mkdirs()
                // The millisecond timestamp keeps names unique. Two shares in the same millisecond
                // would write to the same file.
                val shareFile = File(sharedDir, "kym_story_${System.currentTimeMillis()}.png")
                FileOutputStream(shareFile).use { it.write(imageBytes) }

                // Crear el URI seguro mediante FileProvider
                val contentUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.fileprovider",
                    shareFile
                )

                // Construir el Intent de compartir
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    if (captionText.isNotEmpty()) {
                        putExtra(Intent.EXTRA_TEXT, captionText)
                    }
                    // Primer paquete de WhatsApp que tenga actividad de inicio
                    val targetPkg = listOf("com.whatsapp", "com.whatsapp.w4b").firstOrNull {
                        packageManager.getLaunchIntentForPackage(it) != null
                    }
                    if (targetPkg != null) {
                        setPackage(targetPkg)
                    }
                    // Without this grant the receiving app cannot read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // Selector alternativo en caso de fallar intent especifico
                val chooserIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    if (captionText.isNotEmpty()) {
                        putExtra(Intent.EXTRA_TEXT, captionText)
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // This fallback carries no package restriction, so any app that accepts image/png
                // can take it.
                val finalChooser = Intent.createChooser(chooserIntent, "Compartir en WhatsApp")
                finalChooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // startActivity and Toast run on the UI thread, because this method is called from
                // a background thread.
                runOnUiThread {
                    try {
                        // Intentar iniciar en la aplicacion objetivo
                        startActivity(shareIntent)
                    } catch (e: Exception) {
                        try {
                            // Si falla, mostrar todas las apps compatibles
                            startActivity(finalChooser)
                        } catch (ex2: Exception) {
                            Toast.makeText(this@MainActivity, "No se pudo compartir la imagen", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Error al compartir imagen", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * The filename argument is ignored; the system name from saveImageToGallery is used
         * instead.
         */
        fun downloadImage(base64Data: String, filename: String) {
            saveImageToGallery(base64Data)
        }

        fun saveImageToGallery(base64Data: String) {
            if (!isTrustedCaller()) return
            // Protegemos contra payloads gigantes que puedan agotar memoria
            if (base64Data.length > 10_485_760) return
            try {
                val cleanedBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
                val imageBytes = Base64.decode(cleanedBase64, Base64.DEFAULT)

                // From Android 10 on, MediaStore with RELATIVE_PATH needs no storage permission. A
                // null insert falls through to the legacy path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "KYM_Story_${System.currentTimeMillis()}.png")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/KYMSports")
                    }
                    val resolver = contentResolver
                    val insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    if (insertedUri != null) {
                        // Si la escritura falla a medio camino, borramos el item
                        // en vez de dejar un PNG parcial (o vacio) visible en la galeria.
                        try {
                            resolver.openOutputStream(insertedUri)?.use {
                                it.write(imageBytes); it.flush()
                            } ?: throw IOException("No se pudo abrir la galeria")
                        } catch (e: Exception) {
                            // Deletes the half-written item and then rethrows, so the outer catch
                            // still shows the error toast.
                            resolver.delete(insertedUri, null, null)
                            throw e
                        }
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Imagen guardada en Galería", Toast.LENGTH_LONG).show()
                        }
                        // Returns here so the legacy path never writes a second copy.
                        return
                    }
                }

                // Fallback para Android 9 o anterior, o si no se pudo crear el item en MediaStore
                val permissionCheck = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread {
                        // Guardar el base64 para guardarlo despues de conceder el permiso
                        pendingSaveBase64 = base64Data
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            STORAGE_PERMISSION_CODE
                        )
                    }
                    return
                }

                // Si ya tiene permiso, guardar en Pictures nativo
                saveImageLegacy(base64Data)

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Error al guardar imagen", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private var pendingSaveBase64: String? = null
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private val STORAGE_PERMISSION_CODE = 1001

    @Suppress("DEPRECATION", "OverridingDeprecatedMember")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        offlineContainer = findViewById(R.id.offlineContainer)
        btnRetry = findViewById(R.id.btnRetry)

        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark)
        // Color de fondo fijo para el indicador de carga
        swipeRefresh.setProgressBackgroundColorSchemeColor(0xFF131B2E.toInt())

        swipeRefresh.setOnRefreshListener {
            if (isNetworkAvailable()) {
                // The spinner is cleared in onProgressChanged at 100 or in onPageFinished.
                webView.reload()
            } else {
                swipeRefresh.isRefreshing = false
                showOffline(true)
            }
        }

        btnRetry.setOnClickListener {
            // After onRenderProcessGone the WebView is destroyed and detached. Calling loadUrl on
            // it is not an option, so only recreate() recovers.
            if (webViewDestroyed) {
                // El renderer fue terminado (ver onRenderProcessGone) y esta
                // instancia ya no es utilizable. recreate() crea una Activity
                // nueva y destruye la anterior.
                recreate()
            } else if (isNetworkAvailable()) {
                showOffline(false)
                webView.loadUrl(targetUrl)
            } else {
                Toast.makeText(this, "Aún no hay conexión a internet", Toast.LENGTH_SHORT).show()
            }
        }

        // Configuración de la WebView
        val webSettings: WebSettings = webView.settings
        webSettings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // LOAD_DEFAULT obedece a las cabeceras de caché del servidor
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            // Añadimos un User-Agent hint para que la web identifique la app
            userAgentString = userAgentString + " KYMSportsApp/1.4"
        }

        // Canal "KymNative" mediante WebViewCompat.addWebMessageListener: sólo se inyecta
        // en frames cuyo origen coincida con la lista permitida. El script de
        // injectAppSanitization() expone sobre él el objeto "AndroidBridge".
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            val trustedBridgeOrigins = setOf(
                "https://sports-portal.example",
                "https://www.sports-portal.example"
            )
            WebViewCompat.addWebMessageListener(
                webView,
                "KymNative",
                trustedBridgeOrigins
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                // Sólo la sourceOrigin entregada por la WebView decide si el mensaje se procesa.
                val host = sourceOrigin.host
                // Repeats the origin rule passed to addWebMessageListener, here with the host and
                // scheme taken from the origin the WebView reports.
                val trustedHost = host != null && host in setOf("sports-portal.example", "www.sports-portal.example")
                val trustedScheme = sourceOrigin.scheme == "https"
                val data = message.data
                // 11_534_336 is 11 MiB. That is the 10 MiB image cap from WebAppInterface plus 1
                // MiB for the JSON wrapper and a caption of up to 8,000 characters. Subframe
                // messages are dropped.
                if (isMainFrame && trustedScheme && trustedHost && data != null && data.length <= 11_534_336) {
                    // JSON parsing, base64 decoding and file writes run on a new thread, not in
                    // the listener callback.
                    Thread {
                        try {
                            val root = JSONObject(data)
                            // WebAppInterface has no state of its own, so a fresh instance for
                            // each message is enough.
                            val bridge = WebAppInterface()
                            // optString returns "" for a missing key. An unknown or missing action
                            // is ignored without feedback.
                            when (root.optString("action")) {
                                "share" -> bridge.shareImage(
                                    root.optString("image"),
                                    root.optString("caption").take(8_000)
                                )
                                "save" -> bridge.saveImageToGallery(root.optString("image"))
                            }
                        } catch (_: Exception) {
                            // Un JSON malformado se informa al usuario en vez de tumbar el hilo.
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "No se pudo procesar la imagen", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }
            }
        }

        // Web Chrome Client para monitorear el progreso y disparar la inyección
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Re-ejecutar la inyección durante la carga por si la página reconstruye su layout
                if (newProgress > 15) {
                    injectAppSanitization()
                }
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    injectAppSanitization()
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                injectAppSanitization()
            }
        }

        // ViewClient para capturar errores de red, cargas y enrutar enlaces
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // currentLoadedUrl is what isTrustedCaller checks. It is updated here, in
                // onPageFinished and in doUpdateVisitedHistory.
                currentLoadedUrl = url
                // Clears the flag from an earlier failed load, so a new load can leave the offline
                // screen.
                pageLoadFailed = false
                showOffline(false)
                injectAppSanitization()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                currentLoadedUrl = url
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                injectAppSanitization()
                // Si la carga principal falló, mantener la pantalla sin conexión.
                if (pageLoadFailed) showOffline(true)
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // Keeps currentLoadedUrl in step with history changes, so isTrustedCaller checks
                // the URL now shown.
                currentLoadedUrl = url
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    pageLoadFailed = true
                    swipeRefresh.isRefreshing = false
                    progressBar.visibility = View.GONE
                    showOffline(true)
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, response)
                // Un error 4xx/5xx sólo cuenta si es de la carga principal.
                if (request?.isForMainFrame == true && (response?.statusCode ?: 0) >= 400) {
                    pageLoadFailed = true
                    swipeRefresh.isRefreshing = false
                    progressBar.visibility = View.GONE
                    showOffline(true)
                }
            }

            // Si el proceso renderizador de WebView muere, atrapamos el evento,
            // retiramos la WebView y mostramos la pantalla de "sin conexión"
            // (btnRetry usa recreate() para obtener una instancia nueva).
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Set first, so injectAppSanitization, btnRetry and onDestroy stop touching the
                // destroyed view.
                webViewDestroyed = true
                (view?.parent as? ViewGroup)?.removeView(view)
                view?.destroy()
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                showOffline(true)
                // Returning true tells the system the app has dealt with the lost renderer.
                // Returning false would end the app process.
                return true
            }

            // Redirigir enlaces de WhatsApp o llamadas al gestor nativo de Android
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return handleUrlNavigation(url)
            }

            // Used by API levels older than 24, which do not call the WebResourceRequest overload.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                return handleUrlNavigation(url)
            }
        }

        // Soporte para el botón atrás de Android moderno solo si hay historial
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (offlineContainer.visibility == View.VISIBLE) {
                    // With the offline screen shown, back leaves the app even if the WebView has
                    // history.
                    finish()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // Cargar la WebView sólo si hay red
        if (isNetworkAvailable()) {
            showOffline(false)
            webView.loadUrl(targetUrl)
        } else {
            showOffline(true)
        }
    }

    @Volatile
    private var currentLoadedUrl: String? = null

    // Marca si la carga principal falló; se revisa en onPageFinished.
    private var pageLoadFailed = false

    // Se activa cuando el proceso renderizador murió y la WebView ya fue destruida.
    private var webViewDestroyed = false

    // Define el puente AndroidBridge sobre KymNative y oculta la navegación y el contador de la web
    private fun injectAppSanitization() {
        if (webViewDestroyed) return
        val css = """
            (function() {
                if (window.top === window && window.KymNative && !window.AndroidBridge) {
                    window.AndroidBridge = {
                        shareImage: function(image, caption) { KymNative.postMessage(JSON.stringify({action:'share',image:image,caption:caption||''})); },
                        saveImageToGallery: function(image) { KymNative.postMessage(JSON.stringify({action:'save',image:image})); },
                        downloadImage: function(image) { KymNative.postMessage(JSON.stringify({action:'save',image:image})); }
                    };
                }
                var styleId = 'kym-force-hide-navbar';
                if (!document.getElementById(styleId)) {
                    var style = document.createElement('style');
                    style.id = styleId;
                    style.innerHTML = 'nav.navbar, .navbar, #navbarNav, #visitor-counter, .footer-web-nav, [href="flujo-tv"], [href="tele-latino"], [href="ibo-pro"], a[href="./"] { display: none !important; visibility: hidden !important; height: 0 !important; max-height: 0 !important; overflow: hidden !important; pointer-events: none !important; } body { padding-top: 0 !important; margin-top: 0 !important; }';
                    (document.head || document.documentElement).appendChild(style);
                }
                var navs = document.querySelectorAll('nav, .navbar, #visitor-counter');
                navs.forEach(function(el) {
                    if (el && el.parentNode) {
                        el.parentNode.removeChild(el);
                    }
                });
                if (document.body) {
                    document.body.style.paddingTop = '0px';
                    document.body.style.marginTop = '0px';
                }
            })();
        """.trimIndent()
        
        webView.evaluateJavascript(css, null)
    }

    // Decide qué URLs se quedan en la WebView y cuáles se abren fuera de la app
    private fun handleUrlNavigation(url: String): Boolean {
        // A URL that fails to parse returns true, so it is neither loaded nor opened.
        val uri: Uri = try { Uri.parse(url) } catch (e: Exception) { return true }
        
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: ""
        val host = uri.host?.lowercase(Locale.ROOT) ?: ""
        val path = uri.path ?: ""
        
        // These links always return true, whether or not an app could open them.
        val isWhatsApp = scheme == "whatsapp" || (scheme == "https" && (host == "wa.me" || host == "api.whatsapp.com"))
        val isTextOrEmail = scheme == "tel" || scheme == "mailto"
        
        // Sólo la sección deportes del dominio propio se carga dentro de la app
        val isKymDomain = host == "sports-portal.example" || host == "www.sports-portal.example"
        val isDeportesPath = path == "/deportes" || path.startsWith("/deportes/") || path == "/deportes.html"
        
        if (isWhatsApp) {
            // Lanzamos el Intent de WhatsApp en una tarea nueva
            try {
                val waIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(waIntent)
            } catch (e: Exception) {
                // Si falla, reintentamos sin la bandera de tarea nueva
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (ex2: Exception) {
                    Toast.makeText(this, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }
        
        if (isTextOrEmail) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return true
            } catch (e: Exception) {
                // When no app handles tel or mailto, returning false lets the WebView try the URL
                // itself.
                return false
            }
        }
        
        // La sección deportes por https se queda dentro de la WebView
        if (scheme == "https" && isKymDomain && isDeportesPath) {
            return false
        }
        
        // Cualquier otro enlace se abre con la app externa correspondiente
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: Exception) {
            // When no app can open the link, the WebView loads it, even off the site's domain or
            // section.
            false // Sin app que lo abra: dejar que la WebView lo maneje
        }
    }

    private fun showOffline(isOffline: Boolean) {
        if (isOffline) {
            offlineContainer.visibility = View.VISIBLE
            swipeRefresh.visibility = View.GONE
        } else {
            offlineContainer.visibility = View.GONE
            swipeRefresh.visibility = View.VISIBLE
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Checks only that the active network declares internet capability, not that the site can
        // be reached.
        return activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty grantResults means the request was interrupted. It is handled as a denial,
            // and the pending image is dropped.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingSaveBase64?.let { base64 ->
                    pendingSaveBase64 = null
                    // Decoding and the file write are kept off the UI thread.
                    Thread { saveImageLegacy(base64) }.start()
                }
            } else {
                Toast.makeText(this, "Permiso de almacenamiento denegado", Toast.LENGTH_SHORT).show()
                pendingSaveBase64 = null
            }
        }
    }

    private fun saveImageLegacy(base64Data: String) {
        try {
            val cleanedBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
            val imageBytes = Base64.decode(cleanedBase64, Base64.DEFAULT)
            // This path is reached only below Android 10 or when the MediaStore insert returned
            // null. It needs WRITE_EXTERNAL_STORAGE.
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val kymDir = File(picturesDir, "KYMSports")
            if (!kymDir.exists()) kymDir.mkdirs()

            val imageFile = File(kymDir, "KYM_Story_${System.currentTimeMillis()}.png")
            FileOutputStream(imageFile).use {
                it.write(imageBytes)
            }

            // Without the scan the file would not show in the gallery until the media store
            // indexes it later.
            MediaScannerConnection.scanFile(this, arrayOf(imageFile.absolutePath), arrayOf("image/png"), null)

            runOnUiThread {
                Toast.makeText(this, "Imagen guardada en Galería", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Error al guardar imagen", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Suppress("DEPRECATION", "OverridingDeprecatedMember")
    override fun onDestroy() {
        // Skipped after onRenderProcessGone, which already destroyed the view.
        if (!webViewDestroyed) webView.destroy()
        super.onDestroy()
    }
}
