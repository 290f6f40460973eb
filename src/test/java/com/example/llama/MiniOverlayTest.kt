/*
 * Tests MiniOverlayService, the floating figure window with its button row, together with the
 * capture path through ScreenshotActivity and AufnahmeDienst. Windows are found through
 * WindowManagerGlobal's view list rather than through an activity. Buttons are found by content
 * description, and the figure's window is the one whose direct children include a BuehneView.
 * starteDienst builds and starts the service and idles the main looper so its windows exist;
 * aufraeumen destroys it after each test. The static calls appSichtbar, fotoVorbei and stoppen
 * drive the service the way the app and the capture flow would.
 */
package com.example.llama

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ImageButton
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MiniOverlayTest {

    private val app = RuntimeEnvironment.getApplication()
    private var dienst: ServiceController<MiniOverlayService>? = null

    @Before
    fun frischerKern() {
        // hole keeps its instance for the whole process; each test starts on its own app.
        TestBereit.neuerKern()
    }

    @After
    fun aufraeumen() { dienst?.destroy() }

    /**
     * Assertions after appSichtbar, fotoVorbei or a click run only after this, so any work queued
     * on the main looper has been done.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun fenster(): List<View> = WindowManagerGlobal.getInstance().windowViews

    /**
     * firstNotNullOf throws if no window holds a view with that description, and the cast throws
     * if the match is not an ImageButton.
     */
    private fun knopf(wort: String): ImageButton = fenster().firstNotNullOf { v ->
        ArrayList<View>().also { v.findViewsWithText(it, wort, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .firstOrNull() as ImageButton?
    }

    /**
     * first throws once the figure window is gone, so checks for its absence use none instead.
     */
    private fun figurBox(): View = fenster().first { v -> v is ViewGroup && (0 until v.childCount).any { v.getChildAt(it) is BuehneView } }

    private fun starteDienst(): MiniOverlayService {
        // startCommand delivers flags 0 and start id 1, as if the system had started the service
        // once.
        dienst = Robolectric.buildService(MiniOverlayService::class.java).create().startCommand(0, 1)
        idle()
        return dienst!!.get()
    }

    @Test
    fun miniKnopfStartetDienstUndSchicktAppWeg() {
        TestBereit.einrichten(app)
        // Both the overlay permission and the notification permission are granted before the
        // click, so only the path with both allowed is exercised here.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        // miniBtn is private and read by reflection. Renaming the field breaks this test when it
        // runs, not when it compiles.
        val feld = VoiceActivity::class.java.getDeclaredField("miniBtn").apply { isAccessible = true }
        (feld.get(a) as View).performClick()
        assertEquals(MiniOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Besides starting the service, the click moves the app's task to the back.
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun dienstZeigtFigurNurOhneAppUndStoppenBeendetIhn() {
        val s = starteDienst()
        assertTrue(MiniOverlayService.laeuft)
        assertNotNull(shadowOf(s).lastForegroundNotification)
        // appSichtbar(true) sets the figure box to GONE and false sets it back to VISIBLE. The
        // figure therefore shows only while the app is not visible.
        MiniOverlayService.appSichtbar(true); idle()
        assertEquals(View.GONE, figurBox().visibility)
        MiniOverlayService.appSichtbar(false); idle()
        assertEquals(View.VISIBLE, figurBox().visibility)
        MiniOverlayService.stoppen(app)
        assertEquals(MiniOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Under Robolectric, stoppen only records the stop request. The service is destroyed by
        // hand before laeuft and the windows are checked.
        dienst!!.destroy(); dienst = null
        assertFalse(MiniOverlayService.laeuft)
        assertTrue(fenster().none { v -> v is ViewGroup && (0 until v.childCount).any { v.getChildAt(it) is BuehneView } })
    }

    @Test
    fun fotoMitBildFuehrtZuAntwortDarauf() {
        starteDienst()
        MiniOverlayService.appSichtbar(false); idle()
        // The row of seven buttons, first to last, lies inside the figure's window.
        val box = figurBox()
        // The window is measured unbounded and laid out at its own size, so the button offsets
        // checked below hold real values rather than zeros.
        box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        box.layout(0, 0, box.measuredWidth, box.measuredHeight)
        for (k in listOf(knopf("Chat"), knopf("Schließen"))) {
            // k.left is relative to its parent row, so the row's left is added to get the button's
            // x inside the box; both Chat and Schließen must fit within the box width.
            val x = k.left + (k.parent as View).left
            assertTrue(x >= 0 && x + k.width <= box.width)
        }
        knopf("Bildschirmfoto").performClick()
        val aufnahme = shadowOf(app).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, aufnahme.component!!.className)
        // Pressing the capture button hides the figure while ScreenshotActivity runs.
        assertEquals(View.GONE, figurBox().visibility)
        // The user allows the capture in the system's dialog; the service gets its result.
        val foto = Robolectric.buildActivity(ScreenshotActivity::class.java, aufnahme).setup().get()
        val anfrage = shadowOf(foto).nextStartedActivityForResult
        // An empty RESULT_OK intent answers the consent request that ScreenshotActivity started.
        shadowOf(foto).receiveResult(anfrage.intent, Activity.RESULT_OK, Intent())
        val auftrag = shadowOf(app).nextStartedService
        assertEquals(AufnahmeDienst::class.java.name, auftrag.component!!.className)
        // AufnahmeDienst is built from the exact intent that ScreenshotActivity started, then
        // started like the overlay service.
        Robolectric.buildService(AufnahmeDienst::class.java, auftrag).create().startCommand(0, 1)
        val kern = SchumiKern.hole(app)
        fun pfad() = kern.nachrichten.firstOrNull { it.bild != null }?.bild
        // antwort skips everything up to the first message with an image, drops that message, and
        // takes the next figur message. An answer given earlier therefore cannot satisfy the wait.
        fun antwort() = kern.nachrichten.dropWhile { it.bild == null }.drop(1).firstOrNull { it.rolle == "figur" }
        warte { antwort()?.text?.isNotBlank() == true }
        // The capture is stored under filesDir/bildschirmfotos.
        assertTrue(pfad()!!.startsWith(File(app.filesDir, "bildschirmfotos").path))
        assertEquals(View.VISIBLE, figurBox().visibility)
        // Once the answer is there, the figure is visible again and a VerlaufSheet window has been
        // added.
        assertTrue(fenster().any { it is VerlaufSheet })
    }

    @Test
    fun abgebrochenesFotoHoltFigurOhneKarteZurueck() {
        starteDienst()
        MiniOverlayService.appSichtbar(false); idle()
        knopf("Bildschirmfoto").performClick()
        // fotoVorbei(null) reports a capture that ended with no image.
        MiniOverlayService.fotoVorbei(null); idle()
        assertEquals(View.VISIBLE, figurBox().visibility)
        assertTrue(fenster().none { it is VerlaufSheet })
    }
}
