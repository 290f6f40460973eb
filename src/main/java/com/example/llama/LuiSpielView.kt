/*
 * Runs a timed throw-and-fetch game as a self-drawn View: onDraw calls tick every frame, tick
 * moves the step machine in `schritt`, then the scene is painted from the same state, and
 * postInvalidateDelayed keeps the loop going. A touch grabs the ball near the start spot, a fast
 * upward release becomes a flight, and the flight either hits Lui, which leads to a dance, a beam
 * and an automatic hand-over, or lands, after which Lui hops, walks or flies to the ball, catches
 * it and carries it back. treffen and landen store the pending score in apportPunkte, apportLoch
 * and apportTreffer, and abgeben adds it to punkte. While `abschnitt` is LAEUFT the round clock
 * counts down, and once it runs out the next WARTET step calls beenden, which reports the result
 * through beiEnde. Sizes and positions scale with the view width and a depth factor, so near
 * things draw larger.
 */
package com.example.llama

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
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
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Das Apportier-Spiel: Ball nach oben werfen, Lui holt ihn zurück.
 *
 *   Treffer: Bonus je nach Entfernung plus Apport-Punkte.
 *   Auto-Modus (für den 1-Knopf-Test): wirft ohne Zutun auf wechselnde Ziele.
 */
@SuppressLint("ViewConstructor")
class LuiSpielView(ctx: Context) : View(ctx) {

    companion object {
        /**
         * Extra points for a landing inside a hole; landen adds it on top of doubled distance
         * points.
         */
        const val LOCH_BONUS = 50

        /** Treffer-Bonus: 40, ab 3 Einheiten Entfernung linear steigend bis 110 bei 8. */
        fun trefferBonus(meter: Float): Int = (40 + 70 * min(1f, max(0f, meter - 3f) / 5f)).toInt()
    }

    /**
     * Round phase: START until the first valid throw, LAEUFT while the clock runs, VORBEI after
     * beenden.
     */
    enum class Abschnitt { START, LAEUFT, VORBEI }

    /**
     * Round length in seconds; neueRunde, onSizeChanged and the first throw copy it into the
     * running clock.
     */
    var runde: Double = 60.0
    /**
     * Remaining round time in seconds; tick lowers it by the clamped frame time while the phase is
     * LAEUFT.
     */
    private var zeit = 60.0
    /**
     * Whole seconds shown in the HUD, rounded up so that 0.2 s left still reads as 1 s.
     */
    private var angezeigteZeit = 60
    var abschnitt = Abschnitt.START; private set
    /**
     * Called once by beenden with final points, fetch count, hit count and the new-record flag
     * from Rekord.melde.
     */
    var beiEnde: ((punkte: Int, serie: Int, treffer: Int, neuerRekord: Boolean) -> Unit)? = null
    var punkte = 0; private set
    var serie = 0; private set
    var treffer = 0; private set

    /**
     * When set, tick calls autoWurf each frame, and that throws by itself whenever Lui is waiting.
     */
    var auto = false

    /** Debug: Lui auf eine Bewegungsart festlegen. "rennen" | "fliegen" | "surfen". */
    var artTest: String? = null

    // ── Geometrie-Helfer (alles relativ zur Breite skaliert → überall gleich) ──
    private val dp = ctx.resources.displayMetrics.density
    /**
     * One unit of a 402-wide reference layout; on a 804 px wide view u is 2, so every length
     * scales with the width.
     */
    private val u get() = breite / 402f
    private val yFern get() = hoehe * 0.30f   // Horizont: fern = klein
    private val yNah get() = hoehe * 0.90f     // nah = groß
    /**
     * Depth scale from the vertical position: at yFern it is 0.5, at yNah it is 1.0, halfway
     * between it is 0.75, and it is clamped outside that band.
     */
    private fun mass(y: Float) =                 // 0.5 (fern) … 1.0 (nah)
        (((y - yFern) / max(1f, yNah - yFern)).coerceIn(0f, 1f)) * 0.5f + 0.5f
    private fun lochRx(y: Float) = breite * 0.085f * mass(y)
    private fun luiHoehe(y: Float) = hoehe * 0.20f * mass(y)
    private val startX get() = breite * 0.5f
    private val startY get() = hoehe * 0.88f
    private val abgabeX get() = breite * 0.38f   // Abgabeort links der Mitte
    private val abgabeY get() = hoehe * 0.875f

    /**
     * Monotonic clock in seconds, used for every timestamp in the simulation and the drawing.
     */
    private fun jetzt() = System.nanoTime() / 1e9
    private var breite = 0f; private var hoehe = 0f
    private var letzte = 0.0

    // ── Wurf-Physik ──
    private var bx = 0f; private var by = 0f
    /**
     * Drawn height of the ball above its ground point by, which also shrinks its ground shadow.
     */
    private var ballHoehe = 0f            // Bogenverlauf über dem Boden
    private var flugVonX = 0f; private var flugVonY = 0f
    private var flugNachX = 0f; private var flugNachY = 0f
    private var flugDauer = 1.0; private var flugBogen = 0f
    /**
     * Flight progress (0..1) at the previous frame, so the FLUG step can sweep the path between
     * the two frames.
     */
    private var uVor = 0.0

    // ── Ziehen ──
    private enum class Schritt { WARTET, ZIEHT, FLUG, HUPF, HIN, HOLT, BRINGT, TREFFER, BEAMT, FREUDE }
    /**
     * Current step of the throw/fetch cycle; tick reads it to pick behavior, and the drawing code
     * reads it to pick images and effects.
     */
    private var schritt = Schritt.WARTET
    private var schrittT0 = 0.0
    /**
     * Recent drag samples (time, x, y), kept to the last ten, from which loslassen derives the
     * release speed.
     */
    private val proben = ArrayList<Triple<Double, Float, Float>>()  // t, x, y

    // ── Lui ──
    private var lx = 0f; private var ly = 0f     // Füße
    private var traegt = false                   // Ball im Maul
    /**
     * Clock time until which trifftLui ignores the ball; abgeben sets it two seconds ahead after a
     * beam.
     */
    private var immunBis = 0.0                   // nach dem Beamen kurz nicht treffbar
    private var pauseBis = 0.0                   // Verschnaufpause nach Erreichen eines Ziels
    private var flucht = false                   // nach dem Beamen springt er weg

    // ── Lui-Verhalten: Gehen / Zappeln / Fliegen / Surfen ──
    private enum class Art { RENNEN, FLIEGEN, SURFEN }
    private var art = Art.RENNEN
    private var holArt = Art.RENNEN
    /**
     * True while Lui moved this frame; it picks the walking frames, mirroring and the foot glow.
     */
    private var luiBewegt = false
    private var luiVx = 0f; private var luiVy = 0f
    private var zielX = 0f; private var zielY = 0f
    private var hatZiel = false

    // ── Löcher (werden ersetzt, wenn der Ball hineinfällt) ──
    private val loecher = ArrayList<FloatArray>()   // x, y (Mittelpunkt)

    // ── Effekte ──
    private val popups = ArrayList<Popup>()
    /**
     * Spark bursts as (x, y, start time); tick drops them after 0.8 s, and onDraw expands them
     * over that time.
     */
    private val funken = ArrayList<Triple<Float, Float, Double>>()
    private val schweif = Kometenschweif()

    /**
     * Set once the round clock reaches zero; no new grab or auto throw starts, and the next WARTET
     * step ends the round.
     */
    private var zeitAus = false
    private var autoT = 0.0; private var autoZaehler = 0

