package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executors
import kotlin.math.abs

// Texterkennung: liest Text aus Fotos und PDFs — komplett auf dem Gerät
// (ML Kit Latin). Kein Bild verlässt das Handy, nichts wird gespeichert.
object Texterkennung {

    // Wie groß darf das Bild in seiner längsten Kante sein? Ein großes
    // Foto wird vor der Erkennung auf diese Kantenlänge verkleinert.
    private const val MAX_KANTE = 2200

    /**
     * The recognizer client is created on first use and then shared by both the image and the PDF
     * path.
     */
    private val erkenner by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    // Eigener Arbeiter-Thread nur für PDFs: Alle Seiten nacheinander, damit
    // mehrere gleichzeitige PDF-Rufe einander nicht in die Quere kommen.
    private val pdfArbeiter = Executors.newSingleThreadExecutor()
    /**
     * Posts PDF results back to the main thread, because the PDF work runs on the worker thread.
     */
    private val haupt = Handler(Looper.getMainLooper())

    // PDFs werden Seite für Seite in Bitmaps gerendert und dann durch
    // dieselbe Erkennung geschickt wie normale Bilder. Die Seiten sind
    // nur kurz im Speicher; gelesen werden höchstens MAX_SEITEN Seiten.
    internal const val MAX_SEITEN = 8

    /**
     * An unknown type gives null from getType, which also counts as not a PDF.
     */
    fun istPdf(ctx: Context, uri: Uri): Boolean =
        ctx.contentResolver.getType(uri) == "application/pdf"

