package com.example.llama

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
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

/** Robolectric has no screen capture: the system's consent gives a projection, as the real manager does for RESULT_OK. */
@Implements(MediaProjectionManager::class)
class ProjektionsManagerSchatten {
    @Implementation
    protected fun getMediaProjection(code: Int, daten: Intent?): MediaProjection? =
        if (code == Activity.RESULT_OK && daten != null) MediaProjection(RuntimeEnvironment.getApplication(), null) else null
}

/** The host's screen projection: its virtual display mirrors the screen into the surface as one frame; stop calls onStop. */
@Implements(MediaProjection::class)
class ProjektionSchatten {
    private val rueckrufe = ArrayList<Pair<MediaProjection.Callback, Handler?>>()

    @Implementation
    protected fun __constructor__(ctx: Context, impl: IMediaProjection?, dm: DisplayManager?) {}

    @Implementation
    protected fun registerCallback(r: MediaProjection.Callback, h: Handler?) { rueckrufe += r to h }

    @Implementation
    protected fun createVirtualDisplay(name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface?,
                                       r: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay? {
        val anzeige = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(name, w, h, dpi, surface, flags, r, handler)
        surface?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        return anzeige
    }

    @Implementation
    protected fun stop() = rueckrufe.forEach { (r, h) -> h?.post { r.onStop() } ?: r.onStop() }
}

/** The reader of the frames in either graphics mode: Robolectric's Java one (its native one spins on SDK 35). */
@Implements(ImageReader::class)
class BildLeserSchatten : ShadowImageReader()

/** A frame of the ImageReader: one RGBA plane of the reader's size, filled with a plain colour. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class BildSchatten : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val w = getWidth(); val h = getHeight()
        val pixel = ByteBuffer.allocate(w * h * 4)
        val farbe = byteArrayOf(0x30, 0x2C, 0x4A, -1)
        repeat(w * h) { pixel.put(farbe) }
        pixel.rewind()
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = pixel
        })
    }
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

fun <T : View> finde(v: View, art: Class<T>, passt: (T) -> Boolean = { true }): T? =
    if (art.isInstance(v) && passt(art.cast(v))) art.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { finde(g.getChildAt(it), art, passt) } }
