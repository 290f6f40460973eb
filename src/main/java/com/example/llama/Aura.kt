package com.example.llama

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Highlight-Aura: kleine weiche Punkte, die von der Kontur des Anwesenden
 * nach außen streben – die Energie des Highlights. 100% lokal, reiner
 * Canvas-Code, KEIN Modell: Aussaat nur auf der Silhouette, Richtung nach
 * außen, dann Treibkraft, Rauschen, Widerstand und langsames Aufsteigen.
 */
class Aura {

    /** Vorverarbeitete Silhouette: (x,y) = Kantenpunkt in 0..1 relativ zum
     *  Bild, (nx,ny) = Normale (zeigt nach außen), je vier Werte pro Punkt. */
    class Kontur(val daten: FloatArray) {
        /**
         * Each edge point takes four floats, so a partial trailing group is ignored.
         */
        val anzahl get() = daten.size / 4
    }

    private val x = FloatArray(MAX)
    private val y = FloatArray(MAX)
    private val vx = FloatArray(MAX)
    private val vy = FloatArray(MAX)
    private val alter = FloatArray(MAX)
    private val leben = FloatArray(MAX)
    private val groesse = FloatArray(MAX)
    private var anzahl = 0
    private var rest = 0f
    private var zuletzt = 0L

    /**
     * Kontur aus dem Highlight-Bild: auf ein Viertel verkleinern, Alpha > 40
     * als gefüllt werten, Randpixel finden; die Normale zeigt zur Mitte der
     * leeren Nachbarpixel im 7×7-Umfeld. Nur einmal pro Bildwechsel, nicht
     * pro Frame rechnen.
     */
    companion object {
        const val MAX = 480

        fun kontur(bm: Bitmap): Kontur {
            // At least 1 px per side, so tiny images still give a valid bitmap.
            val w = maxOf(1, bm.width / 4)
            val h = maxOf(1, bm.height / 4)
            val klein = Bitmap.createScaledBitmap(bm, w, h, true)
            val px = IntArray(w * h)
            klein.getPixels(px, 0, w, 0, 0, w, h)
            fun voll(x: Int, y: Int) =
                x in 0 until w && y in 0 until h && (px[y * w + x] ushr 24) > 40

            val liste = ArrayList<Float>()
            // The outermost row and column are never tested, so they never produce edge points.
            for (cy in 1 until h - 1) for (cx in 1 until w - 1) {
                if (!voll(cx, cy)) continue
                if (voll(cx - 1, cy) && voll(cx + 1, cy) &&
                    voll(cx, cy - 1) && voll(cx, cy + 1)) continue // Innere: egal
                var sx = 0f; var sy = 0f
                for (oy in -3..3) for (ox in -3..3) {
                    // Offsets of empty neighbours add up toward the empty side. Example: if only
                    // the pixels to the right are empty, sx > 0 and the normal points right.
                    if (!voll(cx + ox, cy + oy)) { sx += ox; sy += oy }
                }
                val n = sqrt(sx * sx + sy * sy)
                // When empty neighbours cancel out, as on a one-pixel line, there is no direction
                // and the point is dropped.
                if (n < 1e-3f) continue
                liste.add(cx.toFloat() / w); liste.add(cy.toFloat() / h)
                liste.add(sx / n); liste.add(sy / n)
            }
            // createScaledBitmap can return the input itself when the size is unchanged; the
            // caller's bitmap must not be recycled.
            if (klein !== bm) klein.recycle()
            return Kontur(liste.toFloatArray())
        }
    }

