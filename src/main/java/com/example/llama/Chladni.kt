/*
 * Simulates a cloud of particles on the unit disc that gather on the zero lines of a two-frequency
 * standing-wave pattern, or are pulled onto a target picture instead. neuerSatz picks the target
 * frequency pair from a text's letter mix and a hash, and bild sets or clears the picture targets.
 * schritt advances all state from a millisecond clock and is meant to be called repeatedly with
 * rising times. zeichne and zeichneVorn only read the positions and draw them. Frequencies, wave
 * amplitude and picture weight all ease toward their targets inside schritt, so every change shows
 * gradually.
 */
package com.example.llama

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Die atmende Punktwolke: ~2600 Teilchen wandern zwischen Klangfiguren.
 */
class Chladni(private val anzahl: Int = 2600) {

    /**
     * Positions in disc coordinates; the pattern branch of schritt pulls any particle outside
     * radius 1 back to just inside it.
     */
    private val xs = FloatArray(anzahl)
    private val ys = FloatArray(anzahl)
    /**
     * Interleaved x,y screen buffer, refilled on every zeichne call instead of allocating a new
     * array.
     */
    private val aus = FloatArray(anzahl * 2)

    /**
     * Current frequency pair; schritt eases it toward zielN/zielM.
     */
    private var n = 3f
    private var m = 6f
    private var zielN = 3f
    private var zielM = 6f
    /**
     * Amplitude of the sampling distortion; welleZiel is raised by sound hits and relaxes back to
     * 0.03.
     */
    private var welle = 0.03f
    private var welleZiel = 0.03f
    private var letzterWechsel = 0.0
    private var letzterStoss = 0.0
    private var vorherSpitze = 0f
    /**
     * Starts at −1 so the very first pick is never shifted.
     */
    private var indexAlt = -1
    private val karte = FloatArray(G * G)           // Berührfeld, geleert vor jedem Schritt
    /**
     * 0 means schritt has not run yet.
     */
    private var zuletzt = 0L

    var bildGrad = 0f                                // 0 = Chladni-Ruhe, 1 = ganz im Bild
        private set
    private var hatBild = false
    private val zx = FloatArray(anzahl)              // feste Zuordnung Teilchen → Bildoberfläche
    private val zy = FloatArray(anzahl)
    private val vorn = FloatArray(anzahl * 2)        // zweite Wolke für den Vordergrund

    init {
        for (i in 0 until anzahl) {
            val a = Random.nextFloat() * 2f * PI.toFloat()
            // The square root of a uniform value gives uniform density over the disc area; without
            // it points would crowd the centre.
            val r = sqrt(Random.nextFloat())
            xs[i] = cos(a) * r
            ys[i] = sin(a) * r
        }
    }

    fun neuerSatz(text: String, jetztMs: Long) {
        val t = text.lowercase()
        // Each character code is mixed into a 64-bit unsigned hash; overflow simply wraps.
        var hash = 0xcbf29ce484222325uL
        var weich = 0
        var hart = 0
        for (ch in t) {
            hash = (hash xor ch.code.toULong()) * 1099511628211uL
            when {
                // Vowels, spaces and digits count toward neither group.
                ch in "flsvwhmnrj" -> weich++
                ch in "tkpbdgzcxq" -> hart++
            }
        }
        // Share of soft letters; maxOf avoids division by zero, so empty or vowel-only text gives
        // 0 and SCHARF. Example "hallo welt": soft h,l,l,w,l = 5, hard t = 1, 5/6 ≈ 0.83 → WEICH.
        val anteil = weich.toFloat() / maxOf(1, weich + hart)
        val liste = when {
            anteil > 0.62f -> WEICH
            anteil < 0.42f -> SCHARF
            else -> MITTEL
        }
        // Unsigned remainder keeps idx non-negative.
        var idx = (hash % liste.size.toUInt()).toInt()
        // Compares by index only, whichever list was chosen.
        if (idx == indexAlt) idx = (idx + 1) % liste.size     // nie zweimal dasselbe Bild
        indexAlt = idx
        zielN = liste[idx].first
        zielM = liste[idx].second
        letzterWechsel = jetztMs / 1000.0
        // Share 0.35 or less gives 0.03, share 1 gives 0.13; share 0.675 gives 0.03 + 0.5·0.10 =
        // 0.08.
        welleZiel = 0.03f + maxOf(0f, (anteil - 0.35f) / 0.65f) * 0.10f
    }

