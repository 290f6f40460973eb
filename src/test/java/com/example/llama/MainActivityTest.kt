/*
 * Drives MainActivity end to end under Robolectric. The activity is reached the way a user reaches
 * it, through VoiceActivity's logo and its settings button. A GGUF file is then handed back as the
 * result of the document picker. The helper waehle taps fab, checks that an ACTION_OPEN_DOCUMENT
 * request went out and answers it with a file Uri, so each test only writes bytes and then
 * inspects the gguf label, the fab caption and the message list. One test feeds a well-formed
 * header and sends a message; the other feeds plain text and expects the load to be refused.
 */
package com.example.llama

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.aichat.gguf.ggufBytes
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Opened as a user does: the main screen's logo opens the settings, whose model section starts the chat. */
    private val aktivitaet: MainActivity = run {
        // JUnit creates a new test-class instance for every test, so this initializer runs again
        // each time and every test gets a freshly navigated MainActivity.
        val app = RuntimeEnvironment.getApplication()
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
        val haupt = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        // The logo is only tapped once the kern reports phase 1, the value every test here treats
        // as ready.
        warte { SchumiKern.hole(app).phase == 1 }
        // The logo is found by the drawable resource it was created from, not by an id. The !!
        // fails the test at once if no such ImageView is on screen.
        finde(haupt.window.decorView, ImageView::class.java) { it.drawable != null && shadowOf(it.drawable).createdFromResId == R.drawable.schumi_logo }!!.performClick()
        finde(haupt.window.decorView, Button::class.java) { it.text == "Modell-Chat öffnen" }!!.performClick()
        // The recorded intent is consumed here and reused to build MainActivity, so whatever
        // VoiceActivity put on it reaches the activity under test.
        val start = shadowOf(haupt).nextStartedActivity
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
    }

    /** Tippt fab und gibt die Datei als Wahl zurück. */
    private fun waehle(datei: File) {
        aktivitaet.findViewById<Button>(R.id.fab).performClick()
        val anfrage = shadowOf(aktivitaet).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, anfrage.intent.action)
        shadowOf(aktivitaet).receiveResult(anfrage.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
    }

    @Test
    fun gewaehltesModellWirdGeladenUndBeantwortetEineNachricht() {
        val datei = File(aktivitaet.cacheDir, "gewaehlt.gguf")
        // The metadata travels through to the result: name Probe and size label 1B give the label
        // prefix "Probe\n1B\nllama" and the copied file models/Probe-1B.gguf under filesDir.
        datei.writeBytes(ggufBytes("general.architecture" to "llama", "general.name" to "Probe", "general.size_label" to "1B"))
        waehle(datei)
        val gguf = aktivitaet.findViewById<TextView>(R.id.gguf)
        // The label is updated asynchronously, so the assertions below run only once it contains
        // "Geladen".
        warte { gguf.text.contains("Geladen") }
        assertTrue(gguf.text.startsWith("Probe\n1B\nllama"))
        assertTrue(File(aktivitaet.filesDir, "models/Probe-1B.gguf").isFile)

        aktivitaet.findViewById<EditText>(R.id.user_input).setText("Erzähl mir etwas über Vulkane")
        val fab = aktivitaet.findViewById<Button>(R.id.fab)
        // After a load, the same fab button reads "Senden" and sends text; before a load it reads
        // "Modell", as the rejection test shows.
        assertEquals("Senden", fab.text)
        fab.performClick()
        val liste = aktivitaet.findViewById<RecyclerView>(R.id.messages)
        // findViewHolderForAdapterPosition returns null for rows that are not laid out yet, so
        // zeile yields null until the list has drawn them.
        fun zeile(i: Int) = liste.findViewHolderForAdapterPosition(i)?.itemView
            ?.findViewById<TextView>(R.id.msg_content)?.text?.toString()
        // Row 1 is the reply. The wait needs fab enabled again and the reply mentioning the topic,
        // so a half-finished answer does not pass.
        warte { fab.isEnabled && zeile(1)?.contains("Vulkane") == true }
        assertEquals("Erzähl mir etwas über Vulkane", zeile(0))
    }

    @Test
    fun dateiOhneGgufWirdAbgelehnt() {
        // The extension is .gguf but the content is plain text, so any rejection must come from
        // the content, not the name.
        val datei = File(aktivitaet.cacheDir, "bild.gguf").apply { writeText("kein Modell") }
        waehle(datei)
        val gguf = aktivitaet.findViewById<TextView>(R.id.gguf)
        warte { gguf.text.startsWith("Modell nicht geladen") }
        // The caption stays "Modell", the state from before any load.
        assertEquals("Modell", aktivitaet.findViewById<Button>(R.id.fab).text)
    }
}
