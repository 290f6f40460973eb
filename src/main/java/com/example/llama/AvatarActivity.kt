/*
 * Runs a step-by-step wizard that collects one cut-out photo per pose and saves them as the user's
 * own figure. Each step shows a reference picture, and the user takes a photo with the camera or
 * picks one from the gallery. The photo is cut out on a single worker thread through `laden` and
 * `freistellen`, and the result is applied on the UI thread only if the step index `nr` has not
 * changed meanwhile. Confirmed cut-outs go into `fertig` and are also written to the cache, so
 * they survive recreation. At the end, `speichern` writes every pose as WebP plus a name into
 * `filesDir/avatar`.
 */
package com.example.llama

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Avatar-Assistent: der Nutzer fotografiert nacheinander ein paar Posen, jedes Foto
 * wird im Hintergrund freigestellt und am Ende als eigene Figur gespeichert.
 * Ohne erkennbaren Menschen wird ein Foto gar nicht erst übernommen.
 */
class AvatarActivity : AppCompatActivity() {

    /**
     * Vertical container that receives every view from `baueUi`; its padding is overwritten by the
     * window-insets listener.
     */
    private lateinit var wurzel: LinearLayout
    private lateinit var kopfTv: TextView
    private lateinit var anleitungTv: TextView
    private lateinit var beispiel: ImageView
    private lateinit var ergebnis: ImageView
    private lateinit var statusTv: TextView
    private lateinit var aufnehmenBtn: Button
    private lateinit var galerieBtn: Button
    private lateinit var passtBtn: Button
    private lateinit var weiterBtn: Button
    private lateinit var nameEt: EditText

    /** Die Posen. Nur "steht" ist Pflicht, alle weiteren lassen sich überspringen. */
    private class Schritt(val pose: String, val titel: String, val anleitung: String, val referenz: String)

    /**
     * The list order is the order of the steps, and `nr` indexes it. The `pose` string is the key
     * in `fertig`, the cache file name (with slashes turned into underscores) and the output path
     * in `speichern`, where the slash places poses in the `pantomime` subfolder.
     */
    private val schritte = listOf(
        Schritt("steht", "Ganz normal", "Schau freundlich in die Kamera. Kopf und Schultern im Bild.", "figuren/schumi/steht.webp"),
        Schritt("redet", "Sprechen", "Sag ein Wort, der Mund ist offen.", "figuren/schumi/redet.webp"),
        Schritt("denkt", "Nachdenken", "Hand ans Kinn, Blick nach oben.", "figuren/schumi/denkt.webp"),
        Schritt("winkt", "Winken", "Winke in die Kamera.", "figuren/schumi/winkt.webp"),
        Schritt("pantomime/zuhoeren", "Zuhören", "Hand ans Ohr.", "figuren/schumi/pantomime/zuhoeren.webp"),
        Schritt("pantomime/ratlos", "Ratlos", "Schulterzucken, Handflächen nach oben.", "figuren/schumi/pantomime/ratlos.webp"),
        Schritt("pantomime/stopp", "Stopp", "Beide Hände wie ein „Stopp“.", "figuren/schumi/pantomime/stopp.webp"),
        Schritt("pantomime/daumen", "Daumen hoch", "Zeig den Daumen nach oben.", "figuren/schumi/pantomime/daumen.webp"),
        Schritt("pantomime/danke", "Danke", "Hand aufs Herz, leicht verneigen.", "figuren/schumi/pantomime/danke.webp"),
        Schritt("pantomime/suchen", "Genau hinschauen", "Halte eine Lupe oder die Hand ans Auge.", "figuren/schumi/pantomime/suchen.webp")
    )