    /** Setzt das Zielbild (Koordinaten −1..1) oder null für zurück in die Chladni-Ruhe. */
    fun bild(pts: FloatArray?) {
        // Fewer than two points is treated like null; an odd trailing float is ignored.
        if (pts != null && pts.size >= 4) {
            val punkte = pts.size / 2
            for (i in 0 until anzahl) {
                // The Long product avoids Int overflow; with 100 points, particle 1 maps to point
                // 19 and particle 2 to point 38.
                val k = ((i * 7919L) % punkte).toInt()
                zx[i] = pts[k * 2]; zy[i] = pts[k * 2 + 1]
            }
            hatBild = true
        } else if (hatBild) {
            hatBild = false
            for (i in 0 until anzahl) {     // kleiner Schubs beim Verlassen des Bildes
                xs[i] += (Random.nextFloat() - 0.5f) * 0.35f
                ys[i] += (Random.nextFloat() - 0.5f) * 0.35f
            }
        }
    }

    /**
     * Ein Zeitschritt: Übergang ins Bild, Klangstöße, Gleiten der Figur und Bewegung der Teilchen.
     * @param denkt : bei langer Ruhe wechselt die Figur von selbst.
     * @param stoerer : trägt ein Störfeld ein, das die Teilchen dort unruhiger macht.
     */
    fun schritt(jetztMs: Long, kraft: Float, denkt: Boolean, stoerer: Aura? = null, mx: Float = 0f, my: Float = 0f, rad: Float = 1f) {
        // The first call assumes 30 ms; later gaps are clamped to 1–100 ms so long pauses cause no
        // jumps.
        val dtRaw = if (zuletzt == 0L) 0.03f else ((jetztMs - zuletzt) / 1000f).coerceIn(0.001f, 0.1f)
        zuletzt = jetztMs
        val t = jetztMs / 1000.0
        // Bild-Übergang: schnell rein, langsamer raus
        val bildZiel = if (hatBild) 1f else 0f
        // Exponential easing, faster in than out; at dt 0.03 entering closes 21 % of the remaining
        // gap per step.
        bildGrad += (bildZiel - bildGrad) * minOf(1f, dtRaw * (if (hatBild) 7f else 4f))
        val bs = minOf(1f, dtRaw * 11f)
        // Stoß: steigende Flanke des Klangs → Welligkeit
        val stoss = kraft > 0.22f && vorherSpitze <= 0.22f && t - letzterStoss > 0.28
        vorherSpitze = kraft
        if (stoss) { welleZiel += 0.035f; letzterStoss = t }
        if (denkt && t - letzterWechsel > 2.2) {
            // The clock in tenths of a second becomes the text; digits are neither soft nor hard,
            // so the share is 0, SCHARF is chosen, and neuerSatz resets the 2.2 s timer.
            neuerSatz((jetztMs / 100).toString(), jetztMs)
        }
        // Brüche gleiten
        val gn = minOf(1f, dtRaw * 2f)
        n += (zielN - n) * gn; m += (zielM - m) * gn
        welleZiel += (0.03f - welleZiel) * minOf(1f, dtRaw * 0.35f)
        welle += (welleZiel - welle) * minOf(1f, dtRaw * 1.5f)
        val tt = (t % 10000.0).toFloat()    // Zeit begrenzt, damit sie als Float genau bleibt
        val fnd = n + sin(0.31f * tt) * 0.18f   // leichtes Schwanken der Figur
        val fmd = m + sin(0.23f * tt + 1.3f) * 0.18f

        // Störfeld neu eintragen
        karte.fill(0f)
        // The grid is cleared first so only this step's field counts.
        stoerer?.eintragen(karte, G, mx, my, rad)
        val stoer = karte.any { it > 0.01f }
        // Quiet sound and no picture: jitter becomes tiny and particles already near a zero line
        // freeze.
        val still = kraft < 0.03f && bildGrad < 0.02f
        val rauben0 = if (still) 0.0012f else kraft * 0.05f + 0.011f
        // Pull strength scales with dt relative to a 60 Hz frame, capped at twice that, so at most
        // 0.44.
        val kopplung0 = minOf(2f, dtRaw * 60f) * 0.22f
        val zweiPi = 2f * PI.toFloat()

        for (i in 0 until anzahl) {
            var x = xs[i]; var y = ys[i]
            // Pulls toward the picture with noise shrinking as bildGrad rises; after leaving the
            // picture, this pull and the pattern both act until bildGrad falls below 0.02.
            if (bildGrad > 0.02f) {
                val rauschB = (1f - bildGrad) * 0.02f + 0.006f
                x += (zx[i] - x) * bs * bildGrad + (Random.nextFloat() - 0.5f) * rauschB
                y += (zy[i] - y) * bs * bildGrad + (Random.nextFloat() - 0.5f) * rauschB
                if (hatBild) { xs[i] = x; ys[i] = y; continue }
            }
            // Welle verschiebt die Abtastpunkte der Figur
            val px = (x + 1f) / 2f; val py = (y + 1f) / 2f
            val pxm = px + welle * sin(zweiPi * (1.4f * py + 0.09f * tt))
            val pym = py + welle * sin((px * 1.2f + 0.07f * tt) * zweiPi)
            val ax = PI.toFloat() * fnd; val ay = PI.toFloat() * fmd
            val cosNx = cos(ax * pxm); val sinNx = sin(ax * pxm)
            val cosMx = cos(ay * pxm); val sinMx = sin(ay * pxm)
            val cosNy = cos(ax * pym); val sinNy = sin(ax * pym)
            val cosMy = cos(ay * pym); val sinMy = sin(ay * pym)
            // w vanishes on the pattern's zero lines, where particles collect.
            val w = cosNx * cosMy - cosMx * cosNy
            // Partial derivatives of w with respect to the distorted sample coordinates.
            val wx = -fnd * PI.toFloat() * sinNx * cosMy + ay * sinMx * cosNy
            val wy = -fmd * PI.toFloat() * cosNx * sinMy + ax * cosMx * sinNy
            // Frozen particles keep their stored position untouched.
            if (!still || stoer || !(abs(w) < 0.025f)) {
                // Zug zur Knotenlinie, Gradient gedämpft normiert
                val gx = wx * 0.5f; val gy = wy * 0.5f
                // The added 0.5 keeps the step bounded where the gradient is near zero; the step
                // moves w toward zero.
                val nn = gx * gx + gy * gy + 0.5f
                val zug = kopplung0 * w
                x -= gx * zug / nn
                y -= zug * gy / nn
                val wa = abs(w)
                val ui = (((x + 1f) / 2f) * G).toInt().coerceIn(0, G - 1)
                val vi = (((y + 1f) / 2f) * G).toInt().coerceIn(0, G - 1)
                // Field strength in the particle's grid cell, capped at 1.
                val u = minOf(1f, karte[vi * G + ui] * 0.5f)
                val rauben = rauben0 + u * 0.05f
                // Zittern: stärker fern der Knotenlinie und im Störfeld
                val streu = wa + 0.15f + u * 0.6f
                x += (Random.nextFloat() * 2f - 1f) * rauben * streu
                y += (Random.nextFloat() * 2f - 1f) * rauben * streu
                val r2 = x * x + y * y
                // Pulled back onto radius 0.999.
                if (r2 > 1f) { val r = sqrt(r2); x = x / r * 0.999f; y = y / r * 0.999f }
                xs[i] = x; ys[i] = y
            }
        }
    }

