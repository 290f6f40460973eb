package com.example.llama

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Zeichnet schwingende Fäden um einen Mittelpunkt, mit Glut darunter. Bis zu vier Fäden
 * richten sich auf einen Finger aus; optional führt ein Bogen von einer Kraftquelle zur Mitte.
 */
class Plasma {
    /**
     * 16 threads spread evenly round the circle with up to ±0.3 rad jitter and random spin and
     * phase; gefangen must keep the same size.
     */
    private val faeden = List(16) {
        Faden(
            winkel = (it / 16f) * 2f * Math.PI.toFloat() + Random.nextFloat() * 0.6f - 0.3f,
            dreh = Random.nextFloat() * 2f - 1f,
            ph = Random.nextFloat() * 20f,
        )
    }
    // Fäden, die in diesem Frame vom Finger gegriffen sind.
    private val gefangen = BooleanArray(16)
    private val pfad = Path()
    private val strich = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fuell = Paint(Paint.ANTI_ALIAS_FLAG)
    private var zuletzt = 0L
    private var fingerAn = 0f // 0..1, gleitet zum Fingerkontakt hin bzw. davon weg

    /**
     * an is the fade level 0..1; threads below 0.03 are skipped when drawing.
     */
    private class Faden(var winkel: Float, val dreh: Float, val ph: Float, var an: Float = 0f)

