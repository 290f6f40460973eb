package com.example.llama

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.max
import kotlin.math.min

/**
 * Die Willkommensgeschichte: ob und wohin sie gestartet wird, die Geschichten der Figuren,
 * die eigene Bühne und die ausgeschnittenen Köpfe der Figuren.
 */
object Willkommen {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("willkommen", Context.MODE_PRIVATE)

    fun gesehen(ctx: Context): Boolean = prefs(ctx).getBoolean("gesehen", false)
    fun alsGesehen(ctx: Context) {
        prefs(ctx).edit().putBoolean("gesehen", true).apply()
    }

    /** True bei einem debuggable Build. */
    fun imDebug(ctx: Context): Boolean = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Shown in debuggable builds or when "an" is set, but never once "gesehen" is true.
     */
    fun sollZeigen(ctx: Context): Boolean = (imDebug(ctx) || prefs(ctx).getBoolean("an", false)) && !gesehen(ctx)

    /**
     * Attrappe-Schalter → Willkommen samt Einrichtung als Attrappe; begonnene, aber noch
     * nötige Einrichtung → zuerst der Einrichtungs-Assistent; sonst die Geschichte allein.
     */
    fun intent(ctx: Context): Intent {
        // The dummy switch wins over everything else, including the setup check below.
        if (prefs(ctx).getBoolean("attrappe", false))
            return Intent(ctx, WillkommenActivity::class.java)
                .putExtra("mitEinrichtung", true)
                .putExtra("attrappe", true)
        // The setup wizard comes first only if setup was started earlier and Modelle still reports
        // it as needed.
        val einrichtungNoetig = ctx.getSharedPreferences("einrichtung", Context.MODE_PRIVATE)
            .getBoolean("gestartet", false) && Modelle.einrichtungNoetig(ctx)
        if (einrichtungNoetig) return Intent(ctx, EinrichtungActivity::class.java).putExtra("willkommen", true)
        return Intent(ctx, WillkommenActivity::class.java)
    }

    // Ausgeschnittene Köpfe je Figur-ID; ein fehlgeschlagener Versuch (null) wird beim nächsten Aufruf wiederholt
    private val kopfBilder = HashMap<String, Bitmap?>()

