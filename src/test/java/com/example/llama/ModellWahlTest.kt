/*
 * Covers model handling from VoiceActivity: copying a user-picked GGUF into the external models
 * folder, falling back when a file fails to load, switching to the next file, a benchmark run
 * started by an intent extra, and summarising a long history and describing an image with a larger
 * model. frisch gives each test a new kern and installation. The helper gguf writes minimal
 * headers, so files can sit in the models folder without real weights. laeuft waits until a given
 * file is the current model and the kern is back in phase 1. modelle and kern are getters, so they
 * are looked up again on every use.
 */
package com.example.llama

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Model choice, own GGUF, benchmark, memory and vision, from the main screen's own start. */
@RunWith(RobolectricTestRunner::class)
class ModellWahlTest {

    private val app = RuntimeEnvironment.getApplication()
    private val modelle get() = File(app.getExternalFilesDir(null), "models")
    private val kern get() = SchumiKern.hole(app)

    @Before
    fun frisch() {
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
    }

    /** A GGUF header (version, no tensors, no keys), sparse up to [groesse] bytes. */
    private fun gguf(datei: File, version: Int = 3, groesse: Long = 64) = RandomAccessFile(datei.apply { parentFile!!.mkdirs() }, "rw").use {
        // Writes the four magic bytes, then the version as a 32-bit little-endian value (version 3
        // gives 3,0,0,0). setLength then pads the file with zeros, so with the default size the
        // file is exactly 64 bytes long, which the copy test checks.
        it.write("GGUF".toByteArray()); it.write(byteArrayOf(version.toByte(), 0, 0, 0)); it.setLength(groesse)
    }

    private fun hauptbildschirm(intent: Intent = Intent(app, VoiceActivity::class.java)) =
        Robolectric.buildActivity(VoiceActivity::class.java, intent).setup().get().also { warte { kern.phase == 1 } }

    private fun laeuft(name: String) = warte { kern.aktuellesModell?.dateiname == name && kern.phase == 1 }

