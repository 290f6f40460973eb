/*
 * Tests text recognition from a shared image and from a PDF under Robolectric's native graphics.
 * PdfSchatten and PdfSeiteSchatten replace PdfRenderer with poppler's command-line tools, so
 * pdfinfo and pdftoppm must be on the path. The renderer copies the descriptor's bytes to a temp
 * file and reads the page count from pdfinfo. Each page renders by running pdftoppm at the target
 * bitmap's size and drawing the decoded PNG onto it. The first test shares a two-column PNG with
 * VoiceActivity and waits for the draft text, and the second builds a two-page PDF by hand and
 * checks lesePdf's result.
 */
package com.example.llama

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Test helper: Robolectric has no PDF renderer; this one hands the pages to poppler (pdfinfo, pdftoppm). */
@Implements(PdfRenderer::class)
class PdfSchatten {
    /**
     * The real PdfRenderer; openPage passes it to each Page's constructor.
     */
    @RealObject lateinit var echt: PdfRenderer
    /**
     * Set only in the constructor shadow. openPage hands it to each page shadow, and close deletes
     * it.
     */
    lateinit var datei: File
    private var seiten = 0

    @Implementation
    protected fun __constructor__(fd: ParcelFileDescriptor) {
        datei = File.createTempFile("seiten", ".pdf")
        FileInputStream(fd.fileDescriptor).use { ein -> datei.outputStream().use { ein.copyTo(it) } }
        // pdfinfo prints a line such as "Pages:          2", and the regex takes its number. With
        // no such line, !! throws and constructing the renderer fails.
        seiten = Regex("Pages:\\s+(\\d+)").find(poppler("pdfinfo", datei.path).decodeToString())!!.groupValues[1].toInt()
    }

    @Implementation
    protected fun getPageCount() = seiten

    /**
     * Builds a real Page through its (PdfRenderer, Int) constructor, whose shadow keeps nr, then
     * gives the page shadow the temp file. render needs that file: its lateinit would otherwise be
     * unset.
     */
    @Implementation
    protected fun openPage(nr: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, echt), ClassParameter.from(Int::class.java, nr))
        .also { (Shadow.extract(it) as PdfSeiteSchatten).pdf = datei }

    @Implementation
    protected fun close() { datei.delete() }

    companion object {
        /**
         * Returns the whole standard output of the command. stderr is discarded and the exit code
         * is not read, so a failing tool simply gives empty or partial bytes.
         */
        fun poppler(vararg befehl: String): ByteArray =
            ProcessBuilder(*befehl).redirectError(ProcessBuilder.Redirect.DISCARD).start().inputStream.readBytes()
    }
}