    /**
     * Ein Frame. l/o/b/h = Bildrechteck (Pixel), dp = ×density.
     */
    fun schritt(jetztMs: Long, kontur: Kontur, l: Float, o: Float, b: Float,
                h: Float, staerke: Float, dp: Float) {
        // The first frame assumes 30 ms. dt is clamped to 1–100 ms, so a stall cannot make
        // particles jump.
        val dt = if (zuletzt == 0L) 0.03f
                 else ((jetztMs - zuletzt) / 1000f).coerceIn(0.001f, 0.1f)
        zuletzt = jetztMs

        // Aussaat: Menge wächst mit der Stärke, bewusst zurückhaltend (eine Aura, kein Gewitter)
        val rate = 3f + 170f * staerke.pow(1.3f)
        // Fractional spawns carry over between frames. Example: 3/s at 30 ms per frame gives one
        // particle about every 11 frames, and 173/s at full strength gives about 5 per frame.
        rest += rate * dt
        // Nothing spawns from an empty contour or beyond MAX particles; rest is still capped
        // afterwards.
        while (rest >= 1f && kontur.anzahl > 0 && anzahl < MAX) {
            rest -= 1f
            val i = Random.nextInt(kontur.anzahl) * 4
            val kx = kontur.daten[i]; val ky = kontur.daten[i + 1]
            val nx = kontur.daten[i + 2]; val ny = kontur.daten[i + 3]
            val spd = (6f + 14f * Random.nextFloat()) * (0.3f + 0.7f * staerke) * dp
            x[anzahl] = l + kx * b + nx * 2f * dp
            y[anzahl] = o + ky * h + ny * 2f * dp
            vx[anzahl] = nx * spd + (Random.nextFloat() * 8f - 4f) * dp
            // On a Canvas, negative y is up, so every particle starts with an upward push.
            vy[anzahl] = ny * spd * 0.7f - (5f + 9f * Random.nextFloat()) * dp
            alter[anzahl] = 0f
            // Lifetime is 1.4–3.0 s at full strength and 2.1–4.5 s at zero strength.
            leben[anzahl] = (1.4f + 1.6f * Random.nextFloat()) * (1.5f - 0.5f * staerke)
            groesse[anzahl] = (1.8f + 2.4f * Random.nextFloat()) * dp
            anzahl++
        }
        rest = rest.coerceAtMost(4f) // Pause lädt kein Gewitter auf

        // Treiben
        var i = 0
        while (i < anzahl) {
            alter[i] += dt
            // Swap-remove: the last particle moves into slot i, and i stays, so the moved particle
            // is still updated this frame. Order is not kept.
            if (alter[i] >= leben[i]) {       // sterben → weitermachen
                anzahl--
                x[i] = x[anzahl]; y[i] = y[anzahl]; vx[i] = vx[anzahl]; vy[i] = vy[anzahl]
                alter[i] = alter[anzahl]; leben[i] = leben[anzahl]; groesse[i] = groesse[anzahl]
                continue
            }
            x[i] += vx[i] * dt; y[i] += vy[i] * dt
            vx[i] += (Random.nextFloat() * 28f - 14f) * dp * dt      // Rauschen
            vy[i] += (Random.nextFloat() * 20f - 10f - 3f) * dp * dt // schwebt zart auf
            vx[i] *= (1f - 0.35f * dt); vy[i] *= (1f - 0.25f * dt)   // Widerstand
            i++
        }
    }

    /**
     * Trägt die Teilchen in ein g×g-Raster ein (um mx/my mit Radius r
     * normiert): jedes Teilchen addiert seine verbleibende Lebenshelligkeit
     * voll in seine Zelle und 0,4-fach in die Nachbarzellen.
     */
    fun eintragen(karte: FloatArray, g: Int, mx: Float, my: Float, r: Float) {
        for (i in 0 until anzahl) {
            val nx = (x[i] - mx) / r
            val ny = (y[i] - my) / r
            // Particles up to 1.1 radii away still count and are clamped into the edge cells.
            if (nx <= -1.1f || nx >= 1.1f || ny <= -1.1f || ny >= 1.1f) continue
            val gx = (((nx + 1f) / 2f) * g)
                .toInt().coerceIn(0, g - 1)
            val gy = (((ny + 1f) / 2f) * g)
                .toInt().coerceIn(0, g - 1)
            // Brightness falls from 1 at birth to 0 at the end of life.
            val hell = maxOf(0f, 1f - alter[i] / leben[i])
            for (oy in -1..1) for (ox in -1..1) {
                val tx = gx + ox; val ty = gy + oy
                if (tx < 0 || tx >= g || ty < 0 || ty >= g) continue
                karte[ty * g + tx] += hell * if (ox == 0 && oy == 0) 1f else 0.4f
            }
        }
    }

    /** Zeichnen: jedes Teilchen als weicher Hof und heller Kern in der aufgehellten Farbe. */
    fun zeichne(c: Canvas, farbe: Int, staerke: Float, paint: Paint) {
        // Each channel moves 30% toward white. Example: red 100 becomes 100 + 155 × 0.3 = 146.
        val hell = Color.rgb(
            (Color.red(farbe) + (255 - Color.red(farbe)) * 0.3f).toInt(),
            (Color.green(farbe) + (255 - Color.green(farbe)) * 0.3f).toInt(),
            (Color.blue(farbe) + (255 - Color.blue(farbe)) * 0.3f).toInt())
        for (i in 0 until anzahl) {
            val lr = alter[i] / leben[i]
            // Fades in over 0.25 s, fades out with (1 − age ratio)^1.2, and is scaled by 0.12–0.92
            // depending on strength.
            val al = minOf(1f, alter[i] / 0.25f) * (1f - lr).pow(1.2f) * (0.12f + 0.8f * staerke)
            // The radius shrinks to 60% by the end of life.
            val r = groesse[i] * (1f - lr * 0.4f)
            val c0 = (hell and 0xffffff)
            paint.color = ((al * 0.22f).coerceIn(0f, 1f) * 255).toInt() shl 24 or c0
            c.drawCircle(x[i], y[i], r * 1.7f, paint) // weicher Hof
            paint.color = ((al * 0.8f).coerceIn(0f, 1f) * 255).toInt() shl 24 or c0
            c.drawCircle(x[i], y[i], r * 0.55f, paint)
        }
    }
}
