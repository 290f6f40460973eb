/*
 * Covers first launch and model setup under Robolectric at SDK 35. The launcher intent leads from
 * VoiceActivity to the welcome story and then to setup. A local HTTP server serves a file of the
 * right size but the wrong content, so setup must report a checksum error and offer a retry. A
 * voice package built as a tar.bz2 archive is installed directly. ctx is the Robolectric
 * application; Modelle, Willkommen and the activities read its files and preferences.
 */
package com.example.llama

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ErsterStartTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun alle(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()

    /**
     * Matches the button text exactly, and takes the first hit if there are several.
     */
    private fun knopf(a: Activity, text: String) =
        alle(a.window.decorView).filterIsInstance<Button>().first { it.text == text }

    @Test
    fun neuerNutzerSiehtGeschichteDannEinrichtung() {
        val start = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // create() alone is enough, because for a new user VoiceActivity immediately starts the
        // welcome screen.
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, start).create().get()
        val zuWillkommen = shadowOf(voice).nextStartedActivity
        assertEquals(WillkommenActivity::class.java.name, zuWillkommen.component?.className)

        val willkommen = Robolectric.buildActivity(WillkommenActivity::class.java, zuWillkommen).setup().get()
        // Jede Geschichte eine Seite, die letzte endet die Geschichte.
        repeat(Willkommen.ladeGeschichten.size - 1) { knopf(willkommen, "Weiter").performClick() }
        // The button on the last story page reads differently and ends the story.
        knopf(willkommen, "Los geht's").performClick()
        // Finishing the story is recorded, so the welcome screen is not shown a second time.
        assertTrue(Willkommen.gesehen(ctx))
        assertEquals(EinrichtungActivity::class.java.name, shadowOf(willkommen).nextStartedActivity.component?.className)
    }

    @Test
    fun einrichtungMeldetFremdeDateiUndLaesstNochmalVersuchen() {
        // Die Datei hat die Größe der Pausen-Erkennung aus dem Katalog, aber einen anderen Inhalt.
        val vad = Modelle.plan(Stufe.LEICHT).first { it.art == Paket.Art.VAD }
        // Counts only requests that got data, to prove setup does not fetch again by itself.
        var abrufe = 0
        // Port 0 lets the system choose a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val daten = if (ex.requestURI.path == "/${vad.dateiname}") ByteArray(vad.bytes.toInt()) else null
            if (daten != null) abrufe++
            ex.sendResponseHeaders(if (daten != null) 200 else 404, daten?.size?.toLong() ?: -1)
            daten?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try {
            // The download source must point at the local server before the activity is built and
            // the button is clicked.
            ctx.getSharedPreferences("einrichtung", Context.MODE_PRIVATE).edit()
                .putString("quelle", "http://127.0.0.1:${server.address.port}/").apply()
            val a = Robolectric.buildActivity(EinrichtungActivity::class.java).setup().get()
            knopf(a, "Einrichten").performClick()
            // The click records straight away that setup has started.
            assertTrue(ctx.getSharedPreferences("einrichtung", Context.MODE_PRIVATE).getBoolean("gestartet", false))

            // Polls the main looper for up to 20 s until the retry button appears.
            val ende = System.currentTimeMillis() + 20_000
            var texte = emptyList<String>()
            while (System.currentTimeMillis() < ende) {
                shadowOf(Looper.getMainLooper()).idle()
                texte = alle(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
                if ("Nochmal versuchen" in texte) break
                Thread.sleep(50)
            }
            // Exactly one download: the file is not fetched again automatically after the
            // mismatch.
            assertEquals(1, abrufe)
            assertTrue(texte.toString(), texte.any { it.contains("Prüfsumme stimmt nicht") })
            // A file that fails the check is not treated as installed.
            assertFalse(Modelle.istInstalliert(ctx, vad))
            assertTrue(knopf(a, "Nochmal versuchen").isEnabled)
            // The progress share reads -1f again after the failure.
            assertEquals(-1f, LadeStand.anteil)
        } finally {
            // Stopped in finally so the server thread does not outlive a failed assertion.
            server.stop(0)
        }
    }

    @Test
    fun stimmenpaketAusTarBz2WirdEingerichtet() {
        val stimme = Modelle.plan(Stufe.LEICHT).first { it.art == Paket.Art.STIMME }
        assertFalse(Modelle.istInstalliert(ctx, stimme))
        // The archive sits in the downloads folder under the catalog file name, just as a finished
        // download would.
        val archiv = File(Modelle.downloads(ctx), stimme.dateiname)
        TarArchiveOutputStream(BZip2CompressorOutputStream(archiv.outputStream())).use { tar ->
            for ((name, inhalt) in listOf(
                "stimme/de_DE-test.onnx" to "onnx", "stimme/tokens.txt" to "a 1",
                "stimme/espeak-ng-data/de_dict" to "dict", "stimme/MODEL_CARD" to "karte",
            )) {
                val bytes = inhalt.toByteArray()
                // In a tar archive the entry size has to be set before its bytes are written.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                tar.write(bytes); tar.closeArchiveEntry()
            }
        }
        Modelle.installiere(ctx, stimme, archiv)

        assertTrue(Modelle.istInstalliert(ctx, stimme))
        assertTrue(Modelle.stimmeAktuell(ctx, stimme))
        val stimmen = File(ctx.filesDir, "sprache/stimmen")
        // The espeak data is moved into the shared _espeak folder instead of staying with the
        // voice.
        assertTrue(File(stimmen, "_espeak/espeak-ng-data/de_dict").exists())
        // MODEL_CARD is not kept in the voice's target folder.
        assertFalse(File(stimmen, "${stimme.ziel}/MODEL_CARD").exists())
        // The archive is deleted once it has been installed.
        assertFalse(archiv.exists())
    }
}
