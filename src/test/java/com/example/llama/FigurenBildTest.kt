/*
 * Checks the word pictures and the figure drawn on the main screen's stage, with native graphics
 * so the pixels are real. The local warte helper polls a condition for up to 10 s, draining the
 * main looper between tries, and returns the first non-null value, or null when time runs out.
 */
package com.example.llama

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FigurenBildTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun <T> warte(was: () -> T?): T? {
        val bis = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < bis) {
            was()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        return null
    }

    private fun alle(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()

    @Test
    fun wortbildZumWortImSatz() {
        Wortbilder.vorladen(app)
        // Waits until punkte returns something for "haus", so the word list is available before
        // the match is checked.
        warte { Wortbilder.punkte("haus") }
        // Längster Stamm gewinnt ("häus" aus dem Plural), Satzzeichen trennen Wörter.
        assertEquals(listOf("haus", "sonne"), Wortbilder.bilderAusText("Über den Häusern scheint die Sonne."))
        // A sentence containing no known word gives an empty list, not an error.
        assertEquals(emptyList<String>(), Wortbilder.bilderAusText("Nichts davon."))
    }

    @Test
    fun hauptbildschirmZeigtAktuelleFigur() {
        TestBereit.einrichten(app)
        // The main screen is only reachable once setup counts as done.
        val a = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        val buehne = alle(a.window.decorView).filterIsInstance<BuehneView>().first()
        val farbe = SchumiKern.hole(a).figur.farbe
        // The bitmap has the stage's laid-out size, so the stage needs a non-zero width and height
        // at this point.
        val bild = Bitmap.createBitmap(buehne.width, buehne.height, Bitmap.Config.ARGB_8888)
        // A pixel counts as the figure colour when each of red, green and blue is within 7 of it.
        fun nahe(p: Int) = abs(Color.red(p) - Color.red(farbe)) < 8 &&
            abs(Color.green(p) - Color.green(farbe)) < 8 && abs(Color.blue(p) - Color.blue(farbe)) < 8
        // Die Figur kommt aus figuren/<id>/steht.webp: eine Fläche in ihrer Farbe auf der Bühne.
        val treffer = warte {
            // The bitmap is cleared to black on every try, so pixels from an earlier draw are
            // never counted twice.
            bild.eraseColor(Color.BLACK)
            buehne.draw(Canvas(bild))
            val px = IntArray(bild.width * bild.height).also { bild.getPixels(it, 0, bild.width, 0, 0, bild.width, bild.height) }
            // Returns null below 201 matching pixels, so warte keeps polling until the figure has
            // loaded.
            px.count { nahe(it) }.takeIf { it > 200 }
        }
        assertTrue("keine Figur in ${Integer.toHexString(farbe)} auf der Bühne", (treffer ?: 0) > 200)
    }
}
