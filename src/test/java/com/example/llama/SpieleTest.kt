/*
 * Tests SpielActivity, which opens the game named by its spiel extra (a Spiel id) or, with no
 * extra, a menu. The local finde searches the view tree depth-first for the first view of a class,
 * and anfrage builds a bare GET request so a WebViewClient can be asked directly. The tests play a
 * LuiSpielView round in real time and check the record dialog, start PassageView with a chosen
 * pilot, and open a game from the menu and go back. They also check that the web games serve pages
 * only for one local host, and follow the island map's bridge into VoiceActivity.
 */
package com.example.llama

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SpieleTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun frischerKern() {
        // hole keeps its instance for the whole process; each test starts on its own app.
        TestBereit.neuerKern()
    }

    /**
     * With s null the extra is put as null, which opens the menu instead of a game.
     */
    private fun spiel(s: Spiel?): SpielActivity =
        Robolectric.buildActivity(SpielActivity::class.java,
            Intent(app, SpielActivity::class.java).putExtra("spiel", s?.id)).setup().get()

    /**
     * Pre-order search: the view itself is tested first, then each child in order, and the first
     * hit wins.
     */
    private fun finde(v: View, art: Class<*>): View? = when {
        art.isInstance(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { finde(v.getChildAt(it), art) }
        else -> null
    }

    /**
     * The reified overload lets callers write finde<PassageView>(root); a non-match comes back as
     * null.
     */
    private inline fun <reified T : View> finde(v: View): T? = finde(v, T::class.java) as T?

    private fun anfrage(url: String) = object : WebResourceRequest {
        // Only the URL matters to the clients under test; the other fields describe a plain
        // main-frame GET with no headers.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun luiRundeEndetUndMeldetPunkteAnRekord() {
        val a = spiel(Spiel.LUI)
        val lui = finde<LuiSpielView>(a.window.decorView)!!
        // runde is set to 1.0 before neueRunde, so the round played below starts from that value.
        lui.runde = 1.0; lui.neueRunde()
        // One throw: grab the ball at its start spot and flick it upwards.
        val x = lui.width * 0.5f; val y = lui.height * 0.88f
        // Down at the start spot, then move and up at 100 and 200 px higher. The 20 ms sleeps give
        // the flick a real duration.
        for ((i, art) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            lui.onTouchEvent(MotionEvent.obtain(0, 0, art, x, y - i * 100f, 0))
            Thread.sleep(20)
        }
        assertEquals(LuiSpielView.Abschnitt.LAEUFT, lui.abschnitt)
        // Each pass draws the view into an off-screen bitmap, and time runs on the real clock for
        // at most 30 s.
        val bild = Canvas(Bitmap.createBitmap(lui.width, lui.height, Bitmap.Config.ARGB_8888))
        val bis = System.currentTimeMillis() + 30_000
        // From 1.3 s on, every pass also presses on the start spot, to show the finished round
        // cannot be picked up again.
        val aus = System.currentTimeMillis() + 1_300
        while (lui.abschnitt != LuiSpielView.Abschnitt.VORBEI && System.currentTimeMillis() < bis) {
            Thread.sleep(15)
            // Once the clock is out, a finger waits on the ball: it may not grab it again.
            if (System.currentTimeMillis() > aus) lui.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            // Each pass also draws the view into the off-screen canvas.
            lui.draw(bild)
        }
        assertEquals(LuiSpielView.Abschnitt.VORBEI, lui.abschnitt)
        // Idling lets the end-of-round dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lui.punkte > 0)
        // The LUI record equals this round's points, and the dialog title calls it a new record.
        assertEquals(lui.punkte, Rekord.hole(a, Spiel.LUI))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Neuer Rekord! ${lui.punkte} Punkte", shadowOf(dialog).title)
        // The message lists hits and apport series in that order, separated by " · ".
        assertEquals("Treffer: ${lui.treffer} · Apporte: ${lui.serie}", shadowOf(dialog).message)
        // "Nochmal" starts a fresh round in the same view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After "Nochmal", the same view is back at START with zero points.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LuiSpielView.Abschnitt.START, lui.abschnitt)
        assertEquals(0, lui.punkte)
    }

    @Test
    fun passageStartetMitGewaehltemPiloten() {
        val a = spiel(Spiel.PASSAGE)
        val passage = finde<PassageView>(a.window.decorView)!!
        assertEquals(PassageView.Abschnitt.START, passage.abschnitt)
        // The pilot button is found by its tag "pico".
        val pico = a.window.decorView.findViewWithTag<View>("pico")
        pico.performClick()
        assertEquals("pico", passage.pilotId)
        assertEquals(PassageView.Abschnitt.FLIEGT, passage.abschnitt)
        // Choosing a pilot hides the whole row of pilot buttons.
        assertEquals(View.GONE, (pico.parent as View).visibility)
    }

    @Test
    fun menueZeigtRekordUndStartetSpiel() {
        // The record is stored before the menu opens, so exactly one row reads "Rekord: 120".
        Rekord.melde(app, Spiel.PASSAGE, 120)
        val a = spiel(null)
        assertTrue(finde<PassageView>(a.window.decorView) == null)
        val zeilen = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "Rekord: 120", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, zeilen.size)
        (zeilen[0].parent as View).performClick()
        // The clickable element is the row's parent, not the text itself.
        assertNotNull(finde<PassageView>(a.window.decorView))
        // Back leads from the game to the menu, not out of the activity.
        a.onBackPressedDispatcher.onBackPressed()
        // Back removes the game view but keeps the activity running.
        assertTrue(finde<PassageView>(a.window.decorView) == null)
        assertTrue(!a.isFinishing)
    }

    @Test
    fun omniHofLiefertSeitenNurAmLokalenHost() {
        // The same check runs for each web game: its last loaded URL is served with status 200,
        // and the page names hof.js.
        for (s in listOf(Spiel.OMNI, Spiel.WALLE, Spiel.INSELKARTE)) {
            val web = finde<WebView>(spiel(s).window.decorView)!!
            val client = shadowOf(web).webViewClient
            // shouldInterceptRequest is called directly with the URL the WebView last loaded.
            val seite = client.shouldInterceptRequest(web, anfrage(shadowOf(web).lastLoadedUrl))!!
            assertEquals(200, seite.statusCode)
            assertTrue(seite.data.reader().readText().contains("hof.js"))
        }
        val a = spiel(Spiel.OMNI)
        val web = finde<WebView>(a.window.decorView)!!
        val client = shadowOf(web).webViewClient
        // The same file path is served for the local host and refused with 403 on any other host.
        val js = client.shouldInterceptRequest(web, anfrage("https://appassets.schumi.local/omni/hof.js"))!!
        assertEquals(200, js.statusCode)
        assertTrue(js.data.reader().readText().contains("window.omniRuhig"))
        // A foreign host gets a response object with status 403, not null.
        assertEquals(403, client.shouldInterceptRequest(web, anfrage("https://example.com/omni/hof.js"))!!.statusCode)
        // The lighthouse's game ids open the game in place, not an island.
        (shadowOf(web).getJavascriptInterface("SchumiAndroid") as OmniHofView.Bruecke).oeffne("lui")
        // The bridge call takes effect after the looper runs. A game id opens the game inside this
        // activity and starts no new one.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(finde<LuiSpielView>(a.window.decorView))
        assertTrue(shadowOf(a).nextStartedActivity == null)
    }

    @Test
    fun inselkarteOeffnetInselInVoiceActivity() {
        // Creates and stores a new island named Wald, so the map's bridge can list it.
        val insel = Inseln.neu(app, Inseln.laden(app).toMutableList(), "Wald")
        val a = spiel(Spiel.INSELKARTE)
        val web = finde<WebView>(a.window.decorView)!!
        val bruecke = shadowOf(web).getJavascriptInterface("SchumiAndroid") as OmniHofView.Bruecke
        // holeInseln returns text that includes the new island's id.
        assertTrue(bruecke.holeInseln().contains(insel.id))
        bruecke.oeffne(insel.id)
        shadowOf(Looper.getMainLooper()).idle()
        // An island id opens VoiceActivity with the id as the insel extra, and the game activity
        // finishes.
        val weiter = shadowOf(a).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, weiter.component!!.className)
        assertEquals(insel.id, weiter.getStringExtra("insel"))
        assertTrue(a.isFinishing)
        // The installation is set up before VoiceActivity is built, as in the other tests that
        // open it.
        TestBereit.einrichten(app)
        Robolectric.buildActivity(VoiceActivity::class.java, weiter).setup()
        val kern = SchumiKern.hole(app)
        // Polls for up to 60 s, sleeping 50 ms and advancing the main looper 500 ms per pass,
        // until the kern has switched to the island.
        val bis = System.currentTimeMillis() + 60_000
        while (kern.insel.id != insel.id && System.currentTimeMillis() < bis) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertEquals(insel.id, kern.insel.id)
    }
}
