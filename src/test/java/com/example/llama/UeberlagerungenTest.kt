/*
 * Opens the search and properties overlays from a running main screen under Robolectric. The
 * @Before method rebuilds an installed state. It resets the kern singleton, marks Waerme as
 * started and welcome as seen, then writes a sparse model file with a GGUF header and tiny files
 * for the recognisers, pause detection and four voices. hauptbildschirm starts VoiceActivity and
 * waits until the kern reports phase 1. Views are then found with alle and driven by clicks and
 * synthetic touches. One test searches a saved history and opens the hit; the other changes
 * recogniser, plasma, name and reading settings and rejects a malformed pairing code.
 */
package com.example.llama

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.belbelio.aichat.gguf.ggufBytes
import com.belbelio.aichat.internal.InferenceEngineImpl
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Die Überdeckungen „Omni sucht“ und Eigenschaften, geöffnet vom laufenden Hauptbildschirm. */
@RunWith(RobolectricTestRunner::class)
class UeberlagerungenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * What welcome and setup leave behind: welcome seen, a model with a GGUF header (sparse, past
     * the 500 MB that einrichtungNoetig asks for), two recognisers, pause detection, the four voices.
     */
    @Before
    fun eingerichtet() {
        // The kern is an app-wide singleton; each test gets its own app and files.
        TestBereit.neuerKern()
        // Robolectric's thermal service refuses listeners ("Listener failed to set"): Waerme counts
        // as started without one.
        Waerme::class.java.getDeclaredField("gestartet").apply { isAccessible = true }.setBoolean(null, true)
        // commit writes synchronously, so the flag is stored before the activity starts.
        app.getSharedPreferences("willkommen", 0).edit().putBoolean("gesehen", true).commit()
        val modelle = File(app.getExternalFilesDir(null), "models").apply { mkdirs() }
        RandomAccessFile(File(modelle, "gemma-3-1b-it-Q4_0.gguf"), "rw").use {
            // setLength extends the file without writing data, so the 600 MB size exists with only
            // the header written.
            it.write(ggufBytes("general.name" to "Probe")); it.setLength(600_000_000)
        }
        val sprache = File(app.filesDir, "sprache")
        // Each path gets its parent folders first. The content "x" only makes the file exist.
        for (d in listOf("whisper/base-tokens.txt", "parakeet-v3/tokens.txt", "silero_vad.onnx") +
            listOf("thorsten", "thorsten_emotional", "ramona", "kerstin").map { "stimmen/$it/stimme.onnx" })
            File(sprache, d).apply { parentFile!!.mkdirs(); writeText("x") }
    }

    /**
     * Collects this view and every descendant of type k, depth-first with parents before children.
     * Unlike finde, it returns all matches rather than the first.
     */
    private fun <T : View> View.alle(k: Class<T>): List<T> {
        val aus = ArrayList<T>()
        if (k.isInstance(this)) aus.add(k.cast(this)!!)
        if (this is ViewGroup) for (i in 0 until childCount) aus += getChildAt(i).alle(k)
        return aus
    }

    private fun beruehre(v: View, aktion: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // One event with down time and event time both set to now and meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, aktion, x, y, 0))
    }

    private fun hauptbildschirm(): View {
        val a = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        assertFalse(a.isFinishing)
        // Loading runs on other threads; warte keeps turning the main looper until the kern
        // reaches phase 1.
        warte { SchumiKern.hole(app).phase == 1 }
        return a.window.decorView
    }

    @Test
    fun omniSuchtFindetEinWortUndOeffnetDenVerlauf() {
        Inseln.speichernAlle(app, listOf(Inseln.startInsel, Insel("garten", "Garten", "🌷", 0xFF5FD38D.toInt())))
        Verlauf.speichern(app.filesDir, "garten/nova", listOf(
            Nachricht("du", "Wo schläft der Igel im Winter?", 1_000L), Nachricht("figur", "Unter dem Laub.", 2_000L)))
        val wurzel = hauptbildschirm()
        val kern = SchumiKern.hole(app)

        // The compass opens the navigation; "Omni sucht" sits after the two islands and "Neue
        // Insel" on the first ring of the spiral (NaviView's layout).
        wurzel.alle(View::class.java).single { it.contentDescription?.toString() == "Navigation" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val navi = wurzel.alle(NaviView::class.java).single()
        // Repeats NaviView's layout: the ring holds the islands plus eight more items, and search
        // sits at index islands + 1. With two islands, n = 10 and i = 3. The angle is then −90° +
        // 3 × 36° = 18°.
        val n = kern.inseln.size + 8; val i = kern.inseln.size + 1
        val w = navi.width.toFloat(); val h = navi.height.toFloat()
        // The ring radius is 34% of the width, capped at 150 dp. The centre is at half the width
        // and 46% of the height, with the vertical radius scaled by 0.9.
        val r0 = minOf(w * 0.34f, 150f * app.resources.displayMetrics.density)
        val a = -Math.PI / 2 + i * 2 * Math.PI / n
        val x = w / 2 + (Math.cos(a) * r0).toFloat(); val y = h * 0.46f + (Math.sin(a) * r0 * 0.9f).toFloat()
        beruehre(navi, MotionEvent.ACTION_DOWN, x, y)
        navi.draw(Canvas(Bitmap.createBitmap(navi.width, navi.height, Bitmap.Config.ARGB_8888)))
        beruehre(navi, MotionEvent.ACTION_UP, x, y)

        val suche = wurzel.alle(SucheView::class.java).single()
        assertTrue(suche.offen)
        val feld = suche.alle(EditText::class.java).single()
        // An empty word searches nothing.
        feld.setText("  ")
        shadowOf(Looper.getMainLooper()).idle()
        // Blank input shows neither a hit count nor a searching line.
        assertTrue(suche.alle(TextView::class.java).none { it.text.contains("Treffer") || it.text.contains("sucht …") })
        feld.setText("igel")
        warte { suche.alle(TextView::class.java).any { it.text.contains("schläft der Igel") } }
        val treffer = suche.alle(TextView::class.java).single { it.text.contains("schläft der Igel") }
        (treffer.parent as View).performClick()

        val sheet = wurzel.alle(VerlaufSheet::class.java).single()
        // Opening the hit switches the kern to the hit's island and figure and opens the history
        // sheet; this happens asynchronously, hence the wait.
        warte { kern.figur.id == "nova" && kern.insel.id == "garten" && sheet.offen }
        assertTrue(kern.nachrichten.any { it.text == "Unter dem Laub." })
        assertFalse(suche.offen)

        // Back closes the sheet; with nothing open it leaves the app, and back again it still closes the sheet.
        fun zurueck() {
            (sheet.context as VoiceActivity).onBackPressedDispatcher.onBackPressed()
            // Gives the main looper 300 ms so the back handling can finish before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        zurueck()
        assertFalse(sheet.offen)
        // With nothing open, back goes on to the activity. The next steps check that the sheet
        // still reacts to back afterwards.
        zurueck()
        sheet.oeffnen()
        zurueck()
        assertFalse(sheet.offen)
    }

    @Test
    fun eigenschaftenSchaltenErkennerUndDarstellungUndLehnenFalschenCodeAb() {
        val wurzel = hauptbildschirm()
        val kern = SchumiKern.hole(app)
        val buehne = wurzel.alle(BuehneView::class.java).single()
        // A press held for one second of looper time at the stage's centre. After it the
        // properties overlay is open, as asserted below.
        beruehre(buehne, MotionEvent.ACTION_DOWN, buehne.width / 2f, buehne.height / 2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        beruehre(buehne, MotionEvent.ACTION_UP, buehne.width / 2f, buehne.height / 2f)
        val eigen = wurzel.alle(EigenschaftenView::class.java).single()
        assertTrue(eigen.offen)

        // Parakeet is the recogniser after this setup.
        assertEquals(SchumiKern.Stt.PARAKEET, kern.getSttAktuell())
        eigen.alle(RadioButton::class.java).single { it.text.toString() == "Whisper base" }.performClick()
        warte { kern.getSttAktuell() == SchumiKern.Stt.WHISPER_BASE && eigen.alle(TextView::class.java).any { it.text.toString() == "Spracherkennung: Whisper base" } }

        assertTrue(buehne.plasmaAn)
        eigen.alle(Switch::class.java).single { it.text.toString() == "Plasma-Blitze" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(buehne.plasmaAn)

        // The saved name reaches the figure's prompt at once.
        eigen.alle(EditText::class.java).single { it.hint == "Wie heißt Du?" }.setText("Johanna")
        eigen.alle(Button::class.java).single { it.text.toString() == "Merken" }.performClick()
        // promptNeu sets the prompt on the kern's own threads; the question waits until it is set.
        val engine = InferenceEngineImpl.getInstance(app)
        // Reads the engine's private system prompt by reflection, because the name is applied on
        // other threads and the question must wait for it.
        val system = engine.javaClass.getDeclaredField("system").apply { isAccessible = true }
        warte { (system.get(engine) as String).contains("Johanna") }
        kern.sendeText("Wie heißt mein Mensch?")
        // Phase 1 with a figure message last means the answer is complete.
        warte { kern.phase == 1 && kern.nachrichten.lastOrNull()?.rolle == "figur" }
        // The message argument prints the answer text if the check fails.
        assertTrue(kern.nachrichten.last().text, kern.nachrichten.last().text.contains("Johanna"))

        eigen.alle(Switch::class.java).single { it.text.toString() == "Auch Antworten auf Getipptes vorlesen" }.performClick()
        assertTrue(kern.vorlesenGetippt)

        // Host and port with no token part, unlike the host:port:token form used in the sync test.
        // Pairing must refuse it and leave the app unpaired.
        eigen.alle(EditText::class.java).single { it.hint?.startsWith("Code vom Desktop") == true }.setText("192.168.1.20:8765")
        eigen.alle(Button::class.java).single { it.text.toString() == "Koppeln" }.performClick()
        assertFalse(Sync.gekoppelt(app))
        assertTrue(eigen.alle(TextView::class.java).any { it.text.startsWith("Der Code passt nicht") })
    }
}