    /**
     * Replaces the alpha byte with a clamped 0..1 scaled to 0..255, e.g. 0.5 gives 127.
     */
    private fun mitAlpha(farbe: Int, a: Float): Int =
        (farbe and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255f).toInt() shl 24)

    private fun mischen(a: Int, b: Int, k: Float): Int {
        /**
         * Linear blend per channel; k = 0.55 towards white moves each channel 55 % of the way to
         * 255.
         */
        fun c(x: Int, y: Int) = (x + (y - x) * k).toInt().coerceIn(0, 255)
        return Color.rgb(
            c(Color.red(a), Color.red(b)),
            c(Color.green(a), Color.green(b)),
            c(Color.blue(a), Color.blue(b)),
        )
    }

    /** Weg vom Punkt (px, py) entlang (dx, dy) bis zum Fensterrand, mindestens 60. */
    private fun bisRand(px: Float, py: Float, dx: Float, dy: Float, fw: Float, fh: Float): Float {
        var t = Float.MAX_VALUE
        if (dx > 0.001f) t = min(t, (fw - px) / dx)
        else if (dx < -0.001f) t = min(t, (0f - px) / dx)
        if (dy > 0.001f) t = min(t, (fh - py) / dy)
        else if (dy < -0.001f) t = min(t, (0f - py) / dy)
        // A negative or short distance, with the centre outside or on the edge, becomes 60, so a
        // thread never collapses.
        return max(60f, t)
    }

    // Schwingender Pfad von (vx, vy) nach (nx, ny); die Auslenkung ist an beiden Enden null.
    private fun fadenPfad(vx: Float, vy: Float, nx: Float, ny: Float,
                          amp: Float, ph: Float, t: Float) {
        pfad.rewind()
        val dx = nx - vx; val dy = ny - vy
        val l = max(1f, hypot(dx, dy))
        // Normale (senkrecht zur Bahn) — die Schwingung wirkt quer, nicht längs
        val nxN = -dy / l; val nyN = dx / l
        // At least 22 segments, otherwise one per 14 px; a 700 px thread gets 50.
        val n = max(22, (l / 14f).toInt())
        for (i in 0..n) {
            val u = i / n.toFloat()
            // Zwei überlagerte Quer-Harmonische
            val vib = (sin(6.5f * u + 1.6f * t + ph) * 0.6f +
                       sin(13f * u - 2.7f * t + 1.3f * ph) * 0.4f) * amp *
                      sin(PI.toFloat() * u).coerceAtLeast(0f).pow(0.7f) // am Rand hält der Faden
            val px = dx * u + vx + nxN * vib
            val py = u * dy + vy + vib * nyN
            if (i == 0) pfad.moveTo(px, py) else pfad.lineTo(px, py)
        }
    }

    /**
     * Four passes on the same path, from wide and faint to thin and bright, build the glow; dick
     * scales every width.
     */
    private fun striche(c: Canvas, farbe: Int, hell: Int, a: Float, dp: Float, dick: Float = 1f) {
        strich.color = mitAlpha(farbe, 0.07f * a); strich.strokeWidth = 16f * dp * dick; c.drawPath(pfad, strich)
        strich.color = mitAlpha(farbe, 0.16f * a); strich.strokeWidth = 9f * dp * dick; c.drawPath(pfad, strich)
        strich.color = mitAlpha(hell, 0.38f * a); strich.strokeWidth = 4f * dp * dick; c.drawPath(pfad, strich)
        strich.color = mitAlpha(Color.WHITE, a * 0.95f); strich.strokeWidth = 1.6f * dp * dick; c.drawPath(pfad, strich)
    }

    fun zeichne(c: Canvas, jetztMs: Long, mx: Float, my: Float, r0: Float, radius: Float,
                farbe: Int, staerke: Float, fx: Float, fy: Float, hoehe: Float, dp: Float,
                fw: Float = 0f, fh: Float = 0f,
                // Kraftquelle für den Bogen zur Mitte; NaN = kein Bogen
                kx: Float = Float.NaN, ky: Float = Float.NaN) {
        // Frame step in seconds, clamped to 1..100 ms so the first frame (30 ms assumed) or a
        // stall cannot make threads jump.
        val t = if (zuletzt == 0L) 0.03f else ((jetztMs - zuletzt) / 1000f).coerceIn(0.001f, 0.1f)
        zuletzt = jetztMs
        // Wraps every 5000 s so the Float keeps enough precision for the sine terms.
        val phase = ((jetztMs / 1000.0) % 5000.0).toFloat()
        val hell = mischen(farbe, Color.WHITE, 0.55f)

        val alpha = 0.9f * staerke + 0.1f
        // Anzahl der aktiven Fäden wächst mit der Stärke
        val anzAktiv = (3 + staerke * 11f).toInt()

        // Die vier Fäden, deren Winkel dem Finger am nächsten liegt, werden gegriffen.
        gefangen.fill(false)
        var gw = 0f
        if (!fx.isNaN()) {
            // Greifer auf derselben Halb-Ellipse wie der Zeichenpfad (y×0,92)
            gw = atan2((fy - my) / 0.92f, fx - mx)
            faeden.indices.sortedBy { i ->
                val da = gw - faeden[i].winkel
                // atan2(sin, cos) wraps the difference into -π..π, so 350° and 10° count as 20°
                // apart.
                abs(atan2(sin(da), cos(da)))
            }.take(4).forEach { gefangen[it] = true }
        }
        faeden.forEachIndexed { i, f ->
            val akt = i < anzAktiv || gefangen[i]
            // Each frame closes the fraction t*1.6 of the gap, about 5 % at 30 ms, so the fade
            // never overshoots.
            f.an += ((if (akt) 1f else 0f) - f.an) * min(1f, t * 1.6f) // gleitet sanft herein/aus
            if (gefangen[i]) {
                val d = atan2(sin(gw - f.winkel), cos(gw - f.winkel))
                f.winkel += d * min(1f, t * 3.2f) // dreht sich zum Finger hin
            } else {
                f.winkel += f.dreh * t * (0.05f + staerke * 0.5f)
            }
        }

        // Glut um die Mitte, stärker mit der Stärke
        val glutR = hoehe * (0.12f * staerke + 0.55f)
        val puls = 0.85f + 0.15f * sin(phase * 2.3f)
        // The shader is rebuilt each frame because centre, radius and alpha change, and cleared
        // after drawing so later fills on fuell stay plain.
        fuell.shader = RadialGradient(mx, my, glutR,
            intArrayOf(mitAlpha(hell, (0.06f + 0.5f * staerke) * puls),
                mitAlpha(farbe, (0.03f + 0.3f * staerke) * puls),
                mitAlpha(farbe, 0f)), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(mx, my, glutR, fuell)
        fuell.shader = null
        // Schwacher Schein über das ganze Fenster
        if (fw > 0f && fh > 0f) {
            val grenzeR = 0.62f * hypot(fw, fh)
            fuell.shader = RadialGradient(mx, my, grenzeR,
                intArrayOf(mitAlpha(farbe, (0.02f + 0.1f * staerke) * puls),
                    mitAlpha(farbe, (0.01f + 0.05f * staerke) * puls),
                    mitAlpha(farbe, 0f)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, fw, fh, fuell)
            fuell.shader = null
        }

        val faengt = !fx.isNaN()
        // Fingerposition auf das Fenster begrenzen
        val cfx = if (faengt && fw > 0f) fx.coerceIn(0f, fw) else fx
        val cfy = if (faengt && fh > 0f) fy.coerceIn(0f, fh) else fy
        // Follows the finger five times faster than threads fade (t*8 against t*1.6).
        fingerAn += ((if (faengt) 1f else 0f) - fingerAn) * min(1f, t * 8f)
        faeden.forEachIndexed { i, f ->
            if (f.an < 0.03f) return@forEachIndexed
            // Scaling y by 0.92 squashes the circle into an ellipse; the grab angle uses the same
            // factor so grabbed threads point at the finger.
            val cw = cos(f.winkel); val sw = sin(f.winkel) * 0.92f
            // Gegriffene Fäden laufen zum Finger, die übrigen bis kurz vor den Fensterrand.
            val gezogen = gefangen[i] && faengt
            if (gezogen) fadenPfad(mx + cw * r0, my + sw * r0, cfx, cfy,
                (0.05f + 0.05f * staerke) * radius, f.ph, phase)
            else {
                val reichen = if (fw > 0f && fh > 0f) bisRand(mx, my, cw, sw, fw, fh) * 0.98f
                    else radius * 0.98f
                fadenPfad(mx + cw * r0, my + sw * r0, mx + cw * reichen, my + sw * reichen,
                    max((0.06f + 0.1f * staerke) * radius, reichen * 0.07f), f.ph, phase)
            }
            val schimmer = 0.82f + 0.18f * sin(phase * 6.5f + f.ph * 3f)
            // Grabbed threads get 1.5x; the others dim by up to 30 % while a finger touches.
            val a = f.an * (0.7f + 0.3f * schimmer) * (if (gezogen) 1.5f else 1f - 0.3f * fingerAn)
            // Gegriffene Fäden mindestens mit 70 % Deckkraft
            val basis = if (gezogen) 0.7f else 0f
            // Grabbed threads start from at least 0.7 before the factor a; the result is capped at
            // 1.
            striche(c, farbe, hell, min(1f, max(alpha, basis) * a), dp, if (gezogen) 1.25f else 1f)
        }

        // Zwei Fäden von der Kraftquelle zur Mitte, mit Glut an der Quelle
        if (!kx.isNaN()) {
            val la = min(1f, 0.35f + 0.65f * staerke)
            for (s in 0..1) {
                // The arc ends 18 % of hoehe above the centre; the two strands differ only in
                // phase offset (0.7 and 2.8), brightness and width.
                fadenPfad(kx, ky, mx, my - hoehe * 0.18f, 14f * dp + 10f * dp * staerke,
                    0.7f + s * 2.1f, phase)
                val sch = 0.85f + 0.15f * sin(phase * 5.1f + s * 1.9f)
                striche(c, farbe, hell, la * sch * if (s == 0) 1f else 0.7f, dp, if (s == 0) 0.9f else 0.6f)
            }
            fuell.shader = RadialGradient(kx, ky, 40f * dp,
                intArrayOf(mitAlpha(hell, 0.45f * la), mitAlpha(farbe, 0.18f * la), mitAlpha(farbe, 0f)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(kx, ky, 40f * dp, fuell)
            fuell.shader = null
        }
        // Finger-Glut, sanft pulsierend, wächst mit dem Kontakt
        if (faengt && fingerAn > 0.02f) {
            val ff = fingerAn * (0.9f + 0.1f * sin(phase * 8f))
            fuell.shader = RadialGradient(cfx, cfy, 46f * dp,
                intArrayOf(mitAlpha(Color.WHITE, 0.75f * ff), mitAlpha(hell, 0.35f * ff), mitAlpha(hell, 0f)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(cfx, cfy, 46f * dp, fuell)
            fuell.shader = null
        }
    }
}