    fun zeichne(c: Canvas, cx: Float, cy: Float, r: Float, paint: Paint) {
        for (i in 0 until anzahl) {
            aus[i * 2] = cx + xs[i] * r
            aus[i * 2 + 1] = cy + ys[i] * r
        }
        c.drawPoints(aus, paint)
    }

    /**
     * Zweite Punktlage im Vordergrund: drei von vier Teilchen, mit gezählter Unruhe statt Zufall.
     */
    fun zeichneVorn(c: Canvas, cx: Float, cy: Float, r: Float, schein: Paint, kern: Paint, takt: Int) {
        var k = 0
        for (i in 0 until anzahl) {
            // A quarter of particles are skipped, and which quarter shifts with takt.
            if ((i + takt) % 4 == 0) continue   // jedes vierte = gezählte Lücken → Pulsieren
            // For non-negative i and takt the offset ranges over −0.66..0.66; i=1, takt=0 gives 31
            // % 7 = 3, offset 0.
            vorn[k++] = cx + xs[i] * r + ((i * 31 + takt * 17) % 7 - 3) * 0.22f
            vorn[k++] = cy + ys[i] * r + ((i * 17 + takt * 29) % 7 - 3) * 0.22f
        }
        // Only the first k floats are drawn, since skipped particles leave the buffer tail stale.
        c.drawPoints(vorn, 0, k, schein)        // weicher Schimmer …
        c.drawPoints(vorn, 0, k, kern)          // … mit scharfem Kern
    }

    companion object {
        private const val G = 20                // Berührfeld-Gitter (400 Zellen)
        /**
         * Frequency pairs (n, m): WEICH for soft-letter text, SCHARF for hard-letter text.
         */
        val WEICH = listOf(2f to 3f, 1f to 4f, 2f to 5f, 1f to 6f, 3f to 4f)
        val MITTEL = listOf(3f to 6f, 2f to 7f, 3f to 5f, 4f to 5f, 2f to 9f)
        val SCHARF = listOf(4f to 7f, 3f to 8f, 5f to 6f, 4f to 9f, 5f to 8f, 6f to 7f)
    }
}