    @Test
    fun eigeneGgufWaehlenAusweichenUndWechseln() {
        // Registers 10,000,000 total, free and available blocks for the external files directory,
        // so a space check on it finds room for the copy.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 10_000_000, 10_000_000, 10_000_000)
        val a = hauptbildschirm()
        // The settings view is a private field and is reached by reflection.
        val eig = VoiceActivity::class.java.getDeclaredField("eigenschaften").apply { isAccessible = true }.get(a) as EigenschaftenView
        // findViewsWithText matches on contains, so the filter narrows the result to rows whose
        // text starts with the given words.
        fun zeilen(text: String) = ArrayList<View>().also { eig.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .filter { (it as TextView).text.startsWith(text) }
        // Clicks the matched text view itself, or its parent when the text view has no click
        // listener.
        fun tippe(text: String) = zeilen(text).first().let { (if (it.hasOnClickListeners()) it else it.parent as View).performClick() }
        eig.oeffnen()
        // A source that breaks off after the header leaves no partial copy in the model folder.
        val abbruch = Uri.parse("content://speicher/abbruch.gguf")
        // The stream yields "GGUF" and then throws on the next read, so the copy fails after its
        // first bytes.
        shadowOf(app.contentResolver).registerInputStream(abbruch, java.io.SequenceInputStream(
            "GGUF".byteInputStream(), object : java.io.InputStream() { override fun read(): Int = throw java.io.IOException("weg") }))
        tippe("Eigene GGUF-Datei wählen")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(abbruch))
        warte { ShadowToast.getTextOfLatestToast()?.startsWith("Kopieren fehlgeschlagen") == true }
        // The folder must list exactly the single file present before, with no trace of
        // abbruch.gguf.
        assertEquals(listOf("gemma-3-1b-it-Q4_0.gguf"), modelle.list()!!.toList())
        tippe("Eigene GGUF-Datei wählen")
        // The source is served as a content Uri through the app's FileProvider. The copy keeps the
        // source's file name.
        val quelle = File(app.cacheDir, "avatar-fotos/mein-modell.gguf").also { gguf(it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "com.example.llama.fileprovider", quelle)))
        // A length of 64 shows the whole padded header arrived; the wait also needs the new file
        // to appear as a row in the settings view.
        warte { File(modelle, "mein-modell.gguf").length() == 64L && zeilen("mein-modell").isNotEmpty() }
        tippe("mein-modell")
        laeuft("mein-modell.gguf")
        // A model that no longer loads: the choice falls back to the first other known model.
        gguf(File(modelle, "kaputt.gguf"), version = 9)
        eig.oeffnen()
        tippe("kaputt")
        laeuft("gemma-3-1b-it-Q4_0.gguf")
        tippe("Modell:")   // wechseln: the next file after the running one
        laeuft("mein-modell.gguf")
    }

    @Test
    fun benchMisstJedesModellUndLaedtDasErsteWieder() {
        gguf(File(modelle, "Qwen3-1.7B-Q4_K_M.gguf"))
        // The bench extra makes the screen run the measurement itself once it opens.
        hauptbildschirm(Intent(app, VoiceActivity::class.java).putExtra("bench", true))
        fun messung() = ShadowLog.getLogsForTag("Messung").map { it.msg }
        // The run logs under the tag Messung, and the wait ends on its closing line with the kern
        // ready again.
        warte { "=== Messlauf beendet ===" in messung() && kern.phase == 1 }
        for (m in listOf("gemma-3-1b-it-Q4_0.gguf", "Qwen3-1.7B-Q4_K_M.gguf")) {
            // Each model needs a load line that carries a pp128 field, and a line for sample 3
            // that carries a tok/s figure.
            assertTrue(messung().any { it.startsWith("$m | Laden") && "| pp128 |" in it })
            assertTrue(messung().any { it.startsWith("$m | Probe 3 |") && " tok/s " in it })
        }
        // After the run, the model from the start is current again, even though the second file
        // was measured last.
        assertEquals("gemma-3-1b-it-Q4_0.gguf", kern.aktuellesModell?.dateiname)
    }

    @Test
    fun grossesModellFasstVerlaufZusammenUndSieht() {
        gguf(File(modelle, "gemma-3-4b-it-Q4_0.gguf"))
        // The vision file is written at the full size recorded in Modelle.SEHEN, sparse apart from
        // its header.
        gguf(Modelle.sehenDatei(app), groesse = Modelle.SEHEN.bytes)
        val themen = listOf("Vulkane", "Gletscher", "Wüsten", "Korallen", "Polarlichter", "Gezeiten", "Mammutbäume")
        // The 14 messages alternate du (odd i) and figur (even i). The topic index is i / 2 mod 7,
        // so i=1 gives Vulkane and i=2 and i=3 both give Gletscher; zeit equals i.
        Verlauf.speichern(app.filesDir, "schumi", (1..14).map { i ->
            Nachricht(if (i % 2 == 1) "du" else "figur", "Erzähl mir mehr über ${themen[i / 2 % themen.size]} bitte.", zeit = i.toLong())
        })
        hauptbildschirm()
        val stand = Gedaechtnis.laden(app.filesDir, "schumi")
        // Since zeit equals i here, bis = 10 points at the tenth message, before the newest four.
        assertEquals(10L, stand.bis)
        // The summary text is passed as the failure message, so a short summary is shown when the
        // test fails.
        assertTrue(stand.text, stand.text.length > 20)

        val foto = File(app.filesDir, "bildschirmfotos/foto.jpg").apply { parentFile!!.mkdirs() }
        // A 40 × 30 bitmap saved as JPEG at quality 88; the answer must name exactly those
        // dimensions.
        foto.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 88, it) }
        kern.vorlesenSetzen(false)
        kern.bildEingang(foto.path)
        // Takes the message right after the one that carries this photo's path, whatever its role.
        fun antwort() = kern.nachrichten.dropWhile { it.bild != foto.path }.drop(1).firstOrNull()?.text
        warte { kern.phase == 1 && !antwort().isNullOrBlank() }
        assertTrue(antwort(), antwort()!!.startsWith("Ich sehe ein Bild von 40 × 30 Pixeln."))
    }
}
