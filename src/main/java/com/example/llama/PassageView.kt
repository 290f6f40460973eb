/*
 * Runs a side-scrolling flight game inside a custom view: the player steers a pilot figure up and
 * down so it flies through the galaxy that shows the target word, out of three or four lanes. Each
 * onDraw call first advances the simulation through tick using the elapsed time, then draws the
 * frame, then schedules the next one with postInvalidateDelayed, so the view drives its own loop
 * once it has been drawn. tick moves gates and bonus stars to the left and eases the figure toward
 * the finger or auto target. When a gate reaches the figure's x, tick hands it to werten, which
 * updates points, streak, sector and lives and ends the run through beiEnde. World positions use
 * breite and hoehe; in portrait they are rotated by -90 degrees when drawn, while popups and the
 * HUD are drawn in screen coordinates.
 */
package com.example.llama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class PassageView(ctx: Context) : View(ctx) {

    /**
     * START draws no HUD, only FLIEGT lets tick advance the world and shows lanes and the target
     * word, and VORBEI is set when lives run out, which freezes the world.
     */
    enum class Abschnitt { START, FLIEGT, VORBEI }

    /**
     * treffer scales the hit tolerance in werten and tempo scales the scroll speed in tempo();
     * wesen is only text here.
     */
    class Pilot(val id: String, val wesen: String, val treffer: Float, val tempo: Float)

    companion object {
        val PILOTEN = listOf(
            Pilot("schumi", "Ausgewogen. Manchmal wartet abseits ein Bonus-Stern.", 1.0f, 1.0f),
            Pilot("nova",   "Langsam und präzise. Fehlerlose Serien bringen mehr Punkte.", 0.80f, 0.85f),
            Pilot("pico",   "Schnell und wachsam. Eine der falschen Galaxien färbt er vorher rot.", 1.0f, 1.30f),
            Pilot("kiko",   "Großzügig. Der erste Fehler jedes Sektors wird verziehen.", 1.35f, 0.95f),
        )
        /**
         * The keys serve as word ids for galaxies and the values are the words shown as the target
         * in the HUD.
         */
        private val NAMEN = mapOf(
            "haus" to "Haus", "herz" to "Herz", "mond" to "Mond", "hund" to "Hund", "baum" to "Baum",
            "stern" to "Stern", "sonne" to "Sonne", "katze" to "Katze", "blume" to "Blume", "auto" to "Auto",
            "berg" to "Berg", "vogel" to "Vogel", "fisch" to "Fisch", "wolke" to "Wolke", "apfel" to "Apfel",
            "uhr" to "Uhr", "rakete" to "Rakete", "pilz" to "Pilz", "schmetterling" to "Schmetterling",
            "regenbogen" to "Regenbogen", "krone" to "Krone", "kerze" to "Kerze", "boot" to "Boot",
            "glocke" to "Glocke", "zelt" to "Zelt", "blitz" to "Blitz",
        )
        /**
         * Indexed by the absolute hash of the word id, so a given word gets the same color on
         * every gate.
         */
        private val GALAXIEFARBEN = intArrayOf(0xFF8C80FF.toInt(), 0xFF66CCFF.toInt(), 0xFFFF99BF.toInt(), 0xFFFFCC66.toInt(), 0xFF80F2B3.toInt())
    }

    var abschnitt = Abschnitt.START; private set
    var pilotId = "schumi"; private set
    var auto = false
    /**
     * Invoked when lives reach zero, with the points, the sector reached and the result of
     * Rekord.melde.
     */
    var beiEnde: ((Int, Int, Boolean) -> Unit)? = null

    private val dp = resources.displayMetrics.density
    private var bw = 0f; private var bh = 0f
    private var hoch = false
    /**
     * Vertical extent of the world: the screen width in portrait and the screen height otherwise.
     */
    private var hoehe = 0f
    // Im Hochformat wird die Spielwelt gedreht: breite ist dann die Bildschirmhöhe
    private var breite = 0f
    private fun figurX() = breite * 0.34f
    /**
     * Lane centers as fractions of hoehe; from sector 4 on there are four lanes. Example: portrait
     * with hoehe 1080 and three lanes gives 216, 540 and 864.
     */
    private fun bahnen(): List<Float> = if (hoch) {
        if (sektor >= 4) listOf(0.15f, 0.38f, 0.62f, 0.85f) else listOf(0.20f, 0.50f, 0.80f)
    } else {
        if (sektor >= 4) listOf(0.34f, 0.49f, 0.64f, 0.79f) else listOf(0.36f, 0.56f, 0.76f)
    }.map { it * hoehe }
    /**
     * In both orientations this is the screen width divided by 402, because hoehe is bw in
     * portrait and breite is bw in landscape.
     */
    private val u: Float get() = (if (hoch) hoehe else breite) / 402f
    /**
     * Maps y from 30 % to 85 % of hoehe onto 0..1. Example: the start height 0.56·hoehe gives
     * 0.26/0.55 ≈ 0.47.
     */
    private fun tiefe(y: Float): Float = ((y - hoehe * 0.30f) / (hoehe * 0.55f)).coerceIn(0f, 1f)
    /**
     * Size factor used both for drawing galaxies and for the hit tolerance. In portrait it grows
     * from 0.5 at breite·1.05 to 1 at the figure's x; in landscape it runs from 0.72 at the top of
     * the band to 1 at the bottom.
     */
    private fun skalaGalaxie(y: Float, x: Float): Float =
        if (hoch) 0.5f + 0.5f * (1f - (x - figurX()) / maxOf(1f, breite * 1.05f - figurX())).coerceIn(0f, 1f)
        else 0.72f + 0.28f * tiefe(y)
    /**
     * In landscape the figure shrinks toward the top of the screen to suggest depth; in portrait
     * its height is fixed.
     */
    private fun figurHoehe(y: Float): Float = if (hoch) hoehe * 0.17f else hoehe * 0.115f * (0.6f + 0.4f * tiefe(y))
    private var hintergrund: LinearGradient? = null

    // Flug
    private var fingerY: Float? = null
    /**
     * World y of the figure center; geneigt is its smoothed vertical speed, used as a tilt angle,
     * and scroll is the distance flown, used for parallax.
     */
    private var figurY = 0f
    private var geneigt = 0f
    private var scroll = 0.0

    // Sektoren (3 oder 4 Bahnen)
    private var sektor = 1
    private val tore = ArrayList<Tor>()
    private val bonus = ArrayList<Bonus>()

    /**
     * ys holds the lane positions copied when the gate is created, so the switch to four lanes
     * affects only new gates; richtig indexes both ids and ys.
     */
    private class Tor(var x: Float, val ids: List<String>, val richtig: Int, val ys: List<Float>, val radius: Float) {
        var gewertet = false
    }
    private class Bonus(var x: Float, val y: Float) { var geholt = false }

    // Wertung
    private var punkte = 0
    private var leben = 3
    private var serie = 0
    private var torZaehler = 0
    private var verziehen = false   // Kiko: erster Fehler vergeben
    private var ziel = ""
    /**
     * Time of the last lost life, which drives the shake; the initial -10 keeps the 0.5 s shake
     * window closed at start.
     */
    private var wackeln = -10.0

    /**
     * Popup x/y are world coordinates and are mapped to the screen when drawn; Licht marks the
     * lane y of a hit or miss flash lasting 0.6 s.
     */
    private class Popup(val text: String, val x: Float, val y: Float, val t0: Double, val farbe: Int)
    private val popups = ArrayList<Popup>()
    private class Licht(val y: Float, val t0: Double, val gut: Boolean)
    private val lichter = ArrayList<Licht>()

    /**
     * Time of the last tick in seconds; the difference to it gives the frame step.
     */
    private var letzte = 0.0
    private var pausiert = false
    /**
     * The next onDraw sets letzte to the current time, so the time spent paused is not simulated.
     */
    fun pause() { pausiert = true }

    private val schweif = Kometenschweif()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
    private val punktePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    private val bildPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    // Wortbild-Cache: je Wort und Radius die auf den Radius skalierten Punkte
    private val bildCache = HashMap<String, FloatArray>()
    private val glowCache = HashMap<Long, RadialGradient>()   // aus Farbe und Radius gebaut, dann abgelegt
    private val armPunkte = FloatArray(34 * 3 * 2)          // Puffer für die Arm-Punkte

    private fun pilot() = PILOTEN.first { it.id == pilotId }
    /**
     * Scroll speed in world pixels per second. Example: breite 2400 in sector 1 with the 1.0 pilot
     * gives 816; in sector 3 with the 1.30 pilot it is 816·1.24·1.3 ≈ 1315.
     */
    private fun tempo() = breite * 0.34 * (1 + (sektor - 1) * 0.12) * pilot().tempo

    /**
     * Only keys for which Wortbilder.punkte returns a value can appear on gates; sorting makes the
     * pool order fixed.
     */
    private fun verfuegbareIds(): List<String> = NAMEN.keys.filter { Wortbilder.punkte(it) != null }.sorted()

    /**
     * Preloads word pictures and the six flight frames of every pilot, so that zeichneFigur can
     * fetch them while drawing.
     */
    init {
        Wortbilder.vorladen(ctx)
        val bildliste = ArrayList<String>()
        for (pi in PILOTEN) for (k in 1..6) bildliste.add("figuren/${pi.id}/anim/fliegen/0$k.webp")
        SpielBilder.vorladen(ctx, bildliste)
    }

    /**
     * Example: a 1080×2400 view counts as portrait because 2400 > 1242, giving breite 2400 and
     * hoehe 1080.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        bw = w.toFloat(); bh = h.toFloat()
        hoch = bh > bw * 1.15f
        breite = if (hoch) bh else bw
        hoehe = if (hoch) bw else bh
        figurY = hoehe * 0.56f
        hintergrund = LinearGradient(0f, 0f, 0f, hoehe, 0xFF050512.toInt(), 0xFF120A29.toInt(), Shader.TileMode.CLAMP)
    }

    /**
     * Resets score, lives, sector, gates and effects, and uses the sizes set in onSizeChanged to
     * place the figure and the first gate.
     */
    fun start(id: String) {
        pilotId = id
        punkte = 0; leben = 3; sektor = 1; serie = 0; torZaehler = 0; verziehen = false
        tore.clear(); bonus.clear(); popups.clear(); lichter.clear()
        figurY = hoehe * 0.56f; fingerY = null
        letzte = jetzt()
        schweif.leeren()
        abschnitt = Abschnitt.FLIEGT
        neuesTor()
        // erstes Tor direkt am rechten Bildrand
        tore.firstOrNull()?.let { it.x = breite * 1.05f }
        // Stays empty when neuesTor created no gate because too few words are available.
        ziel = tore.firstOrNull()?.let { NAMEN[it.ids[it.richtig]] } ?: ""
    }

    /**
     * In portrait the screen x is the world y, because the world is rotated. Returning true keeps
     * the rest of the gesture coming to this view.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                fingerY = (if (hoch) e.x else e.y).coerceIn(hoehe * (if (hoch) 0.10f else 0.20f), hoehe * 0.90f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fingerY = null
        }
        return true
    }

    /**
     * Appends one gate of distinct random words, one per current lane, with a random correct
     * index. It adds nothing when the pool is smaller than the lane count.
     */
    private fun neuesTor() {
        val pool = verfuegbareIds()
        val b = bahnen()
        val n = b.size
        if (pool.size < n) return
        val richtig = (0 until n).random()
        val ids = ArrayList<String>()
        // Terminates because the pool holds at least n distinct words.
        while (ids.size < n) { val w = pool.random(); if (w !in ids) ids.add(w) }
        // Example for the radius below: portrait, hoehe 1080 and three lanes give a spacing of
        // 324, so r = min(129.6, 139.3) = 129.6.
        val abstand = if (n > 1) b[1] - b[0] else hoehe * 0.2f
        val r = minOf(hoehe * (if (hoch) 0.12f else 0.095f), abstand * 0.43f)   // Galaxien passen zwischen die Bahnen
        val letztesX = tore.lastOrNull()?.x ?: breite
        // Gates follow each other at 0.95·breite and appear at least 0.05·breite beyond the right
        // edge.
        val torX = maxOf(letztesX + breite * 0.95f, breite * 1.05f)
        tore.add(Tor(torX, ids, richtig, b, r))
        // Super-Stern ab und zu zwischen den Bahnen
        if (pilotId == "schumi" && n > 1 && (0 until 3).random() == 0) {
            val zw = (0 until n - 1).random()
            // The star sits 0.45·breite behind its gate, halfway between two adjacent lanes, with
            // a one-in-three chance and only for schumi.
            bonus.add(Bonus(torX + breite * 0.45f, (b[zw] + b[zw + 1]) / 2f))
        }
    }

    /**
     * Before layout or outside FLIEGT, only letzte is updated, so resuming does not produce one
     * huge step.
     */
    private fun tick(t: Double) {
        if (breite < 10f || abschnitt != Abschnitt.FLIEGT) { letzte = t; return }
        // The step is clamped to 0..50 ms, so stalls cannot make gates jump past the figure.
        val dt = minOf(0.05, maxOf(0.0, t - letzte)); letzte = t
        val v = tempo() * dt
        scroll += v
        // Spielwelt scrollt nach links
        for (g in tore) g.x -= v.toFloat()
        for (b in bonus) b.x -= v.toFloat()
        schweif.schritt(t, dt, figurX() - figurHoehe(figurY) * 0.30f, figurY, tempo().toFloat(), figurHoehe(figurY), true)
        popups.removeAll { t - it.t0 > 1.4 }
        lichter.removeAll { t - it.t0 > 0.6 }

        // Steuerung
        val soll = if (auto) {
            // Autopilot aims at the correct lane of the next unscored gate and falls back to the
            // finger when no such gate exists.
            tore.firstOrNull { !it.gewertet }?.let { it.ys[it.richtig] } ?: fingerY
        } else fingerY
        if (soll != null) {
            val alt = figurY
            // Exponential easing: at 16 ms per frame the figure covers 0.144 of the remaining gap;
            // from 111 ms on it snaps to the target.
            figurY += (soll - figurY) * minOf(1f, dt.toFloat() * 9f)
            // Vertical speed normalized by hoehe, low-pass filtered with weight 0.2; without a
            // target it decays by 10 % per tick.
            geneigt += (((figurY - alt) / maxOf(0.001f, dt.toFloat())) / (hoehe * 1.03f) - geneigt) * 0.20f
        } else geneigt *= 0.9f

        // Super-Sterne
        for (b in bonus) if (!b.geholt && abs(b.x - figurX()) < breite * 0.07f && abs(b.y - figurY) < hoehe * 0.05f) {
            // A star counts as collected within 7 % of breite horizontally and 5 % of hoehe
            // vertically of the figure.
            b.geholt = true; punkte += 5
            popups.add(Popup("+5 ★", figurX() + u * 40f, figurY - u * 50f, t, 0xFFFFE680.toInt()))
        }
        bonus.removeAll { it.x < -30f || it.geholt }

        // Tor erreicht die Figur: bewerten
        tore.firstOrNull { !it.gewertet && it.x <= figurX() }?.let { werten(it, t) }
        // Gates stay until they are 2.5 radii past the left edge, so they scroll out of view
        // before removal.
        tore.removeAll { it.x < -it.radius * 2.5f }

        // Nachschub (mindestens zwei Tore voraus)
        while (tore.count { !it.gewertet } < 2) {
            // Stops refilling when neuesTor added nothing, which would otherwise loop forever with
            // a too small pool.
            val n = tore.size
            neuesTor(); if (tore.size == n) break
        }
        // The HUD target always names the correct word of the next unscored gate.
        tore.firstOrNull { !it.gewertet }?.let { ziel = NAMEN[it.ids[it.richtig]] ?: "" }
    }

    /**
     * Picks the lane nearest to the figure and counts a hit when the distance lies within the
     * scaled radius; only a hit on the correct lane scores.
     */
    private fun werten(g: Tor, t: Double) {
        g.gewertet = true
        var bi = 0; var bs = Float.MAX_VALUE
        for (i in g.ys.indices) if (abs(g.ys[i] - figurY) < bs) { bs = abs(g.ys[i] - figurY); bi = i }
        // Example: r 129.6 in portrait at the figure's x gives a scale of 1; with kiko's 1.35 the
        // tolerance is 175 pixels.
        val treffer = bs <= g.radius * skalaGalaxie(g.ys[bi], figurX()) * pilot().treffer

        if (treffer && bi == g.richtig) {
            serie++
            val gewinn = 10 + minOf(serie, 10) * (if (pilotId == "nova") 3 else 2)
            // Gain is 10 plus 2 per streak step (3 for nova), capped at 10 steps. Example: streak
            // 4 for nova gives 22 points.
            punkte += gewinn; torZaehler++
            lichter.add(Licht(g.ys[bi], t, true))
            popups.add(Popup("+$gewinn" + (if (serie >= 3) "  ×$serie" else ""), figurX() + u * 50f, figurY - u * 60f, t, Color.WHITE))
            // Every sixth correct gate raises the sector, which speeds up scrolling, and re-arms
            // kiko's forgiveness for the new sector.
            if (torZaehler % 6 == 0) { sektor++; verziehen = false
                popups.add(Popup("Sektor $sektor", breite / 2, hoehe * 0.45f, t, 0xFFB3E6FF.toInt())) }
        } else {
            serie = 0
            // A hit on a wrong galaxy flashes that lane; a complete miss flashes at the figure.
            lichter.add(Licht(if (treffer) g.ys[bi] else figurY, t, false))
            if (pilotId == "kiko" && !verziehen) {   // der erste Fehler wird verziehen
                verziehen = true
                popups.add(Popup("Macht nichts!", figurX() + u * 50f, figurY - u * 60f, t, 0xFFFF9999.toInt()))
            } else {
                leben--; wackeln = t
                popups.add(Popup(if (treffer) "Falsche Galaxie" else "Daneben", figurX() + u * 50f, figurY - u * 60f, t, 0xFFFF8080.toInt()))
                // After VORBEI is set, tick stops advancing, so beiEnde fires only once per run.
                if (leben <= 0) {
                    abschnitt = Abschnitt.VORBEI
                    val neuerRekord = Rekord.melde(context, Spiel.PASSAGE, punkte)
                    beiEnde?.invoke(punkte, sektor, neuerRekord)
                }
            }
        }
    }

    /**
     * Drives the game: it simulates, draws the rotated world, restores the canvas for screen-space
     * text, and requests the next frame.
     */
    override fun onDraw(c: Canvas) {
        val t = jetzt()
        if (pausiert) { letzte = t; pausiert = false }
        tick(t)
        if (breite < 10f) return
        c.save()
        if (hoch) { c.translate(0f, bh); c.rotate(-90f) }   // Hochformat: Spielwelt gedreht zeichnen
        // Bühne
        p.shader = hintergrund; c.drawRect(0f, 0f, breite, hoehe, p); p.shader = null
        // Nebelschwaden, langsam
        val farbe = Figuren.nach(pilotId).farbe
        for (i in 0 until 3) {
            // Kotlin's % keeps the sign, so negative offsets are shifted into 0..1.6·breite before
            // the fog is placed.
            val nx = (i * breite * 0.74 - scroll * 0.05) % (breite * 1.6)
            val px = (if (nx < 0) nx + breite * 1.6 else nx).toFloat() - breite * 0.30f
            val py = hoehe * (0.30f + i * 0.20f)
            val r = breite * 0.50f
            glow.shader = RadialGradient(px, py, r, (farbe and 0xFFFFFF) or 0x1A000000, farbe and 0xFFFFFF, Shader.TileMode.CLAMP)
            c.drawOval(px - r, py - hoehe * 0.18f, px + r, py + hoehe * 0.18f, glow)
        }
        glow.shader = null
        // Sterne, parallaktisch
        for (i in 0 until 70) {
            val schicht = (i % 3) + 1
            // Fixed positions derived from the index; the three layers scroll at 0.08, 0.16 and
            // 0.24 of the distance flown for parallax, wrapping at breite.
            var x = ((i * 211 % 997) / 997f * breite - scroll.toFloat() * 0.08f * schicht) % breite
            if (x < 0) x += breite
            val ys = (i * 127 % 991) / 991f * hoehe
            val hell = (0.2f + schicht * 0.2f + 0.2f * abs(sin(t + i)).toFloat())
            p.color = Color.argb((min(1f, hell) * 255).toInt(), 255, 255, 255)
            c.drawCircle(x, ys, schicht * u * 0.6f + 0.5f, p)
        }
        // Bahnen (dezent)
        if (abschnitt == Abschnitt.FLIEGT) {
            p.color = 0x0AFFFFFF; p.strokeWidth = 1f
            for (y in bahnen()) c.drawLine(0f, y, breite, y, p)
        }
        // Tore
        for (g in tore) {
            for (i in g.ids.indices) {
                // For pico, one wrong galaxy per gate is tinted: lane 0, or lane 1 when 0 is
                // correct. The tint shows only while the gate is unscored and between 85 % of
                // breite and the figure.
                val warn = pilotId == "pico" && i == (if (g.richtig == 0) 1 else 0) && !g.gewertet && g.x < breite * 0.85f && g.x > figurX()
                zeichneGalaxie(c, g.ids[i], g.x, g.ys[i], g.radius * skalaGalaxie(g.ys[i], g.x), t, warn)
            }
        }
        for (b in bonus) zeichneStern(c, b.x, b.y, t)
        // Treffer-Lichter über der Figur
        val ruhig = LichtRuhig.an(context)
        schweif.ruhig = ruhig
        for (l in lichter) {
            val a = ((t - l.t0) / 0.6).toFloat()
            val farbe = if (l.gut) 0xFF99FFB3.toInt() else 0xFFFF594D.toInt()
            glow.shader = RadialGradient(figurX(), l.y, u * 90f, (farbe and 0xFFFFFF) or (((if (ruhig) 0.20f else 0.55f) * (1 - a) * 255).toInt() shl 24), farbe and 0xFFFFFF, Shader.TileMode.CLAMP)
            c.drawCircle(figurX(), l.y, u * 90f, glow); glow.shader = null
        }
        // Figur
        zeichneFigur(c, t)
        c.restore()

        // Popups
        for (w in popups) {
            // a runs from 0 to 1 over the 1.4 s lifetime; alpha follows 1 − a², and the text rises
            // 40u.
            val a = ((t - w.t0) / 1.4).toFloat()
            text.textSize = u * 24f
            text.color = (w.farbe and 0xFFFFFF) or (((1 - a * a) * 255).toInt().coerceIn(0, 255) shl 24)
            // After restore, popups are mapped by hand the same way as the rotation: world (x, y)
            // lands at screen (y, breite − x).
            if (hoch) c.drawText(w.text, w.y, breite - w.x - a * 40f * u, text) else c.drawText(w.text, w.x, w.y - a * 40f * u, text)
        }
        zeichneHud(c)
        // Roughly 45 frames per second; each frame schedules the next one.
        postInvalidateDelayed(22)
    }

    private fun zeichneHud(c: Canvas) {
        if (abschnitt == Abschnitt.START) return
        // The HUD uses unrotated screen size.
        val y = bh * 0.15f ; val kachelHoehe = 54f * dp; val gap = 10f * dp
        // Three tiles share the width minus 16dp margins and two gaps. Example: bw 1080 at density
        // 2.75 gives (1080 − 88 − 55)/3 ≈ 312 px each.
        val einzel = (bw - 32f * dp - gap * 2) / 3f
        val slots = listOf("Punkte" to punkte.toString(), "Sektor" to sektor.toString(), "Leben" to "❤".repeat(max(0, leben)))
        for ((i, s) in slots.withIndex()) {
            val x = 16f * dp + i * (einzel + gap)
            p.color = 0x59000000
            c.drawRoundRect(x, y, x + einzel, y + kachelHoehe, 12f * dp, 12f * dp, p)
            text.color = if (i == 2) 0xFFFF5A5A.toInt() else 0xFFFFFFFF.toInt()
            text.textSize = 20f * dp
            c.drawText(s.second, x + einzel / 2, y + 28f * dp, text)
            text.color = 0xA6FFFFFF.toInt(); text.textSize = 11f * dp
            c.drawText(s.first, x + einzel / 2, y + 46f * dp, text)
        }
        // Ziel-Hinweis
        if (abschnitt == Abschnitt.FLIEGT && ziel.isNotEmpty()) {
            // Both text parts are measured at their drawing sizes so the pill fits the prefix plus
            // the word, with 16dp padding on each side.
            text.textSize = 22f * dp; text.color = 0xFFFFFFFF.toInt()
            val zielBreite = text.measureText(ziel)
            text.textSize = 15f * dp
            val vorspannBreite = text.measureText("Fliege durch: ")
            val w = zielBreite + vorspannBreite + 32f * dp
            val yy = y + kachelHoehe + 14f * dp; val x = bw / 2 - w / 2
            p.color = 0x80000000.toInt(); c.drawRoundRect(x, yy, x + w, yy + 40f * dp, 20f * dp, 20f * dp, p)
            // The shared text paint is switched to left alignment for this row and set back to
            // center, which the popups and tiles expect.
            text.textAlign = Paint.Align.LEFT
            text.textSize = 15f * dp; text.color = 0xBFFFFFFF.toInt()
            c.drawText("Fliege durch: ", x + 16f * dp, yy + 26f * dp, text)
            text.textSize = 22f * dp; text.color = 0xFFFFFFFF.toInt()
            c.drawText(ziel, x + 16f * dp + vorspannBreite, yy + 28f * dp, text)
            text.textAlign = Paint.Align.CENTER
        }
    }

    private fun zeichneStern(c: Canvas, x: Float, y: Float, t: Double) {
        // The radius pulses between 10u and 14u; the glow extends to twice that.
        val r = (sin(t * 5).toFloat() * 2f + 12f) * u
        glow.shader = RadialGradient(x, y, r * 2f, 0xB3FFE680.toInt(), 0x00FFE680, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r * 2f, glow); glow.shader = null
        p.color = 0xFFFFFFFF.toInt(); c.drawCircle(x, y, u * 3f, p)
    }

    private fun radialAus(farbe: Int, r: Float): RadialGradient {
        // The cache key joins color and integer radius, so gradients are reused for equal sizes;
        // the gradient is centered at the origin because the galaxy is drawn after a translate.
        val k = farbe * 100000L + r.toLong()
        glowCache[k]?.let { return it }
        val dim = farbe and 0xFFFFFF
        val g = RadialGradient(0f, 0f, r * 1.5f, intArrayOf(0x52000000 or dim, 0x14000000 or dim, dim),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        glowCache[k] = g
        return g
    }

    private fun zeichneGalaxie(c: Canvas, id: String, mx: Float, my: Float, r: Float, t: Double, warnen: Boolean) {
        // Skips galaxies lying more than two radii outside the horizontal world band.
        if (mx < -r * 2f || mx > breite + r * 2f) return
        val farbe = if (warnen) 0xFFFF594D.toInt() else GALAXIEFARBEN[abs(id.hashCode()) % GALAXIEFARBEN.size]
        c.save(); c.translate(mx, my)
        glow.shader = radialAus(farbe, r)
        c.drawCircle(0f, 0f, r * 1.5f, glow); glow.shader = null
        // Arme: drei Spiralarme aus Funkelpunkten, langsam drehend
        val spin = t * 0.5
        var k = 0
        // Three arms of 34 points with two coordinates each fill armPunkte's 204 floats exactly;
        // the radius grows from 0.25r to about 1.17r, and y is squashed to 0.9.
        for (arm in 0..2) for (s in 0..33) {
            val anteil = s / 34f
            val win = arm * 2.094 + anteil * 4.2 + spin   // 120 Grad Versatz je Arm
            val dist = r * (0.25f + anteil * 0.95f)
            armPunkte[k++] = cos(win).toFloat() * dist
            armPunkte[k++] = sin(win).toFloat() * dist * 0.9f
        }
        punktePaint.color = 0x8C000000.toInt() or (farbe and 0xFFFFFF)
        punktePaint.strokeWidth = 3.4f * u
        c.drawPoints(armPunkte, punktePaint)
        // Word points are cached per word and integer radius, already multiplied by r; a missing
        // picture yields an empty array.
        val key = "$id/${r.toInt()}"
        val wortPunkte = bildCache.getOrPut(key) {
            (Wortbilder.punkte(id, 0.66f) ?: floatArrayOf()).let { b -> FloatArray(b.size) { i -> b[i] * r } }
        }
        punktePaint.color = 0xD9FFFFFF.toInt(); punktePaint.strokeWidth = 2.4f * u
        // In portrait, the extra 90-degree rotation cancels the world's -90, so the word picture
        // stays upright on screen.
        if (hoch) { c.save(); c.rotate(90f); c.drawPoints(wortPunkte, punktePaint); c.restore() } else c.drawPoints(wortPunkte, punktePaint)
        c.restore()
    }

    private fun zeichneFigur(c: Canvas, t: Double) {
        // Cycles the six flight frames, switching every 130 ms.
        val i = (t * 1000 / 130).toInt() % 6 + 1
        val bild = SpielBilder.hole(context, "figuren/$pilotId/anim/fliegen/0$i.webp") ?: return
        var y = figurY
        // For 0.5 s after a lost life, the figure shakes by up to ±6u.
        if (t - wackeln < 0.5) y += sin((t - wackeln) * 60).toFloat() * 6f * u
        val h = figurHoehe(y); val w = bild.width * h / bild.height
        val farbe = Figuren.nach(pilotId).farbe
        schweif.zeichne(c, farbe, h, tempo().toFloat(), t, u)
        c.save()
        // The tilt is clamped to ±0.35 rad and applied around the figure center.
        c.rotate(Math.toDegrees(max(-0.35f, min(0.35f, geneigt)).toDouble()).toFloat(), figurX(), y)
        c.drawBitmap(bild, null, RectF(figurX() - w / 2, y - h / 2, figurX() + w / 2, y + h / 2), bildPaint)
        c.restore()
    }

    /**
     * Monotonic time in seconds, used for all animation and the simulation step.
     */
    private fun jetzt() = System.nanoTime() / 1e9
}