@Implements(PdfRenderer.Page::class)
class PdfSeiteSchatten {
    lateinit var pdf: File
    private var nr = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer?, nr: Int) { this.nr = nr }

    // A4 in Punkten, wie die Testseiten
    @Implementation
    protected fun getWidth() = 595

    @Implementation
    protected fun getHeight() = 842

    @Implementation
    protected fun render(ziel: Bitmap, rahmen: Rect?, matrix: Matrix?, modus: Int) {
        // pdftoppm numbers pages from 1 and the renderer from 0, so page 0 asks for -f 1 -l 1.
        val s = "${nr + 1}"
        // Scaling to the bitmap's width and height yields a PNG of exactly that size. It is drawn
        // at 0,0 to cover the target; rahmen, matrix and modus are not used.
        val png = PdfSchatten.poppler("pdftoppm", "-f", s, "-l", s, "-png", "-scale-to-x", "${ziel.width}",
            "-scale-to-y", "${ziel.height}", pdf.path)
        Canvas(ziel).drawBitmap(BitmapFactory.decodeByteArray(png, 0, png.size), 0f, 0f, null)
    }

    @Implementation
    protected fun close() {}
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TexterkennungTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // Robolectric legt den MlKitInitProvider des Manifests nicht an; InputImage braucht dessen MlKitContext.
    @Before
    fun mlKit() { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }

    @Test
    fun geteiltesBildLandetInLesereihenfolgeImEntwurf() {
        TestBereit.neuerKern()
        TestBereit.einrichten(ctx)
        // Baselines fall at y 160, 340 and 520, with the left column at x 60 and the right at x
        // 1100. This keeps each row's two words on one height.
        val bild = Bitmap.createBitmap(1600, 700, Bitmap.Config.ARGB_8888)
        bild.eraseColor(Color.WHITE)
        val c = Canvas(bild)
        val stift = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        // Zwei Spalten; Zeilen gleicher Höhe gehören in der Lesereihenfolge zusammen.
        for ((i, zeile) in listOf("Guten Morgen" to "Montag", "Kalter Kaffee" to "Dienstag", "Warmer Regen" to "Mittwoch").withIndex()) {
            c.drawText(zeile.first, 60f, 160f + 180 * i, stift)
            c.drawText(zeile.second, 1100f, 160f + 180 * i, stift)
        }
        val datei = File(ctx.cacheDir, "foto.png")
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val teilen = Intent(ctx, VoiceActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(datei))
        // setup runs the activity through create, start and resume, so the ACTION_SEND intent is
        // handled as on a real launch.
        val aktivitaet = Robolectric.buildActivity(VoiceActivity::class.java, teilen).setup().get()
        // Depth-first search for the first EditText in the tree, taken here as the draft field.
        fun entwurf(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { entwurf(g.getChildAt(it)) } }
        // Waits for the last word of the last row, since recognition finishes on another thread.
        warte { entwurf(aktivitaet.window.decorView)?.text?.contains("Mittwoch") == true }
        // Expected order: a heading line, then each row's two words joined by two spaces, top to
        // bottom, then a blank line.
        assertEquals("Das steht auf dem Bild:\nGuten Morgen  Montag\nKalter Kaffee  Dienstag\nWarmer Regen  Mittwoch\n\n",
            entwurf(aktivitaet.window.decorView)!!.text.toString())
    }

    @Test
    fun lesePdfLiestBeideSeiten() {
        val datei = File(ctx.cacheDir, "zwei.pdf")
        datei.writeBytes(pdf("Erste Seite", "Zweite Seite"))
        var ergebnis: Pair<String, Int>? = null
        // The callback may run off the test thread; warte keeps the main looper turning until it
        // has set ergebnis.
        Texterkennung.lesePdf(ctx, Uri.fromFile(datei)) { text, seiten -> ergebnis = text to seiten }
        warte { ergebnis != null }
        assertEquals("Erste Seite\n\nZweite Seite" to 2, ergebnis)
    }

    /** Eine PDF-Datei mit einer Zeile Helvetica je A4-Seite. */
    private fun pdf(vararg seiten: String): ByteArray {
        // Numbers the objects: 1 is the catalog, 2 the page tree and 3 the font. Page i is object
        // 4 + 2i and its content is 5 + 2i, so two pages use 4, 5, 6 and 7.
        val n = seiten.size
        val objekte = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until n).joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count $n >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        for ((i, t) in seiten.withIndex()) {
            // Selects the font at 40 points, moves to 72,700 from the bottom left and shows the
            // text.
            val inhalt = "BT /F1 40 Tf 72 700 Td ($t) Tj ET"
            objekte += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            // /Length is the character count. It equals the byte count because the output is
            // ISO-8859-1, one byte per character.
            objekte += "<< /Length ${inhalt.length} >>\nstream\n$inhalt\nendstream"
        }
        val sb = StringBuilder("%PDF-1.4\n")
        // Records each object's offset before appending it, which is the byte position that its
        // xref entry must give.
        val stellen = objekte.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        // Entry 0 is the free head of the list. /Size counts it too, hence objects + 1.
        sb.append("xref\n0 ${objekte.size + 1}\n0000000000 65535 f \n")
        // Each entry comes out 20 bytes: a ten-digit offset, space, five-digit generation, space,
        // n, space, newline.
        stellen.forEach { sb.append("%010d 00000 n \n".format(it)) }
        // startxref holds the byte offset of the xref keyword, taken before it was appended.
        sb.append("trailer\n<< /Size ${objekte.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
