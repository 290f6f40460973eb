package com.example.llama

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Kometenschweif: Spur-Band mit Farbverlauf plus Funken/Spray-Punkte, additiv gezeichnet.
 *
 * [drift] ist die Laufrichtung, gegen die Schweif und Funken zurückfliegen.
 */
internal class Kometenschweif {

    private class Spur(val x: Float, val y: Float, val t: Double)
    private class Teil(var x: Float, var y: Float, val vx: Float, val vy: Float,
                       val t0: Double, val leben: Double, val gr: Float,
                       val phase: Double, val weiss: Float)

    private val spur = ArrayList<Spur>()
    private val teile = ArrayList<Teil>()
    /**
     * Carries the fractional emission between frames. At dichte 70 and dt 0.016 a frame gets 1.12,
     * so one spark is emitted and 0.12 carries over.
     */
    private var rest = 0.0

    var ruhig = false              // reduzierte Bewegung: kein Flackern, keine Funkensterne
    var dauer = 0.95               // wie lange die Spur sichtbar bleibt (Sek.)
    var breite = 0.26f             // Anteil der Kernhöhe, den das Band einnimmt
    var dichte = 70.0              // Ausstoß Spray-Punkte/Sek. (Leistung)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)   // leuchtet additiv auf
    }
    private val linie = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        style = Paint.Style.STROKE
    }

    fun leeren() { spur.clear(); teile.clear() }

    /** Simulation: Kopf an (kx,ky), realer Lauf [drift] (px/s), Größenbezug [hoehe]. */
    fun schritt(jetzt: Double, dt: Double, kx: Float, ky: Float, drift: Float,
                hoehe: Float, aussenden: Boolean) {
        if (aussenden) spur.add(Spur(kx, ky, jetzt))
        // Points are appended in time order, so the oldest stays at index 0.
        spur.removeAll { jetzt - it.t > dauer }
        if (aussenden) {
            rest += dichte * dt
            while (rest >= 1.0) {          // gestaffelte Burst-Funken am Kopf
                rest -= 1.0
                // At hoehe 130, m is 1 and the pixel offsets apply unscaled.
                val m = hoehe / 130f       // Referenz = Kernhöhe → Funken wachsen mit
                // Sparks spread up to 0.9 × hoehe behind the head only while moving faster than 1
                // px/s. Otherwise they start at the head's x.
                val funkeX = kx - (Random.nextFloat() * hoehe * 0.9f).let { if (drift > 1f) it else 0f }
                val fx = funkeX + (Random.nextFloat() - 0.5f) * 8f * m
                val fy = ky + (Random.nextFloat() - 0.5f) * hoehe * breite * 1.6f
                // Funkenflug folgt der Schweifrichtung (zur Hinterkante) + seitlicher Zerfall
                val vx = -drift * (0.75f + Random.nextFloat() * 0.35f) + (Random.nextFloat() - 0.5f) * 44f * m
                val vy = (Random.nextFloat() - 0.5f) * 52f * m
                // Life is 0.7–1.6 s, size 1.0–3.1, phase 0–6.3 rad and white mix 0.25–0.95.
                teile.add(Teil(fx, fy, vx, vy, jetzt, 0.7 + Random.nextDouble() * 0.9,
                    1.0f + Random.nextFloat() * 2.1f, Random.nextDouble() * 6.3,
                    0.25f + Random.nextFloat() * 0.7f))
            }
        }
        teile.forEach { it.x += it.vx * dt.toFloat(); it.y += it.vy * dt.toFloat() }
        teile.removeAll { jetzt - it.t0 > it.leben }
        // Drops the oldest first, because parts are appended in order.
        while (teile.size > 220) teile.removeAt(0) // Leistung hart deckeln
    }

    // --- Farb-Hilfen (Mix zu Weiß, Alpha) ---
    private fun kanal(f: Float, a: Int, b: Int) = (a + (b - a) * f).toInt().coerceIn(0, 255)
    private fun mischen(a: Int, b: Int, f: Float): Int = Color.rgb(
        kanal(f, Color.red(a), Color.red(b)),
        kanal(f, Color.green(a), Color.green(b)),
        kanal(f, Color.blue(a), Color.blue(b))
    )
    /**
     * Replaces the alpha byte, discarding the input alpha. For example, a = 0.42 becomes 107.
     */
    private fun mitAlpha(farbe: Int, a: Float): Int =
        (farbe and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /** Zeichnet Schweif-Band und Funken. */
    fun zeichne(c: Canvas, farbe: Int, hoehe: Float, drift: Float, jetzt: Double, masstab: Float) {
        // Band (real, gerichtet): Dicke spitzt zum Hals zu und fällt zur Hinterkante ab
        if (spur.size >= 2) {
            val n = spur.size
            val xs = FloatArray(n); val ys = FloatArray(n); val lif = FloatArray(n)
            for (i in 0 until n) {
                val tAge = (jetzt - spur[i].t).toFloat()
                // Each point moves back by drift × age. At 200 px/s, a point 0.5 s old sits 100 px
                // behind.
                xs[i] = spur[i].x - drift * tAge // realer Lauf → Schweifform
                ys[i] = spur[i].y
                // lif runs from 0 at the newest point to 1 when the point reaches dauer.
                lif[i] = (tAge / dauer).toFloat()
            }
            // Farbverlauf vom neuesten Spurpunkt (i = n-1) zum ältesten (i = 0).
            val bx = xs[n - 1]; val by = ys[n - 1]
            val kx0 = xs[0]; val ky0 = ys[0]
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(bx, by, kx0, ky0,
                intArrayOf(mitAlpha(farbe, 0.42f), mitAlpha(farbe, 0.10f), mitAlpha(farbe, 0f)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            c.drawPath(zeichneBand(n, xs, ys, lif, hoehe, breite, 1.3f), paint)
            // heller Kern — wieder als Verlauf, zur Hinterkante verblassend
            val coreA = mischen(farbe, 0xFFFFFFFF.toInt(), 0.7f)
            val coreB = mischen(farbe, 0xFFFFFFFF.toInt(), 0.4f)
            paint.shader = LinearGradient(bx, by, kx0, ky0,
                intArrayOf(mitAlpha(coreA, 0.75f), mitAlpha(coreB, 0.18f), mitAlpha(coreB, 0f)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            c.drawPath(zeichneBand(n, xs, ys, lif, hoehe, breite * 0.42f, 1.0f), paint)
            // The same paint then draws the sparks with a plain colour, so the gradient must not
            // remain.
            paint.shader = null
        }
        // gezackte Burst-Funken + Spray-Punkte
        for (t in teile) {
            val age = jetzt - t.t0
            val lif = (age / t.leben).toFloat()
            // Flackern; bei reduzierter Bewegung fest
            val flack = if (ruhig) 0.7f else (0.55 + 0.45 * sin(t.phase + age * 22.0)).toFloat()
            val a = (max(0f, 1f - lif) * flack)
            val col = mitAlpha(mischen(farbe, 0xFFFFFFFF.toInt(), t.weiss), a)
            val r = t.gr * (1f - lif * 0.45f) * masstab
            paint.color = col; paint.style = Paint.Style.FILL
            c.drawCircle(t.x, t.y, r, paint)
            // Only sizes above 2.3, up to 3.1, get the star.
            if (t.gr > 2.3f && !ruhig) {       // größere Funken als dünnes Strich-Stern
                val arm = r * 2.6f
                linie.color = col; linie.strokeWidth = max(1f, 0.8f * masstab)
                c.drawLine(t.x - arm, t.y, t.x + arm, t.y, linie)
                c.drawLine(t.x, t.y - arm, t.x, t.y + arm, linie)
            }
        }
    }

    /** Band-Pfad: Breite ∝ (1-lif)^pow × Spitzung am Hals. */
    private fun zeichneBand(n: Int, xs: FloatArray, ys: FloatArray, lif: FloatArray,
                            hoehe: Float, breiteMax: Float, pow: Float): Path {
        val px = FloatArray(n); val py = FloatArray(n)
        val qx = FloatArray(n); val qy = FloatArray(n)
        for (i in 0 until n) {
            // The direction comes from up to three points either side, which smooths the normal.
            // dl ≥ 0.001 avoids dividing by zero when points coincide.
            val a0 = max(0, i - 3); val a1 = min(n - 1, i + 3)
            var dx = xs[a1] - xs[a0]; var dy = ys[a1] - ys[a0]
            val dl = max(0.001f, hypot(dx, dy))
            dx /= dl; dy /= dl
            // This is 0.18 at the newest point and reaches full width once lif passes about 0.098.
            val spitze = min(1f, 0.18f + lif[i] / 0.12f)          // spitz am Hals
            // At lif 0.5 with pow 1.3, the factor is 0.5^1.3 ≈ 0.41.
            val w = hoehe * breiteMax * max(0f, 1f - lif[i]).pow(pow) * spitze
            px[i] = xs[i] - dy * w / 2f; py[i] = ys[i] + dx * w / 2f
            qx[i] = xs[i] + dy * w / 2f; qy[i] = ys[i] - dx * w / 2f
        }
        // Runs out along one edge and back along the other to form a closed outline.
        return Path().apply {
            moveTo(px[0], py[0])
            for (i in 1 until n) lineTo(px[i], py[i])
            for (i in n - 1 downTo 0) lineTo(qx[i], qy[i])
            close()
        }
    }
}
