/*
 * Exercises the main screen through touch. Every test starts with a fresh core and completed
 * setup, builds VoiceActivity, and waits for the core to reach phase 1 before doing anything. The
 * helpers find views by type in the decor tree, synthesise MotionEvents that share a down time,
 * and fetch the latest AlertDialog. The effects of each gesture are checked in the state held by
 * SchumiKern, Verlauf, Inseln and FigurEinst.
 */
package com.example.llama

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Figures, actions and islands, driven by touch on the views that VoiceActivity builds. */
@RunWith(RobolectricTestRunner::class)
class HauptbildschirmTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up again on every access, so it always returns the core that is current after
     * neuerKern().
     */
    private val kern get() = SchumiKern.hole(app)

    @Before
    fun frisch() {
        TestBereit.neuerKern()
        TestBereit.einrichten(app)
    }

    /**
     * Depth-first search that includes the receiver itself, keeping only the views of class k.
     */
    private fun <T : View> View.alle(k: Class<T>): List<T> =
        (if (k.isInstance(this)) listOf(k.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).alle(k) } } ?: emptyList())

    private fun hauptbildschirm(): View = Robolectric.buildActivity(VoiceActivity::class.java).setup().get().window.decorView
        .also { warte { kern.phase == 1 } }

    /**
     * The event's down time is seit and its event time is now. A swipe passes the same seit to
     * every event so they form a single gesture.
     */
    private fun beruehre(v: View, aktion: Int, x: Float, y: Float, seit: Long = SystemClock.uptimeMillis()) =
        v.dispatchTouchEvent(MotionEvent.obtain(seit, SystemClock.uptimeMillis(), aktion, x, y, 0))

    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    /** Opens the navigation by its compass and lifts the finger on node [i] of the spiral ring, after [halten] ms. */
    private fun navi(wurzel: View, i: Int, halten: Long = 0) {
        wurzel.alle(View::class.java).single { it.contentDescription == "Navigation" }.performClick()
        // Idles the looper so the opened navigation is attached and laid out before its size is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val navi = wurzel.alle(NaviView::class.java).single()
        val w = navi.width.toFloat(); val h = navi.height.toFloat()
        // Ring radius: 34 % of the width, capped at 150 dp. For example, a width of 400 px at
        // density 1 gives min(136, 150) = 136 px.
        val r0 = minOf(w * 0.34f, 150f * app.resources.displayMetrics.density)
        // Node 0 sits at the top (-π/2). The nodes are evenly spaced over island count + 8 slots,
        // so with 2 islands node 1 lies 36° clockwise from the top.
        val a = -Math.PI / 2 + i * 2 * Math.PI / (kern.inseln.size + 8)
        // The ring is centred at half the width and 46 % of the height, with its vertical radius
        // squashed to 90 %.
        val x = w / 2 + (Math.cos(a) * r0).toFloat(); val y = h * 0.46f + (Math.sin(a) * r0 * 0.9f).toFloat()
        beruehre(navi, MotionEvent.ACTION_DOWN, x, y)
        navi.draw(Canvas(Bitmap.createBitmap(navi.width, navi.height, Bitmap.Config.ARGB_8888)))
        // The finger stays down for halten ms: 0 gives a tap, and 600 is used as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(halten))
        beruehre(navi, MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun portraitUndWischWechselnDieFigurLangerDruckOeffnetIhrenDialog() {
        val (zweite, dritte) = Figuren.alle[1] to Figuren.alle[2]
        // Only the second figure gets a stored history, so switching figures has to load each
        // figure's own history.
        Verlauf.speichern(app.filesDir, zweite.id, listOf(Nachricht("du", "Hallo ${zweite.name}", 1_000L)))
        val wurzel = hauptbildschirm()
        fun portrait(f: Figur) = wurzel.alle(ImageView::class.java).single { it.contentDescription == f.name }

        portrait(zweite).performClick()
        warte { kern.figur.id == zweite.id && kern.phase == 1 }
        assertEquals(listOf("Hallo ${zweite.name}"), kern.nachrichten.map { it.text })

        // Swipe to the left across the stage: the next figure, with its own (empty) history.
        val buehne = wurzel.alle(BuehneView::class.java).single()
        // A single down time for the whole swipe, at the vertical middle of the stage.
        val seit = SystemClock.uptimeMillis(); val y = buehne.height / 2f
        // Moves from 80 % of the width to 20 % in 10 ms steps, which is a leftward swipe of 60 %
        // of the stage width.
        beruehre(wurzel, MotionEvent.ACTION_DOWN, buehne.width * 0.8f, y, seit)
        for (x in listOf(0.6f, 0.4f, 0.2f)) { SystemClock.sleep(10); beruehre(wurzel, MotionEvent.ACTION_MOVE, buehne.width * x, y, seit) }
        beruehre(wurzel, MotionEvent.ACTION_UP, buehne.width * 0.2f, y, seit)
        warte { kern.figur.id == dritte.id && kern.phase == 1 }
        // The stage itself now shows the third figure, not just the core.
        assertEquals(dritte.id, buehne.figur.id)
        assertEquals(emptyList<Nachricht>(), kern.nachrichten)

        portrait(dritte).performLongClick()
        val fenster = dialog().window!!.decorView
        assertTrue(dialog().isShowing)
        assertTrue(fenster.alle(TextView::class.java).any { it.text == dritte.name })
        // The "Stark" option is stored as the value 2 for that figure.
        fenster.alle(RadioButton::class.java).single { it.text == "Stark" }.performClick()
        assertEquals(2, FigurEinst.ausp(app, dritte.id))
    }

    @Test
    fun kachelLaesstDieFigurDieAktionVorspielen() {
        val wurzel = hauptbildschirm()
        // The actions button is identified by the resource its drawable was created from.
        wurzel.alle(ImageButton::class.java).single { shadowOf(it.drawable).createdFromResId == R.drawable.ic_aktionen }.performClick()
        val aktionen = wurzel.alle(AktionenView::class.java).single()
        assertTrue(aktionen.offen)
        (aktionen.alle(ImageView::class.java).single { it.contentDescription == "Das tut mir leid" }.parent as View).performClick()
        val buehne = wurzel.alle(BuehneView::class.java).single()
        // Private fields of the stage are read by reflection to check which mime is playing.
        fun feld(n: String) = BuehneView::class.java.getDeclaredField(n).apply { isAccessible = true }.get(buehne)
        assertEquals("mitgefuehl", feld("pantomimeName"))
        // The end time lies in the future, so the mime is still running.
        assertTrue(feld("pantomimeBis") as Long > System.currentTimeMillis())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // measures the name tags' text for real
    fun inselnAnlegenUmbenennenWaehlenMitEigenemVerlauf() {
        val wurzel = hauptbildschirm()
        // An index equal to the number of islands is the first slot after them.
        navi(wurzel, kern.inseln.size)                                  // "Neue Insel"
        dialog().window!!.decorView.alle(EditText::class.java).single().setText("Wald")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A newly created island becomes the current one.
        warte { kern.insel.name == "Wald" && kern.phase == 1 }
        val wald = kern.insel

        val eingabe = wurzel.alle(VerlaufSheet::class.java).single().alle(EditText::class.java).single()
        eingabe.setText("Welche Bäume gibt es hier?")
        (eingabe.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // History is stored per island and figure, under the key "islandId/figureId".
        val key = "${wald.id}/${kern.figur.id}"
        // Two entries: the typed question and the figure's reply.
        warte { Verlauf.laden(app.filesDir, key).size == 2 && kern.phase == 1 }

        navi(wurzel, 1, halten = 600)                                   // long press: rename, partner
        // The dialog's two text fields, in order: the name and then the partner.
        val (name, partner) = dialog().window!!.decorView.alle(EditText::class.java)
        assertEquals("Wald", name.text.toString())
        // A name wider than the screen still gets its name tag when pointed at.
        val lang = "Waldlichtung am stillen Bergsee hinter den sieben Hügeln beim alten Mühlbach"
        name.setText(lang); partner.setText("Mia")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        warte { kern.insel.name == lang }
        // The edited island keeps its id and stores the new name and the partner.
        assertEquals(listOf(wald.id, lang, "Mia"), Inseln.laden(app)[1].let { listOf(it.id, it.name, it.partner) })
        // Points at the renamed island once more, with the over-wide name.
        navi(wurzel, 1)

        navi(wurzel, 0)                                                 // back to the start island
        warte { kern.insel.id == Inseln.START && kern.phase == 1 }
        // The start island has its own history, which is empty here.
        assertEquals(emptyList<Nachricht>(), kern.nachrichten)
        // The question stays stored under the forest island's key after leaving it.
        assertEquals("Welche Bäume gibt es hier?", Verlauf.laden(app.filesDir, key)[0].text)
    }
}