    /**
     * Runder, quadratischer Kopfausschnitt einer Figur aus ihrem Standbild, auf höchstens
     * 240x240 verkleinert und gecacht; null wenn das Bild fehlt oder leer ist.
     */
    fun kopfBild(ctx: Context, f: Figur): Bitmap? = kopfBilder.getOrPut(f.id) {
        try {
            val voll = FigurBild.oeffne(ctx, "figuren/${f.id}/steht.webp").use { BitmapFactory.decodeStream(it) }
                ?: return@getOrPut null

            // Sichtbare Pixel grob abtasten: obere Kante sowie linke und rechte Kante der Figur
            var minX = voll.width; var maxX = 0; var minY = voll.height
            // Samples about 120 columns per row. A 1200 px wide image gives step 10, and images
            // under 240 px wide give step 1.
            val schritt = max(1, voll.width / 120)
            for (y in 0 until voll.height step schritt) for (x in 0 until voll.width step schritt) {
                // Alpha above 40 of 255 counts as visible.
                if (Color.alpha(voll.getPixel(x, y)) > 40) {
                    if (y < minY) minY = y
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                }
            }
            // No visible sample found, so minY kept its start value.
            if (minY >= voll.height) return@getOrPut null

            val kopfLinks: Int; val kopfBreit: Int; val kopfOben: Int
            if (f.kopfAnteil > 0f) {
                // Breite nur aus dem oberen Band der Figur (kopfAnteil der Bildhöhe) bestimmen
                val kopfUnten = minY + (f.kopfAnteil * voll.height).toInt()
                var kMinX = voll.width; var kMaxX = 0
                for (y in minY until kopfUnten.coerceAtMost(voll.height) step schritt)
                    for (x in 0 until voll.width step schritt)
                        if (Color.alpha(voll.getPixel(x, y)) > 40) {
                            if (x < kMinX) kMinX = x
                            if (x > kMaxX) kMaxX = x
                        }
                // The larger of band width and band height, so a narrow band still gives a box as
                // tall as the band. With kopfAnteil 0.2 and height 1000, the band is 200 px, and a
                // 150 px wide band gives 200, then 236 after the 18 % margin.
                val oberKoerperBreit = max(kMaxX - kMinX, kopfUnten - minY)
                kopfBreit = (oberKoerperBreit * 1.18f).toInt().coerceAtLeast(40)
                val schwerpunktX = (kMinX + kMaxX) / 2
                kopfLinks = schwerpunktX - kopfBreit / 2
                // Starts 6 % of the box above the topmost visible pixel. This box is not clamped,
                // so parts outside the image show only the tinted circle.
                kopfOben = minY - (kopfBreit * 0.06f).toInt()
            } else {
                // 62 % of the figure width, from 40 up to the shorter image side. A 500 px wide
                // figure gives 310. The clamps below keep the square inside the image.
                val kGroesse = ((maxX - minX) * 0.62f).toInt().coerceIn(40, min(voll.width, voll.height))
                val schwerpunktX = (minX + maxX) / 2
                kopfLinks = (schwerpunktX - kGroesse / 2).coerceIn(0, voll.width - kGroesse)
                kopfOben = (minY - kGroesse / 12).coerceIn(0, voll.height - kGroesse)
                kopfBreit = kGroesse
            }
            val kopf = Bitmap.createBitmap(kopfBreit, kopfBreit, Bitmap.Config.ARGB_8888)
            val c = Canvas(kopf)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Keeps the figure's RGB and forces alpha to 0x66.
            paint.color = (f.farbe and 0x00FFFFFF) or 0x66000000
            c.drawCircle(kopf.width / 2f, kopf.height / 2f, kopf.width / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            c.save()
            val pfad = Path().apply { addCircle(kopf.width / 2f, kopf.height / 2f, kopf.width / 2f, Path.Direction.CW) }
            c.clipPath(pfad)
            // Negative offset moves the crop corner to the bitmap origin.
            c.drawBitmap(voll, -kopfLinks.toFloat(), -kopfOben.toFloat(), null)
            c.restore()
            // Both sides are equal, so the result stays square, at most 240 px.
            Bitmap.createScaledBitmap(kopf, kopf.width.coerceAtMost(240), kopf.height.coerceAtMost(240), true)
        } catch (e: Exception) {
            null
        }
    }

    /** Eine kurze Geschichte je Figur. */
    val ladeGeschichten = listOf(
        Geschichte("schumi", "zeichnen", "Schumi skizziert, wie ich später denke."),
        Geschichte("nova", "lesen", "Nova liest die Gebrauchsanleitung für mein Gehirn."),
        Geschichte("lui", "tanzen", "Lui tanzt, damit die Zeit schneller vergeht."),
        Geschichte("kiko", "danke", "Kiko bedankt sich für deine Geduld."),
        Geschichte("pico", "suchen", "Pico prüft, ob alles richtig ankommt."),
    )

    class Geschichte(val figur: String, val pantomime: String, val satz: String)

    /**
     * Baut eine eigene BuehneView für die Willkommensgeschichte: Schumi in Phase 1, alle
     * Gesten ignoriert, Hintergrundeffekte und Wortbilder an.
     */
    fun buehne(ctx: Context): BuehneView {
        val buehne = BuehneView(ctx)
        // Empty handlers, so taps, long presses and swipes do nothing here.
        buehne.rueckruf = object : BuehneView.Rueckruf {
            override fun tipp() {}
            override fun doppeltipp() {}
            override fun langerDruck() {}
            override fun wisch(richtung: Int) {}
        }
        buehne.startFigur(Figuren.nach("schumi"))
        buehne.phase = 1
        buehne.setzeMiniSofort(true)
        // Posted, so these flags are applied on a later main-thread pass, not during this call.
        buehne.post {
            buehne.hintergrund = 0; buehne.plasmaAn = true; buehne.auraAn = true
            buehne.wellenAn = true; buehne.wortbilderAn = true
        }
        return buehne
    }
}