    // Blickrichtung von Lui und Zeit der Geh-Animation
    private var luiRechts = true
    private var luiAnim = 0.0
    /**
     * Makes the next onDraw set `letzte` to the current time, so the tick after a pause sees no
     * large time step.
     */
    private var pausiert = false
    /** Beim nächsten Frame die Zeit neu aufnehmen, statt einen großen Zeitsprung zu simulieren. */
    fun pause() { pausiert = true }
    /**
     * Makes sure the jump to the hand-over spot happens only once per BEAMT step.
     */
    private var teleportiert = false

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bildPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }
    private val schein = Paint(Paint.ANTI_ALIAS_FLAG)          // nur für Ball-Glanz
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val luiFarbe = 0xFFE8963A.toInt()

    /**
     * Asks SpielBilder to preload the standing and running images and all 26 animation frames that
     * luiBild can request.
     */
    init {
        // Alle Lui-Animations-Bilder + die Grundfiguren vorab ins Bild-Cache laden.
        val alleFiguren = buildList {
            add("figuren/lui/steht.webp")
            add("figuren/lui/laeuft.webp")
            (1..8).forEach { add("figuren/lui/anim/gehen/0$it.webp") }
            (1..8).forEach { add("figuren/lui/anim/tanzen/0$it.webp") }
            (1..4).forEach { add("figuren/lui/anim/zappeln/0$it.webp") }
            (1..6).forEach { add("figuren/lui/anim/fliegen/0$it.webp") }
        }
        SpielBilder.vorladen(ctx, alleFiguren)
    }

    /**
     * Resets the ball, Lui, holes and effects for a fresh throw cycle without touching score or
     * clock; `letzte` is set so the next tick starts with no time gap.
     */
    private fun zuruecksetzen(t: Double) {
        schritt = Schritt.WARTET
        bx = startX; by = startY; ballHoehe = 0f
        lx = breite * 0.30f; ly = hoehe * 0.62f
        traegt = false
        luiBewegt = false; hatZiel = false; art = Art.RENNEN
        pauseBis = 0.0; immunBis = 0.0; flucht = false
        loecher.clear()
        // Each reset starts with exactly two holes; the list was just cleared, so the first new
        // hole passes the spacing test at once.
        loecher.add(neuesLoch()); loecher.add(neuesLoch())
        popups.clear(); funken.clear(); proben.clear()
        schweif.leeren()
        letzte = t
    }

    /**
     * Tries up to 20 random centers in the middle band and returns the first one farther than 0.28
     * widths from every listed hole; if none qualify, it returns one more random center without
     * the check.
     */
    private fun neuesLoch(): FloatArray {
        // möglichst weit weg von bestehenden Löchern
        for (versuch in 0 until 20) {
            val cx = breite * 0.2f + Random.nextFloat() * breite * 0.66f
            val cy = hoehe * (0.42f + Random.nextFloat() * 0.32f)
            if (loecher.all { hypot(it[0] - cx, it[1] - cy) > breite * 0.28f }) return floatArrayOf(cx, cy)
        }
        return floatArrayOf(breite * 0.2f + Random.nextFloat() * breite * 0.66f,
            hoehe * (0.42f + Random.nextFloat() * 0.32f))
    }

    /** Spiel von vorn. */
    fun neueRunde() {
        // Zeroes the score and reloads the clock; the phase goes back to START so the first throw
        // starts the countdown.
        abschnitt = Abschnitt.START
        punkte = 0; serie = 0; treffer = 0
        zeit = runde; angezeigteZeit = zeit.toInt(); zeitAus = false
        zuruecksetzen(jetzt())
    }

    /**
     * Width and height are known only here, so every width-based position is rebuilt through
     * zuruecksetzen on each size change.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        breite = w.toFloat(); hoehe = h.toFloat()
        zeit = runde; angezeigteZeit = zeit.toInt()
        zuruecksetzen(jetzt())
    }

    // ── Touch ───────────────────────────────────────────────────────────
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // DOWN and MOVE both go to ziehen, which grabs on the first touch near the ball and then
        // follows the finger; UP and CANCEL both release.
        val t = jetzt()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> ziehen(e.x, e.y, t)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> loslassen(e.x, e.y, t)
        }
        return true
    }

    /**
     * Does nothing after the round ends; while dragging it moves the ball under the finger and
     * records samples.
     */
    private fun ziehen(x: Float, y: Float, t: Double) {
        if (abschnitt == Abschnitt.VORBEI) return
        if (schritt == Schritt.ZIEHT) {
            bx = x; by = y; ballHoehe = 18f * u
            proben.add(Triple(t, x, y))
            if (proben.size > 10) proben.removeAt(0)
        } else if (!zeitAus && (schritt == Schritt.WARTET || schritt == Schritt.FREUDE)) {   // no new grab once the clock is out
            // Grab radius is 126u, the same radius as the dashed ring that onDraw draws around the
            // start spot.
            if (hypot(x - startX, y - startY) < 90f * u * 1.4f) {        // an den Ball „greifen"
                schritt = Schritt.ZIEHT
                proben.clear(); proben.add(Triple(t, x, y))
                bx = x; by = y; ballHoehe = 18f * u
            }
        }
    }

    /**
     * Turns the drag into a throw or snaps the ball back; releases outside a drag are ignored.
     */
    private fun loslassen(x: Float, y: Float, t: Double) {
        if (schritt != Schritt.ZIEHT) return
        proben.add(Triple(t, x, y))
        // Wurfrichtung: mittlere Geschwindigkeit der letzten 140 ms
        val recent = proben.filter { t - it.first < 0.14 }
        // Speed is the difference between the first and last samples of the last 140 ms divided by
        // their time span; with fewer than two samples, or a span of 15 ms or less, the speed
        // counts as zero and the release fails below.
        val (vx, vy) = if (recent.size >= 2) {
            val a = recent.first(); val b = recent.last()
            val dt = (b.first - a.first).toFloat()
            if (dt > 0.015f) ((b.second - a.second) / dt) to ((b.third - a.third) / dt) else 0f to 0f
        } else 0f to 0f
        // zuLangsam is true when the swipe speed is below 380u px/s; either flag rejects the
        // release and the ball snaps back to the start.
        val zuLangsam = hypot(vx, vy) < 380f * u
        // Screen y grows downward, so the upward speed must exceed 120u px/s; a sideways or
        // downward flick snaps back.
        val nichtNachOben = vy > -120f * u          // nicht nach oben losgelassen
        if (zuLangsam || nichtNachOben) {
            bx = startX; by = startY; ballHoehe = 0f; schritt = Schritt.WARTET
            return
        }
        // The first valid throw starts the round and reloads the clock.
        if (abschnitt == Abschnitt.START) { abschnitt = Abschnitt.LAEUFT; zeit = runde }
        werfen(vx, vy, t)
    }

    /**
     * Maps a release speed to a landing point: 0.4 s worth of the swipe velocity, clamped to the
     * field, then pushed out to a minimum range.
     */
    private fun werfen(vx: Float, vy: Float, t: Double) {
        val faktor = 0.40f                       // Wischspur → wirkliche Wurfweite
        var zx = startX + vx * faktor
        var zy = startY + vy * faktor
        // The target stays within 7–93 % of the width and between the horizon yFern and 6 px above
        // yNah.
        zx = zx.coerceIn(breite * 0.07f, breite * 0.93f)
        zy = min(max(zy, yFern), yNah - 6f)
        var dist = hypot(zx - startX, zy - startY)
        // Short throws are scaled outward along their direction to 0.22 widths; max(dist, 1f)
        // avoids dividing by zero for a zero vector.
        if (dist < breite * 0.22f) {             // Mindestweite
            val f = breite * 0.22f / max(dist, 1f)
            zx = startX + (zx - startX) * f; zy = startY + (zy - startY) * f
            dist = breite * 0.22f
        }
        flugVonX = bx; flugVonY = by
        flugNachX = zx; flugNachY = zy
        // Flight time grows with distance: with breite = 402 and dist = 400 px it is 400 / 1688.4
        // + 0.45 ≈ 0.69 s.
        flugDauer = dist / (breite * 4.2f) + 0.45
        // Arc peak height: with hoehe = 800 and dist = 400 it is 36 + 88 = 124 px, and it is never
        // more than 30 % of the height.
        flugBogen = (0.045f * hoehe + dist * 0.22f).coerceAtMost(hoehe * 0.30f)
        schritt = Schritt.FLUG; schrittT0 = t
        traegt = false; uVor = 0.0
    }

    // ── Simulation + Zeichnen ───────────────────────────────────────────
    @SuppressLint("DrawAllocation")
    override fun onDraw(c: Canvas) {
        // The simulation advances inside drawing, so game time passes only while the view keeps
        // redrawing.
        val t = jetzt()
        if (pausiert) {
            letzte = t
            pausiert = false
        }
        tick(t)
        val w = width.toFloat(); val h = height.toFloat()
        // Before the view has a usable size nothing is drawn.
        if (w < 10f) return

        // Himmel/Wiese – ruhiger, dunkler Verlauf
        p.shader = LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFF050514.toInt(), 0xFF120A29.toInt(), 0xFF08121F.toInt()),
            floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p); p.shader = null
        // ruhende Stimmungslichter im Himmel (langsam atmend, kaum spürbar)
        val lichtFarben = intArrayOf(luiFarbe, 0xFF4DCCE6.toInt(), 0xFF9966FF.toInt())
        for (i in 0..2) {
            val sx = w * (0.2f + 0.3f * i) + sin(t * 0.07 + i).toFloat() * 30f
            val sy = h * (0.35f + 0.22f * i)
            glow.shader = RadialGradient(sx, sy, w * 0.55f,
                mitAlpha(lichtFarben[i], 0.09f), mitAlpha(lichtFarben[i], 0f), Shader.TileMode.CLAMP)
            c.drawOval(sx - w * 0.55f, sy - h * 0.16f, sx + w * 0.55f, sy + h * 0.16f, glow)
        }
        glow.shader = null
        // Schwebepartikel (ganz leise)
        for (i in 0..63) {
            val spd = 3f * (i % 3 + 1)
            // Particles drift left at 3, 6 or 9 u/s; Kotlin's % keeps the sign of a negative
            // value, so the draw call adds w back to negative positions.
            val px = ((i * 211 % 997) / 997f * w - t.toFloat() * spd * u) % w
            val py = (i * 127 % 991) / 991f * h
            p.color = mitAlpha(0xFFFFFFFF.toInt(),
                min(1f, (i % 3 + 1) * 0.2f + 0.2f + abs(sin(t * 0.9 + i)).toFloat() * 0.2f))
            c.drawCircle(if (px < 0f) px + w else px, py, (i % 3 + 1) * u * 0.55f + 0.5f, p)
        }

        // Löcher
        loecher.forEach { zeichneLoch(c, it[0], it[1], t) }

        // Zielmarke: dort steht der Ball für den nächsten Wurf
        if (schritt == Schritt.WARTET || schritt == Schritt.FREUDE || schritt == Schritt.ZIEHT) {
            // Dashed ring marking the grab area; it is brighter while a drag is in progress.
            ringPaint.strokeWidth = 1.6f * dp
            ringPaint.pathEffect = DashPathEffect(floatArrayOf(7f * dp, 7f * dp), 0f)
            ringPaint.color = if (schritt == Schritt.ZIEHT) 0x73FFFFFF else 0x40FFFFFF
            c.drawCircle(startX, startY, 90f * u * 1.4f, ringPaint)
        }

        // Tiefensortierung (fernes früher malen)
        val ballY = if (traegt && schritt != Schritt.TREFFER) ly + 1f else by
        val ballNachVorne = ly > ballY
        if (ballNachVorne) { zeichneBall(c, t); zeichneLui(c, t) }
        else { zeichneLui(c, t); zeichneBall(c, t) }

        // When LichtRuhig.an reports true, the beam and spark effects are skipped and the tail is
        // told through its `ruhig` flag.
        val ruhig = LichtRuhig.an(context)
        schweif.ruhig = ruhig
        // Beam-Effekt nur ohne Ruhig-Modus
        if (schritt == Schritt.BEAMT && !ruhig) zeichneBeam(c, t)

        // Effekte: Funken + Achievement-Wörter
        if (!ruhig) funken.forEach { (fx, fy, t0) ->
            val a = ((t - t0) / 0.8).toFloat()
            for (i in 0..9) {
                val ang = i / 10.0 * 2 * PI
                val r = 60f * a * u
                p.color = mitAlpha(0xFFFFE680.toInt(), 1 - a)
                c.drawCircle(fx + cos(ang).toFloat() * r, fy + sin(ang).toFloat() * r * 0.6f - a * 10f * u, 2.2f * u, p)
            }
        }
        popups.forEach { pu ->
            val a = ((t - pu.t0) / 1.4).toFloat()
            text.textSize = 24f * u
            text.color = mitAlpha(pu.farbe, 1 - a * a)
            c.drawText(pu.text, pu.x, pu.y - a * 50f * u, text)
        }

        // HUD-Kapseln oben
        zeichneHud(c)
        // Schedules the next frame about 22 ms later, which keeps tick and drawing running as a
        // loop.
        postInvalidateDelayed(22)
    }

    // ── Loch: liegender Reifen + Leuchtpunkt ──
    private fun zeichneLoch(c: Canvas, mx: Float, my: Float, t: Double) {
        // Hole size follows depth, and the vertical radius is 0.42 of the horizontal one so the
        // ring looks flat on the ground.
        val rx = lochRx(my); val ry = rx * 0.42f
        val atmen = 0.55f + 0.25f * sin(t * 3 + mx).toFloat()
        // Licht im Loch
        glow.shader = RadialGradient(mx, my, rx * 1.6f,
            mitAlpha(0xFFB366FF.toInt(), 0.18f * atmen), mitAlpha(0xFFB366FF.toInt(), 0f), Shader.TileMode.CLAMP)
        // Scaling the canvas vertically around the center squashes the round glow into the same
        // flat ellipse as the hole.
        c.save(); c.scale(1f, 0.42f, mx, my); c.drawCircle(mx, my, rx * 1.6f, glow); c.restore()
        glow.shader = null
        // Loch selbst (dunkle Ellipse mit weichem Rand)
        p.shader = RadialGradient(mx, my, rx, intArrayOf(0xFF000000.toInt(), 0xE6050310.toInt()),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.save(); c.scale(1f, 0.42f, mx, my); c.drawCircle(mx, my, rx, p); c.restore()
        p.shader = null
        // Reifen
        glow.style = Paint.Style.STROKE
        glow.color = mitAlpha(0xFFBF80FF.toInt(), 0.45f * atmen); glow.strokeWidth = 9f * u
        c.drawOval(mx - rx, my - ry, mx + rx, my + ry, glow)
        glow.color = mitAlpha(0xFFFFCC99.toInt(), atmen); glow.strokeWidth = 2.2f * u
        c.drawOval(mx - rx, my - ry, mx + rx, my + ry, glow)
        glow.style = Paint.Style.FILL
        // der wandernde Leuchtpunkt auf dem Reifen
        val a = t * 1.6 + mx
        c.drawCircle(mx + cos(a).toFloat() * rx, my + sin(a).toFloat() * ry, 3.5f * u, glow.also {
            it.color = mitAlpha(0xFFFFFFFF.toInt(), 0.9f) })
    }

    // ── HUD ─────────────────────────────────────────────────────────────
    private fun zeichneHud(c: Canvas) {
        // Three equal capsules: 52 dp of margins and gaps (16 + 16 + 10 + 10) come off the width
        // before it is split.
        val top = hoehe * 0.15f
        val bw = (breite - 32f * dp - 20f * dp) / 3f
        listOf("Punkte" to punkte.toString(), "Zeit" to "$angezeigteZeit s", "Apporte" to serie.toString())
            .forEachIndexed { i, (k, v) ->
                val x = 16f * dp + i * (bw + 10f * dp)
                p.color = 0x59000000
                c.drawRoundRect(x, top, x + bw, top + 54f * dp, 12f * dp, 12f * dp, p)
                text.color = 0xFFFFFFFF.toInt(); text.textSize = 20f * dp
                c.drawText(v, x + bw / 2, top + 28f * dp, text)
                text.color = 0xA6FFFFFF.toInt(); text.textSize = 11f * dp
                c.drawText(k, x + bw / 2, top + 46f * dp, text)
            }
        // The two-line hint stays visible until the first valid throw changes the phase from
        // START.
        if (abschnitt == Abschnitt.START) {
            text.textSize = 17f * dp
            val zeilen = listOf("Zieh den Ball nach oben und lass los –", "triff Lui oder lass ihn holen!")
            val w = zeilen.maxOf { text.measureText(it) } + 36f * dp
            val y = hoehe * 0.5f
            p.color = 0x80000000.toInt()
            c.drawRoundRect(breite / 2f - w / 2, y - 26f * dp, breite / 2f + w / 2, y + 40f * dp, 26f * dp, 26f * dp, p)
            text.color = 0xFFFFFFFF.toInt()
            c.drawText(zeilen[0], breite / 2f, y + 2f * dp, text)
            c.drawText(zeilen[1], breite / 2f, y + 28f * dp, text)
        }
    }

    // ── Lui zeichnen ────────────────────────────────────────────────────
    /** Schnauzen-Punkt in Welt-Koordinaten (Füße = lx/ly). */
    private fun mundPunkt(): Pair<Float, Float> {
        // Mouth point is 0.182 of Lui's height ahead of his feet in the facing direction and 0.8
        // of his height above them; catching, carrying and the beam all aim the ball there.
        val hh = luiHoehe(ly)
        val s = hh * 0.91f
        val richt = if (luiRechts) 1f else -1f
        return Pair(lx + richt * 0.20f * s, ly - hh * 0.80f)   // vor der Schnauze, auf Mundhöhe
    }

    /** Farbe mit neuer Deckkraft (0..1). */
    private fun mitAlpha(color: Int, alpha: Float): Int {
        // Keeps the RGB bits and replaces the top byte; alpha 0.5 becomes 127, and values outside
        // 0..1 are clamped.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /**
     * Steps in which Lui roams freely; only in these can flying or surfing images and the board
     * appear.
     */
    private val unterwegs get() = schritt == Schritt.WARTET || schritt == Schritt.ZIEHT ||
            schritt == Schritt.FLUG || schritt == Schritt.HUPF
    private val fliegend get() = art == Art.FLIEGEN && (unterwegs || schritt == Schritt.HIN)
    private val surfend get() = art == Art.SURFEN && unterwegs

    /**
     * Where the ball is drawn and how opaque it is; only the free-ball case gets a ground shadow.
     */
    private fun ballLage(t: Double): Lage {
        val size = luiHoehe(ly)
        return when (schritt) {
            Schritt.HOLT -> {
                // Im Bogen zur Schnauze fliegen
                val (mx, my) = mundPunkt()
                // The catch eases linearly over 0.38 s from the landing spot to the mouth, lifted
                // by up to 10u at mid-way through sin(ease·π).
                val ease = ((t - schrittT0) / 0.38).coerceAtMost(1.0).toFloat()
                Lage(bx + (mx - bx) * ease, by + (my - by) * ease - 10f * u * sin(ease * PI).toFloat(), false, 1f)
            }
            Schritt.BRINGT -> Lage(mundPunkt().first, mundPunkt().second, false, 1f)
            Schritt.TREFFER -> Lage(lx + cos((t - schrittT0) * 12).toFloat() * size * 0.42f,
                ly - size * 0.5f + sin((t - schrittT0) * 12).toFloat() * size * 0.16f, false, 1f)  // Wirbeln beim Treffer
            Schritt.BEAMT -> {
                val a = t - schrittT0
                // The beam continues the hit whirl from phase 0.95 s, so the motion carries on
                // from the TREFFER step, fades out over 0.3 s, then fades back in at the mouth.
                if (a < 0.3) Lage(lx + cos((0.95 + a) * 12).toFloat() * size * 0.42f, ly - size * 0.5f + sin((0.95 + a) * 12).toFloat() * size * 0.16f, false, (1 - a / 0.3).toFloat())
                else { val (mx, my) = mundPunkt(); Lage(mx, my, false, ((a - 0.3) / 0.3).coerceAtMost(1.0).toFloat()) }
            }
            else -> Lage(bx, by - ballHoehe, true, 1f)
        }
    }
    private class Lage(val x: Float, val y: Float, val schatten: Boolean, val alpha: Float)

    /** Ball: Kugel mit Glanzpunkt, Schatten und Zauber-Licht. */
    private fun zeichneBall(c: Canvas, t: Double) {
        /**
         * Ball radius is 2.6 % of the width times depth; a carried ball uses Lui's depth.
         */
        val r = 0.026f * breite * mass(if (traegt) ly else by)
        val lage = ballLage(t)
        if (lage.schatten) { // Schatten auf dem Boden, kleiner je höher
            // Shadow opacity falls with height: at ballHoehe ≥ 21 % of the view height the factor
            // is capped at 0.7, leaving 0.35 · 0.3 ≈ 0.105.
            p.color = Color.argb((0.35f * (1 - (ballHoehe / (hoehe * 0.3f)).coerceAtMost(0.7f)) * 255).toInt(), 0, 0, 0)
            c.drawOval(bx - 1.1f * r, by - 0.28f * r, bx + 1.1f * r, by + 0.28f * r, p)
        }
        // Zauberlicht
        schein.shader = RadialGradient(lage.x, lage.y, 2.4f * r,
            intArrayOf(mitAlpha(0xFFFFD966.toInt(), 0.5f * lage.alpha), 0x00FFD966), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(lage.x, lage.y, 2.4f * r, schein)
        // Kugel
        p.shader = RadialGradient(lage.x - 0.3f * r, lage.y - 0.3f * r, 1.2f * r,
            intArrayOf(mitAlpha(0xFFFFFFFF.toInt(), lage.alpha), mitAlpha(0xFFFFCC4D.toInt(), lage.alpha)),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(lage.x, lage.y, r, p); p.shader = null
    }

    // ── Lui: Ganzkörperbilder ──────────────────
    /** Das Bild für Luis aktuelle Bewegung. */
    private fun luiBild(t: Double): Bitmap? {
        // Treffer: er tanzt
        if (schritt == Schritt.TREFFER)
            // Frame number comes from the clock: a new frame every 110 ms, cycling 1..8.
            return SpielBilder.hole(context, "figuren/lui/anim/tanzen/0${(((t * 1000 / 110).toInt()) % 8) + 1}.webp")
        // Freude nach dem Abgeben: tanzt seinen Erfolg
        if (schritt == Schritt.FREUDE)
            return SpielBilder.hole(context, "figuren/lui/anim/tanzen/0${((t * 1000 / 150).toInt() % 8) + 1}.webp")
        if (schritt == Schritt.HOLT)            // Ball im Anflug: zum Fangen hochschauen
            return SpielBilder.hole(context, "figuren/lui/steht.webp")
        if (schritt == Schritt.BEAMT) {
            val a = t - schrittT0
            // vor dem Beamen tanzt er, danach steht er im ersten Geh-Bild
            if (a < 0.3) return SpielBilder.hole(context, "figuren/lui/anim/tanzen/0${(((t * 1000 / 110).toInt()) % 8) + 1}.webp")
            return SpielBilder.hole(context, "figuren/lui/anim/gehen/01.webp")
        }
        if (fliegend) return SpielBilder.hole(context, "figuren/lui/anim/fliegen/0${((t * 1000 / 110).toInt() % 6) + 1}.webp")
        if (surfend) return SpielBilder.hole(context, "figuren/lui/laeuft.webp")   // Eisbrett drunter
        if (luiBewegt) return SpielBilder.hole(context, "figuren/lui/anim/gehen/0${((luiAnim / 0.085).toInt() % 8) + 1}.webp")
        // Warten: statt davonzuschlafen ZAPPELT er (1-2-3-4, endlos)
        return SpielBilder.hole(context, "figuren/lui/anim/zappeln/0${((t * 1000 / 230).toInt() % 4) + 1}.webp")
    }

    /**
     * During BEAMT Lui fades out over the first 0.3 s and in over the next 0.3 s; while immune he
     * either blinks or is held at 0.7.
     */
    private fun luiAlpha(t: Double): Float = when {
        schritt == Schritt.BEAMT -> {
            val a = t - schrittT0
            if (a < 0.3) (1 - a / 0.3).toFloat() else ((a - 0.3) / 0.3).coerceAtMost(1.0).toFloat()
        }
        t < immunBis -> {
            // Im Ruhig-Modus gleichmäßig durchscheinend statt blinkend
            if (LichtRuhig.an(context)) 0.7f
            else (0.55f + 0.25f * sin(t * 14).toFloat())      // sonst blinkt er
        }
        else -> 1f
    }

    /**
     * Draws the tail, shadow, optional glow and board, then the image, which is either tilted
     * around the body center while flying or stood on the feet otherwise.
     */
    private fun zeichneLui(c: Canvas, t: Double) {
        val hh = luiHoehe(ly)
        // Schweif (beim Surfen eisblau)
        schweif.zeichne(c, if (art == Art.SURFEN) 0xFF66E6FF.toInt() else luiFarbe,
            hh * (if (art == Art.SURFEN) 0.50f else 0.70f), 0f, t, u)

        // Without an image nothing more is drawn, including shadow and board.
        val img = luiBild(t) ?: return
        // Animationsbilder (unter 1000 px hoch) sind auf 732 px bezogen –
        // auf die gemeinsame Bodenhöhe normiert, damit die Größe stimmt.
        val skalier = if (img.height < 1000) img.height / 732f else 1f
        // A frame 549 px tall gets a scale of 0.75, so it keeps its ground line against the 732 px
        // reference; images 1000 px and taller are drawn at full height.
        val zielH = hh * skalier
        val zielW = zielH * img.width / img.height
        val alpha = luiAlpha(t)
        bildPaint.alpha = (alpha * 255).toInt().coerceIn(0, 255)

        val richt = if (luiRechts) 1f else -1f
        // gespiegelt nur, wenn er nach links blickt und unterwegs ist
        val busy = fliegend || surfend || schritt == Schritt.HIN || schritt == Schritt.BRINGT
        // Lui is mirrored only when facing left while moving or busy, so the idle and celebrating
        // frames always face right.
        val flip = !luiRechts && (luiBewegt || busy)

        // Boden-Schatten (beim Fliegen weiter unten und blasser)
        p.color = mitAlpha(0xFF000000.toInt(), (if (fliegend) 0.2f else 0.3f) * alpha)
        // The flying shadow sits below the feet and is wider and fainter, reading as height above
        // ground.
        if (!fliegend) c.drawOval(lx - 0.32f * zielW, ly - 0.025f * zielH, lx + 0.32f * zielW, ly + 0.035f * zielH, p)
        else c.drawOval(lx - 0.40f * hh, ly + 0.10f * hh, lx + 0.40f * hh, ly + 0.17f * hh, p)

        // Leuchten unter den Füßen beim Rennen
        if (art == Art.RENNEN && luiBewegt && schritt != Schritt.TREFFER) {
            glow.shader = RadialGradient(lx, ly, hh * 0.5f,
                mitAlpha(0xFF80E6FF.toInt(), 0.28f * alpha), mitAlpha(0xFF80E6FF.toInt(), 0f), Shader.TileMode.CLAMP)
            c.save(); c.scale(1f, 0.28f, lx, ly); c.drawCircle(lx, ly, hh * 0.5f, glow); c.restore()
            glow.shader = null
        }
        if (surfend) zeichneBrett(c, hh, richt)

        if (fliegend) {
            // Fliegen: Bild um die Körpermitte nach der Flugrichtung neigen
            val imgZH = hh * 0.95f * skalier
            val imgZW = imgZH * img.width / img.height
            val basisY = ly - hh * 0.50f + sin(t * 6).toFloat() * hh * 0.015f
            // Tilt is half the angle of the velocity, using |vx| so climbing always tips the same
            // way relative to the facing direction.
            val neigung = atan2(luiVy, abs(luiVx)) * 0.5f * (if (luiRechts) 1f else -1f)
            c.save(); c.translate(lx, basisY)
            if (flip) c.scale(-1f, 1f)
            // gespiegelt kehrt sich die Drehrichtung um
            c.rotate(Math.toDegrees((neigung * (if (flip) -1f else 1f)).toDouble()).toFloat())
            c.drawBitmap(img, null, RectF(-imgZW / 2, -imgZH / 2, imgZW / 2, imgZH / 2), bildPaint)
            c.restore(); return
        }

        // Non-flying images are anchored at the feet: the rect spans from -zielH to 0 upward from
        // the translated origin.
        c.save()
        val sitzen = if (surfend) 0.035f * hh else 0f
        val wipp = if (surfend) sin(t * 3).toFloat() * hh * 0.012f else 0f
        val neig = if (surfend) richt * 0.10f * (if (luiBewegt) 1f else 0f) else 0f
        c.translate(lx, ly - sitzen + wipp)         // Füße auf Brett-/Bodenhöhe
        if (neig != 0f) c.rotate(Math.toDegrees(neig.toDouble()).toFloat())
        if (flip) c.scale(-1f, 1f)
        c.drawBitmap(img, null, RectF(-zielW / 2, -zielH, zielW / 2, 0f), bildPaint)
        c.restore()
    }

    /** Surf-Brett unter Luis Füßen. */
    private fun zeichneBrett(c: Canvas, hh: Float, richt: Float) {
        // The board is drawn in Lui's foot frame and tilted slightly forward only while he moves.
        c.save(); c.translate(lx, ly)
        val neig = richt * 0.06f * (if (luiBewegt) 1f else 0f)
        c.rotate(Math.toDegrees(neig.toDouble()).toFloat())
        val brett = RectF(-hh * 0.62f, -hh * 0.075f, hh * 0.62f, hh * 0.02f)
        p.shader = LinearGradient(brett.left, 0f, brett.right, 0f,
            0xFF59E5FF.toInt(), 0xFFB873FF.toInt(), Shader.TileMode.CLAMP)
        c.drawRoundRect(brett, hh * 0.05f, hh * 0.05f, p); p.shader = null
        glow.style = Paint.Style.STROKE; glow.color = mitAlpha(0xFFB3F2FF.toInt(), 0.7f); glow.strokeWidth = 2f * u
        c.drawRoundRect(brett, hh * 0.05f, hh * 0.05f, glow); glow.style = Paint.Style.FILL
        // blaue Eis-Aura
        glow.shader = RadialGradient(0f, 0f, hh * 0.7f,
            mitAlpha(0xFF66E6FF.toInt(), 0.25f), mitAlpha(0xFF66E6FF.toInt(), 0f), Shader.TileMode.CLAMP)
        c.save(); c.scale(1f, 0.22f); c.drawCircle(0f, 0f, hh * 0.7f, glow); c.restore()
        glow.shader = null
        c.restore()
    }

    /** Beam-Effekt beim Teleportieren: Lichtsäule, Ring am Boden und aufsteigende Sternchen. */
    private fun zeichneBeam(c: Canvas, t: Double) {
        // Beam strength rises over the first 0.3 s and falls over the next 0.3 s, matching the
        // timing of the teleport in tick.
        val a = t - schrittT0
        val alpha = if (a < 0.3) (a / 0.3).toFloat() else (1 - ((a - 0.3) / 0.3)).toFloat()
        val hh = luiHoehe(ly)
        val ray = hh * 1.5f
        for (s in 0..4) {
            // fünf Lichtsäulen, nach oben ausblendend und immer schmaler
            glow.shader = LinearGradient(0f, ly - ray, 0f, ly + 4f,
                mitAlpha(0xFF99F2FF.toInt(), 0f), mitAlpha(0xFF99F2FF.toInt(), 0.22f * alpha), Shader.TileMode.CLAMP)
            // Each of the five columns is 17 % narrower than the last, and all widen as the beam
            // strength grows.
            val halb = hh * (0.16f + 0.34f * alpha) * (1 - s * 0.17f) / 2
            c.drawRoundRect(lx - halb, ly - ray, lx + halb, ly + 4f, halb, halb, glow)
        }
        glow.shader = null
        // The ground ring shrinks as the beam strengthens: from 0.8·hh at strength 0 to 0.2·hh at
        // full strength.
        val b = hh * (0.2f + 0.6f * (1 - alpha))
        glow.style = Paint.Style.STROKE; glow.color = mitAlpha(0xFFCCFFFF.toInt(), 0.8f * alpha); glow.strokeWidth = 2.5f * u
        c.drawOval(lx - b, ly - b * 0.3f, lx + b, ly + b * 0.3f, glow); glow.style = Paint.Style.FILL
        // Sternchen steigen vom Boden auf
        for (i in 0..13) {
            val x = lx + sin(i * 2.4 + t * 4).toFloat() * hh * 0.22f
            // Each sparkle rises over a 0.625 s cycle, offset by i, and fades as it climbs.
            val y = ly - ((t * 1.6 + i * 0.137) % 1.0).toFloat() * hh * 1.3f
            glow.color = mitAlpha(0xFFFFFFFF.toInt(), (1 - ((t * 1.6 + i * 0.137) % 1.0).toFloat()) * alpha)
            c.drawCircle(x, y, 2f * u, glow)
        }
    }

    /**
     * Floating score or hit label; tick removes it after 1.4 s, and onDraw lifts and fades it over
     * that time.
     */
    private class Popup(val text: String, val x: Float, val y: Float, val t0: Double, val farbe: Int)

    // ── Simulation ──────────────────────────────────────────────────────
    private fun tick(t: Double) {
        /**
         * Advances the clock, effects and the current step by one frame.
         */
        if (breite < 10f) return
        /**
         * The frame step is clamped to 0..50 ms, so a stalled frame cannot push Lui or the ball
         * far in one jump.
         */
        val dt = min(0.05, max(0.0, t - letzte)); letzte = t

        // Uhr
        if (abschnitt == Abschnitt.LAEUFT && !zeitAus) {
            // The shown seconds are rounded up and never go below zero.
            zeit -= dt; angezeigteZeit = max(0, ceil(zeit).toInt())
            if (zeit <= 0) zeitAus = true
        }
        popups.removeAll { t - it.t0 > 1.4 }
        funken.removeAll { t - it.third > 0.8 }

        if (auto) autoWurf(t)

        /**
         * Step cycle: WARTET → ZIEHT → FLUG, then either TREFFER → BEAMT → WARTET or HUPF → HIN →
         * HOLT → BRINGT → FREUDE → WARTET.
         */
        when (schritt) {
            Schritt.WARTET -> {
                // The round ends only from WARTET, so a throw in flight or a fetch under way
                // finishes first.
                if (zeitAus && abschnitt == Abschnitt.LAEUFT) { beenden(); return }
                streife(dt, t)                  // Lui bewegt sich auch zwischen Würfen
            }
            Schritt.ZIEHT -> streife(dt, t)
            Schritt.FLUG -> {
                streife(dt, t)
                val u1 = ((t - schrittT0) / flugDauer).coerceAtMost(1.0)
                // der Ball fliegt in drei Teilschritten pro Frame, damit er Lui nicht überspringt
                var traf = false
                // Three sub-positions per frame: with uVor = 0.3 and u1 = 0.6 the ball is tested
                // at 0.4, 0.5 and 0.6.
                for (sub in 1..3) {
                    setzeBall(uVor + (u1 - uVor) * sub / 3)
                    if (trifftLui()) { traf = true; break }
                }
                uVor = u1
                if (traf) treffen(t)
                else if (u1 >= 1.0) landen(t)
            }
            Schritt.HUPF -> {
                streife(dt, t)
                val u1 = ((t - schrittT0) / 0.30).coerceAtMost(1.0).toFloat()
                // Small bounce after landing: a parabola over 0.3 s whose peak at u1 = 0.5 is 12 %
                // of the flight arc.
                ballHoehe = flugBogen * 0.12f * 4f * u1 * (1 - u1)   // kleiner Hüpfer
                if (u1 >= 1f) {
                    // weiter Weg zum Ball: fliegen, sonst rennen
                    ballHoehe = 0f; schritt = Schritt.HIN
                    // Beyond 0.45 widths Lui flies to fetch; holArt keeps that choice for the tail
                    // during HIN.
                    val dist = hypot(lx - bx, ly - by)
                    holArt = if (dist > breite * 0.45f) Art.FLIEGEN else Art.RENNEN
                    art = holArt
                    schweif.leeren()
                }
            }
            Schritt.HIN -> {
                // Lui stops 5 % of the width short of the ball, then the ball flies the rest of
                // the way into his mouth.
                if (geheLui(bx, by, dt, breite * 0.05f, 0.95f)) {
                    schritt = Schritt.HOLT; schrittT0 = t; luiBewegt = false
                    art = Art.RENNEN                    // Maul auf, zum Fangen hochschauen
                }
                schweifSchritt(t, dt, holArt == Art.FLIEGEN && luiBewegt)
            }
            Schritt.HOLT -> {
                schweifSchritt(t, dt, false)
                // After 0.38 s the ball reaches the mouth, matching the ease in ballLage, and Lui
                // starts carrying it.
                if ((t - schrittT0) / 0.38 >= 1.0) {            // gefangen
                    traegt = true; ballHoehe = 0f; schritt = Schritt.BRINGT
                    art = Art.RENNEN
                }
            }
            Schritt.BRINGT -> {
                if (geheLui(abgabeX, abgabeY, dt, breite * 0.035f, 0.95f)) abgeben(t, true)
                schweifSchritt(t, dt, false)
            }
            Schritt.TREFFER -> {
                luiBewegt = false
                schweifSchritt(t, dt, false)
                // The dance lasts 0.95 s before the beam starts; the teleport flag is cleared for
                // the new beam.
                if (t - schrittT0 > 0.95) { schritt = Schritt.BEAMT; schrittT0 = t; teleportiert = false }
            }
            Schritt.BEAMT -> {
                luiBewegt = false
                val a = t - schrittT0
                // Halfway through the beam Lui jumps to the hand-over spot, with a spark burst at
                // both the old and the new place.
                if (a >= 0.3 && !teleportiert) {
                    teleportiert = true
                    funken.add(Triple(lx, ly, t))
                    lx = abgabeX; ly = abgabeY
                    luiRechts = true; art = Art.RENNEN
                    funken.add(Triple(lx, ly, t))
                }
                // After 0.6 s the ball is handed over without walking, which sends Lui back to
                // roaming.
                if (a >= 0.6) abgeben(t, false)
            }
            Schritt.FREUDE -> {
                luiBewegt = false
                schweifSchritt(t, dt, false)
                // After 0.9 s of celebrating he returns to waiting and picks a new roaming target
                // at once.
                if (t - schrittT0 > 0.9) { schritt = Schritt.WARTET; hatZiel = false; pauseBis = 0.0 }
            }
        }
    }

    // Lui streift frei über den Kessel
    private fun tempoFuer(a: Art) = when (a) { // Breiten/Sek.
        // Movement speed as a share of the width per second for each mode.
        Art.RENNEN -> 0.46f; Art.FLIEGEN -> 0.70f; Art.SURFEN -> 0.52f
    }

    /**
     * Free roaming: rest while pauseBis is in the future, otherwise pick a target if needed and
     * step toward it.
     */
    private fun streife(dt: Double, t: Double) {
        if (t < pauseBis) {
            luiBewegt = false; luiVx = 0f; luiVy = 0f
            schweifSchritt(t, dt, false)
            return
        }
        if (!hatZiel) {
            // andere Art wählen (möglichst nicht die gleiche wie gerade)
            var neu = Art.values().random()
            // A second draw only makes a repeat of the current mode less likely; the second draw
            // can still match.
            if (neu == art) neu = Art.values().random()
            if (flucht) neu = Art.FLIEGEN            // nach dem Beamen: flieg schnell weg
            // Debug-Schalter: Lui auf EINE Art festlegen
            when (artTest) {
                "rennen" -> neu = Art.RENNEN; "surfen" -> neu = Art.SURFEN; "fliegen" -> neu = Art.FLIEGEN
            }
            // Switching mode clears the tail so trails of different styles don't mix.
            if (neu != art) { art = neu; schweif.leeren() }
            // After a beam the new target must be over half the width away, otherwise 30 %.
            val abstand = breite * (if (flucht) 0.55f else 0.30f)
            var zx = lx; var zy = ly
            // Up to 16 random candidates; the loop keeps the first one far enough away, or the
            // last one tried if none are.
            for (v in 0..15) {
                zx = breite * (0.10f + Random.nextFloat() * 0.8f)
                val band = if (art == Art.FLIEGEN) 0.33f else 0.38f
                zy = hoehe * (band + Random.nextFloat() * (if (art == Art.FLIEGEN) 0.33f else 0.48f))
                if (hypot(zx - lx, zy - ly) > abstand) break
            }
            flucht = false
            zielX = zx; zielY = zy; hatZiel = true
        }
        val dx = zielX - lx; val dy = zielY - ly
        val d = hypot(dx, dy)
        // Within 8 px (or 1.2 % of the width if larger) Lui rests for 0.25–0.6 s before picking a
        // new target.
        if (d < max(8f, breite * 0.012f)) {           // Ziel erreicht → kurz verschnaufen
            hatZiel = false; pauseBis = t + 0.25 + Random.nextDouble() * 0.35
            luiBewegt = false; return
        }
        val tempo = tempoFuer(art)
        // The step is capped at the remaining distance, so Lui never overshoots the target.
        val strecke = min(dt.toFloat() * breite * tempo, d)
        lx += dx / d * strecke; ly += dy / d * strecke
        luiVx = dx / d * tempo * breite; luiVy = dy / d * tempo * breite
        // Facing only changes on clear horizontal motion, which avoids flicker on nearly vertical
        // paths.
        if (abs(dx) > 4f) luiRechts = dx > 0
        luiBewegt = true; luiAnim += dt
        schweifSchritt(t, dt, art != Art.RENNEN)    // Fliegen/Surfen streuen Schweif
    }

    /** Fahrt zu einem festen Ziel (Ball oder Abgabe); true bei Ankunft. */
    private fun geheLui(zx: Float, zy: Float, dt: Double, halt: Float, tempo: Float): Boolean {
        // Moves Lui toward a fixed point at the given speed and reports arrival once he is within
        // `halt`.
        val dx = zx - lx; val dy = zy - ly; val d = hypot(dx, dy)
        if (d <= halt) { luiBewegt = false; return true }
        val strecke = min(dt.toFloat() * breite * tempo, d)
        lx += dx / d * strecke; ly += dy / d * strecke
        luiVx = dx / d * tempo * breite; luiVy = dy / d * tempo * breite
        if (abs(dx) > 4f) luiRechts = dx > 0
        luiBewegt = true; luiAnim += dt
        return false
    }

    /**
     * Feeds the tail a point behind and below Lui, lower and shorter for surfing; `aussenden` is
     * passed on to schweif.schritt.
     */
    private fun schweifSchritt(t: Double, dt: Double, aussenden: Boolean) {
        val hh = luiHoehe(ly)
        val richt = if (luiRechts) 1f else -1f
        val hinten = lx - richt * hh * (if (art == Art.SURFEN) 0.45f else 0.30f)
        val unter = ly - hh * (if (art == Art.SURFEN) 0.04f else 0.50f)
        schweif.dauer = if (art == Art.SURFEN) 0.55 else 0.8   // kürzere Spurlänge
        schweif.schritt(t, dt, hinten, unter, 0f, hh * (if (art == Art.SURFEN) 0.5f else 0.7f), aussenden)
    }

    /**
     * Places the ball at flight progress u1: a straight line on the ground plus a parabolic height
     * of 4·v·(1−v) times the arc, peaking at v = 0.5.
     */
    private fun setzeBall(u1: Double) {
        val v = u1.toFloat()
        bx = flugVonX + (flugNachX - flugVonX) * v
        by = flugVonY + (flugNachY - flugVonY) * v
        ballHoehe = flugBogen * 4f * v * (1 - v)
    }

    /**
     * Hit shape as center x, center y, half-width, half-height: a wide flat ellipse while flying,
     * a tall one otherwise.
     */
    private fun trefferFlaeche(): FloatArray {
        val hh = luiHoehe(ly)
        return if (art == Art.FLIEGEN)      // liegender Rumpf → waagerechter Streifen
            floatArrayOf(lx, ly - 0.50f * hh, 0.55f * hh, 0.28f * hh)
        else                                 // stehend/gleitend → aufrechte Kapsel
            floatArrayOf(lx, ly - 0.50f * hh, 0.34f * hh, 0.56f * hh)
    }

    private fun trifftLui(): Boolean {
        // A ball whose ground point is more than 0.6 of Lui's height away vertically cannot hit.
        if (abs(by - ly) >= luiHoehe(ly) * 0.6f) return false      // weit über/unter dem Körper
        // Hits don't count while Lui is within 0.3 widths of the start spot.
        if (hypot(lx - startX, ly - startY) <= breite * 0.30f) return false  // Lui zu nah am Abwurfpunkt
        // `letzte` was set to this frame's time at the start of tick, so this checks the immunity
        // window.
        if (letzte < immunBis) return false
        val f = trefferFlaeche()
        val mass = mass(by)
        val rx = breite * 0.026f * mass
        // Ellipse test with both radii enlarged by the ball radius, using the ball's drawn height,
        // so touching edges count as a hit.
        val dx = (bx - f[0]) / (f[2] + rx)
        val dy = (by - ballHoehe - f[1]) / (f[3] + rx)
        return dx * dx + dy * dy <= 1f
    }

    private fun treffen(t: Double) {
        // Distance is measured in tenths of the width: at 0.55 widths weit is 5.5, the bonus is 40
        // + 70·0.5 = 75, and the total is 55 + 75 = 130.
        val weit = hypot(lx - startX, ly - startY) / (breite * 0.1f)
        val bonus = trefferBonus(weit)
        apportPunkte = (10f * weit).roundToInt() + bonus
        apportLoch = false; apportTreffer = true
        treffer++
        schritt = Schritt.TREFFER; schrittT0 = t
        traegt = true; luiBewegt = false
        ballHoehe = 0f                       // der Ball steckt in der Schnauze
        // Sparks at the body center and a label above the head; the points show up only when
        // abgeben runs.
        funken.add(Triple(lx, ly - luiHoehe(ly) * 0.5f, t))
        popups.add(Popup("Treffer!", lx, ly - luiHoehe(ly) * 1.15f, t, 0xFFFFCC59.toInt()))
        schweif.leeren()
    }

    /**
     * Flags kept from the landing or hit until abgeben uses them for the label text and color.
     */
    private var apportLoch = false
    private var apportTreffer = false

    /**
     * Ends a missed flight: stores the distance points, doubles them and adds LOCH_BONUS when the
     * landing point lies inside a hole ellipse, then starts the bounce.
     */
    private fun landen(t: Double) {
        ballHoehe = 0f
        bx = flugNachX; by = flugNachY
        val weit = hypot(flugNachX - startX, flugNachY - startY) / (breite * 0.1f)
        val basisPunkte = (10f * weit).roundToInt()
        apportLoch = false; apportTreffer = false
        // Only the first hole whose flattened ellipse contains the landing point counts.
        val loch = loecher.indexOfFirst { l ->
            val rx = lochRx(l[1])
            val dx = (flugNachX - l[0]) / rx
            val dy = (flugNachY - l[1]) / (rx * 0.42f)
            dx * dx + dy * dy <= 1f
        }
        var apport = basisPunkte
        if (loch >= 0) {
            // At 0.4 widths the base is 40 points; inside a hole that becomes 40 · 2 + 50 = 130.
            apport = basisPunkte * 2 + LOCH_BONUS
            apportLoch = true
            funken.add(Triple(loecher[loch][0], loecher[loch][1], t))
            // neuesLoch runs before the slot is overwritten, so the new hole also keeps its
            // distance from the one just used.
            loecher[loch] = neuesLoch()      // Loch verbraucht sich
        }
        apportPunkte = apport
        // Clearing the roaming target makes roaming start with a fresh target after the fetch.
        hatZiel = false       // er holt den Ball jetzt gemütlich
        schritt = Schritt.HUPF; schrittT0 = t
    }

    /**
     * Points of the current throw, set by treffen or landen and added once in abgeben.
     */
    private var apportPunkte = 0

    /**
     * Books the pending points and resets the ball; aufrecht is true after a carried return and
     * leads to FREUDE, false after a beam and leads to flight and two seconds of immunity.
     */
    private fun abgeben(t: Double, aufrecht: Boolean) {
        traegt = false; bx = startX; by = startY; ballHoehe = 0f
        // serie counts every completed fetch, hits included, and is shown as the fetch count.
        punkte += apportPunkte; serie++
        val farbe = when { apportLoch -> 0xFF73E6FF.toInt(); else -> 0xFFFFFFFF.toInt() }
        popups.add(Popup("+$apportPunkte" + (if (apportLoch) "  Loch!" else if (apportTreffer) "  Treffer!" else ""),
            lx, ly - hoehe * 0.22f, t, farbe))
        funken.add(Triple(startX, startY, t))
        if (aufrecht) {
            schritt = Schritt.FREUDE; schrittT0 = t
        } else {
            schritt = Schritt.WARTET; hatZiel = false; pauseBis = 0.0
            flucht = true       // nach dem Beamen bleibt er nicht sitzen
            immunBis = t + 2.0
        }
    }

    /**
     * Ends the round, asks Rekord.melde about the score and passes its result on as the new-record
     * flag.
     */
    private fun beenden() {
        abschnitt = Abschnitt.VORBEI
        val erreicht = Rekord.melde(context, Spiel.LUI, punkte)
        beiEnde?.invoke(punkte, serie, treffer, erreicht)
    }

    // 1-Knopf-Test: wirft ohne Zutun. Jeder dritte Wurf geht an einen Zufallsort,
    // die übrigen zielen dorthin, wo Lui bei der Landung voraussichtlich ist.
    private fun autoWurf(t: Double) {
        // Only throws from WARTET, before the round ends, and while time is left.
        if (schritt != Schritt.WARTET || abschnitt == Abschnitt.VORBEI || zeitAus) return
        // At most one automatic throw per second and only while WARTET, so a fetch is never
        // interrupted; once the clock is out, WARTET ends the round instead.
        if (t - autoT <= 1.0) return
        // Every third automatic throw keeps its random target; the others aim at Lui.
        autoT = t; autoZaehler++
        var ziel = Pair(breite * (0.15f + Random.nextFloat() * 0.7f),
            hoehe * (0.40f + Random.nextFloat() * 0.30f))
        if (autoZaehler % 3 != 0) {
            ziel = Pair(lx, ly)
            // Two passes of prediction: the flight time to the current guess gives a new guess
            // where Lui will be after that time.
            repeat(2) {                     // Flugzeit abschätzen, Luis Bewegung einrechnen
                val d = hypot(ziel.first - startX, ziel.second - startY)
                val dauer = d / (breite * 4.2f) + 0.45
                ziel = Pair(lx + luiVx * dauer.toFloat(), ly + luiVy * dauer.toFloat())
            }
        }
        val (zx, zy) = ziel
        if (abschnitt == Abschnitt.START) { abschnitt = Abschnitt.LAEUFT; zeit = runde }
        // Wischspur rückrechnen, die zu diesem Ziel führt
        val vx = (zx - startX) / 0.40f
        val vy = (zy - startY) / 0.40f
        werfen(vx, vy, t)
    }
}
