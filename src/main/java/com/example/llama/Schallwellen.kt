package com.example.llama

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Zeichnet Schallwellen als Ringe um den Mittelpunkt (cx, cy).
 *
 * Der Ton bestimmt Anzahl der Wellenberge und Dicke der Wellen:
 * hohe Töne → mehr, dünnere Wellenberge; tiefe → weniger, dickere.
 * [kraft] (0..1) steuert die Stärke; [ton] (~90–300, ≤0 = unbekannt) ist der
 * Tonparameter. Die Farbe kommt vom Aufrufer. Paint/Path werden wiederverwendet.
 */
class Schallwellen {

    private val wellen = mutableListOf<Welle>()
    private var letzte = 0L
    private val pfad = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // With ADD, overlapping strokes and waves brighten each other instead of covering.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }

    /** [nach] = +1 (läuft nach außen, Sprechen), -1 (läuft nach innen, Zuhören). */
    private class Welle(val startTime: Long, val nach: Int,
                        val amp: Float, val cycles: Int, val dicke: Float, val phi: Float)

    /** [aktiv] = es soll eine neue Welle entstehen. Bestehende Wellen laufen
     *  immer bis zum Ausblenden weiter, so entstehen mehrere Wellen in Serie.
     *  [kraft] (0..1) skaliert die Intensität. */
    fun zeichne(
        c: Canvas, jetzt: Long, aktiv: Boolean, hoert: Boolean, kraft: Float,
        ton: Float, cx: Float, cy: Float, r: Float, farbe: Int, dp: Float
    ) {
        // Tiefer Ton (≈90) → 0, hoher (≈300) → 1
        val hh = if (ton > 0f) (((ton - 90f) / 210f).coerceIn(0f, 1f)) else 0.5f

        // Neue Welle nur bei Aktivität mit genügend Kraft; je stärker, desto dichter.
        if (aktiv && kraft > 0.06f) {
            // With kraft 0.2 the gap is 240 - 120 * 0.3 = 204 ms. From kraft 2/3 upward it stays
            // at the 120 ms minimum.
            val gap = (240 - 120 * min(1f, kraft * 1.5f)).toLong()
            if (jetzt - letzte > gap) {
                letzte = jetzt
                // For example, ton 195 gives hh 0.5, so 6 crests and thickness 6. An unknown tone
                // gives 13 thin crests of thickness 2.5.
                wellen += Welle(
                    startTime = jetzt,
                    // Zuhören → nach innen; sonst nach außen
                    nach = if (hoert) -1 else 1,
                    amp = min(1f, kraft * 1.5f),
                    cycles = if (ton > 0f) (3 + 7 * hh).toInt() else 13,
                    dicke = if (ton > 0f) 9f - 6f * hh else 2.5f,
                    phi = (Math.random() * 2 * Math.PI).toFloat()
                )
            }
        }

        /**
         * Expired waves are removed before drawing, so u stays within 0..1 below.
         */
        wellen.removeAll { jetzt - it.startTime > DAUER }
        if (wellen.isEmpty()) return

        val r1 = r * 0.30f
        val r2 = r * 1.35f
        // Kühles Blau-Weiß beim Zuhören, sonst die aufgehellte Farbe des Aufrufers.
        val kalt = 0xFF9EDBFF.toInt()
        val linie = if (hoert) kalt else aufhellen(farbe, 0.45f)
        for (w in wellen) {
            val u = (jetzt - w.startTime) / DAUER.toFloat() // 0 → 1
            // Nach außen: von r1 nach r2, ausblendend; nach innen: von r2 nach r1,
            // schnell einblendend und gegen Ende ausblendend.
            val radius = if (w.nach > 0) r1 + (r2 - r1) * (1f - (1f - u).pow(1.6f)) else r2 - (r2 - r1) * u.pow(1.3f)
            // An inward wave reaches full strength at u = 0.125 and fades out as 1 - u³.
            val amp = if (w.nach > 0) w.amp * (1f - u).pow(1.3f) else w.amp * min(1f, u * 8f) * (1f - u.pow(3f))

            // Ring aus 72 Segmenten, radial mit [Welle.cycles] Wellenbergen moduliert.
            pfad.reset()
            val wellenHub = 0.04f * r
            val N = 72
            // The loop runs 0..N inclusive, giving 73 points. Because cycles is an integer, the
            // last point lands exactly on the first and the ring closes.
            for (i in 0..N) {
                val ang = i.toFloat() / N * (2 * Math.PI).toFloat()
                val rr = radius + sin(ang * w.cycles + w.phi + u * 5f) * (wellenHub * w.amp)
                val x = cx + rr * cos(ang)
                // The 0.92 factor flattens the ring slightly vertically.
                val y = cy + rr * sin(ang) * 0.92f
                if (i == 0) pfad.moveTo(x, y) else pfad.lineTo(x, y)
            }

            // The dp factors cancel, leaving dicke * r / 150. With r = 150 the stroke width equals
            // dicke.
            val strichBreite = w.dicke * r / (150f * dp) * dp

            // Drei Striche übereinander: breiter schwacher Glanz, mittlerer Strich, feiner heller Kern.
            paint.color = mitAlpha(linie, 0.10f * amp)
            paint.strokeWidth = strichBreite * 2.6f
            c.drawPath(pfad, paint)
            paint.color = mitAlpha(linie, amp * 0.28f)
            paint.strokeWidth = strichBreite * 1.3f
            c.drawPath(pfad, paint)
            paint.color = mitAlpha(0xFFFFFFFF.toInt(), amp * 0.75f)
            // Der Kern ist mindestens 1 dp breit.
            paint.strokeWidth = max(1f * dp, strichBreite * 0.28f)
            c.drawPath(pfad, paint)
        }
    }

    /** Hellt jeden Farbkanal um [anteil] Richtung Weiß auf; das Ergebnis ist deckend. */
    private fun aufhellen(farbe: Int, anteil: Float): Int {
        fun k(shift: Int): Int {
            val c = (farbe shr shift) and 0xFF
            return (c + (255 - c) * anteil).toInt().coerceIn(0, 255)
        }
        return (0xFF shl 24) or (k(16) shl 16) or (k(8) shl 8) or k(0)
    }

    private fun mitAlpha(farbe: Int, a: Float): Int =
        ((a.coerceIn(0f, 1f) * 255).toInt() shl 24) or (farbe and 0x00FFFFFF)

    // Lebensdauer einer Welle in ms
    companion object { const val DAUER = 1500L }
}
