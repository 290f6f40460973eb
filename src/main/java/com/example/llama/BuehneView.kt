/*
 * Draws an animated stage on every onDraw. The layers are a vertical gradient tinted by the active
 * figure's colour, a pulsing sphere with a halo and either a sand pattern or edge rings, a speech
 * wave, the figure bitmap chosen by phase, and word images on top. Callers drive it through
 * settable lambdas (speech level, microphone, sentences, messages, head position) and the phase,
 * tanzt and ruhe state. Each frame smooths those inputs toward targets and schedules the next
 * frame, more slowly while the figure idles in standby. Bitmaps come from bild(), which either
 * returns a cached image or queues a decode on one background thread and redraws when it finishes,
 * so drawing never waits for file access. Display options are read from the "mini"
 * SharedPreferences on attach and kept up to date by a listener until detach.
 */
package com.example.llama

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Die Bühne hinter den Nachrichten: die Figur mit ihren Animationen, dazu
 * eine pulsierende Kugel mit Lichthof, Klangbild, Wellen, Plasma und Aura.
 * Bilder werden im Hintergrund geladen und zwischengespeichert.
 */
class BuehneView(ctx: Context) : View(ctx) {

    /**
     * Phase codes held in phase; the drawing code compares against these ints throughout, so each
     * value must stay distinct.
     */
    companion object {
        const val PH_LADEN = 0
        const val PH_BEREIT = 1     // Standby
        const val PH_HOERT = 2
        const val PH_DENKT = 3
        const val PH_SPRICHT = 4
    }

    /**
     * With no callback set, touches are still consumed and gestures detected, but nothing is
     * reported.
     */
    var rueckruf: Rueckruf? = null

    /**
     * Only setFigur and startFigur change the active figure; it starts as the first entry of
     * Figuren.alle.
     */
    var figur: Figur = Figuren.alle[0]
        private set
    // Wechsel-Animation: Figur kommt von der Seite, alte fährt weg.
    private var auslaufend: Figur? = null
    /**
     * Drives both the slide offsets and the background colour blend in onDraw; while it is below 1
     * and an outgoing figure exists, two figures are drawn.
     */
    private var wechsel = 1f               // 0 = alt steht, 1 = neu steht
    /**
     * Multiplied by the view width: the new figure starts at richtung·w and the old one leaves
     * toward −richtung·w.
     */
    private var wechselRichtung = 1        // +1 von rechts rein, -1 von links
    /**
     * Start colour of the background blend during a switch; the blend ends at figur.farbe when
     * wechsel reaches 1.
     */
    private var farbeAlt = figur.farbe
    private val farbMischer = ArgbEvaluator()
    /**
     * Kept so that a second switch can cancel the first animator before starting its own.
     */
    private var wechselAnim: ValueAnimator? = null

