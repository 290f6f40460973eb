/*
 * Tests a web question and desktop sync from the started main screen, using Python servers from
 * stubs/server. Each test begins with a fresh kern and installation; starte launches a server on a
 * free port and waits for its first output line. aufraeumen destroys every process started in the
 * test. webFrage gives web consent, types a search request into the history sheet, checks the
 * query shown in the dialog and then accepts or declines it. The sync test pairs with a wrong
 * token and then the right one, checks the imported data and the sheet, and then checks that a new
 * island reaches a second paired desktop.
 */
package com.example.llama

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** Web question and desktop sync from the started main screen, against the stand-in servers in stubs/server. */
@RunWith(RobolectricTestRunner::class)
class WebUndSyncTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = mutableListOf<Process>()

    @Before
    fun frisch() {
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
    }

    @After
    fun aufraeumen() = server.forEach { it.destroy() }

    /** Starts a stand-in server and waits for its first line, which says it listens. */
    private fun starte(vararg args: String): Int {
        // Binding port 0 yields a free port number; the socket is closed so the server can bind
        // that number itself.
        val port = ServerSocket(0).use { it.localPort }
        // Replaces PORT in every argument with that number; python3 must be on the path.
        val p = ProcessBuilder(listOf("python3") + args.map { it.replace("PORT", "$port") }).start()
        server += p
        // Blocks until the server prints its first line. If the process ends without one, readLine
        // returns null and the test goes on.
        p.inputStream.bufferedReader().readLine()
        return port
    }

    /**
     * Returns only after the kern has reached phase 1.
     */
    private fun hauptbildschirm(): VoiceActivity = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        .also { warte { SchumiKern.hole(app).phase == 1 } }

    /** Types [text] into the history sheet and sends it, as the user does. */
    private fun tippe(a: VoiceActivity, text: String) {
        // The input is the first EditText inside the history sheet. Its parent's last child is
        // taken as the send button.
        val eingabe = finde(finde(a.window.decorView, VerlaufSheet::class.java)!!, EditText::class.java)!!
        eingabe.setText(text)
        (eingabe.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
    }

    /**
     * The last non-blank figure message saved under the key schumi.
     */
    private fun letzteAntwort(): String? = Verlauf.laden(app.filesDir, "schumi").lastOrNull { it.rolle == "figur" && it.text.isNotBlank() }?.text

    private fun webFrage(knopf: Int, fertig: (String) -> Boolean): String {
        val ordner = Files.createTempDirectory("web").toFile()
        // Only igel.txt matches the query, so an answer built from the search should name it and
        // not the cake file.
        File(ordner, "igel.txt").writeText("Igel im Winter\nIgel halten von November bis März Winterschlaf.\n")
        File(ordner, "kuchen.txt").writeText("Apfelkuchen\nMehl, Zucker und Äpfel.\n")
        val port = starte("stubs/server/suchserver.py", ordner.path, "PORT")
        // Sets the provider to searxng at the local server's address.
        WebSuche.setzen(app) { it.putString("anbieter", "searxng").putString("instanz", "http://127.0.0.1:$port") }
        val a = hauptbildschirm()
        // Asks for consent, then the positive button of the newest dialog grants it.
        WebSuche.einwilligungFragen(a, "searxng") {}
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        warte { WebSuche.erlaubt(app) }
        tippe(a, "Such im Internet nach Igel Winterschlaf")
        // The typed request opens a dialog holding the query taken from it; "Such im Internet
        // nach" is dropped, which leaves "Igel Winterschlaf".
        warte { (ShadowAlertDialog.getLatestDialog() as AlertDialog).isShowing }
        assertEquals("Igel Winterschlaf", finde((ShadowAlertDialog.getLatestDialog() as AlertDialog).window!!.decorView, EditText::class.java)!!.text.toString())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(knopf).performClick()
        // Waits for both a matching answer and phase 1, so the kern is idle before the assertions.
        warte { letzteAntwort()?.let(fertig) == true && SchumiKern.hole(app).phase == 1 }
        return letzteAntwort()!!
    }

    @Test
    fun webFrageNenntDieGefundeneQuelle() {
        val antwort = webFrage(DialogInterface.BUTTON_POSITIVE) { "Aus dem Web" in it }
        assertTrue(antwort, antwort.contains("Aus dem Web: [1] Igel im Winter"))
        assertFalse(antwort.contains("Apfelkuchen"))
        // One accepted search leaves one log entry. The declined case below leaves none.
        assertEquals(1, WebSuche.protokoll(app).size)
    }

    @Test
    fun abgelehnteWebFrageBleibtLokal() {
        val antwort = webFrage(DialogInterface.BUTTON_NEGATIVE) { it.isNotBlank() }
        assertFalse(antwort.contains("Aus dem Web"))
        assertTrue(WebSuche.protokoll(app).isEmpty())
    }

    @Test
    fun abgleichHoltInselUndNachrichtVomDesktop() {
        val ablage = File.createTempFile("ablage", ".json")
        // The desktop data holds a new island berg with one message, and one message for the start
        // island.
        ablage.writeText("""{"profil": "Werkstatt-PC", "inseln": [{"id": "berg", "name": "Berge", "icon": "⛰️",
            "farbe": 4283215696, "geaendert": 5}], "nachrichten": [{"insel": "berg", "figur": "schumi",
            "rolle": "du", "text": "Wie hoch ist die Zugspitze?", "zeit": 1000}, {"insel": "start", "figur": "schumi",
            "rolle": "du", "text": "Wie tief ist der Bodensee?", "zeit": 2000}]}""")
        // The server gets its port, its token and the file it reads from and writes to.
        val port = starte("stubs/server/syncserver.py", "PORT", "geheimes-token-123", ablage.path)
        val a = hauptbildschirm()
        val kern = SchumiKern.hole(app)

        // koppeln accepts the code's form. The wrong token only shows during sync, which reports
        // another profile.
        assertTrue(Sync.koppeln(app, "127.0.0.1:$port:falsches-token-456"))
        var meldung: String? = null
        kern.syncAbgleichen { meldung = it }
        warte { meldung != null }
        assertTrue(meldung!!, meldung!!.contains("anderes Profil"))
        Sync.loesen(app, "falsches")

        assertTrue(Sync.koppeln(app, "127.0.0.1:$port:geheimes-token-123"))
        meldung = null
        kern.syncAbgleichen { meldung = it }
        warte { meldung != null }
        // One island and both messages count as new.
        assertEquals("Werkstatt-PC: 1 neue Inseln, 2 neue Nachrichten", meldung)
        assertTrue(kern.inseln.any { it.id == "berg" && it.name == "Berge" })
        // History keys have the form island/figure, and berg holds exactly the one synced message.
        assertEquals("Wie hoch ist die Zugspitze?", Verlauf.laden(app.filesDir, "berg/schumi").single().text)

        // The history sheet shows the current island's synced message and takes the next typed question.
        val sheet = finde(a.window.decorView, VerlaufSheet::class.java)!!.apply { oeffnen() }
        val zeilen = finde(sheet, RecyclerView::class.java)!!
        // A row counts only if the TextView containing the text is actually shown.
        fun gezeigt(text: String) = finde(zeilen, TextView::class.java) { text in it.text }?.isShown == true
        warte { gezeigt("Wie tief ist der Bodensee?") }
        tippe(a, "Und wie warm ist er im Sommer?")
        warte { letzteAntwort()?.let(::gezeigt) == true && kern.phase == 1 }

        // An own island goes to every paired desktop, not only to the first one.
        val zweite = File(ablage.parent, "zweite-${ablage.name}")
        // The second server has its own token and file, next to the first file.
        val port2 = starte("stubs/server/syncserver.py", "PORT", "zweites-token-789", zweite.path)
        assertTrue(Sync.koppeln(app, "127.0.0.1:$port2:zweites-token-789"))
        kern.inselAnlegen("Garten")
        warte { kern.insel.name == "Garten" && kern.phase == 1 }
        meldung = null
        kern.syncAbgleichen { meldung = it }
        warte { meldung != null }
        // The new island's name must reach the second desktop's file. The message argument prints
        // that file if it does not.
        assertTrue(zweite.readText(), "Garten" in zweite.readText())
    }
}
