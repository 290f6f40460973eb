// Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie, not served;
// its model can't be had). The mask gives each pixel a foreground confidence: from the image's
// alpha where it has transparency, else from the colour distance to the background, taken as the
// median colour of the image's border. A uniform image gives an empty mask (all 0). The Task
// comes from the served play-services-tasks and finishes on a worker thread, as ML Kit's does.
// Only the members the app calls.
package com.google.mlkit.vision.segmentation

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.sqrt

/** [buffer]: ein Float je Pixel, Zeile für Zeile, ab Position 0. */
class SegmentationMask(val width: Int, val height: Int, val buffer: ByteBuffer)

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}

class Segmenter internal constructor() {
    private val arbeiter = Executors.newSingleThreadExecutor { Thread(it, "segmentierung").apply { isDaemon = true } }

    fun process(image: InputImage): Task<SegmentationMask> = Tasks.call(arbeiter) { maske(image.bitmapInternal!!) }

    fun close() = arbeiter.shutdown()

    private fun maske(bild: Bitmap): SegmentationMask {
        val w = bild.width; val h = bild.height
        val px = IntArray(w * h)
        bild.getPixels(px, 0, w, 0, 0, w, h)
        val buf = ByteBuffer.allocateDirect(4 * w * h).order(ByteOrder.nativeOrder())
        if (px.any { it ushr 24 != 0xFF }) {
            for (p in px) buf.putFloat((p ushr 24) / 255f)
        } else {
            val rand = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } +
                (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
            fun median(s: Int) = rand.map { (it shr s) and 0xFF }.sorted()[rand.size / 2]
            val r0 = median(16); val g0 = median(8); val b0 = median(0)
            // Abstand bis 20 gilt als Hintergrund (Rauschen, JPEG), ab 80 sicher als Vordergrund.
            for (p in px) {
                val dr = ((p shr 16) and 0xFF) - r0; val dg = ((p shr 8) and 0xFF) - g0; val db = (p and 0xFF) - b0
                buf.putFloat(((sqrt((dr * dr + dg * dg + db * db).toFloat()) - 20f) / 60f).coerceIn(0f, 1f))
            }
        }
        buf.rewind()
        return SegmentationMask(w, h, buf)
    }
}
