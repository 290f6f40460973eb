/*
 * Shows a WebView that loads a page from a made-up https host and answers every intercepted
 * request itself from the app's assets. URL paths are mapped to asset paths, and pose and
 * animation images fall back through several candidate files. Requests to other hosts get 403 and
 * unknown paths get 404. m4a audio is read into memory once and served with byte-range support. A
 * JavaScript bridge lets the page hand ids and targets back to the UI thread and fetch island
 * JSON. The flags kaputt and beendet turn ruhig, pause, weiter and ende into no-ops once the
 * renderer has died or ende has run.
 */
package com.example.llama

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Der Omni-Hof als WebView in der App. Seiten, Modelle, Bilder und Ton werden über
 * einen lokalen Host direkt aus den App-Assets ausgeliefert.
 */
class OmniHofView(
    ctx: Context,
    private val beiWechsel: (String) -> Unit,
    private val beiOeffne: (String) -> Unit,
    ruhig: Boolean,
    private val seite: String = "omni-mobil.html",
    /** Liefert die Inseln als JSON für die Seite. */
    private val inselnJson: (() -> String)? = null,
) : FrameLayout(ctx) {

    companion object {
        private const val TAG = "SchumiOmni"
        /**
         * antwort serves only this host, so the page's relative URLs resolve to assets.
         */
        private const val HOST = "appassets.schumi.local"
    }

    private val web = WebView(ctx)
    /**
     * This is the last mode sent to the page, seeded from the constructor, so ruhig() can skip
     * calls that change nothing.
     */
    private var zuletztRuhig = ruhig
    private var kaputt = false   // true = der WebView-Prozess ist beendet worden
    private var beendet = false  // true = ende() wurde gerufen

    init {
        setBackgroundColor(Color.parseColor("#05060F"))
        web.setBackgroundColor(Color.parseColor("#05060F"))
        web.overScrollMode = OVER_SCROLL_NEVER
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Assets reach the page only through the intercepted host, so file and content URLs
            // stay disabled.
            allowFileAccess = false
            allowContentAccess = false
            // Nur die mobile Seite braucht ein Tippen, bevor Medien abgespielt werden.
            mediaPlaybackRequiresUserGesture = seite == "omni-mobil.html"
            setSupportZoom(false)
            builtInZoomControls = false
            // Together with the no-store headers that antwort sends, this keeps the WebView from
            // reusing stored copies.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // The page reaches the bridge as window.SchumiAndroid. Its methods run on a WebView
        // background thread, not the UI thread.
        web.addJavascriptInterface(Bruecke(), "SchumiAndroid")
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d(TAG, "${m.message()} (${m.sourceId().substringAfterLast('/')}:${m.lineNumber()})")
                // Returning true marks the message as handled. Messages are logged with only the
                // file name and line.
                return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            // This runs on a WebView worker thread for each request. antwort never returns null,
            // so the WebView never fetches anything from the network itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                antwort(request)

            // Beendet das System den Zeichenprozess, wird die WebView entfernt und
            // stattdessen ein erklärender Text gezeigt.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "WebView-Prozess beendet (abgestürzt=${detail.didCrash()})")
                // kaputt is set at once so that ruhig, pause, weiter and ende stop touching web
                // before the posted cleanup runs.
                kaputt = true
                post {
                    removeView(web)
                    // The dead WebView is destroyed here, which is why ende() does nothing once
                    // kaputt is set.
                    web.destroy()
                    val erklaert = TextView(context).apply {
                        text = "Die 3D-Welt wurde vom System beendet (zu wenig Arbeitsspeicher?). " +
                            "Schließe andere Apps und öffne den Omni-Hof noch einmal."
                        setTextColor(Color.WHITE)
                        textSize = 15f
                        gravity = android.view.Gravity.CENTER
                        setPadding(60, 60, 60, 60)
                    }
                    addView(erklaert, LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                }
                // true = gemeldet und gemeistert; die App bleibt am Leben
                return true
            }
        }
        addView(web, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The starting mode travels as ruhig=1 or 0 in the URL. Later changes go through ruhig().
        web.loadUrl("https://$HOST/omni/$seite?ruhig=${if (ruhig) 1 else 0}")
    }

    /** Schaltet die Seite zwischen ruhig und belebt um. */
    fun ruhig(an: Boolean) {
        if (an == zuletztRuhig || kaputt || beendet) return
        zuletztRuhig = an
        // The guard makes this evaluate to false without error while the page has not defined
        // omniRuhig.
        web.evaluateJavascript("window.omniRuhig && window.omniRuhig($an)", null)
    }

    /**
     * pause and weiter forward lifecycle changes to the WebView and are skipped once it is gone.
     */
    fun pause() { if (!kaputt && !beendet) web.onPause() }

    fun weiter() { if (!kaputt && !beendet) web.onResume() }

    /** Entfernt und zerstört die WebView; danach bleibt die Ansicht untätig. */
    fun ende() {
        if (!kaputt && !beendet) {
            // beendet is set first, so a second ende() call and all later calls do nothing.
            beendet = true
            removeView(web)
            web.stopLoading()
            web.destroy()
        }
    }

    // Ob eine Asset-Datei existiert, wird einmal geprüft und dann zwischengespeichert
    private val vorhanden = ConcurrentHashMap<String, Boolean>()

    /**
     * The first query for a path opens the asset once and records whether that worked. Later
     * queries read the cached answer.
     */
    private fun gibt(pfad: String): Boolean =
        vorhanden.getOrPut(pfad) {
            try { context.assets.open(pfad).use { true } } catch (_: Exception) { false }
        }

    private fun antwort(r: WebResourceRequest): WebResourceResponse? {
        val uri = r.url
        if (uri.host != HOST) return fehler(403)
        val pfad = uri.path ?: return fehler(404)
        // For example, /omni/omni-mobil.html maps to omni3d/web/omni-mobil.html, and
        // /assets/roboter/a.glb maps to omni3d/roboter/a.glb. Pose and anim paths go through their
        // fallback lists.
        val asset: String? = when {
            pfad.startsWith("/omni/") -> "omni3d/web/" + pfad.removePrefix("/omni/")
            pfad == "/assets/omni/omni.glb" -> "omni3d/omni.glb"
            pfad.startsWith("/assets/roboter/") -> "omni3d/roboter/" + pfad.removePrefix("/assets/roboter/")
            pfad.startsWith("/assets/video/") -> "omni3d/video/" + pfad.removePrefix("/assets/video/")
            pfad.startsWith("/assets/poses/") -> pose(pfad.removePrefix("/assets/poses/"))
            pfad.startsWith("/assets/anim/") -> bewegung(pfad.removePrefix("/assets/anim/"))
            else -> null
        }
        // An unmapped path and a missing asset both give a logged 404.
        if (asset == null || !gibt(asset)) {
            Log.w(TAG, "nicht gefunden: $pfad")
            return fehler(404)
        }
        // m4a-Dateien werden mit Unterstützung für Range-Anfragen ausgeliefert
        if (asset.endsWith(".m4a")) return lied(asset, r)
        val strom = try { context.assets.open(asset) } catch (_: Exception) { return fehler(404) }
        // A charset is given only for text and JavaScript types. The CORS header lets page scripts
        // fetch these responses.
        return WebResourceResponse(
            mime(asset), if (mime(asset).startsWith("text/") || mime(asset).contains("javascript")) "utf-8" else null,
            200, "OK",
            mapOf("Cache-Control" to "no-store", "Access-Control-Allow-Origin" to "*"),
            strom
        )
    }

    // Das Lied wird beim ersten Abruf in den Speicher geladen und auf Wunsch
    // in Teilstücken (Range) ausgeliefert.
    private var liedBytes: ByteArray? = null
    /**
     * The first successful read is stored in liedBytes and reused by later calls instead of
     * reopening the asset.
     */
    private fun lied(asset: String, r: WebResourceRequest): WebResourceResponse {
        val bytes = liedBytes ?: try {
            context.assets.open(asset).use { it.readBytes() }.also { liedBytes = it }
        } catch (_: Exception) { return fehler(404) }
        val kopf = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store",
        )
        // Both spellings of the header key are checked.
        val wunsch = r.requestHeaders["Range"] ?: r.requestHeaders["range"]
        if (wunsch != null && wunsch.startsWith("bytes=")) {
            // For example, "bytes=100-" on 1000 bytes gives von 100 and bis 999. The result is 206
            // with Content-Range bytes 100-999/1000 and length 900. An end of 5000 would be
            // clamped to 999.
            val teile = wunsch.removePrefix("bytes=").split("-")
            val von = teile.getOrNull(0)?.toIntOrNull() ?: 0
            val bis = (teile.getOrNull(1)?.toIntOrNull() ?: (bytes.size - 1))
                .coerceAtMost(bytes.size - 1)
            // When the start lies after the end, no partial answer is sent, and the code falls
            // through to the full file.
            if (von in 0..bis) {
                val stueck = bytes.copyOfRange(von, bis + 1)
                kopf["Content-Range"] = "bytes $von-$bis/${bytes.size}"
                kopf["Content-Length"] = "${stueck.size}"
                return WebResourceResponse("audio/mp4", null, 206, "Partial Content",
                    kopf, ByteArrayInputStream(stueck))
            }
        }
        // Without a usable Range header, the whole file is sent with 200.
        kopf["Content-Length"] = "${bytes.size}"
        return WebResourceResponse("audio/mp4", null, 200, "OK",
            kopf, ByteArrayInputStream(bytes))
    }

    /**
     * The body is empty, and the reason phrase is Forbidden for 403 and Not Found for every other
     * code.
     */
    private fun fehler(code: Int) = WebResourceResponse(
        "text/plain", "utf-8", code, if (code == 403) "Forbidden" else "Not Found",
        emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /**
     * The type is chosen by the lowercased extension. Unknown extensions are served as
     * application/octet-stream.
     */
    private fun mime(asset: String) = when (asset.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"; "js", "mjs" -> "application/javascript"
        "css" -> "text/css"; "json" -> "application/json"
        "webp" -> "image/webp"; "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"; "glb" -> "model/gltf-binary"
        "m4a" -> "audio/mp4"
        else -> "application/octet-stream"
    }

    /**
     * Bildet "figur/pose.ext" auf ein Posenbild der Figur ab. Fehlt es, wird
     * steht.webp der Figur genommen.
     */
    private fun pose(rest: String): String? {
        // For example, kiko/zuhoeren.webp gives figur kiko and pose zuhoeren, which then maps to
        // figuren/kiko/pantomime/zuhoeren.webp.
        val figur = rest.substringBefore('/')
        val pose = rest.substringAfter('/').substringBeforeLast('.')
        val wunsch = when (pose) {
            "zuhoeren" -> "figuren/$figur/pantomime/zuhoeren.webp"
            "zeichnet" -> "figuren/$figur/pantomime/zeichnen.webp"
            "singt-mikrofon1", "singt-mikrofon2" -> "figuren/$figur/redet.webp"
            else -> "figuren/$figur/$pose.webp"
        }
        // The first candidate that exists is used. A null result becomes a 404 in antwort.
        return listOf(wunsch, "figuren/$figur/steht.webp").firstOrNull { gibt(it) }
    }

    /**
     * Bildet "figur/id/bild" auf ein Animationsbild ab; der Reihe nach ersatzweise
     * das gleiche Bild der Ruhe-Animation, deren erstes Bild und zuletzt steht.webp.
     */
    private fun bewegung(rest: String): String? {
        val teile = rest.split('/')
        // Only figur/id/bild with exactly three segments is accepted.
        if (teile.size != 3) return null
        val (figur, id, bild) = teile
        val wunsch = "figuren/$figur/anim/$id/$bild"
        val ruhen = "figuren/$figur/anim/ruhe/$bild"
        // For example, nova/winkt/03.webp tries anim/winkt/03.webp, then anim/ruhe/03.webp, then
        // anim/ruhe/01.webp, and finally steht.webp.
        return listOf(
            wunsch,
            ruhen,
            "figuren/$figur/anim/ruhe/01.webp",
            "figuren/$figur/steht.webp",
        ).firstOrNull { gibt(it) }
    }

    inner class Bruecke {
        @JavascriptInterface
        fun wechsle(id: String) {
            // post hands the id to the UI thread, because bridge calls arrive on a background
            // thread.
            post { beiWechsel(id) }
        }

        /** Die Inseln als JSON; "[]", wenn keine da sind oder ein Fehler auftritt. */
        @JavascriptInterface
        fun holeInseln(): String =
            try { inselnJson?.invoke() ?: "[]" } catch (_: Exception) { "[]" }

        @JavascriptInterface
        fun oeffne(ziel: String) {
            // Like wechsle, this runs the callback on the UI thread.
            post { beiOeffne(ziel) }
        }
    }
}
