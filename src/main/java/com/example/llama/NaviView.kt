package com.example.llama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * Navigationsüberlagerung: die Inseln liegen als Kreise über dem Bildschirm,
 * wahlweise als Spirale, waagerechte Zeile oder senkrechte Spalte. Der Finger
 * zeigt auf eine Insel (sie wächst und bekommt ein Namenschild), Loslassen
 * wählt sie, Loslassen ins Leere schließt. Langes Drücken auf einer Insel
 * meldet sie zum Umbenennen. Ein Schalter unten rechts wechselt die Form.
 */
class NaviView(ctx: Context, private val beiAuswahl: (Knoten) -> Unit, private val beiZu: () -> Unit)
    : View(ctx) {

    enum class Art { INSEL, NEU, SUCHE, KARTE, AKTIONEN, SPIELE, EINSTELLUNGEN, MINI, AVATAR }
    class Knoten(val id: String, val art: Art, val name: String, val icon: String, val farbe: Int)

    var beiLang: (Knoten) -> Unit = {}                  // lang drücken → umbenennen
    var randUnten = 0f                                  // Abstand zum unteren Rand (Systemleiste)
    var beiFormWechsel: (Form) -> Unit = {}             // meldet die neu gewählte Form

    fun setzeKnoten(k: List<Knoten>) { knoten = k; invalidate() }

    private var knoten: List<Knoten> = emptyList()
    private var finger: Pair<Float, Float>? = null
    var aktivId: String? = null                         // die aktive Insel wird golden umrandet
    private var gemeint: Int = -1                       // die Insel, auf die der Finger gerade zeigt
    private var langAusgeloest = false
    private var startX = 0f; private var startY = 0f

    // Lang drücken: nach 550 ms ohne Ziehen wird die gemeinte Insel (nur echte
    // Inseln, nicht "start") an beiLang gemeldet; Bewegung bricht den Timer ab.
    private val langTimer = Runnable {
        val i = gemeint
        // The "start" island and non-island entries can never be renamed.
        if (i in knoten.indices && knoten[i].art == Art.INSEL && knoten[i].id != Inseln.START) {
            langAusgeloest = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            beiLang(knoten[i])
        }
    }

    enum class Form { SPIRALE, KARUSSELL, VERTIKAL }
    var form: Form = Form.SPIRALE
        set(v) { field = v; invalidate() }

    // senkrechte Lage der Spiralenmitte als Anteil der Höhe
    var mitteY = 0.5f

    private val titelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    private val dp = resources.displayMetrics.density

    private val fuell = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rand = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    // großes Namenschild über der Insel, auf die der Finger zeigt
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val nameHg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2101826.toInt() }
    private val schalterRect = RectF()
    private var schalterGedrueckt = false

    private data class Platz(val x: Float, val y: Float, val r: Float)

    // Schiebt die Inseln um den Fingerkern fk auseinander, damit sie sich nicht
    // überlappen: der Kern und bis zu drei Nachbarn je Seite bekommen
    // Mindestradien, der Block bleibt zwischen a0 und a1, die übrigen werden in
    // den Restraum verteilt. `w` (0 bis 1) blendet das Ergebnis ein.
    private fun block(pos: FloatArray, r: FloatArray, fk: Int, w: Float,
                      a0: Float, a1: Float, rMax: Float, luft: Float) {
        val n = pos.size
        /**
         * Block is skipped for fewer than two islands, a vanishing weight or a core outside the
         * list. With w = 1 the result is taken fully, and w = 0.5 lands halfway between input and
         * result.
         */
        if (n < 2 || w <= 0.001f || fk !in 0 until n) return
        val fall = floatArrayOf(1f, 0.84f, 0.66f, 0.5f)
        // Blockbreite verkleinern, bis der Block höchstens 55 % des Raums braucht
        var m = 3
        while (m > 1) {
            var s = 0f
            // Each neighbour at distance q needs 2·rMax·fall[q] + luft. With rMax = 32 dp and luft
            // = 6 dp, the full seven-island block needs 362 dp, so it keeps m = 3 only when a0..a1
            // spans at least about 658 dp. The loop never checks m = 1, so a one-neighbour block
            // is kept even if it is too wide.
            for (q in Math.max(0, fk - m)..Math.min(n - 1, fk + m)) s += 2f * rMax * fall[Math.abs(q - fk)] + luft
            if (s <= (a1 - a0) * 0.55f) break
            m--
        }
        val lo = Math.max(0, fk - m); val hi = Math.min(n - 1, fk + m)
        val pStart = pos.copyOf(); val rStart = r.copyOf()
        for (q in lo..hi) r[q] = Math.max(r[q], rMax * fall[Math.abs(q - fk)])
        /**
         * Pushes are done outward from the core. Each island then only moves away from its already
         * placed inner neighbour, so the block never overlaps itself.
         */
        for (q in fk + 1..hi) pos[q] = Math.max(pos[q], pos[q - 1] + r[q - 1] + r[q] + luft)
        for (q in fk - 1 downTo lo) pos[q] = Math.min(pos[q], pos[q + 1] - r[q + 1] - r[q] - luft)
        var d = 0f
        /**
         * Shifts the whole block by one offset d so it fits between a0 and a1. If it is wider than
         * the room, the a1 side wins because d is corrected last there.
         */
        if (pos[lo] - r[lo] < a0) d = a0 - (pos[lo] - r[lo])        // Block als Ganzes in den Raum schieben
        if (pos[hi] + r[hi] + d > a1) d -= (pos[hi] + r[hi] + d) - a1
        for (q in lo..hi) pos[q] += d
        // die übrigen linear in den Raum neben dem Block stauchen
        val grenzeL = Math.max(a0, pos[lo] - r[lo] - luft)
        for (q in 0 until lo) { val t = if (pStart[lo] > pStart[0]) (pStart[q] - pStart[0]) / (pStart[lo] - pStart[0]) else 0f; pos[q] = a0 + t * (grenzeL - a0) }
        val grenzeR = Math.min(a1, pos[hi] + r[hi] + luft)
        for (q in hi + 1 until n) { val t = if (pStart[n - 1] > pStart[hi]) (pStart[q] - pStart[hi]) / (pStart[n - 1] - pStart[hi]) else 1f; pos[q] = grenzeR + t * (a1 - grenzeR) }
        // ist genug Platz neben dem Block, werden die übrigen gleichmäßig verteilt und passend groß
        val minGap = 14f * luft / 6f
        if (hi < n - 1) {
            val rest = n - 1 - hi
            val dx = (a1 - grenzeR) / rest
            // If each remaining slot is at least 14/6·luft wide (14 dp at luft = 6 dp), the rest
            // are spaced evenly. Their radius is half the slot minus 2 dp, held between 5 dp and
            // 16 dp.
            if (dx >= minGap) for (q in hi + 1 until n) { pos[q] = grenzeR + (q - hi - 0.5f) * dx; r[q] = Math.min(16f * luft / 6f, Math.max(5f * luft / 6f, dx * 0.5f - 2f * luft / 6f)) }
        }
        if (lo > 0) {
            val dx = (grenzeL - a0) / lo
            if (dx >= minGap) for (q in 0 until lo) { pos[q] = a0 + (q + 0.5f) * dx; r[q] = Math.min(16f * luft / 6f, Math.max(5f * luft / 6f, dx * 0.5f - 2f * luft / 6f)) }
        }
        // Mindestabstand zweier Nachbarn: große dürfen sich nicht überlappen, kleine teilweise
        val ab: (Int) -> Float = { q -> if (r[q] >= 10f * luft/6f || r[q + 1] >= 10f * luft/6f) (r[q] + r[q + 1]) + 3f*luft/6f else (r[q] + r[q + 1]) * 0.3f }
        for (q in 1 until n) pos[q] = Math.max(pos[q], pos[q - 1] + ab(q - 1))
        pos[n - 1] = Math.min(pos[n - 1], a1)
        /**
         * The last island is capped at a1 and this backward pass runs last, so gaps are enforced
         * from the a1 end.
         */
        for (q in n - 2 downTo 0) pos[q] = Math.min(pos[q], pos[q + 1] - ab(q))
        for (q in 0 until n) { pos[q] = pStart[q] + (pos[q] - pStart[q]) * w; r[q] = rStart[q] + (r[q] - rStart[q]) * w }
    }

    // Gewicht für block(): 1 nahe der Ruhestellung, fällt per Smoothstep auf 0 ab
    private fun blockGewicht(f: Float, ruhe: Float, n: Int): Float {
        // Weight width shrinks with the count. With n = 11 the width is 0.16, so a focus 0.08 away
        // from rest gives t = 0.5 and weight 0.5.
        val t = (Math.abs(f - ruhe) / (1.6f / Math.max(1, n - 1))).coerceIn(0f, 1f)
        return 1f - t * t * (3f - 2f * t)        // smoothstep: weich an und ab
    }

    private fun plaetze(): List<Platz> {
        val n = knoten.size
        if (n == 0) return emptyList()
        val w = width.toFloat(); val h = height.toFloat()
        val fx = finger?.first; val fy = finger?.second
        val out = ArrayList<Platz>(n)

        if (form == Form.VERTIKAL) {
            val x  = w - dp * 46f
            val y0 = dp * 130f; val y1 = h - randUnten - dp * 96f
            val span = Math.max(dp * 100f, y1 - y0)
            val step = span / Math.max(1, n - 1)
            // At 54 dp per step or more no lens is needed. The radius is min(30 dp, 0.34·step), so
            // 54 dp gives about 18 dp.
            if (n > 1 && step >= 54f * dp) {                         // genug Platz: gleichmäßig, der Finger vergrößert nur
                val rr = Math.min(30f * dp, step * 0.34f)
                for (i in 0 until n) {
                    val cy = y0 + step * i
                    var r = rr
                    // Gaussian with sigma 2·rr. Directly under the finger the island is 1.45·rr,
                    // and one sigma away it is about 1.27·rr.
                    if (fy != null) { val d = cy - fy; val s = rr * 2f; r = (Math.exp((-(d * d) / (s * 2f * s)).toDouble()).toFloat() * 0.45f + 1f) * rr }
                    out.add(Platz(x, cy, r))
                }
                return out
            }
            val idx = knoten.indexOfFirst { it.id == aktivId }
            // With no active island the layout rests centred at 0.5.
            val ruhe = if (idx >= 0 && n > 1) idx.toFloat() / (n - 1) else 0.5f
            var anchor = ruhe
            if (fy != null) anchor = ((fy - y0) / span).coerceIn(0f, 1f)
            // The lens strength u rises with islands per length, clamped to 3..40. For instance,
            // 30 islands on 600 dp gives 1.8, which is raised to 3.
            val u = Math.min(40f, Math.max(3f, 56f * dp * n / span - 1f))
            // Lupenverzerrung um den Fokuspunkt und ihre Ableitung (für die Radien)
            fun warp(q: Float) = (u + 1f) * q / (u * q + 1f)
            // Near the focus spacing grows by u + 1, and at the ends it shrinks to 1/(u + 1).
            // Radii follow this local spacing.
            fun dwarp(q: Float) = (u + 1f) / ((u * q + 1f) * (u * q + 1f))
            for (i in 0 until n) {
                val t = if (n == 1) 0.5f else i.toFloat() / (n - 1)
                val after = t >= anchor
                // The 1e-6 floor avoids dividing by zero when the focus sits at either end.
                val seg = Math.max(1e-6f, if (after) 1f - anchor else anchor)
                val q = Math.min(1f, Math.abs(t - anchor) / seg)
                val cy = if (after) y0 + (anchor + warp(q) * seg) * span else y0 + (anchor - warp(q) * seg) * span
                var r = (dwarp(q) * step * 0.46f).coerceIn(4f * dp, if (fy != null) dp * 40f else dp * 32f)
                out.add(Platz(x, cy, r))
            }
            val pos = FloatArray(n); for (i in 0 until n) pos[i] = out[i].y
            val rr = FloatArray(n); for (i in 0 until n) rr[i] = out[i].r
            // The block core follows the resting position of the active island, not the finger.
            // The weight then fades the block out as the finger moves away.
            val fKern = if (n > 1) Math.round((n - 1) * ruhe) else 0
            block(pos, rr, fKern, blockGewicht(anchor, ruhe, n),
                y0 - 6f * dp, y1 + 6f * dp, 32f * dp, 6f * dp)
            for (i in 0 until n) out[i] = Platz(x, pos[i], rr[i])
        } else if (form == Form.KARUSSELL) {
            val y = h - randUnten - dp * 110f
            val idx = knoten.indexOfFirst { it.id == aktivId }
            val ruhe = if (idx >= 0 && n > 1) idx.toFloat() / (n - 1) else 0.5f
            var anchor = ruhe
            val pad = 46f * dp
            val span = w - 2 * pad
            val step = span / Math.max(1, n - 1)
            if (n > 1 && step >= 54f * dp) {                         // genug Platz: gleichmäßig, der Finger vergrößert nur
                val rr = Math.min(30f * dp, step * 0.34f)
                for (i in 0 until n) {
                    val cx = pad + step * i
                    var r = rr
                    if (fx != null) { val d = cx - fx; val s = rr * 2f; r = (Math.exp((-(d * d) / (s * 2f * s)).toDouble()).toFloat() * 0.45f + 1f) * rr }
                    out.add(Platz(cx, y, r))
                }
                return out
            }
            if (fx != null) anchor = ((fx - pad) / span).coerceIn(0f, 1f)
            // mehr Inseln pro Breite → stärkere Lupe
            val u = Math.min(40f, Math.max(3f, 56f * dp * n / span - 1f))
            fun warp(q: Float) = (u + 1f) * q / (u * q + 1f)
            fun dwarp(q: Float) = (u + 1f) / ((u * q + 1f) * (u * q + 1f))
            for (i in 0 until n) {
                val t = if (n == 1) 0.5f else i.toFloat() / (n - 1)
                val after = t >= anchor
                val seg = Math.max(1e-6f, if (after) 1f - anchor else anchor)
                val q = Math.min(1f, Math.abs(t - anchor) / seg)
                val cx = if (after) pad + (anchor + warp(q) * seg) * span else pad + (anchor - warp(q) * seg) * span
                var r = (dwarp(q) * step * 0.46f).coerceIn(4f * dp, if (fx != null) dp * 44f else dp * 36f)
                out.add(Platz(cx, y, r))
            }
            val pos = FloatArray(n); for (i in 0 until n) pos[i] = out[i].x
            val rr = FloatArray(n); for (i in 0 until n) rr[i] = out[i].r
            val fKern = if (n > 1) Math.round((n - 1) * ruhe) else 0
            block(pos, rr, fKern, blockGewicht(anchor, ruhe, n),
                pad - 6f * dp, w - pad + 6f * dp, 36f * dp, 6f * dp)
            for (i in 0 until n) out[i] = Platz(pos[i], y, rr[i])
        } else {
        val cx0 = w / 2f
        val cy0 = h * mitteY
        val u = 24f * dp
        val r0 = Math.min(w * 0.34f, 150f * dp)

        // Ringe um die Mitte: jeder fasst so viele Inseln, wie im Abstand 2,5·u auf den Umfang passen (mindestens 3)
        val soll = ArrayList<Pair<Float, Float>>()
        run {
            var rem = n
            var j = 0
            while (rem > 0) {
                val rad = r0 + j * u * 2.5f
                // With r0 = 150 dp and u = 24 dp, the first ring holds 15 islands. Later rings
                // hold more, and the last takes only the remainder.
                val want = Math.max(3, (rad * (2 * Math.PI) / (2.5f * u)).toInt())
                val k = Math.min(rem, want)
                for (i in 0 until k) {
                    // Each ring starts at the top and is turned a further 0.4 rad, so rings do not
                    // line up. y is squashed to 0.9.
                    val a = j * 0.4 - Math.PI / 2 + i * (2 * Math.PI) / k
                    soll.add(Pair(cx0 + (Math.cos(a) * rad).toFloat(), cy0 + (Math.sin(a) * rad * 0.9f).toFloat()))
                }
                rem -= k; j++
            }
        }

        // Inseln nahe am Finger wachsen (Gaußglocke um den Finger)
        for ((px, py) in soll) {
            var r = u
            if (fx != null && fy != null) {
                val d = Math.hypot((px - fx).toDouble(), (py - fy).toDouble()).toFloat()
                val s = 2.6f * u
                // Under the finger an island reaches 2.1·u.
                r = (Math.exp((-(d * d) / (s * 2f * s)).toDouble()).toFloat() * 1.1f + 1f) * u
            }
            out.add(Platz(px, py, r))
        }
        }
        return out
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(0xB3080710.toInt())                 // halbtransparenter Hintergrund
        val punkte = plaetze()
        // gemeint ist die Insel mit dem kleinsten Fingerabstand relativ zu ihrem Radius (höchstens 1,9 Radien)
        gemeint = -1
        val fx = finger?.first; val fy = finger?.second
        if (fx != null && fy != null) {
            var best = Float.MAX_VALUE
            punkte.forEachIndexed { i, p ->
                val d = Math.hypot((p.x - fx).toDouble(), (p.y - fy).toDouble()).toFloat() / p.r
                // Distance is measured in radii, so large islands are easier to hit. Beyond 1.9
                // radii nothing is pointed at, and releasing there closes.
                if (d < best && d < 1.9f) { best = d; gemeint = i }
            }
        }
        knoten.forEachIndexed { i, k ->
            val p = punkte[i]
            fuell.color = 0xF2101826.toInt()
            c.drawCircle(p.x, p.y, p.r, fuell)
            rand.color = k.farbe; rand.strokeWidth = (if (k.id == aktivId) 3.5f else 2f) * dp
            if (k.id == aktivId) rand.color = 0xFFFFD27A.toInt()     // Goldmarkierung der aktiven Insel
            c.drawCircle(p.x, p.y, p.r, rand)
            text.textSize = p.r * 1.05f
            c.drawText(k.icon, p.x, p.y + p.r * 0.36f, text)
            // Namenschild nur bei genügend großen Inseln oder der aktiven
            if (p.r >= (if (form == Form.SPIRALE) 17f else 15f) * dp || k.id == aktivId) {
                titelPaint.textSize = 11f * dp
                val w = Math.min(titelPaint.measureText(k.name) + 14f * dp,
                    if (form == Form.VERTIKAL) 120f * dp else Math.max(64f * dp, p.r * 3.2f))
                // senkrecht links neben der Insel, sonst darunter und im Bild gehalten
                val cx = if (form == Form.VERTIKAL) p.x - p.r - w / 2 - 6f * dp
                    else p.x.coerceIn(4f * dp + w / 2, width - w / 2 - 4f * dp)
                val cy = if (form == Form.VERTIKAL) p.y else p.y + p.r + 13f * dp
                // nameHg is briefly lighter for small labels and must be reset, because the large
                // label below draws with the same paint.
                nameHg.color = 0xE0101826.toInt()
                c.drawRoundRect(RectF(cx - w / 2, cy - 9f * dp, cx + w / 2, cy + 9f * dp), 9f * dp, 9f * dp, nameHg)
                nameHg.color = 0xF2101826.toInt()
                // zu lange Namen kürzen und mit Auslassungspunkten versehen
                var s = k.name
                // Drops two characters per step until the text fits. It stops at two characters
                // even if they are still too wide.
                while (s.length > 2 && titelPaint.measureText(s) > w - 10f * dp) s = s.dropLast(2)
                if (s != k.name) s += "…"
                c.drawText(s, cx, cy + 4f * dp, titelPaint)
            }
        }
        // großes Namenschild der gemeinten Insel
        val v = gemeint
        if (v >= 0) {
            val p = punkte[v]; val k = knoten[v]
            namePaint.textSize = 17f * dp
            val w = namePaint.measureText(k.name) + 26f * dp
            // senkrecht links neben der Insel, sonst darüber
            val sx = if (form == Form.VERTIKAL) Math.max(8f * dp + w / 2, p.x - p.r - 10f * dp - w / 2)
                else Math.max(8f * dp + w / 2, Math.min(p.x, width - w / 2 - 8f * dp))
            val sy = if (form == Form.VERTIKAL) p.y + 6f * dp else p.y - p.r - 18f * dp
            c.drawRoundRect(RectF(sx - w / 2, sy - 22f * dp, sx + w / 2, sy + 10f * dp),
                12f * dp, 12f * dp, nameHg)
            c.drawText(k.name, sx, sy + 2f * dp, namePaint)
        }
        zeichneSchalter(c)
    }

    private fun zeichneSchalter(c: Canvas) {
        // Formschalter unten rechts und Bedienhinweis oben
        val h = 38f * dp
        val y = height - randUnten - 62f * dp
        schalterRect.set(width - 138f * dp - 14f * dp, y, width - 14f * dp, y + h)
        fuell.color = 0xCC1B2236.toInt()
        c.drawRoundRect(schalterRect, h / 2, h / 2, fuell)
        text.textSize = 16f * dp; text.color = 0xFFFFFFFF.toInt()
        val label = when (form) {
            Form.SPIRALE -> "✺  Spirale"
            Form.KARUSSELL -> "▭  Waagerecht"
            Form.VERTIKAL -> "▯  Senkrecht"
        }
        c.drawText(label, schalterRect.centerX(), schalterRect.centerY() + 6f * dp, text)
        namePaint.textSize = 13f * dp
        val cx = width / 2f; val cy = 40f * dp
        // namePaint is shared with the large name label, so its white must be restored for the
        // next frame.
        namePaint.color = 0xB3FFFFFF.toInt()
        c.drawText("Ziehen zeigt, loslassen wählt · Lang drücken: umbenennen", cx, cy, namePaint)
        namePaint.color = 0xFFFFFFFF.toInt()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Tipp auf den Schalter wechselt reihum die Form
                schalterGedrueckt = schalterRect.contains(e.x, e.y)
                if (schalterGedrueckt) {
                    form = when (form) { Form.SPIRALE -> Form.KARUSSELL; Form.KARUSSELL -> Form.VERTIKAL; Form.VERTIKAL -> Form.SPIRALE }
                    beiFormWechsel(form)
                    // A tap on the switch starts no long-press timer and does not set finger.
                    // Moves are then ignored until release.
                    return true
                }
                finger = e.x to e.y; invalidate()
                langAusgeloest = false; startX = e.x; startY = e.y
                removeCallbacks(langTimer)
                // Any earlier pending timer is removed first, so only one can be waiting.
                postDelayed(langTimer, 550)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!schalterGedrueckt) { finger = e.x to e.y; invalidate() }
                // mehr als 12 dp Bewegung → kein langes Drücken mehr
                if (Math.hypot((e.x - startX).toDouble(), (e.y - startY).toDouble()).toFloat() > 12f * dp)
                    removeCallbacks(langTimer)
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(langTimer)
                if (schalterGedrueckt) { schalterGedrueckt = false; return true }
                // After a long press, release neither selects nor closes.
                if (langAusgeloest) { langAusgeloest = false; finger = null; invalidate(); return true }
                val i = gemeint                                             // die gemeinte Insel wählen
                // finger is cleared before the callbacks so the next draw shows the resting
                // layout.
                finger = null; if (i >= 0) beiAuswahl(knoten[i]) else beiZu(); invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { removeCallbacks(langTimer); langAusgeloest = false; finger = null; invalidate() }
        }
        return true
    }
}
