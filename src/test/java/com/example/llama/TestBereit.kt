package com.example.llama

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

/** Test helper: an installation that Modelle.einrichtungNoetig accepts, so VoiceActivity opens the main screen. */
object TestBereit {
    /** SchumiKern.hole keeps its instance for the whole process; each test starts on its own app. */
    fun neuerKern() = SchumiKern::class.java.getDeclaredField("instanz").apply { isAccessible = true }.set(null, null)

    fun einrichten(ctx: Context) {
        Willkommen.alsGesehen(ctx)
        val modelle = File(ctx.getExternalFilesDir(null), "models").apply { mkdirs() }
        // Sparse file: the GGUF magic, then a size above einrichtungNoetig's 500 MB.
        RandomAccessFile(File(modelle, "gemma-3-1b-it-Q4_0.gguf"), "rw").use {
            it.write("GGUF".toByteArray()); it.write(byteArrayOf(3, 0, 0, 0)); it.setLength(600_000_000)
        }
        val sprache = File(ctx.filesDir, "sprache")
        File(sprache, "parakeet-v3").mkdirs(); File(sprache, "parakeet-v3/tokens.txt").writeText("a 0\n")
        File(sprache, "silero_vad.onnx").writeText("vad")
        for (s in listOf("thorsten", "thorsten_emotional", "ramona", "kerstin")) {
            File(sprache, "stimmen/$s").mkdirs(); File(sprache, "stimmen/$s/$s.onnx").writeText("onnx")
        }
    }
}

/** Robolectric has no thermal service: Waerme's listener is taken and never called. */
@Implements(PowerManager::class)
class ThermikSchatten : ShadowPowerManager() {
    @Implementation
    protected fun addThermalStatusListener(e: Executor, l: PowerManager.OnThermalStatusChangedListener) {}
}

/** Lässt die Hauptschleife mindestens einmal laufen, bis [fertig] gilt (Laden, Erkennen und Antworten laufen auf eigenen Fäden). */
fun warte(fertig: () -> Boolean) {
    val ende = System.currentTimeMillis() + 90_000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    } while (!fertig() && System.currentTimeMillis() < ende)
    assertTrue(fertig())
}

fun <T : View> finde(v: View, art: Class<T>): T? =
    if (art.isInstance(v)) art.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { finde(g.getChildAt(it), art) } }
