// Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition, whose
// recognizer can't run on this JVM). It hands the image to tesseract (`tesseract <png> - -l deu
// tsv`, installed by .ci/run) and builds blocks and lines with their boxes from its word boxes.
// The Task comes from the served play-services-tasks and finishes on a worker thread, as ML
// Kit's does. Only the members the app calls.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    private val arbeiter = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(arbeiter) { erkenne(image.bitmapInternal!!) }

    private fun erkenne(bild: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "-", "-l", "deu", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readLines()
            if (p.waitFor() != 0) throw IllegalStateException("tesseract endete mit ${p.exitValue()}")
            // Spalten: level page block par line word left top width height conf text; level 5 = Wort
            val woerter = tsv.drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            fun box(w: List<String>) = w.subList(6, 10).map { it.toInt() }.let { (l, o, b, h) -> Rect(l, o, l + b, o + h) }
            val bloecke = woerter.groupBy { it[2] }.values.map { block ->
                // Eine Lücke breiter als zwei Zeilenhöhen (etwa zwischen Spalten) beginnt eine neue Zeile.
                Text.TextBlock(block.groupBy { it[3] to it[4] }.values.flatMap { zeile ->
                    val teile = mutableListOf<MutableList<List<String>>>()
                    for (w in zeile) {
                        val davor = teile.lastOrNull()?.last()?.let { box(it) }
                        if (davor == null || box(w).left - davor.right > 2 * maxOf(box(w).height(), davor.height())) teile.add(mutableListOf(w))
                        else teile.last().add(w)
                    }
                    teile.map { t -> Text.Line(t.joinToString(" ") { it[11].trim() }, Rect(box(t[0])).apply { t.forEach { union(box(it)) } }) }
                })
            }
            return Text(bloecke)
        } finally {
            png.delete()
        }
    }
}