    /** Pro Pose genau ein Foto. Erst mit "übernehmen" wird es richtig übernommen. */
    private val fertig = HashMap<String, Bitmap>()
    /**
     * Index of the current step; a value equal to `schritte.size` means the final naming screen.
     * It is kept in the saved state.
     */
    private var nr = 0
    /**
     * Cut-out for the current pose that is waiting for confirmation; `zeige` clears it on every
     * step change.
     */
    private var gemacht: Bitmap? = null
    /**
     * Target file handed to the camera app. It is kept in the saved state because the activity can
     * be recreated while the camera is open, and the result callback then reads it.
     */
    private var kameraDatei: File? = null
    /**
     * A single thread, so queued cut-outs run one after another and never in parallel; it is shut
     * down in `onDestroy`.
     */
    private val arbeit = Executors.newSingleThreadExecutor()

    /**
     * `TakePicture` only reports success; the picture itself is in `kameraDatei`.
     */
    private val kamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { gut ->
        val datei = kameraDatei
        if (gut && datei != null) verarbeite(BitmapSource.Datei(datei))
    }

    /**
     * The URI is null when the user leaves the picker without choosing.
     */
    private val galerie = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) verarbeite(BitmapSource.UriQuelle(uri))
    }

    /**
     * `px` converts dp to pixels and truncates, e.g. 22 dp at density 2.75 gives 60.5, so 60 px.
     */
    private val dp get() = resources.displayMetrics.density
    private fun px(n: Int) = (n * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wurzel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(22), px(32), px(22), px(32))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF0B0A12.toInt())
            isVerticalScrollBarEnabled = false
            addView(wurzel)
        }
        // Abstand zu den Systemleisten, damit keine Knöpfe darunter liegen.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Replaces the padding set when the layout was built: top and bottom become the bar
            // height plus 24 dp instead of a fixed 32 dp.
            wurzel.setPadding(px(22), bars.top + px(24), px(22), bars.bottom + px(24))
            insets
        }
        setContentView(scroll)
        // Only the pose names come from the bundle; the bitmaps are read back from the cache PNGs
        // that `uebernehmen` wrote. A file that cannot be decoded leaves that pose out of
        // `fertig`.
        savedInstanceState?.let { z ->
            nr = z.getInt("nr")
            kameraDatei = z.getString("kameraDatei")?.let(::File)
            z.getStringArrayList("fertig")?.forEach { pose ->
                BitmapFactory.decodeFile(gesichert(pose).path)?.let { fertig[pose] = it }
            }
        }
        // `baueUi` has to run first, because `zeige` writes into the views it creates.
        baueUi()
        zeige()
    }

    // Fotos sind zu groß für den Bundle: jede übernommene Pose liegt einmal im Cache.
    private fun gesichert(pose: String) = File(cacheDir, "avatar-fertig/${pose.replace('/', '_')}.png")

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("nr", nr)
        outState.putString("kameraDatei", kameraDatei?.path)
        // Stores only the keys; the images themselves live in the cache files.
        outState.putStringArrayList("fertig", ArrayList(fertig.keys))
    }

    override fun onDestroy() {
        // New tasks are no longer accepted, but a task that is already running is not interrupted.
        arbeit.shutdown()
        super.onDestroy()
    }

    // ---------- Oberfläche ----------

    private fun text(inhalt: String, groesse: Float, farbe: Int, fett: Boolean = false) =
        TextView(this).apply {
            text = inhalt
            textSize = groesse
            setTextColor(farbe)
            gravity = Gravity.CENTER
            if (fett) typeface = Typeface.DEFAULT_BOLD
        }

    private fun knopf(beschriftung: String, klick: () -> Unit) =
        Button(this).apply {
            text = beschriftung
            setOnClickListener { klick() }
        }

    /**
     * Adds every view once in a fixed order; afterwards only visibility, text and click handlers
     * change, through `zeige`, `abschluss` and `verarbeite`.
     */
    private fun baueUi() {
        wurzel.addView(text("Mein Avatar", 26f, Color.WHITE).apply {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        })

        kopfTv = text("", 14f, 0xFF9C8FFF.toInt())
        wurzel.addView(kopfTv, lp(top = 6))

        anleitungTv = text("", 18f, Color.WHITE)
        wurzel.addView(anleitungTv, lp(top = 14))

        beispiel = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // Fixed 190×230 dp box; `FIT_CENTER` keeps the reference picture's aspect ratio inside it.
        wurzel.addView(beispiel, LinearLayout.LayoutParams(px(190), px(230)).apply { topMargin = px(10) })
        wurzel.addView(text("So ungefähr", 12f, 0x80FFFFFF.toInt()))

        ergebnis = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            // Abgerundeter dunkler Hintergrund, auf dem das ausgeschnittene Bild liegt.
            background = GradientDrawable().apply {
                cornerRadius = px(16).toFloat()
                setColor(0xFF1B1930.toInt())
            }
        }
        // Shows the latest cut-out during the steps and the standing pose on the final screen.
        wurzel.addView(ergebnis, LinearLayout.LayoutParams(px(230), px(280)).apply { topMargin = px(14) })

        statusTv = text("", 14f, 0xFFFFD27A.toInt())
        wurzel.addView(statusTv, lp(top = 8))

        aufnehmenBtn = knopf("📷  Foto aufnehmen") { starteKamera() }
        galerieBtn = knopf("🖼  Aus der Galerie") { galerie.launch("image/*") }
        // `abschluss` replaces this click handler with `speichern`, and `verarbeite` sets it back
        // to `uebernehmen`.
        passtBtn = knopf("✓  Passt, weiter") { uebernehmen() }
        weiterBtn = knopf("Überspringen") { naechster() }

        nameEt = EditText(this).apply {
            hint = "Wie soll Dein Avatar heißen?"
            setTextColor(Color.WHITE)
            setHintTextColor(0x80FFFFFF.toInt())
            visibility = View.GONE
        }

        listOf(aufnehmenBtn, galerieBtn, passtBtn, weiterBtn).forEach {
            wurzel.addView(it, lp(top = 8))
        }
        wurzel.addView(nameEt, lp(top = 8))

        wurzel.addView(
            text("Die Fotos bleiben auf Deinem Handy. Halte es bei allen Fotos gleich weit weg.",
                12f, 0x80FFFFFF.toInt()), lp(top = 22)
        )
    }

    /**
     * Full width, wrapped height and a top margin given in dp.
     */
    private fun lp(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = px(top) }

    // ---------- Ablauf ----------

    private fun zeige() {
        // Resets everything that belongs to one pose before the next one is shown, so a cut-out
        // from the previous step cannot be confirmed.
        gemacht = null
        ergebnis.visibility = View.GONE
        passtBtn.visibility = View.GONE
        statusTv.text = ""

        // Moving past the last step leads to the final screen instead of another pose.
        if (nr >= schritte.size) {
            abschluss()
            return
        }
        val s = schritte[nr]
        kopfTv.text = "Foto ${nr + 1} von ${schritte.size} · ${s.titel}"
        anleitungTv.text = s.anleitung

        // A reference picture that cannot be opened or read leaves the example area empty instead
        // of stopping the step.
        try {
            FigurBild.oeffne(this, s.referenz).use {
                beispiel.setImageBitmap(BitmapFactory.decodeStream(it))
            }
        } catch (_: Exception) {
            beispiel.setImageDrawable(null)
        }
        beispiel.visibility = View.VISIBLE
        aufnehmenBtn.visibility = View.VISIBLE
        aufnehmenBtn.text = "📷  Foto aufnehmen"
        galerieBtn.visibility = View.VISIBLE
        // Skipping is hidden on the first step, because "steht" is the only required pose.
        weiterBtn.visibility = if (nr == 0) View.GONE else View.VISIBLE
        weiterBtn.text = "Überspringen"
    }

    private fun starteKamera() {
        val dir = File(cacheDir, "avatar-fotos").apply { mkdirs() }
        // A timestamped name gives every attempt its own file in the cache folder.
        val datei = File(dir, "foto_${System.currentTimeMillis()}.jpg")
        kameraDatei = datei
        // Über FileProvider, damit die Kamera-App in die Datei schreiben darf.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", datei)
        // The camera writes its picture into `datei`; the result arrives in the `kamera` callback.
        kamera.launch(uri)
    }

    private fun naechster() {
        // There is no upper bound here; `zeige` handles `nr == schritte.size` by switching to the
        // final screen.
        nr++
        zeige()
    }

    private fun uebernehmen() {
        // Without a finished cut-out, the button does nothing.
        val bild = gemacht ?: return
        fertig[schritte[nr].pose] = bild
        // Also writes the image to the cache so `onCreate` can restore it. PNG is lossless, so the
        // quality value 100 has no effect, and a later photo for the same pose overwrites the
        // file.
        gesichert(schritte[nr].pose).apply { parentFile?.mkdirs() }.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        naechster()
    }

    private fun abschluss() {
        // Without the standing pose the wizard goes back to step 0; the other confirmed poses stay
        // in `fertig`.
        if (!fertig.containsKey("steht")) {
            statusTv.text = "Das erste Foto (\u201eGanz normal\u201c) fehlt – ohne das geht es nicht."
            nr = 0
            zeige()
            return
        }
        kopfTv.text = "Fast fertig!"
        // Counts only the confirmed poses, e.g. "steht" plus three others gives "4 Posen".
        anleitungTv.text = "${fertig.size} Posen aufgenommen. Wie soll Dein Avatar heißen?"
        beispiel.visibility = View.GONE
        aufnehmenBtn.visibility = View.GONE
        galerieBtn.visibility = View.GONE
        weiterBtn.visibility = View.GONE
        ergebnis.visibility = View.VISIBLE
        ergebnis.setImageBitmap(fertig["steht"])
        nameEt.visibility = View.VISIBLE
        passtBtn.visibility = View.VISIBLE
        passtBtn.text = "Avatar speichern"
        // The same button now saves instead of confirming a pose.
        passtBtn.setOnClickListener { speichern() }
    }

    private fun speichern() {
        val ziel = File(filesDir, "avatar")
        // Any earlier avatar is removed completely, so poses skipped this time leave no old files
        // behind.
        ziel.deleteRecursively()
        // Creates `avatar` and the `pantomime` subfolder, because pose names such as
        // "pantomime/ratlos" write to `avatar/pantomime/ratlos.webp`.
        File(ziel, "pantomime").mkdirs()
        // Jede Pose als WebP speichern.
        for ((pose, bild) in fertig) {
            FileOutputStream(File(ziel, "$pose.webp")).use {
                bild.compress(Bitmap.CompressFormat.WEBP_LOSSY, 92, it)
            }
        }
        // An empty or whitespace-only name becomes "Ich".
        val name = nameEt.text.toString().trim().ifEmpty { "Ich" }
        File(ziel, "meta.json").writeText(JSONObject().put("name", name).toString())
        // The pose files and `meta.json` are written before these two calls.
        Figuren.eigeneLaden(this)
        SchumiKern.hole(this).figurWaehlen("ich")
        finish()
    }

    // ---------- Foto → freigestellt ----------

    private sealed class BitmapSource {
        class Datei(val f: File) : BitmapSource()
        class UriQuelle(val u: Uri) : BitmapSource()
    }

    /**
     * `fuer` records the step the photo was taken for. The worker does the decoding and cut-out,
     * and only the UI update goes back to the main thread.
     */
    private fun verarbeite(q: BitmapSource) {
        statusTv.text = "Ich stelle Dich frei …"
        val fuer = nr
        arbeit.execute {
            // Any `Throwable` becomes null here, including "nobody in the picture" from
            // `freistellen` and a failed decode.
            val freigestellt = try {
                freistellen(laden(q))
            } catch (e: Throwable) {
                // Auch Errors abfangen, damit ein Fehlschlag die App nicht beendet.
                Log.e("Avatar", "Freistellen", e)
                null
            }
            runOnUiThread {
                // Die Pose wurde inzwischen übernommen oder übersprungen: das Bild gehört nicht zur neuen.
                if (nr != fuer) return@runOnUiThread
                // Failure keeps the previous state: the step, any earlier cut-out and the buttons
                // stay as they were.
                if (freigestellt == null) {
                    statusTv.text = "Das hat nicht geklappt. Versuch es mit einem anderen Foto."
                    return@runOnUiThread
                }
                gemacht = freigestellt
                statusTv.text = ""
                ergebnis.setImageBitmap(freigestellt)
                ergebnis.visibility = View.VISIBLE
                passtBtn.text = "✓  Passt, weiter"
                passtBtn.setOnClickListener { uebernehmen() }
                passtBtn.visibility = View.VISIBLE
                // Once a cut-out is shown, the camera button is used to retake the photo.
                aufnehmenBtn.text = "↻  Nochmal"
            }
        }
    }

    private fun laden(q: BitmapSource): Bitmap {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the size (`inJustDecodeBounds`) and creates no bitmap.
        ladeStrom(q).use { BitmapFactory.decodeStream(it, null, opts) }

        // Beim Dekodieren verkleinern, bis die längere Seite höchstens 1400 px hat.
        var teiler = 1
        // Example: 4000×3000 gives 4000 > 1400, then 2000 > 1400, then 1000, so `teiler` is 4 and
        // the image decodes at 1000×750.
        while (maxOf(opts.outWidth, opts.outHeight) / teiler > 1400) teiler *= 2

        val opts2 = BitmapFactory.Options().apply { inSampleSize = teiler }
        // A stream that cannot be decoded throws here, and `verarbeite` reports it as a failure.
        val roh = ladeStrom(q).use { BitmapFactory.decodeStream(it, null, opts2) }!!

        // Drehen, wie es in den EXIF-Daten steht.
        val lage = try {
            // The stream is opened a third time just for EXIF; any read error counts as "normal".
            ladeStrom(q).use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        // Only the three rotations are handled; other values such as mirroring leave the matrix
        // unrotated.
        when (lage) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // A new rotated bitmap is created only for orientations other than normal and undefined.
        return if (lage != ExifInterface.ORIENTATION_NORMAL && lage != ExifInterface.ORIENTATION_UNDEFINED)
            Bitmap.createBitmap(roh, 0, 0, roh.width, roh.height, matrix, true)
        else roh
    }

    /**
     * Each call opens a new stream, which the caller closes with `use`; a null stream from the
     * resolver throws.
     */
    private fun ladeStrom(q: BitmapSource): InputStream = when (q) {
        is BitmapSource.Datei -> FileInputStream(q.f)
        is BitmapSource.UriQuelle -> contentResolver.openInputStream(q.u)!!
    }

    /**
     * Schneidet die Person aus (Hintergrund transparent), schneidet das Bild auf sie zu
     * und setzt sie in ein einheitliches Feld, dessen unterer Rand ins Transparente ausläuft.
     */
    private fun freistellen(foto: Bitmap): Bitmap {
        // A new segmenter is created for each photo and closed after its single result.
        val segmenter = Segmentation.getClient(
            SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build()
        )
        var maske: SegmentationMask? = null
        var fehler: Exception? = null
        // Listeners added without an executor are delivered on the main thread. This thread
        // therefore blocks on the latch until one of them fires, which is why the method must not
        // run on the main thread.
        val warte = CountDownLatch(1)
        segmenter.process(InputImage.fromBitmap(foto, 0))
            .addOnSuccessListener { maske = it; warte.countDown() }
            .addOnFailureListener { fehler = it; warte.countDown() }
        warte.await()
        segmenter.close()

        // No mask rethrows the reported failure, or otherwise throws `IllegalStateException`.
        val m = maske ?: throw fehler ?: IllegalStateException("keine Maske")
        val mw = m.width; val mh = m.height
        // Each `getFloat` advances the buffer by one value, so the loop reads the mask row by row
        // in the same order as `pixel`.
        val buf = m.buffer  // Float je Pixel: 1 = Mensch, 0 = Hintergrund

        // The photo is scaled to the mask size so that pixel i and mask value i describe the same
        // spot.
        val skaliert = Bitmap.createScaledBitmap(foto, mw, mh, true)
        val pixel = IntArray(mw * mh)
        skaliert.getPixels(pixel, 0, mw, 0, 0, mw, mh)

        // Weiche Kante statt hartem Scherenschnitt: Konfidenz 0,35 bis 0,75 wird linear
        // auf die Deckkraft abgebildet. Dabei den Rahmen um die Person bestimmen.
        val alpha = FloatArray(mw * mh)
        // The bounds start inverted so that the first hit moves all four; if there is no hit,
        // `rechts` stays below `links`.
        var links = mw; var rechts = 0; var oben = mh; var unten = 0
        for (i in pixel.indices) {
            val konfidenz = buf.float
            // Examples: 0.35 or less gives 0, 0.55 gives 0.5, and 0.75 or more gives 1.
            alpha[i] = ((konfidenz - 0.35f) / 0.40f).coerceIn(0f, 1f)
            // Only pixels that are more than half opaque count toward the frame, so a faint fringe
            // does not enlarge it.
            if (alpha[i] > 0.5f) {
                val x = i % mw; val y = i / mw
                if (x < links) links = x
                if (x > rechts) rechts = x
                if (y < oben) oben = y
                if (y > unten) unten = y
            }
        }
        // Ohne erkennbaren Menschen wird das Bild gar nicht erst übernommen.
        if (rechts <= links || unten <= oben) throw IllegalStateException("niemand im Bild")

        // Keeps the colour bytes and writes the opacity into the top byte, e.g. alpha 0.5 gives
        // 127.
        for (i in pixel.indices) pixel[i] = (pixel[i] and 0x00FFFFFF) or ((alpha[i] * 255).toInt() shl 24)
        val ausgeschnitten = Bitmap.createBitmap(pixel, mw, mh, Bitmap.Config.ARGB_8888)

        // Auf die Person zuschneiden, mit 3 % Rand.
        val b = rechts - links; val h = unten - oben
        // Example: a frame of 300×600 px gives a margin of 18 px on every side.
        val rand = (maxOf(b, h) * 0.03f).toInt()
        // The left and top margins are clamped at 0, and the width and height are limited to what
        // is left of the mask image.
        val x0 = maxOf(0, links - rand); val y0 = maxOf(0, oben - rand)
        val zugeschnitten = Bitmap.createBitmap(
            ausgeschnitten, x0, y0,
            minOf(mw - x0, b + 2 * rand), minOf(mh - y0, h + 2 * rand)
        )

        // Auf 1056 px Höhe skalieren und waagrecht mittig in ein Feld von 1100 px Höhe
        // und mindestens 800 px Breite setzen.
        val feldHoehe = 1100
        // Example: a cropped height of 528 px gives a factor of 2, so a width of 200 becomes 400.
        val s = 1056f / zugeschnitten.height
        val breite = (zugeschnitten.width * s).toInt().coerceAtLeast(1)
        // The height is always 1056, whatever the crop; only the width follows the aspect ratio.
        val figur = Bitmap.createScaledBitmap(zugeschnitten, breite, 1056, true)

        // Unten ins Transparente ausblenden.
        val feld = Bitmap.createBitmap(maxOf(breite + 40, 800), feldHoehe, Bitmap.Config.ARGB_8888)
        // With the figure's top at 22 px, its bottom lands at 1078 px, leaving 22 px free in the
        // 1100 px field. A narrow figure is centred in at least 800 px, e.g. width 400 starts at x
        // = 200.
        val c = Canvas(feld)
        c.drawBitmap(figur, (feld.width - breite) / 2f, 22f, null)
        // `DST_IN` keeps the existing pixels only to the extent of the gradient's opacity. They
        // are fully kept at y = 940, fade out toward y = 1078, and are cleared below that because
        // `CLAMP` continues the transparent end.
        c.drawRect(0f, feldHoehe - 160f, feld.width.toFloat(), feldHoehe.toFloat(),
            Paint().apply { shader = LinearGradient(0f, feldHoehe - 160f, 0f, 1078f, 0xFFFFFFFF.toInt(), 0, Shader.TileMode.CLAMP); xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        return feld
    }
}
