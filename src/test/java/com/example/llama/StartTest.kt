package com.example.llama

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a new user does: the activity of the launcher intent and wherever it leads.
 * Also the README's start command: it writes a PNG of the screen and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {

    /** As Android does: an activity that finishes in onCreate is neither started nor shown. */
    @Suppress("UNCHECKED_CAST")
    private fun starte(intent: Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        return if (c.get().isFinishing) c.get() else c.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun launcherZeigtErstenBildschirm() {
        val app = RuntimeEnvironment.getApplication()
        val start = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(start, 0).single().activityInfo
        assertTrue(info.name.endsWith("VoiceActivity"))
        var aktivitaet = starte(start.setClassName(app, info.name))
        while (aktivitaet.isFinishing) {
            aktivitaet = starte(shadowOf(aktivitaet).nextStartedActivity ?: break)
        }
        assertFalse(aktivitaet.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val wurzel = aktivitaet.window.decorView
        val bild = Bitmap.createBitmap(wurzel.width, wurzel.height, Bitmap.Config.ARGB_8888)
        wurzel.draw(Canvas(bild))
        val datei = File(System.getProperty("startbild") ?: "target/start.png").absoluteFile
        datei.parentFile?.mkdirs()
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm von ${aktivitaet.javaClass.simpleName}: $datei")
        // The first screen shows something: not one plain colour.
        val pixel = IntArray(bild.width * bild.height).also { bild.getPixels(it, 0, bild.width, 0, 0, bild.width, bild.height) }
        assertTrue(pixel.toSet().size > 2)
    }
}
