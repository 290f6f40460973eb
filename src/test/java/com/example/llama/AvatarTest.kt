/*
 * Drives AvatarActivity under Robolectric. Synthetic photos are written to the cache directory and
 * handed back as gallery or camera results, so the test can check two outcomes: a picture of a
 * person is cut out and saved as a figure, and an empty scene is rejected. steuerung keeps the
 * activity controller so the activity can be recreated in the middle of the flow. When that
 * happens aktivitaet is reassigned, and every helper reads whatever instance is current. alle
 * flattens the view tree, and knopf picks the one visible Button whose text contains a word.
 */
package com.example.llama

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics gives real pixel data for compressing, decoding and getPixel, which the alpha
 * checks at the end depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarTest {
    // Robolectric legt den MlKitInitProvider des Manifests nicht an; InputImage braucht dessen MlKitContext.
    init { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }
    /**
     * Property initialisers and init blocks run in declaration order, so MlKitContext is already
     * set up before setup() creates, starts and resumes the activity.
     */
    private val steuerung = Robolectric.buildActivity(AvatarActivity::class.java).setup()
    /**
     * This is a var because recreate() hands back a new activity instance.
     */
    private var aktivitaet = steuerung.get()

    /**
     * Lists the view itself first, then every descendant depth-first.
     */
    private fun alle(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()

    /**
     * single() throws when no visible button matches, or when more than one does. The word must
     * therefore be unique among the visible buttons.
     */
    private fun knopf(wort: String) = alle(aktivitaet.window.decorView)
        .filterIsInstance<Button>().single { it.visibility == View.VISIBLE && it.text.contains(wort) }

    /** Wählt [bild] in der Galerie und wartet, bis die Freistellung fertig ist. */
    private fun ausGalerie(bild: Bitmap, warten: Boolean = true) {
        // The same file is overwritten on every call, and the gallery result points at it through
        // a file URI.
        val datei = File(aktivitaet.cacheDir, "galerie.png")
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        knopf("Galerie").performClick()
        // The click has to have started an activity for result. The test answers that exact
        // request, so the activity's result callback runs with the test file.
        val anfrage = shadowOf(aktivitaet).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, anfrage.intent.action)
        shadowOf(aktivitaet).receiveResult(anfrage.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
        // With warten = false the call returns while the cut-out is still running, which is what
        // the skip test needs.
        if (warten) warte { alle(aktivitaet.window.decorView).filterIsInstance<TextView>().none { it.text.contains("stelle Dich frei") } }
    }

    /** Eine Person vor einfarbigem Hintergrund: Kopf und Oberkörper bis zum unteren Rand. */
    private fun person() = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).also { foto ->
        foto.eraseColor(0xFF9EC9E8.toInt())
        val c = Canvas(foto)
        val haut = Paint().apply { color = 0xFF8A5A3C.toInt() }
        // A skin-coloured head circle centred at (300, 260) with radius 110, and a dark body
        // running from y 400 to the bottom edge at 800. Both stand out clearly from the light
        // background.
        c.drawCircle(300f, 260f, 110f, haut)
        c.drawRect(150f, 400f, 450f, 800f, Paint().apply { color = 0xFF2E3A59.toInt() })
    }

    @Test
    fun fotoWirdZurEigenenFigur() {
        ausGalerie(person())
        knopf("Passt").performClick()
        // Skipped while still being cut out: the photo does not turn up on the next pose.
        ausGalerie(person(), warten = false)
        // This skips the pose while its photo is still being cut out.
        knopf("Überspringen").performClick()
        // An empty task is submitted to the private executor arbeit. Waiting for it, and then
        // idling the main looper, lets the pending cut-out and anything it posted back settle
        // before the assertion.
        val danach = (AvatarActivity::class.java.getDeclaredField("arbeit").apply { isAccessible = true }.get(aktivitaet)
            as java.util.concurrent.ExecutorService).submit {}
        warte { danach.isDone }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(alle(aktivitaet.window.decorView).filterIsInstance<Button>().any { it.visibility == View.VISIBLE && it.text.contains("Passt") })

        // The camera app is in front while the screen is rebuilt; its photo still reaches pose 3.
        knopf("Foto aufnehmen").performClick()
        val anfrage = shadowOf(aktivitaet).nextStartedActivityForResult
        // The camera intent names its output through EXTRA_OUTPUT. The test writes a JPEG into
        // cacheDir/avatar-fotos under that URI's last path segment, which is where the activity is
        // then expected to read it.
        val ziel = anfrage.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(aktivitaet.cacheDir, "avatar-fotos/${ziel.lastPathSegment}").outputStream().use { person().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result arrives only after the recreate. It is dispatched through the new instance's
        // registry using the old request code, so the photo has to survive the rebuild.
        aktivitaet = steuerung.recreate().get()
        aktivitaet.activityResultRegistry.dispatchResult(anfrage.requestCode, Activity.RESULT_OK, null)
        warte { alle(aktivitaet.window.decorView).filterIsInstance<Button>().any { it.visibility == View.VISIBLE && it.text.contains("Passt") } }
        // This is pose 3 because pose 1 was accepted and pose 2 was skipped.
        assertTrue(alle(aktivitaet.window.decorView).filterIsInstance<TextView>().any { it.text.startsWith("Foto 3 von") })
        knopf("Passt").performClick()
        // Alle weiteren Posen überspringen, dann speichern.
        repeat(7) { knopf("Überspringen").performClick() }
        knopf("speichern").performClick()

        // Saving finishes the activity.
        assertTrue(aktivitaet.isFinishing)
        val ordner = File(aktivitaet.filesDir, "avatar")
        // Only the two accepted photos produce .webp files; every skipped pose leaves none.
        assertEquals(listOf("denkt.webp", "steht.webp"), ordner.list()!!.filter { it.endsWith(".webp") }.sorted())
        // The figure is stored under the default name "Ich".
        assertEquals("Ich", JSONObject(File(ordner, "meta.json").readText()).getString("name"))
        val figur = BitmapFactory.decodeFile(File(ordner, "steht.webp").path)
        // Freigestellt: die Ecken sind durchsichtig, die Mitte der Person deckt.
        assertEquals(0, Color.alpha(figur.getPixel(2, 2)))
        assertEquals(255, Color.alpha(figur.getPixel(figur.width / 2, figur.height / 2)))
        // The saved figure also shows up in Figuren under the id "ich".
        assertEquals("Ich", Figuren.alle.single { it.id == "ich" }.name)
    }

    @Test
    fun fotoOhneMenschenWirdAbgelehnt() {
        // Only the background colour that person() uses, with no person drawn on it.
        val leer = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF9EC9E8.toInt()) }
        ausGalerie(leer)
        assertTrue(alle(aktivitaet.window.decorView).filterIsInstance<TextView>().any { it.text.contains("nicht geklappt") })
        // A rejected photo offers no "Passt" button to accept it.
        assertFalse(alle(aktivitaet.window.decorView).filterIsInstance<Button>().any { it.visibility == View.VISIBLE && it.text.contains("Passt") })
    }
}