    fun lesePdf(ctx: Context, uri: Uri, fertig: (text: String, seiten: Int) -> Unit) {
        // Tasks.await blocks, and it must not run on the main thread. It therefore runs here on
        // the single worker, which handles one page at a time.
        pdfArbeiter.execute {
            var seiten = 0
            // Bereits erkannte Seiten bleiben erhalten, auch wenn später etwas schiefgeht.
            val teile = ArrayList<String>()
            try {
                // If no descriptor can be opened, nothing is read. The callback still fires with
                // empty text and 0 pages.
                ctx.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        seiten = renderer.pageCount
                        // seiten keeps the full page count even when only MAX_SEITEN pages are
                        // read. For example, a 20-page PDF reads 8 pages and reports 20.
                        for (nr in 0 until minOf(renderer.pageCount, MAX_SEITEN)) {
                            renderer.openPage(nr).use { seite ->
                                // Breit genug rendern, damit kleine Schrift lesbar bleibt —
                                // begrenzt durch MAX_KANTE und höchstens vierfach vergrößert.
                                val skala = minOf(MAX_KANTE.toFloat() / maxOf(seite.width, seite.height), 4f)
                                // Example: a 595×842 page gives skala = min(2200/842 ≈ 2.61, 4),
                                // so the bitmap is 1553×2200. maxOf(1, …) keeps a degenerate page
                                // from producing a zero size.
                                val bild = Bitmap.createBitmap(
                                    maxOf(1, (seite.width * skala).toInt()),
                                    maxOf(1, (seite.height * skala).toInt()),
                                    Bitmap.Config.ARGB_8888)
                                // Filling with white first means areas the page leaves unpainted
                                // are not transparent behind the text.
                                bild.eraseColor(Color.WHITE)
                                seite.render(bild, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                val t0 = System.nanoTime()
                                // If recognition fails on one page, that page yields empty text
                                // and is skipped, and the following pages are still read.
                                val seitentext = try {
                                    zeilen(Tasks.await(erkenner.process(InputImage.fromBitmap(bild, 0))))
                                } catch (_: Exception) { "" }
                                SchumiKern.protokollZeile("Texterkennung: PDF-Seite ${nr + 1}/$seiten " +
                                    "${bild.width}x${bild.height} → ${seitentext.length} Zeichen in " +
                                    "%.1f s".format((System.nanoTime() - t0) / 1e9))
                                bild.recycle()
                                if (seitentext.isNotEmpty()) teile.add(seitentext)
                            }
                        }
                    }
                }
            } catch (_: Exception) { }
            // This runs exactly once per call, even after an exception, and delivers whatever
            // pages were read until then.
            haupt.post { fertig(teile.joinToString("\n\n"), seiten) }
        }
    }

    // URI → erkannter Text (leer, wenn nichts erkennbar war oder etwas schiefging).
    // Das Bild wird in den Speicher geladen (ALLOCATOR_SOFTWARE) und dabei direkt
    // auf MAX_KANTE verkleinert, damit die Erkennung nie unnötig viele Pixel bekommt.
    fun lese(ctx: Context, uri: Uri, fertig: (String) -> Unit) {
        // If decoding fails, the callback runs at once on the caller's thread with "".
        val bild = try {
            val quelle = ImageDecoder.createSource(ctx.contentResolver, uri)
            ImageDecoder.decodeBitmap(quelle) { dekoder, info, _ ->
                dekoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val groesste = maxOf(info.size.width, info.size.height)
                // Images at or below MAX_KANTE keep their size and are never enlarged.
                if (groesste > MAX_KANTE) {
                    val skala = MAX_KANTE.toFloat() / groesste
                    // Example: 4000×3000 gives skala 0.55, so the target is 2200×1650.
                    dekoder.setTargetSize(
                        (info.size.width * skala).toInt().coerceAtLeast(1),
                        (info.size.height * skala).toInt().coerceAtLeast(1))
                }
            }.let { InputImage.fromBitmap(it, 0) }
        } catch (_: Exception) { fertig(""); return }
        val t0 = System.nanoTime()
        erkenner.process(bild)
            .addOnSuccessListener { r ->
                val text = zeilen(r)
                SchumiKern.protokollZeile("Texterkennung: Bild ${bild.width}x${bild.height} → ${text.length} Zeichen in " +
                    "%.1f s".format((System.nanoTime() - t0) / 1e9))
                fertig(text)
            }
            .addOnFailureListener { fertig("") }
    }

    // Zeilen richtig ordnen: Blöcke kommen in beliebiger Reihenfolge, und innerhalb
    // eines Blocks liegen Wörter manchmal nebeneinander. Wir nutzen den Mittelpunkt
    // jeder Zeile und gruppieren Zeilen mit ähnlicher Höhenlage als eine Reihe.
    private fun zeilen(r: Text): String {
        // Eine erkannte Zeile mit vertikaler Mitte, Höhe und linker Kante ihres Rahmens.
        class Zeile(val text: String, val mitte: Float, val hoehe: Float, val links: Int)

        // Lines without a bounding box cannot be placed, so they are dropped.
        val alle = r.textBlocks.flatMap { it.lines }.mapNotNull { l ->
            val b = l.boundingBox ?: return@mapNotNull null
            Zeile(l.text, b.exactCenterY(), b.height().toFloat(), b.left)
        }
        val sortiert = alle.sortedBy { it.mitte }

        // Greedy-Gruppierung: eine Zeile gehört zur aktuellen Reihe, wenn sich ihre
        // Mittelpunkte um weniger als 0,5× Zeilenhöhe unterscheiden (gleiche Textzeile).
        val reihen = mutableListOf<MutableList<Zeile>>()
        for (z in sortiert) {
            val aktuelle = reihen.lastOrNull()
            // Each line is compared with the row's first line, not its last, so a row cannot drift
            // downward step by step.
            val repraesentant = aktuelle?.first()
            if (aktuelle != null && repraesentant != null &&
                abs(repraesentant.mitte - z.mitte) < maxOf(repraesentant.hoehe, z.hoehe) * 0.5f) {
                aktuelle.add(z)
            } else {
                reihen.add(mutableListOf(z))
            }
        }
        // Within a row, lines are ordered left to right and joined by two spaces. Rows are joined
        // by line breaks.
        return reihen.joinToString("\n") { reihe ->
            reihe.sortedBy { it.links }.joinToString("  ") { it.text }
        }.trim()
    }

}
