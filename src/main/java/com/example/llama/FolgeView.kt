/*
 * Animates a character sprite that walks, runs or flies toward a target point and reports its
 * arrival. While aktiv is true, each onDraw call measures the elapsed time, lets bewege update the
 * gait, direction and feet position, then lets zeichne pick and draw a bitmap at the feet, and
 * asks for the next frame. Callers place the figure with setzeFuesse, then move it with setzeZiel;
 * hoehe must be set before anything is drawn at a visible size. ankunft fires once, when the
 * figure has come to a stop near the target.
 */
package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class FolgeView(ctx: Context) : View(ctx) {
    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    var figur: Figur = Figuren.alle[0]
    var tempo: Float = 1f
    var hoehe = 0f            // Sollhöhe in Pixeln (gesetzt von außen)
    var ankunft: (() -> Unit)? = null
    /**
     * Turning this on resets letzte, so the first frame's time step does not include the time
     * spent paused, and restarts the frame loop.
     */
    var aktiv = false
        set(v) { field = v; if (v) { letzte = System.nanoTime(); postInvalidateOnAnimation() } }

    private var zx = 0f; private var zy = 0f  // Ziel
    private var fx = 0f; private var fy = 0f  // Füße
    private var richtungX = 1f
    private var winkel = 0f

    private enum class Gang { STEHT, GEHT, RENNT, FLIEGT }
    private var gang = Gang.STEHT
    private var vertikal = 0   // -1 hoch, 0 waagerecht, 1 runter
    private var uebergangStart = 0L
    private var uebergangStartet = true   // true = am Boden->Flug, false = Flug->Boden
    private var letzte = 0L

    fun setzeZiel(x: Float, y: Float) { zx = x; zy = y }
    /**
     * Sets the target equal to the feet, so the next bewege sees a distance of zero and the figure
     * stays standing.
     */
    fun setzeFuesse(x: Float, y: Float) {
        fx = x; fy = y; zx = x; zy = y
        gang = Gang.STEHT; vertikal = 0
    }

    override fun onDraw(c: Canvas) {
        if (!aktiv) return
        val jetzt = System.nanoTime()
        // The time step is capped at 0.05 s, so after a 300 ms stall the figure moves only as far
        // as 50 ms would allow and does not jump.
        val dt = ((jetzt - letzte) / 1e9f).coerceIn(0f, 0.05f)
        letzte = jetzt
        // Milliseconds, used for frame selection and transition timing.
        val now = jetzt / 1_000_000
        bewege(dt, now)
        zeichne(c, now)
        postInvalidateOnAnimation()
    }

    private fun bewege(dt: Float, now: Long) {
        val dx = zx - fx
        val dy = zy - fy
        val dist = hypot(dx, dy)

        // Gang aus der Distanz mit Hysterese (verhindert Flackern an den Grenzen)
        val alt = gang
        // Each gait is left at a different distance than the one at which it was entered. A figure
        // starts walking above 9 dp but stops only below 4 dp, so a distance between the two keeps
        // whatever gait is already running.
        val neu = when (gang) {
            Gang.STEHT -> if (dist > 9 * dp) Gang.GEHT else Gang.STEHT
            Gang.GEHT -> when {
                dist < 4 * dp -> Gang.STEHT
                dist > 60 * dp -> Gang.RENNT
                else -> Gang.GEHT
            }
            Gang.RENNT -> when {
                dist < 28 * dp -> Gang.GEHT
                dist > 200 * dp -> Gang.FLIEGT
                else -> Gang.RENNT
            }
            Gang.FLIEGT -> when {
                dist < 110 * dp -> Gang.RENNT
                else -> Gang.FLIEGT
            }
        }
        if (neu != alt) {
            // Stores the time of takeoff or landing, so zeichne plays the abflug frames for about
            // 210 ms in the right direction.
            if (alt != Gang.FLIEGT && neu == Gang.FLIEGT) {
                uebergangStart = now; uebergangStartet = true
            }
            if (alt == Gang.FLIEGT && neu != Gang.FLIEGT) {
                uebergangStart = now; uebergangStartet = false
            }
            gang = neu
        }

        // Richtung der Sprites
        if (abs(dx) > 4 * dp) richtungX = if (dx > 0f) 1f else -1f
        // Steigung des Ziels
        vertikal = if ((gang == Gang.GEHT || gang == Gang.RENNT) &&
            abs(dy) > abs(dx) * 1.3f && abs(dy) > 6 * dp) (if (dy < 0f) -1 else 1) else 0
        if (gang == Gang.FLIEGT) {
            // Using abs(dx) keeps the angle between -90 and 90 degrees; left-facing flight is
            // handled by mirroring in zeichne, and the 0.001 floor keeps x positive when the
            // target is straight above or below.
            winkel = Math.toDegrees(atan2(dy.toDouble(), max(abs(dx), 0.001f).toDouble())).toFloat()
        }

        // Bewegung: Geschwindigkeit aus der Distanz, und nie über das Ziel hinaus
        val tempoJetzt = when (gang) {
            Gang.STEHT -> 0f
            // Speed grows with distance within fixed bounds, e.g. walking at 30 dp away gives 150
            // dp per second.
            Gang.GEHT -> (dist * 5f).coerceIn(110 * dp, 260 * dp)
            Gang.RENNT -> (dist * 6f).coerceIn(300 * dp, 700 * dp)
            Gang.FLIEGT -> (dist * 7f).coerceIn(700 * dp, 2200 * dp)
        }
        if (dist > 0.5f) {
            // Capping the step at dist stops overshoot: flying at 700 dp/s with dt 0.05 gives 35
            // dp, but only 20 dp is taken when the target is 20 dp away.
            val schritt = min(tempoJetzt * tempo * dt, dist)
            fx += dx / dist * schritt
            fy += dy / dist * schritt
        }

        // Ankunft melden
        if (gang == Gang.STEHT && dist < 6 * dp) {
            // The callback is cleared before it is invoked, so it fires only once, and a new
            // callback set from inside it is kept.
            ankunft?.let { ankunft = null; it() }
        }
    }

    /**
     * The frame number is written after a literal 0, so nr 1 gives 01; the lambda passed along
     * requests a redraw.
     */
    private fun anim(name: String, nr: Int): Bitmap? =
        BildSpeicher.hole(context, "figuren/${figur.id}/anim/$name/0$nr.webp") { postInvalidateOnAnimation() }

    private fun pose(name: String): Bitmap? =
        BildSpeicher.hole(context, "figuren/${figur.id}/$name.webp") { postInvalidateOnAnimation() }

    private fun zeichne(c: Canvas, now: Long) {
        // Abheben/Landen-Übergang (~0,2 s)
        val abtrans = now - uebergangStart
        val imUebergang = abtrans < 210

        val bild: Bitmap?
        val versatz: Float          // vertikaler Hüpfer am Boden
        val amBoden: Boolean
        if (!figur.lauf) {
            // Figur ohne Laufanimation: ruhige Standbilder mit kleinem Hüpfer
            amBoden = gang != Gang.FLIEGT
            bild = pose(if (gang == Gang.STEHT) "steht" else "laeuft")
            versatz = if (gang == Gang.STEHT) 0f else abs(sin(now / 110.0).toFloat()) * hoehe * 0.05f
        } else {
            versatz = 0f
            when {
                imUebergang && figur.lauf -> {
                    amBoden = false
                    // s steps 0, 1, 2 every 70 ms, so takeoff shows frames 1, 2, 3 and landing
                    // shows frames 3, 2, 1.
                    val s = (abtrans / 70).toInt().coerceIn(0, 2)
                    bild = anim("abflug", if (uebergangStartet) 1 + s else 3 - s)
                }
                gang == Gang.FLIEGT -> {
                    amBoden = false
                    bild = anim("fliegen", (now / 70 % 6).toInt() + 1)
                }
                gang == Gang.GEHT || gang == Gang.RENNT -> {
                    amBoden = true
                    val ordner = when (vertikal) { -1 -> "gehen-hoch"; 1 -> "gehen-runter"; else -> "gehen" }
                    val ms = if (gang == Gang.GEHT) 110 else 60
                    // At tempo 1, walking changes frame every 110 ms and runs through 8 frames in
                    // 880 ms; tempo 2 halves that time.
                    val s = ((now / (ms / tempo).toDouble()).toLong() % 8).toInt() + 1
                    bild = anim(ordner, s)
                }
                else -> {
                    amBoden = true
                    bild = pose("steht")
                }
            }
        }
        // Falls back to the standing pose; if that is also unavailable, this frame draws nothing.
        val b = bild ?: pose("steht") ?: return
        // Große Bilder (ab 1000 px Höhe) werden ohne Zusatzfaktor auf die Sollhöhe gebracht.
        val skala = if (b.height < 1000) b.height / 732f else 1f
        val zielH = hoehe * skala
        val zielW = zielH * b.width / b.height
        // Climbing and descending frames are never mirrored.
        val spiegeln = richtungX < 0f && vertikal == 0

        c.save()
        if (amBoden && figur.lauf) {
            // The rectangle ends at y = 0, so the feet sit on fy, and the running tilt rotates
            // around them.
            c.translate(fx, fy)        // Fuß-Pivot
            if (gang == Gang.RENNT && vertikal == 0) c.rotate(richtungX * 6f)
            if (spiegeln) c.scale(-1f, 1f)
            c.drawBitmap(b, null, RectF(-zielW / 2, -zielH, zielW / 2, 0f), paint)
        } else if (amBoden) {
            c.translate(fx, fy - versatz)
            if (spiegeln) c.scale(-1f, 1f)
            c.drawBitmap(b, null, RectF(-zielW / 2, -zielH, zielW / 2, 0f), paint)
        } else {
            // Airborne frames are centred half a height above the feet; mirroring is applied
            // before the rotation, so the flight angle tilts the same way on both sides.
            c.translate(fx, fy - hoehe * 0.5f)   // Mitte über Boden
            if (richtungX < 0f) c.scale(-1f, 1f)
            c.rotate(if (gang == Gang.FLIEGT) winkel else 0f)
            c.drawBitmap(b, null, RectF(-zielW / 2, -zielH / 2, zielW / 2, zielH / 2), paint)
        }
        c.restore()
    }
}