    /** Wechsel mit Einschub-Animation von der Seite. */
    fun setFigur(neu: Figur, richtung: Int = 1) {
        // Reselecting the same figure by id does nothing: no slide, no preload and no new waving
        // window.
        if (neu.id == figur.id) return
        // The figure that was active, even one still sliding in, becomes the outgoing one; it
        // stays referenced until the animator reaches 1, so onDraw can slide it out and vorladen
        // keeps its images cached.
        auslaufend = figur
        farbeAlt = figur.farbe
        figur = neu
        wechselRichtung = richtung
        // Runs after auslaufend is set, so the cache eviction inside vorladen keeps the images of
        // both figures.
        vorladen(neu)
        // Canceling leaves wechsel wherever it stopped; the new animator restarts it from 0.
        wechselAnim?.cancel()
        wechselAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener {
                wechsel = it.animatedValue as Float
                // Dropping the outgoing figure at the end lets onDraw take the single-figure path
                // and lets the next vorladen evict its images.
                if (wechsel >= 1f) auslaufend = null
            }
            start()
        }
        // For 2.3 s after the switch, waehleBild prefers the waving image for the active figure,
        // unless it is dancing or speaking.
        winkenBis = System.currentTimeMillis() + 2300
    }
    /** Direkt starten, ohne Animation (für die Wecksequenz). */
    fun startFigur(f: Figur) {
        // Sets the figure without touching wechsel or auslaufend, so nothing slides; the waving
        // window is still opened.
        figur = f
        farbeAlt = f.farbe
        vorladen(f)
        winkenBis = System.currentTimeMillis() + 2300
    }

    /**
     * Entering PH_LADEN from another phase resets ladeSeit, so aufwaermBild starts its sequence
     * from the first part. Setting PH_LADEN again while already loading keeps the running
     * sequence.
     */
    @Volatile
    var phase: Int = PH_LADEN
        set(v) {
            if (v == PH_LADEN && field != PH_LADEN) ladeSeit = System.currentTimeMillis()
            field = v
        }
    private var ladeSeit = System.currentTimeMillis()

    /**
     * These sources are polled on every frame from onDraw. sprechPegel is only consulted while
     * speaking; mikQuelle is read on every frame.
     */
    var sprechPegel: () -> Float = { 0f }
    var tonQuelle: () -> Float = { 0f }
    var nutzerSpricht: () -> Boolean = { false }
    var mikQuelle: () -> Float = { 0f }
    /**
     * Smoothed microphone level. Input is capped at 0.4 and the smoothing factor is below 1, so
     * this stays within 0..0.4. Consumers multiply it by 2.5 to reach 0..1, for example 0.4 · 2.5
     * = 1.
     */
    private var glattMik = 0f

    /** Nur anzeigen, keine Berührungen annehmen. */
    var nurAnzeige = false
    /**
     * Sphere radius as a fraction of the figure height in the mini and navigation layouts; the
     * theatre layout uses 0.40 of the view width instead.
     */
    var kugelFaktor = 0.46f
    /**
     * Halo radius as a multiple of the current sphere radius.
     */
    var glowFaktor = 1.9f
    /**
     * Over its 1.1 s life a ring grows from 1.02·r to (1.02 + ringWeite)·r; with 0.75 that is
     * 1.77·r.
     */
    var ringWeite = 0.75f
    /**
     * Enables standby life: idle motions, sitting, sleeping, dimming and the slower frame cadence.
     * It also makes every non-standby phase or dancing call weck on each frame.
     */
    var lebendig = false
    /**
     * A hidden figure also keeps the 22 ms frame cadence, because the slower standby delays
     * require figurSichtbar.
     */
    @Volatile var figurSichtbar = true

    /**
     * A dance variant is picked only on a false-to-true transition, from Freude.wechsel with
     * "tanzt" as the fallback; repeated true assignments keep the variant.
     */
    @Volatile
    var tanzt: Boolean = false
        set(v) {
            if (v && !field) tanzVariante = Freude.wechsel(figur) ?: "tanzt"
            field = v
        }
    /**
     * Used as an animation folder name by freudenBild; if the figure lacks that motion, waehleBild
     * shows the static tanzt.webp.
     */
    @Volatile private var tanzVariante = "tanzt"

    private val dp = resources.displayMetrics.density
    /**
     * Bitmap filtering is on because the figure is always scaled to the computed rectangle; the
     * alpha is set anew before each draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val farbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by all gradient fills; its shader is replaced before every use, so no earlier
     * gradient leaks into the next shape.
     */
    private val verlaufPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    // Bildcache: geladen wird auf einem eigenen Thread, fehlende Dateien werden gemerkt.
    private val cache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Paths queued or decoding right now, so repeated requests from consecutive frames queue only
     * one job.
     */
    private val laufend: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * A single thread decodes one image at a time, in request order.
     */
    private val lader: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Paths whose loading threw an exception; bild never retries them for the lifetime of the
     * view.
     */
    private val fehlt: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val gesten = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            rueckruf?.tipp()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            rueckruf?.doppeltipp()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            rueckruf?.langerDruck()
        }

        // vx is in pixels per second and must exceed 700 and dominate vy. Example: vx −900, vy 300
        // reports wisch(1); vx 500 is ignored and returns false.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // waagrechtes Wischen: nach links = +1, nach rechts = -1
            if (abs(vx) > 700f && abs(vx) > abs(vy)) {
                rueckruf?.wisch(if (vx < 0f) 1 else -1)
                return true
            }
            return false
        }

        override fun onDown(e: MotionEvent): Boolean = true
    })

    // Miniplayer: Figur und Kugel schrumpfen, der Boden wandert mit.
    /** 0 = im Theater, 1 = im Mini-Modus. */
    private var miniAnteil = 0f
    /**
     * Blends theatre and mini positions for both the sphere and the figure: 0 uses theatre values,
     * 1 uses miniFuss and miniHoehe.
     */
    private var miniAnimator: ValueAnimator? = null
    /** Fußpunkt und Figurhöhe im Mini-Zustand. */
    var miniFuss = 0f
    /**
     * Also scales the sphere in mini mode through kugelFaktor.
     */
    var miniHoehe = 0f
    /** Navigationsleiste als drittes Ziel; Fuß und Höhe werden beim Einschalten übergeben. */
    private var naviAnteil = 0f
    /**
     * Foot and height are kept from the last switch-on, so switching off animates back from the
     * same place.
     */
    private var naviAnimator: ValueAnimator? = null
    private var naviFuss = 0f
    private var naviHoehe = 0f

    /**
     * Starts from the current miniAnteil, so reversing halfway continues smoothly instead of
     * jumping to an end.
     */
    fun setzeMini(an: Boolean) {
        miniAnimator?.cancel()
        miniAnimator = ValueAnimator.ofFloat(miniAnteil, if (an) 1f else 0f).apply {
            duration = 300
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { miniAnteil = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Only an = true stores new foot and height values; switching off keeps the old target during
     * the fade, and omitted arguments reuse the stored ones.
     */
    fun setzeNavi(an: Boolean, fuss: Float = naviFuss, hoehe: Float = naviHoehe) {
        if (an) {
            naviFuss = fuss
            naviHoehe = hoehe
        }
        naviAnimator?.cancel()
        naviAnimator = ValueAnimator.ofFloat(naviAnteil, if (an) 1f else 0f).apply {
            duration = 280
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { naviAnteil = it.animatedValue as Float }
            start()
        }
    }

    /**
     * The cancel comes first because a running animator would overwrite miniAnteil on its next
     * update.
     */
    fun setzeMiniSofort(an: Boolean) {
        miniAnimator?.cancel()
        miniAnteil = if (an) 1f else 0f
    }

    /** Liefert das Bild aus dem Cache oder stößt das Laden an (dann null). */
    private fun bild(pfad: String): Bitmap? {
        // A cache hit returns at once; this is the common path once a figure's images are loaded.
        cache[pfad]?.let { return it }
        // Failed paths return null forever, so a missing file costs no further jobs.
        if (pfad in fehlt) return null
        // add returns false while a job for the path is pending, so only the first caller queues
        // one.
        if (laufend.add(pfad)) {
            lader.execute {
                try {
                    // FigurBild.oeffne opens the stream and use closes it. If decodeStream returns
                    // null, nothing is cached and the path is not marked missing, so a later frame
                    // requests it again.
                    val geladen = FigurBild.oeffne(context, pfad).use { BitmapFactory.decodeStream(it) }
                    if (geladen != null) cache[pfad] = geladen
                } catch (e: Exception) {
                    // Any exception while opening or decoding marks the path missing permanently.
                    fehlt.add(pfad)
                } finally {
                    // Runs on the loader thread; postInvalidateOnAnimation may be called from any
                    // thread and lets the waiting frame pick up the new image.
                    laufend.remove(pfad)
                    postInvalidateOnAnimation()
                }
            }
        }
        // The caller gets null until the decode lands and must fall back, as the image choosers do
        // with the standing image.
        return null
    }

    /** Lädt die Bilder der Figur vor und wirft die anderer Figuren aus dem Cache. */
    private fun vorladen(f: Figur) {
        // Queues the seven static poses of the figure.
        for (s in listOf("steht", "redet", "denkt", "tanzt", "winkt", "sitzt", "schlafen")) {
            bild("figuren/${f.id}/$s.webp")
        }
        // Preloads frames 01 to 06 of each motion folder; longer sequences such as the eight dance
        // frames load their remaining frames on first use.
        for (s in f.bewegungen) {
            for (i in 1..6) bild("figuren/${f.id}/anim/$s/0$i.webp")
        }
        // Includes the outgoing figure during a switch, so its images survive while it slides out.
        val behalten = setOfNotNull(f.id, auslaufend?.id)
        // Matches with a trailing slash, so keeping figure "a" does not also keep images of a
        // figure "ab". Only the cache is pruned; a decode still running for an evicted figure will
        // add its image afterwards.
        val weg = cache.keys.filter { k -> behalten.none { k.startsWith("figuren/$it/") } }
        for (k in weg) cache.remove(k)
    }

    /**
     * The finger position is stored for the plasma effect; NaN means no finger is down.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets touches reach views underneath when only displaying.
        if (nurAnzeige) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                fingerX = event.x
                fingerY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                fingerX = Float.NaN
                fingerY = Float.NaN
            }
        }
        // Every event goes to the detector; this view consumes the whole gesture by returning
        // true.
        gesten.onTouchEvent(event)
        // performClick on release keeps click handling for accessibility services.
        if (event.action == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * Wortbilder: ein Erzähler greift Wörter aus dem Gespräch auf, die als
     * Punktbild über die Kugel gezogen werden.
     */
    private var erzaehler: Erzaehler? = null
    /**
     * When off, wortbilderSchritt drops the narrator and clears the current image, and
     * zeichneSymbole draws nothing.
     */
    @Volatile var wortbilderAn = true
    /**
     * Head position handed to the plasma effect; a null result becomes NaN for both coordinates.
     */
    var kopfQuelle: () -> PointF? = { null }
    /** Gesprächsverlauf für den Erzähler. */
    var nachrichtenQuelle: () -> List<Nachricht> = { emptyList() }
    /**
     * The glow paint is drawn 3.4 times wider than the core paint; both get colour and width on
     * every frame in zeichneSymbole.
     */
    private val symbolSchein = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val symbolKern = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    // Klangbild in der Kugel
    private val chladni = Chladni()
    /**
     * Its cap and anti-aliasing are overwritten to round and true on every sand draw in
     * zeichneKugel.
     */
    private val sandPaint = Paint().apply {
        strokeCap = Paint.Cap.SQUARE
        isAntiAlias = false
    }
    /**
     * A changed sequence number triggers chladni.neuerSatz even when the text repeats; an
     * unchanged number is ignored even if the text differs.
     */
    var satzQuelle: () -> Pair<Int, String> = { 0 to "" }
    private var satzGesehen = 0
    /**
     * Frame counter used to compute the pattern only every second or fourth frame.
     */
    private var chladniTakt = 0
    private var liveText = ""
    private var letzterLiveSatz = 0L

    /** Neuer Live-Satz fürs Klangbild, höchstens alle 900 ms. */
    fun neuerSatz(text: String) {
        val jetzt = System.currentTimeMillis()
        if (text.isNotBlank() && text != liveText && jetzt - letzterLiveSatz >= 900) {
            liveText = text
            letzterLiveSatz = jetzt
            chladni.neuerSatz(text, jetzt)
        }
    }

    private val plasma = Plasma()
    @Volatile var plasmaAn = true
    /**
     * NaN marks "no finger" and is passed as is to the plasma effect.
     */
    private var fingerX = Float.NaN
    private var fingerY = Float.NaN
    private val aura = Aura()
    /**
     * Contours keyed by figure id, each computed once from the standing image; this class never
     * clears the map.
     */
    private val konturen = HashMap<String, Aura.Kontur>()
    private val auraPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Aura und Plasma glätten je eigen: schnell an, langsam aus.
    private var glattAura = 0.04f
    /**
     * Smoothed plasma strength, starting at the standby target 0.04.
     */
    private var glattPlasma = 0.04f

    // --- Theater-Einstellungen, live aus den Preferences ---
    private val darstellung = SharedPreferences.OnSharedPreferenceChangeListener { p, _ -> darstellungLesen(p) }
    /**
     * Value 2 also suppresses the plasma effect behind the figure.
     */
    @Volatile var hintergrund = 0      // 0 Klangbild · 1 Ringe · 2 ohne Kugel
    @Volatile var auraAn = true
    @Volatile var wellenAn = true

    /**
     * Any changed key in the file rereads all five settings.
     */
    private fun darstellungLesen(p: SharedPreferences) {
        hintergrund = p.getInt("hintergrund", 0)
        auraAn = p.getBoolean("aura", true)
        wellenAn = p.getBoolean("schallwellen", true)
        plasmaAn = p.getBoolean("plasma", true)
        wortbilderAn = p.getBoolean("wortbilder", true)
    }

    /**
     * The listener is held in a field because SharedPreferences keeps only a weak reference to
     * registered listeners.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val p = context.getSharedPreferences("mini", Context.MODE_PRIVATE)
        darstellungLesen(p)
        p.registerOnSharedPreferenceChangeListener(darstellung)
    }
    /**
     * Unregistering on detach keeps the preferences from calling into a view that is no longer
     * shown.
     */
    override fun onDetachedFromWindow() {
        context.getSharedPreferences("mini", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(darstellung)
        super.onDetachedFromWindow()
    }

    // --- Die Sprechwelle, mittig in der Kugel ---
    private val schallwellen = Schallwellen()

    /**
     * Disables the gradient background, waves, word images, plasma and aura; it forces the ring
     * mode and draws the sphere even when hintergrund is 2.
     */
    var ohneHintergrund = false

    /** Systemeinstellung "Animationen aus". */
    private fun reduzierteBewegung(): Boolean {
        // Called several times per frame. Only an animator scale of exactly 0 counts as reduced
        // motion; any failure to read it counts as normal.
        return try {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        } catch (_: Exception) { false }
    }

    /**
     * Smoothed speaking level; its target is 0 outside PH_SPRICHT, so it decays once speech ends.
     */
    private var glattPegel = 0f

    /**
     * Mouth state for figures without a talking animation, switched with hysteresis in waehleBild.
     */
    private var maulOffen = false
    private var maulWechsel = 0L
    /**
     * Current talking frame, cycling 1 → 2 → 3 → 4 → 1.
     */
    private var redeBild = 1
    private var redeLetzterWechsel = 0L
    /**
     * Time until which the waving image takes priority; set by setFigur and startFigur.
     */
    private var winkenBis = 0L

    // Lage und Größe der Kugel aus dem letzten Bild
    private var kugelCx = 0f
    /**
     * Written by zeichneKugel early in each frame and read later by the waves and symbols; a
     * radius of 0 before the first frame makes both skip.
     */
    private var kugelCy = 0f
    private var kugelR = 0f
    /**
     * Smoothed sphere visibility, moving 12 % of the way to the phase target on each frame.
     */
    private var kugelAlpha = 0.2f

    /** Deckkraft der Figur, wenn sie im Standby sitzt oder schläft. */
    @Volatile var standbyAlpha = 0.55f
    /**
     * Smoothed opacity multiplier for the active figure, easing toward standbyAlpha while sitting
     * or sleeping and back to 1 otherwise.
     */
    private var standbyA = 1f

    /**
     * Layers are drawn back to front: background, sphere, waves, figure or figures, word symbols.
     */
    override fun onDraw(canvas: Canvas) {
        val jetzt = System.currentTimeMillis()
        val t = jetzt / 1000f
        val w = width.toFloat(); val h = height.toFloat()
        // Returning here also skips scheduling the next frame, so a zero-sized view stays idle
        // until something else invalidates it.
        if (w == 0f || h == 0f) return
        // Waking on every frame outside standby keeps the idle clock fresh, so sitting and
        // sleeping can only begin in standby.
        if (lebendig && (phase != PH_BEREIT || tanzt)) weck()

        // Pegel 0..1: beim Sprechen die Sprechlautstärke, dazu das Mikrofon geglättet.
        val ziel = if (phase == PH_SPRICHT) sprechPegel() else 0f
        // Moves 35 % toward the target per frame: from 0 toward 1 it reads 0.35, 0.58, 0.73.
        glattPegel += (ziel - glattPegel) * 0.35f
        glattMik += (mikQuelle().coerceAtMost(0.4f) - glattMik) * 0.3f

        // Sichtbarkeit der Kugel je nach Phase
        val sichtZiel = when {
            tanzt || phase == PH_HOERT -> 1f
            phase == PH_SPRICHT -> 0.55f
            phase == PH_DENKT -> 0.34f
            phase == PH_LADEN -> 0.22f
            else -> 0.14f                                // Standby: ruhig
        }
        // From 0.14 toward 1, the first frame gives 0.14 + 0.86 · 0.12 ≈ 0.24.
        kugelAlpha += (sichtZiel - kugelAlpha) * 0.12f
        // Standby-Dimmung, solange die Figur sitzt oder schläft
        val sitzt = lebendig && phase == PH_BEREIT &&
            (ruhe == Ruhe.SITZT || ruhe == Ruhe.SCHLAEFT)
        // Eases 10 % per frame; sitting starts when the figure enters SITZT or SCHLAEFT, not
        // during the sitting-down animation.
        standbyA += ((if (sitzt) standbyAlpha else 1f) - standbyA) * 0.1f

        // Hintergrund: senkrechter Verlauf aus Dunkel und der aktuellen Figurfarbe
        val curFarbe = if (wechsel < 1f) farbMischer.evaluate(wechsel, farbeAlt, figur.farbe) as Int else figur.farbe
        // The bottom takes 2 % plus up to 8 % of the figure colour and the top 1 % plus up to 2 %.
        // At the standby visibility 0.14 that is about 3.1 % and 1.3 %.
        val dunkelN = mischen(0xFF0B0A12.toInt(), curFarbe, 0.02f + kugelAlpha * 0.08f)
        val dunkelF = mischen(0xFF0B0A12.toInt(), curFarbe, 0.01f + kugelAlpha * 0.02f)
        if (!ohneHintergrund) {
            verlaufPaint.shader = LinearGradient(0f, 0f, 0f, h, dunkelF, dunkelN, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, verlaufPaint)
        }

        // The sphere is drawn first because it stores the centre and radius that the waves and
        // symbols use.
        zeichneKugel(canvas, w, h, t, jetzt, curFarbe)
        zeichneWellen(canvas, jetzt, curFarbe)

        // Figur, möglicherweise seitenwechselnd
        val alt = auslaufend
        if (figurSichtbar) {
            if (alt != null && wechsel < 1f) {
                // alt wandert hinaus, neu hinein
                zeichneFigur(canvas, alt, -wechselRichtung * w * wechsel, 1f - wechsel, w, h, t, jetzt, ziel)
                zeichneFigur(canvas, figur, wechselRichtung * w * (1f - wechsel), wechsel, w, h, t, jetzt, ziel)
            } else {
                zeichneFigur(canvas, figur, 0f, 1f, w, h, t, jetzt, ziel)
            }
        }

        // After the symbols, the next frame is scheduled: 120 ms while sleeping in standby, 66 ms
        // in idle standby, 22 ms otherwise, each scaled by Waerme.taktFaktor. A factor of 1.5
        // turns 22 ms into 33 ms.
        zeichneSymbole(canvas, curFarbe, jetzt)

        // Takt: Schlaf am langsamsten, Standby ruhiger, sonst flüssig
        postInvalidateDelayed(
            ((if (lebendig && phase == PH_BEREIT && !tanzt && figurSichtbar &&
                    ruhe == Ruhe.SCHLAEFT) 120
                else if (lebendig && phase == PH_BEREIT && !tanzt && figurSichtbar) 66
                else 22) * Waerme.taktFaktor).toLong()
        )
    }

    /**
     * Die Sprechwelle aus dem Mittelpunkt der Kugel: beim Sprechen folgt sie
     * der Sprechlautstärke, beim Hören dem Mikrofon.
     */
    private fun zeichneWellen(c: Canvas, jetzt: Long, farbe: Int) {
        // Needs a sphere radius from this frame's zeichneKugel, so it must run after the sphere.
        if (!wellenAn || ohneHintergrund || reduzierteBewegung() || kugelR <= 0f) return
        val hoert = phase == PH_HOERT
        // Parsed as (hoert && nutzerSpricht()) || speaking, so the wave is active while the user
        // talks or the figure speaks.
        val spricht = hoert && nutzerSpricht() || phase == PH_SPRICHT
        // While listening, the mic level is scaled by 2.5 and capped at 1: glattMik 0.2 gives 0.5.
        val stimme = minOf(1f, if (hoert) glattMik * 2.5f else glattPegel)
        val kugelProzent = if (spricht) tonQuelle() else 0f
        schallwellen.zeichne(
            c, jetzt, spricht, hoert, stimme, kugelProzent,
            kugelCx, kugelCy, kugelR, farbe, dp,
        )
    }

    /**
     * Ein Erzähler schaut dem Gespräch zu und liefert Wörter, deren Punktbild
     * das Klangbild übernimmt; am Ende des Bildes wird es wieder freigegeben.
     */
    private fun wortbilderSchritt(jetzt: Long, cx: Float, cy: Float, r: Float) {
        // When switched off, the image and narrator are dropped once. One zero-voice pattern step
        // then runs, because without the sand pattern nothing else steps it.
        if (!wortbilderAn || ohneHintergrund) {
            if (chladni.bildGrad > 0f || erzaehler != null) { chladni.bild(null); erzaehler = null
                if (hintergrund != 0) chladni.schritt(jetzt, 0f, false, null, cx, cy, r) }
            return
        }
        Wortbilder.vorladen(context)
        // Created lazily with the current message list and reused afterwards.
        val e = erzaehler ?: Erzaehler(nachrichtenQuelle()).also { erzaehler = it }
        // Passes whether the figure is thinking or speaking as the third argument.
        val folge = e.schritt(jetzt, nachrichtenQuelle(), phase == PH_DENKT || phase == PH_SPRICHT)
        // A start name without dot data leaves the current image in place.
        folge.start?.let { name -> Wortbilder.punkte(name)?.let { chladni.bild(it) } }
        if (folge.ende) chladni.bild(null)
        // Ohne Sandbild läuft das Klangbild hier nur für das Wortbild weiter
        if (hintergrund != 0 && (chladni.bildGrad > 0.02f || e.zeigtBild))
            // With hintergrund 0, zeichneKugel already steps the pattern, so this extra step runs
            // only for the other backgrounds.
            chladni.schritt(jetzt, 0f, false, null, cx, cy, r)
    }

    private fun zeichneSymbole(c: Canvas, farbe: Int, jetzt: Long) {
        if (!wortbilderAn || ohneHintergrund || kugelR <= 0f) return
        // Scaling by 1.1 makes symbols reach full strength at an image degree of about 0.91; below
        // 0.02 nothing is drawn.
        val g = minOf(1f, chladni.bildGrad * 1.1f)
        if (g < 0.02f) return
        // The stroke grows with the sphere but never falls below 1.1 dp: a 380 px radius gives 2
        // px.
        val strich = maxOf(1.1f * dp, kugelR / 190f)
        symbolKern.color = mitAlpha(aufhellen(farbe, 0.65f), 0.62f * g)
        symbolKern.strokeWidth = strich
        symbolSchein.color = mitAlpha(farbe, 0.10f * g)
        symbolSchein.strokeWidth = strich * 3.4f
        // Drawn at a 2 % larger radius, with a counter that advances every 33 ms.
        chladni.zeichneVorn(c, kugelCx, kugelCy, kugelR * 1.02f, symbolSchein, symbolKern, (jetzt / 33).toInt())
    }

    private fun zeichneKugel(c: Canvas, w: Float, h: Float, t: Float, jetzt: Long, farbe: Int) {
        val cx = w / 2f
        // Mittelpunkt und Größe: Theater → Mini → Navileiste
        val boden0 = h * 0.47f
        // Example with h 2000: the theatre centre is 940; with miniFuss 1800 and miniHoehe 400 the
        // mini centre is 1600, so miniAnteil 0.5 gives 1270. The navigation blend is applied on
        // top.
        val kugelY = lerp(lerp(boden0, miniFuss - miniHoehe * 0.5f, miniAnteil), naviFuss - naviHoehe * 0.5f, naviAnteil)
        val breite0 = w * 0.40f
        // In theatre mode the radius base is 40 % of the width; in mini and navigation modes it is
        // the target height times kugelFaktor.
        val basis = lerp(lerp(breite0, miniHoehe * kugelFaktor, miniAnteil), naviHoehe * kugelFaktor, naviAnteil)
        // Beim Tanzen kreist die Kugel durch alle Farben
        val kugelFarbe = if (tanzt) Color.HSVToColor(floatArrayOf((t * 90f) % 360f, 0.65f, 1f)) else farbe

        // An absolute sine with a period of about 0.45 s, used as the dance bounce.
        val wippen = abs(sin(t * Math.PI.toFloat() * 2.2f))
        // In thinking and standby the amplitude swings negative, so the sphere shrinks by up to 5
        // % and 3 %.
        val pulsAmp = when {
            tanzt -> wippen * 0.10f
            phase == PH_SPRICHT -> 0.05f + glattPegel * 0.32f
            phase == PH_HOERT -> 0.03f + glattMik * 0.9f
            phase == PH_DENKT -> sin(t * 3.0f) * 0.05f
            else -> sin(t * 1.2f) * 0.03f
        }
        val skala = (1f + pulsAmp) * basis

        // Mitte + Größe der Kugel festhalten für Wellen und Symbole
        kugelCx = cx; kugelCy = kugelY; kugelR = skala
        // Runs before drawing so that this frame's image state is current when symbols and sand
        // are drawn.
        wortbilderSchritt(jetzt, cx, kugelY, skala)

        // Background 2 skips the whole sphere, including halo, sand, rings and particles, unless
        // ohneHintergrund forces it.
        if (hintergrund != 2 || ohneHintergrund) {
            // Lichthof rund um die Kugel
            verlaufPaint.shader = RadialGradient(cx, kugelY, skala * glowFaktor,
                intArrayOf(mitAlpha(kugelFarbe, kugelAlpha * 0.60f), mitAlpha(kugelFarbe, kugelAlpha * 0.22f), mitAlpha(kugelFarbe, 0f)),
                floatArrayOf(0.25f, 0.62f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(cx, kugelY, skala * glowFaktor, verlaufPaint)

            // von innen beleuchtete Kugel
            verlaufPaint.shader = RadialGradient(
                cx - skala * 0.25f, kugelY - skala * 0.30f, skala * 1.1f,
                intArrayOf(mitAlpha(aufhellen(kugelFarbe, 0.45f), kugelAlpha * 0.55f), mitAlpha(kugelFarbe, kugelAlpha * 0.38f)),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
            // The inner gradient's focus sits up and left of the centre with a 1.1 times radius,
            // which lightens that side.
            c.drawCircle(cx, kugelY, skala, verlaufPaint)

            // Sandbild: das Klangbild folgt dem aktuellen Satz und der Stimme
            if (!ohneHintergrund && hintergrund == 0) {
                val (seq, txt) = satzQuelle()
                // Only a new sequence number restarts the pattern.
                if (seq != satzGesehen) { satzGesehen = seq; chladni.neuerSatz(txt, jetzt) }
                val stimme = when {
                    tanzt -> 0.55f
                    phase == PH_HOERT -> (glattMik * 2.5f).coerceAtMost(1f)
                    phase == PH_SPRICHT -> glattPegel.coerceAtMost(1f)
                    phase == PH_DENKT -> 0.12f + sin(t * 2.4f) * 0.08f
                    else -> 0f
                }
                chladniTakt++
                // Beim Denken und im Standby nicht jedes Bild rechnen
                val stride = if (phase == PH_DENKT) 2 else if (phase == PH_BEREIT) 4 else 1
                if (chladniTakt % stride == 0)
                    // The aura is passed only when it is enabled, otherwise null.
                    chladni.schritt(jetzt, stimme, phase == PH_DENKT, if (auraAn) aura else null, cx, kugelY, skala)
                // Sand ausblenden, während ein Wortbild steht
                val sand = aufhellen(kugelFarbe, 0.6f)
                // Sand fades out as a word image appears; at an image degree of 0.91 or more it
                // disappears.
                val l = 1f - minOf(1f, chladni.bildGrad * 1.1f)
                sandPaint.strokeCap = Paint.Cap.ROUND; sandPaint.isAntiAlias = true
                if (l > 0.01f) {
                    // Two passes, first a wide faint stroke and then a narrow bright one over the
                    // same points.
                    sandPaint.color = mitAlpha(sand, (kugelAlpha * 0.16f + 0.10f) * l)
                    sandPaint.strokeWidth = maxOf(6.0f * dp, skala / 28f)
                    chladni.zeichne(c, cx, kugelY, skala, sandPaint)
                    sandPaint.color = mitAlpha(sand, (kugelAlpha * 0.5f + 0.22f) * l)
                    sandPaint.strokeWidth = maxOf(2.4f * dp, skala / 75f)
                    chladni.zeichne(c, cx, kugelY, skala, sandPaint)
                }
            }

            if (hintergrund == 1 || ohneHintergrund) {
                // Rand-Ringe: ein neuer Ring bei jeder Pegelspitze
                val nahe = if (phase == PH_SPRICHT) glattPegel else glattMik * 2.0f
                val schwelle = if (phase == PH_SPRICHT) 0.30f else 0.12f
                // Rings fire on a rising edge through the threshold, at least 220 ms apart.
                // Example: glattPegel going from 0.25 to 0.34 adds one ring; staying above 0.30
                // adds no more.
                if ((phase == PH_SPRICHT || phase == PH_HOERT) && nahe > schwelle && spitzeVorher <= schwelle
                    && jetzt - letzterRing > 220) {
                    ringe.add(jetzt); letzterRing = jetzt
                }
                spitzeVorher = nahe
                // im Tanz im festen Takt
                if (tanzt && jetzt - letzterRing > 450) { ringe.add(jetzt); letzterRing = jetzt }

                farbPaint.style = Paint.Style.STROKE; val ringBreite = 3.0f * dp
                farbPaint.strokeWidth = ringBreite
                val iter = ringe.iterator()
                while (iter.hasNext()) {
                    val born = iter.next()
                    // Ring age as a fraction of its 1.1 s life; rings at 1 or older are removed
                    // while iterating.
                    val a = (jetzt - born) / 1100f          // 0..1 Lebenszeit
                    if (a >= 1f) { iter.remove(); continue }
                    // With ringWeite 0.75, a ring half through its life has radius 1.395 times the
                    // sphere radius.
                    val r = skala * (1.02f + a * ringWeite)
                    farbPaint.color = mitAlpha(aufhellen(kugelFarbe, 0.3f), 0.5f * (1f - a) * kugelAlpha)
                    c.drawCircle(cx, kugelY, r, farbPaint)
                }
            }

            farbPaint.style = Paint.Style.FILL
            // kreisende Teilchen beim Denken
            if (phase == PH_DENKT) {
                // Five dots spaced 72° apart on a flattened ellipse, circling at 1.4 rad/s; their
                // opacity never drops below 0.425.
                for (i in 0 until 5) {
                    farbPaint.color = mitAlpha(aufhellen(farbe, 0.5f), 0.85f * maxOf(kugelAlpha, 0.5f))
                    val ang = t * 1.4f + i * (2f * Math.PI.toFloat() / 5f)
                    val rr = skala * 1.18f
                    c.drawCircle(cx + cos(ang) * rr, kugelY + sin(ang) * rr * 0.55f, 5f * dp, farbPaint)
                }
            }

            // Beim Tanzen: bunte Teilchen rund um die Kugel
            if (tanzt) {
                // Each of the 26 particles has a phase u that wraps from 0 to 1 while it moves
                // outward and fades; offsetting by 0.137 per index spreads them apart.
                for (i in 0 until 26) {
                    val u = (t * 0.7f + i * 0.137f) % 1f
                    val r = skala * (0.7f + u * 1.3f)
                    val regenbogen = Color.HSVToColor(floatArrayOf(((t * 120f) + i * 29f) % 360f, 0.7f, 1f))
                    farbPaint.color = mitAlpha(regenbogen, 0.9f * (1f - u))
                    val ang = i * 2.399f + t * 0.6f            // goldener Winkel = gleichmäßig verteilt
                    c.drawCircle(cx + cos(ang) * r, kugelY + sin(ang) * r * 0.8f, (3f + (1f - u) * 5f) * dp, farbPaint)
                }
            }
        }
    }

    /**
     * Only motions listed for the figure are shown. Dance frames cycle eight at 150 ms, others
     * four at 230 ms. Example: jetzt 1000 in a dance gives 1000 / 150 = 6, frame 07.
     */
    private fun freudenBild(f: Figur, name: String, jetzt: Long): Bitmap? {
        if (name !in f.bewegungen) return null
        val taktFix = if (name == "tanzen") 150L else 230L
        val anzahl = if (name == "tanzen") 8 else 4
        val nr = ((jetzt / taktFix) % anzahl).toInt() + 1
        return bild("figuren/${f.id}/anim/$name/0$nr.webp")
    }

    /**
     * Figur-Pantomime: überlagert Denken und Standby für [ms], dann normal.
     * Name = Aktions-Ordner oder loses Pantomime-Bild.
     */
    @Volatile private var pantomimeName: String? = null
    @Volatile private var pantomimeBis = 0L
    /**
     * An empty name becomes null, so both null and "" stop a running pantomime; the duration is
     * still stored.
     */
    fun zeigePantomime(name: String?, ms: Long = 3500) {
        pantomimeName = name?.ifEmpty { null }
        pantomimeBis = System.currentTimeMillis() + ms
        // Waking means a pantomime also interrupts sitting or sleeping.
        if (name != null) weck()
    }
    /** Auto-Pantomime beim Zuhören. */
    @Volatile var pantomimeAuto = true

    /**
     * Only the active figure gets pantomimes; an outgoing figure returns null here.
     */
    private fun pantomimeBild(f: Figur, jetzt: Long): Bitmap? {
        if (f.id != figur.id) return null
        pantomimeName?.let { n ->
            if (jetzt < pantomimeBis) {
                // Sighing reuses the rest frames in the order 1-2-3-4-3-2 at 950 ms per frame.
                if (n == "seufzen") {
                    val s = intArrayOf(1, 2, 3, 4, 3, 2)
                    val b = bild("figuren/${f.id}/anim/ruhe/0${s[((jetzt / 950) % 6).toInt()]}.webp")
                    if (b != null) return b
                }
                // 4-Phasen-Aktionen laufen vor und zurück
                if (n in Freude.VIER_PHASEN) {
                    // Four-phase actions run forward and back at 450 ms per frame.
                    val s = intArrayOf(1, 2, 3, 4, 3, 2)
                    val b = bild("figuren/${f.id}/anim/$n/0${s[((jetzt / 450) % 6).toInt()]}.webp")
                    if (b != null) return b
                }
                freudenBild(f, n, jetzt)?.let { return it }
                // Folder sequences from FOLGEN. Example: "gehen" at jetzt 1050 gives 1050 / 100 =
                // 10, 10 mod 8 = 2, frame 03.
                FOLGEN[n]?.let { (anzahl, takt) ->
                    val nr = ((jetzt / takt) % anzahl).toInt() + 1
                    bild("figuren/${f.id}/anim/$n/0$nr.webp")?.let { return it }
                }
                // Loose images are tried last. If none is cached yet, null lets waehleBild fall
                // through to the next priority for this frame.
                return bild("figuren/${f.id}/$n.webp") ?: bild("figuren/${f.id}/pantomime/$n.webp")
            }
            // Once expired, the name is cleared so later frames skip this branch.
            pantomimeName = null
        }
        // Spricht der Nutzer gerade, hört die Figur sichtbar zu
        if (pantomimeAuto && phase == PH_HOERT && nutzerSpricht())
            // Shown only while listening and the user is talking, and only when no timed pantomime
            // is active.
            return bild("figuren/${f.id}/pantomime/zuhoeren.webp")
        return null
    }

    /**
     * Parts shared by idle life and warm-up; each names an animation folder, a frame order, ms per
     * frame and repeats.
     */
    private val programm = listOf(
        Teil("ruhe", intArrayOf(1, 2, 3, 4, 3, 2), 950, 1),
        Teil("zappeln", intArrayOf(1, 2, 3, 4), 230, 6),
        Teil("aufstehen", intArrayOf(6, 5, 4, 3, 4, 5, 6), 190, 3),
        Teil("trinken", intArrayOf(1, 2, 3, 3, 4), 650, 1),
    )
    // ersetzt "zappeln" in der Aufwärm-Variante mit Tanz
    private val tanz = Teil("tanzen", intArrayOf(1, 2, 3, 4, 5, 6, 7, 8), 150, 4)
    // Bildfolgen für Pantomimen: Anzahl Bilder und ms pro Bild
    private val FOLGEN = mapOf(
        "gehen" to (8 to 100L),
        "fliegen" to (6 to 130L),
        "abflug" to (3 to 220L),
        "atmen" to (4 to 800L),
        "denken" to (4 to 700L),
    )

    /** Wann die Figur nach Ruhe sitzt. 0 = nie. */
    @Volatile var sitzNachMs = 20_000L
    /** Wann die Figur einschläft. 0 = nie. */
    @Volatile var schlafNachMs = 90_000L
    /**
     * The idle clock behind sitting and sleeping; weck and setzeRuhe reset it.
     */
    @Volatile private var letzteAktivitaet = System.currentTimeMillis()
    /**
     * Also advanced by ruheBild while it picks images, so the state changes during drawing.
     */
    @Volatile var ruhe = Ruhe.STEHT; private set
    /**
     * Start of the current transition animation, used to count its 150 ms frames.
     */
    private var ruheStart = 0L

    /** Aktivität: Sitzende oder Schlafende stehen auf, der Leerlauf beginnt neu. */
    fun weck() {
        // The idle clock restarts on every call, even when the figure is already standing.
        val jetzt = System.currentTimeMillis()
        letzteAktivitaet = jetzt
        // Interrupting sitting down also leads to standing up, so the figure never jumps straight
        // to the standing image.
        if (ruhe == Ruhe.SITZT || ruhe == Ruhe.SCHLAEFT || ruhe == Ruhe.HINSETZEN) {
            ruhe = Ruhe.AUFSTEHEN
            ruheStart = jetzt
        }
        // Cancels any idle motion and postpones the next one by 5 s.
        leerlaufName = null
        naechsteAktion = jetzt + 5000
    }

    // Setzt die Ruhe direkt und stellt die Aktivitätsuhr passend zurück
    fun setzeRuhe(z: Ruhe) { val jetzt = System.currentTimeMillis(); ruhe = z; ruheStart = jetzt; letzteAktivitaet = jetzt - (if (z == Ruhe.SCHLAEFT) schlafNachMs else sitzNachMs) - 1; leerlaufName = null }

    /**
     * Picks the standby image while advancing the rest state machine. With the defaults, after 20
     * s idle the figure sits down over 6 × 150 ms, keeps sitting, and sleeps once 90 s have passed
     * since the last activity.
     */
    private fun ruheBild(f: Figur, jetzt: Long): Bitmap? {
        val id = f.id
        val stehtBild = bild("figuren/$id/steht.webp")
        val seitHier = jetzt - letzteAktivitaet
        val animIn = "aufstehen" in f.bewegungen
        // Sitzen: erstes Bild der Aufsteh-Animation oder das Standbild
        fun sitzbild(): Bitmap? =
            if (animIn) bild("figuren/$id/anim/aufstehen/01.webp") else bild("figuren/$id/sitzt.webp")
        return when (ruhe) {
            Ruhe.STEHT -> {
                // A sitNachMs of 0 keeps the figure standing indefinitely and only idle motions
                // run.
                if (sitzNachMs > 0 && seitHier > sitzNachMs) { ruhe = Ruhe.HINSETZEN; ruheStart = jetzt }
                leerlaufBild(f, jetzt)
            }
            Ruhe.HINSETZEN -> {
                // Aufsteh-Animation rückwärts
                val anzahl = 6
                // Counts 150 ms frames; at 6 the state becomes SITZT.
                val n = ((jetzt - ruheStart) / 150).toInt()
                if (n >= anzahl) { ruhe = Ruhe.SITZT; ruheStart = jetzt }
                if (animIn) {
                    // Plays the stand-up frames backwards: n 0 shows 06 and n 5 shows 01; later
                    // values are clamped to 01.
                    bild("figuren/$id/anim/aufstehen/0${anzahl - minOf(n, anzahl - 1)}.webp")?.let { return it }
                } else sitzbild()?.let { return it }
                stehtBild
            }
            Ruhe.SITZT -> {
                // Sleep is measured from the last activity, not from the moment of sitting down.
                if (schlafNachMs > 0 && seitHier > schlafNachMs) ruhe = Ruhe.SCHLAEFT
                sitzbild()?.let { return it }
                stehtBild
            }
            Ruhe.SCHLAEFT -> {
                // Fallback order: sleeping image, sitting image, standing image.
                bild("figuren/$id/schlafen.webp")?.let { return it }
                sitzbild()?.let { return it }
                stehtBild
            }
            Ruhe.AUFSTEHEN -> {
                val anzahl = 6
                val n = ((jetzt - ruheStart) / 150).toInt()
                // Plays 01 to 06 forward and then returns to STEHT; weck has already restarted the
                // idle clock.
                if (n >= anzahl) ruhe = Ruhe.STEHT
                if (animIn) bild("figuren/$id/anim/aufstehen/0${minOf(n, anzahl - 1) + 1}.webp")?.let { return it }
                stehtBild
            }
        }
    }

    // --- Leerlauf: eine Bewegung nach der anderen, mit Pausen dazwischen ---
    private var leerlaufName: String? = null
    private var leerlaufStart = 0L
    /**
     * The first idle motion starts 5 s after the view is created.
     */
    private var naechsteAktion = System.currentTimeMillis() + 5000L

    private fun leerlaufBild(f: Figur, jetzt: Long): Bitmap? {
        val stehtBild = bild("figuren/${f.id}/steht.webp")
        val name = leerlaufName
        if (name == null) {
            // Between motions the standing image is shown.
            if (jetzt < naechsteAktion) return stehtBild
            // Candidates are the program parts the figure has, always waving, and dancing when
            // Freude.hatTanz allows it.
            val kandidaten: List<String> = programm.filter { it.name in f.bewegungen }.map { it.name } + "winken" +
                (if (Freude.hatTanz(f)) listOf("tanzen") else emptyList())
            // The chosen motion starts on the next frame; this frame still shows the standing
            // image.
            leerlaufName = kandidaten.random(); leerlaufStart = jetzt
            return stehtBild
        }
        val t = jetzt - leerlaufStart
        if (name == "winken") {
            // Waving lasts 1.9 s and is followed by a random 7 to 14 s pause.
            if (t > 1900) { leerlaufName = null; naechsteAktion = jetzt + (7000..14000).random().toLong(); return stehtBild }
            bild("figuren/${f.id}/winkt.webp")?.let { return it }
        } else {
            // The name always comes from the candidate list, so first finds a matching part.
            val teil = if (name == "tanzen") tanz else programm.first { it.name == name }
            // Motions are capped at 3.6 s: rest (5.7 s) and standing up (3.99 s) are cut short,
            // while drinking (3.25 s) plays fully.
            if (t >= minOf(teil.dauer, 3600L)) { leerlaufName = null; naechsteAktion = jetzt + (7000..14000).random().toLong(); return stehtBild }
            // Elapsed time divided by the frame length selects a frame from the order, wrapping
            // around.
            val nr = teil.reihenfolge[((t / teil.msProBild) % teil.reihenfolge.size).toInt()]
            bild("figuren/${f.id}/anim/${teil.name}/0$nr.webp")?.let { return it }
        }
        return stehtBild
    }

    // Freie Rand-Abstände oben und unten
    var randOben = 0f
    /**
     * randUnten raises the floor; randOben limits how tall the figure may be.
     */
    var randUnten = 0f

    /**
     * Welches Bild gerade dran ist — mit festem Vorrang:
     * Pantomime · Aufwärmen · Tanz · Winken · Phasen-Anim · Ruhe · Standbild.
     * @param e Lautstärke 0..1 (für die Sprech-Zweige)
     */
    private fun waehleBild(f: Figur, t: Float, jetzt: Long, e: Float): Bitmap? {
        val id = f.id
        val stehtBild = bild("figuren/$id/steht.webp")

        // 1) Pantomime, außer beim Tanzen und Sprechen
        if (!tanzt && phase != PH_SPRICHT) {
            // A pantomime clears the warm-up offset and squash, so none carries over into it.
            pantomimeBild(f, jetzt)?.let { aufwaermDy = 0f; aufwaermSy = 1f; return it }
        }
        // 2) Aufwärm-Sequenz während des Ladens
        if (phase == PH_LADEN && !tanzt) return aufwaermBild(f, jetzt)
        // 3) Tanz
        if (tanzt) {
            // The chosen dance variant comes first, then the static dancing image.
            freudenBild(f, tanzVariante, jetzt)?.let { return it }
            // Fallback: das Tanz-Standbild
            bild("figuren/$id/tanzt.webp")?.let { return it }
        // Kurz nach dem Start oder Wechsel winken
        } else if (jetzt < winkenBis && f.id == figur.id && phase != PH_SPRICHT) {
            // Waving applies only to the active figure, never to the one sliding out.
            bild("figuren/$id/winkt.webp")?.let { return it }
        // 4) Phasen-Anim (denkt / spricht) mit Fallback aufs Standbild
        } else when (phase) {
            // The animated thinking frames change every 700 ms, with the static image as the
            // fallback.
            PH_DENKT -> { if ("denken" in f.bewegungen) {
                val nr = ((jetzt / 700) % 4).toInt() + 1
                bild("figuren/$id/anim/denken/0$nr.webp")?.let { return it }
            }
            bild("figuren/$id/denkt.webp")?.let { return it } }
            PH_SPRICHT -> if ("reden" in f.bewegungen) {
                // reden = 4 Bilder, weitergeschaltet solange Ton kommt
                if (e > 0.05f && jetzt - redeLetzterWechsel > 150) {
                    redeBild = redeBild % 4 + 1; redeLetzterWechsel = jetzt
                }
                bild("figuren/$id/anim/reden/0$redeBild.webp")?.let { return it }
            } else {
                // Standbild-Fallback: Mund öffnet und schließt nach Lautstärke
                if (!maulOffen && e > 0.1f && jetzt - maulWechsel > 90) { maulOffen = true; maulWechsel = jetzt }
                if (maulOffen && e < 0.04f && jetzt - maulWechsel > 90) { maulOffen = false; maulWechsel = jetzt }
                (if (maulOffen) bild("figuren/$id/redet.webp") else stehtBild)?.let { return it }
            }
            // sonst im Standby das Ruhe-Leben
            else -> {
            // Standby life applies only when lebendig is on; otherwise the standing image is
            // returned.
            if (lebendig && phase == PH_BEREIT) return ruheBild(f, jetzt) }
            }
        return stehtBild
    }

    // Versatz und Stauchung der Aufwärm-Sequenz
    private var aufwaermDy = 0f
    /**
     * Vertical offset and squash set by aufwaermBild and applied by zeichneFigur only while
     * loading.
     */
    private var aufwaermSy = 1f

    /**
     * Birth times of rings, in creation order.
     */
    private val ringe = ArrayList<Long>()
    private var letzterRing = 0L
    /**
     * The previous frame's level, kept for rising-edge detection.
     */
    private var spitzeVorher = 0f

    /**
     * Aufwärmen während des Ladens: mit Bewegungs-Bildern laufen die
     * vorhandenen Teile des Programms nacheinander (mit Tanz zusätzlich eine
     * Runde, in der "zappeln" durch "tanzen" ersetzt ist). Ohne Bewegungen ein
     * 12-s-Zyklus aus Atmen, Hüpfen/Tanzen und Winken.
     */
    private fun aufwaermBild(f: Figur, jetzt: Long): Bitmap? {
        // Reset on every call, so the hop and breathing effects exist only in their own time
        // windows.
        aufwaermDy = 0f
        aufwaermSy = 1f
        val stehtBild = bild("figuren/${f.id}/steht.webp")
        val teile = programm.filter { it.name in f.bewegungen }
        val lange = jetzt - ladeSeit
        if (teile.isNotEmpty()) {
            val durchgaenge = mutableListOf(teile)
            // The dance pass is added only when the figure can dance and has the fidget part to
            // replace.
            if (Freude.hatTanz(f) && teile.any { it.name == "zappeln" })
                durchgaenge.add(teile.map { if (it.name == "zappeln") tanz else it })
            var total = 0L
            for (durchgang in durchgaenge) for (teil in durchgang) total += teil.dauer
            // The loop position is the time since loading began, taken modulo all passes together.
            // With all four parts present, one pass lasts 5700 + 5520 + 3990 + 3250 = 18460 ms,
            // and the dance pass adds 17740 ms. total is never zero here because teile is not
            // empty and every shown part has a positive duration.
            var off = lange % total
            for (durchgang in durchgaenge) for (teil in durchgang) {
                // Walks the parts in order, subtracting each duration until the offset falls
                // inside one part.
                if (off < teil.dauer) {
                    val idx = teil.reihenfolge[((off / teil.msProBild) % teil.reihenfolge.size).toInt()]
                    return bild("figuren/${f.id}/anim/${teil.name}/0$idx.webp") ?: stehtBild
                }
                off -= teil.dauer
            }
            return stehtBild
        }
        // The fallback cycle: 0 to 4 s breathing, 4 to 9 s dance frames or a hop with the dancing
        // image, 9 to 12 s waving.
        val s = (lange % 12000) / 1000f
        if (s < 4f) {
            // Breathing stretches the figure vertically by at most 1.2 %.
            aufwaermSy = 1f + sin(s * 2.2f) * 0.012f
            return stehtBild
        }
        if (s < 9f) {
            freudenBild(f, "tanzen", jetzt)?.let { return it }
            // The hop lifts the figure by up to 40 dp with an absolute sine; it only applies when
            // no dance frames exist.
            aufwaermDy = -abs(sin(s * Math.PI.toFloat() * 2.4f)) * 40f * dp
            bild("figuren/${f.id}/tanzt.webp")?.let { return it }
        } else bild("figuren/${f.id}/winkt.webp")?.let { return it }
        return stehtBild
    }

    /**
     * Draws one figure with its feet at fussY, offset horizontally by verschiebX, with the plasma
     * and aura behind it and a shadow under it.
     */
    private fun zeichneFigur(c: Canvas, f: Figur, verschiebX: Float, alphaIn: Float, w: Float, h: Float, t: Float, jetzt: Long, e: Float) {
        // Without a cached image, nothing is drawn for this figure in this frame.
        val bild = waehleBild(f, t, jetzt, e) ?: return
        // Standby-Dimmung nur für die aktive Figur
        val alpha = if (f.id == figur.id) alphaIn * standbyA else alphaIn
        val boden = h - randUnten
        val fussBasis = boden * 0.955f
        // Höhe: höchstens 60 % der Fläche und Platz unter dem oberen Rand
        val maxHoehe = minOf(boden * 0.60f, fussBasis - (randOben + 150f * dp))
        val fussY = lerp(lerp(fussBasis, miniFuss, miniAnteil), naviFuss, naviAnteil)
        val basis = lerp(lerp(maxHoehe, miniHoehe, miniAnteil), naviHoehe, naviAnteil)
        // Kleinere Bilder auf eine Bezugshöhe von 732 Pixeln normalisieren
        val norm = if (bild.height < 1000) bild.height / 732f else 1f
        val hoehe = basis * norm
        // The width keeps the bitmap's aspect ratio.
        val breite = hoehe * bild.width / bild.height
        val mitte = w / 2f + verschiebX

        // Aufwärm-Versatz nur während des Ladens
        val aufWarm = phase == PH_LADEN && !tanzt
        var dy = if (aufWarm) aufwaermDy else 0f
        var sy = if (aufWarm) aufwaermSy else 1f
        var sx = 1f
        var rot = 0f
        if (tanzt) {                                      // Party-Wiegen statt stillstehen
            val d = Math.PI.toFloat() * t * 2.2f
            val wiegen = abs(sin(d))
            // The figure rocks by up to ±5.5°, while the squash and lift follow the same sine.
            rot = sin(d) * 5.5f
            val quetsch = (1f - wiegen) * 0.03f
            sx = 1f + quetsch
            sy -= quetsch
            dy = -wiegen * hoehe * 0.045f
        }

        // Plasma hinter der Figur, folgt Stimme, Finger und Kopf
        if (plasmaAn && !reduzierteBewegung() && !ohneHintergrund && hintergrund != 2 && f.id == figur.id && !tanzt
            && (phase != PH_BEREIT || ruhe == Ruhe.STEHT || ruhe == Ruhe.AUFSTEHEN)) {
            // The plasma only appears when standing or standing up in standby, never while sitting
            // or sleeping.
            val stimme = when (phase) {
                PH_HOERT -> minOf(1f, glattMik * 2.5f)
                PH_SPRICHT -> minOf(1f, glattPegel)
                else -> 0f
            }
            val zielPlasma = when (phase) {
                PH_HOERT -> 0.5f + 0.5f * minOf(1f, stimme * 1.6f)
                PH_SPRICHT -> 0.5f + 0.5f * minOf(1f, stimme * 1.6f)
                PH_DENKT -> 0.3f
                else -> 0.04f
            }
            // The strength rises at 4 % and falls at 2 % per frame, so it swells quickly and fades
            // slowly.
            glattPlasma += (zielPlasma - glattPlasma) * (if (zielPlasma > glattPlasma) 0.04f else 0.02f)
            // The plasma is centred 58 % of the base height above the feet.
            plasma.zeichne(c, jetzt, mitte, fussY - basis * 0.58f, basis * 0.10f, w * 0.4f, f.farbe,
                glattPlasma * alpha, fingerX, fingerY, basis, dp, w, h,
                kopfQuelle()?.x ?: Float.NaN, kopfQuelle()?.y ?: Float.NaN)
        }
        // Aura entlang der Figurkontur
        if (auraAn && !reduzierteBewegung() && !ohneHintergrund && f.id == figur.id && !tanzt
            && (phase != PH_BEREIT || ruhe == Ruhe.STEHT || ruhe == Ruhe.AUFSTEHEN)) {
            // The aura uses the same visibility conditions as the plasma, except that background 2
            // does not suppress it.
            zeichneAura(c, f, mitte, fussY, hoehe, alpha)
        }

        // Bodenschatten unter den Füßen (Ellipse)
        verlaufPaint.shader = RadialGradient(
            mitte, fussY, hoehe * 0.32f,
            intArrayOf(mitAlpha(f.farbe, alpha * 0.55f), mitAlpha(f.farbe, 0f)),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
        )
        // The shadow is a radial gradient squashed to 11 % of its height around the feet.
        c.save(); c.translate(mitte, fussY); c.scale(1f, 0.11f)
        c.drawCircle(0f, 0f, hoehe * 0.32f, verlaufPaint); c.restore()

        c.save()
        // Fußpunkt als Drehpunkt: verschieben, drehen, stauchen
        c.translate(mitte, fussY + dy)
        c.rotate(rot)
        c.scale(sx, sy)
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        // The rectangle ends at y 0, so the feet rest on the pivot point.
        c.drawBitmap(bild, null, RectF(-breite / 2f, -hoehe, breite / 2f, 0f), paint)
        c.restore()

        // Schlaf: aufsteigende "z" über der Figur
        if (lebendig && ruhe == Ruhe.SCHLAEFT && phase == PH_BEREIT) {
            farbPaint.style = Paint.Style.FILL
            for (i in 0..2) {
                // Each of the three letters runs through its own phase, rising, growing and fading
                // every 2 s.
                val stufe = (t * 0.5f + i / 3f) % 1f
                farbPaint.color = mitAlpha(0xFFFFFFFF.toInt(), 0.85f * (1f - stufe))
                farbPaint.textSize = (9f + 7f * stufe + i * 2f) * dp
                c.drawText(if (i == 1) "Z" else "z", mitte + hoehe * 0.12f + stufe * hoehe * 0.12f, fussY - hoehe * 0.55f - stufe * hoehe * 0.28f, farbPaint)
            }
        }
    }

    /**
     * Aura aus der Kontur des Standbildes der Figur, in der Figurfarbe; ihre
     * Stärke folgt Mikrofon beim Hören, Stimme beim Sprechen, ruhig beim Denken.
     */
    private fun zeichneAura(c: Canvas, f: Figur, mitte: Float, fussY: Float, hoehe: Float, alpha: Float) {
        // The contour always comes from the standing image; the aura is skipped until that image
        // is cached.
        val bild = bild("figuren/${f.id}/steht.webp") ?: return
        // Computed once per figure and then reused.
        val kontur = konturen.getOrPut(f.id) { Aura.kontur(bild) }
        val breite = hoehe * bild.width / bild.height
        val zielAura = when (phase) {
            PH_HOERT -> 0.6f + 0.4f * minOf(1f, glattMik * 2.5f)
            PH_SPRICHT -> 0.6f + 0.4f * minOf(1f, glattPegel)
            PH_DENKT -> 0.35f
            else -> 0.04f
        }
        // Smoothed like the plasma: 4 % per frame going up, 2 % going down.
        glattAura += (zielAura - glattAura) * (if (zielAura > glattAura) 0.04f else 0.02f)
        aura.schritt(System.currentTimeMillis(), kontur,
            mitte - breite / 2f, fussY - hoehe, breite, hoehe, glattAura, dp)
        aura.zeichne(c, f.farbe, glattAura * alpha, auraPaint)
    }

    /**
     * Replaces the alpha channel: a = 0.5 gives 127 (0x7F); values outside 0..1 are clamped.
     */
    private fun mitAlpha(farbe: Int, a: Float): Int =
        (farbe and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)
    /**
     * Channel-wise linear mix that always returns an opaque colour. Mixing black with white at
     * 0.25 gives 63 per channel.
     */
    private fun mischen(a: Int, b: Int, anteil: Float): Int {
        val k = anteil.coerceIn(0f, 1f)
        fun kanal(s: Int, z: Int) = (s + (z - s) * k).toInt().coerceIn(0, 255)
        return Color.argb(255,
            kanal(Color.red(a), Color.red(b)),
            kanal(Color.green(a), Color.green(b)),
            kanal(Color.blue(a), Color.blue(b)))
    }
    /**
     * A share of 0.45 moves each channel 45 % of the way toward white.
     */
    private fun aufhellen(farbe: Int, anteil: Float) = mischen(farbe, 0xFFFFFFFF.toInt(), anteil)
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    interface Rueckruf {
        fun doppeltipp()
        fun langerDruck()
        fun tipp()
        /**
         * +1 means a leftward fling and −1 a rightward one.
         */
        fun wisch(richtung: Int)
    }

    /**
     * The usual order is STEHT → HINSETZEN → SITZT → SCHLAEFT, and weck leads any resting state
     * through AUFSTEHEN back to STEHT.
     */
    enum class Ruhe { STEHT, HINSETZEN, SITZT, SCHLAEFT, AUFSTEHEN }

    /** Ein Animationsteil: Bildfolge, ms pro Bild und Wiederholungen. */
    private class Teil(val name: String, val reihenfolge: IntArray, val msProBild: Long, val wdh: Int) {
        /**
         * Frames times ms per frame times repeats: the dance part lasts 8 · 150 · 4 = 4800 ms.
         */
        val dauer: Long get() = reihenfolge.size * msProBild * wdh
    }
}
