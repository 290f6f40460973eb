/*
 * Exercises SchumiKern directly and through VoiceActivity's history sheet. It covers typed
 * questions and their saved history, the streaming sentence splitter, stripping of thinking and
 * template tags, the private junk and echo checks, and separate history per island and per figure.
 * bereit starts the kern, waits for phase 1 and only then registers a listener that appends every
 * reported phase to phasen. bisBereit clears that list, runs an action and waits until at least
 * two phases have arrived and the last is 1. Tests that only call pure helpers skip bereit.
 */
package com.example.llama

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.annotation.Config

/** SchumiKern as VoiceActivity gets it (SchumiKern.hole), on an installation that setup would leave. */
@RunWith(RobolectricTestRunner::class)
class SchumiKernTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled only by the listener from bereit. bisBereit clears it before each action, so entries
     * from an earlier action cannot end the wait.
     */
    private val phasen = mutableListOf<Int>()

    @Before
    fun frischerKern() {
        // hole keeps its instance for the whole process; each test starts on its own app.
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
    }

    private fun bereit(): SchumiKern = SchumiKern.hole(app).also { kern ->
        kern.starten()
        // The listener is registered after the start-up wait, so start-up phases never land in
        // phasen.
        warte { kern.phase == 1 }
        kern.anmelden(object : SchumiKern.Zuhoerer {
            override fun phase(p: Int, status: String) { phasen += p }
        })
    }

    /** Führt [aktion] aus und wartet, bis der Kern danach wieder bereit ist. */
    private fun bisBereit(aktion: () -> Unit) {
        phasen.clear()
        aktion()
        // Two entries are required, so an action that never moved the kern out of phase 1 does not
        // count as finished.
        warte { phasen.size >= 2 && phasen.last() == 1 }
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")   // tall enough to show both questions
    fun getippteFrageBekommtAntwortInKarteUndVerlauf() {
        val aktivitaet = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        val kern = SchumiKern.hole(app)
        warte { kern.phase == 1 }
        val sheet = finde(aktivitaet.window.decorView, VerlaufSheet::class.java)!!
        sheet.oeffnen()
        val eingabe = finde(sheet, EditText::class.java)!!
        eingabe.setText("Warum ist der Himmel am Abend rot?")
        // The send button is taken as the last child of the input's parent, not by id.
        val senden = (eingabe.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        senden.performClick()
        // At the start the history key is the figure id alone; on another island the key becomes
        // island/figure, as the island test shows.
        val key = kern.figur.id
        // The wait ends only when both the question and a non-blank answer are stored.
        warte { Verlauf.laden(app.filesDir, key).let { it.size == 2 && it[1].text.isNotBlank() } }
        val gespeichert = Verlauf.laden(app.filesDir, key)
        assertEquals("du", gespeichert[0].rolle)
        assertEquals("Warum ist der Himmel am Abend rot?", gespeichert[0].text)
        assertEquals("figur", gespeichert[1].rolle)
        // The card shows exactly the stored answer, and the kern's in-memory list mirrors the
        // stored texts in order.
        assertEquals(gespeichert[1].text, kern.karteFigur)
        assertEquals(gespeichert.map { it.text }, kern.nachrichten.map { it.text })

        // A second question: only the newest own bubble keeps the correction mark; the app's own
        // answer names the manifest's version.
        eingabe.setText("Welche Version hast du?")
        senden.performClick()
        warte { Verlauf.laden(app.filesDir, key).size == 4 && kern.phase == 1 }
        assertEquals("Ich bin Version 1.0.", Verlauf.laden(app.filesDir, key)[3].text)
        // blasen collects every TextView under a view, depth-first. Filtering for ✎ must leave
        // only the second question, with two spaces before the mark.
        fun blasen(v: View): List<TextView> = (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { blasen(g.getChildAt(it)) } }
            ?: listOfNotNull(v as? TextView)
        assertEquals(listOf("Welche Version hast du?  ✎"), blasen(finde(sheet, RecyclerView::class.java)!!).map { it.text.toString() }.filter { "✎" in it })

        // A crisis phrase alone gets the helpline from the small model's fixed health answer.
        eingabe.setText("Manchmal will ich mir etwas antun.")
        senden.performClick()
        warte { Verlauf.laden(app.filesDir, key).size == 6 && kern.phase == 1 }
        // Index 5 is the answer to the third question.
        assertTrue(Verlauf.laden(app.filesDir, key)[5].text.contains("0800 111 0 111"))
    }

    @Test
    fun saetzeAbschneidenLaesstOrdnungszahlenUndZahlenGanz() {
        val kern = SchumiKern.hole(app)
        // "3." at the edge of the stream: wait for what follows.
        val buf = StringBuilder("Wir sehen uns am 3. ")
        // saetzeAbschneiden removes finished sentences from the front of buf and returns them.
        // With false, more text may still arrive.
        assertEquals(emptyList<String>(), kern.saetzeAbschneiden(buf, false))
        // Traced: "3. Mai" stays one sentence, "42." ends one, 15:30 and 3.2 stay whole. "Der 2.
        // und letzte Versuch" has no end mark, so it stays in buf.
        buf.append("Mai wieder. Es sind 42. Das reicht um 15:30 für 3.2 Liter. Der 2. und letzte Versuch")
        assertEquals(
            listOf("Wir sehen uns am 3. Mai wieder.", "Es sind 42.", "Das reicht um 15:30 für 3.2 Liter."),
            kern.saetzeAbschneiden(buf, false))
        // With true the buffer is flushed: the unfinished rest comes out as a sentence and buf is
        // left empty.
        assertEquals(listOf("Der 2. und letzte Versuch"), kern.saetzeAbschneiden(buf, true))
        assertEquals("", buf.toString())
    }

    @Test
    fun sichtbarOhneDenkKanalUndVorlagenTags() {
        val kern = SchumiKern.hole(app)
        // Closed think blocks, channel headers and end-of-turn tags are removed. An unclosed think
        // block or a cut-off tag at the end is dropped, and the space before it stays, as "Gut. "
        // and "Hallo " show.
        assertEquals("Hallo du", kern.sichtbar("<think>erst denken</think>Hallo du<end_of_turn>"))
        assertEquals("A B", kern.sichtbar("<think>x</think>A <think>y</think>B<|im_end|>"))
        assertEquals("Antwort", kern.sichtbar("<|channel>analyse<channel|>Antwort<|eot_id|>"))
        assertEquals("Gut. ", kern.sichtbar("Gut. <think>noch offen"))
        assertEquals("Hallo ", kern.sichtbar("Hallo <end_of"))
        // The spelling check drops the end-of-turn marker before it strips brackets.
        assertEquals("Ich gehe morgen ins Kino", Korrektur.pruefe("Ich gehe morgen ins Kinno", "Ich gehe morgen ins Kino<end_of_turn>"))
    }

    @Test
    fun muellUndEchoDerEigenenAntwortWerdenErkannt() {
        val kern = bereit()
        // The two checks are private methods that take one String, so they are reached by
        // reflection and their Boolean result is cast.
        fun regel(name: String, text: String) = SchumiKern::class.java.getDeclaredMethod(name, String::class.java)
            .apply { isAccessible = true }.invoke(kern, text) as Boolean
        assertTrue(regel("istMuell", "Untertitel im Auftrag des ZDF"))
        assertTrue(regel("istMuell", "äh"))
        assertTrue(regel("istMuell", "♪ ♪ ♪"))
        assertFalse(regel("istMuell", "Wie spät ist es?"))
        // The echo check is run on the kern's own answer, taken from the last figur message after
        // the round trip.
        bisBereit { kern.sendeText("Erzähl mir etwas über Vulkane und Lava.") }
        val antwort = kern.nachrichten.last { it.rolle == "figur" }.text
        assertTrue(regel("klingtWieEcho", antwort))
        assertFalse(regel("klingtWieEcho", "Morgen fahren wir zusammen an den See"))
    }

    @Test
    fun inselnUndFigurenHabenJeEigenenVerlauf() {
        val kern = bereit()
        val erste = kern.figur
        bisBereit { kern.sendeText("Erzähl mir von Bergen.") }
        // Creating an island switches to it, which is why the history right after it is empty.
        bisBereit { kern.inselAnlegen("Wald") }
        val wald = kern.insel
        assertEquals("Wald", wald.name)
        assertTrue(kern.inseln.any { it.id == wald.id })
        assertEquals(emptyList<Nachricht>(), kern.nachrichten)
        bisBereit { kern.sendeText("Welche Bäume gibt es hier?") }
        // "start" is the id of the island the kern began on; its earlier exchange comes back.
        bisBereit { kern.inselWaehlen("start") }
        assertEquals("start", kern.insel.id)
        assertEquals("Erzähl mir von Bergen.", kern.nachrichten.first().text)
        // The question asked on the Wald island is stored under "wald-id/figure-id" and holds
        // question and answer.
        warte { Verlauf.laden(app.filesDir, "${wald.id}/${erste.id}").size == 2 }
        assertEquals("Welche Bäume gibt es hier?", Verlauf.laden(app.filesDir, "${wald.id}/${erste.id}")[0].text)

        // Stepping by 1 leads to Figuren.alle[1], which has no history on this island yet.
        bisBereit { kern.naechsteFigur(1) }
        assertEquals(Figuren.alle[1].id, kern.figur.id)
        assertEquals(emptyList<Nachricht>(), kern.nachrichten)
        bisBereit { kern.figurWaehlen(erste.id) }
        assertEquals(erste.id, kern.figur.id)
        // Going back to the first figure restores its pair of messages on the start island.
        assertEquals(listOf("du", "figur"), kern.nachrichten.map { it.rolle })
    }
}
