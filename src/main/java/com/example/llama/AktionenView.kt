/*
 * Shows a bottom panel with a three-column grid of picture tiles, one for each action that has a
 * preview image for the current figure; tapping a tile passes the action's name to zeige. The grid
 * is rebuilt whenever a figure is set and each time the panel opens. Preview bitmaps are cached by
 * figure id and action name. Opening slides the panel up from below, and closing calls beiZu
 * first, then slides it down and hides the view once the animation ends.
 */
package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Aktionen – ein großes Overlay mit einem Raster von Bildern.
 * Jedes Bild ist anklickbar. Darunter klein: Wort + Sinn.
 * Tippen übergibt den Namen der Aktion an [zeige].
 */
class AktionenView(ctx: Context, private val zeige: (String) -> Unit, private val beiZu: () -> Unit) : FrameLayout(ctx) {

    /**
     * name selects the image path and is what a tap reports; wort is the bold caption and the
     * image's content description; sinn is the smaller line beneath it.
     */
    private class Aktion(val name: String, val wort: String, val sinn: String)

    private val aktionen = listOf(
        Aktion("zuhoeren", "Ich höre zu", "Das Mikrofon ist an"),
        Aktion("ratlos", "Das verstehe ich nicht", "Nicht verstanden – sag es bitte anders"),
        Aktion("bereit", "Ich bin bereit", "Wartet auf dich"),
        Aktion("stopp", "Stopp", "Abbrechen, aufhören"),
        Aktion("eingeben", "Hier eintippen", "Text eingeben"),
        Aktion("suchen", "Ich schaue genau hin", "Sucht, prüft, sieht sich ein Bild an"),
        Aktion("daumen", "Okay, super!", "Hat geklappt, fertig"),
        Aktion("danke", "Danke", "Bedankt sich"),
        Aktion("telefon", "Anrufen", "Telefon, Gespräch"),
        Aktion("applaus", "Bravo!", "Gut gelungen"),
        Aktion("zeichnen", "Zeichnen", "Notizen, Whiteboard"),
        Aktion("lesen", "Lesen", "Liest etwas vor oder nach"),
        Aktion("tanzen", "Party!", "Tanzt, wenn es etwas zu feiern gibt"),
        Aktion("idee", "Ich habe eine Idee", "Vorschlag, Einfall"),
        Aktion("ja", "Ja, genau", "Zustimmung"),
        Aktion("nein", "Nein", "Falsch, lieber nicht"),
        Aktion("lachen", "Haha!", "Etwas ist lustig"),
        Aktion("staunen", "Wow!", "Erstaunlich, unglaublich"),
        Aktion("mitgefuehl", "Das tut mir leid", "Trost, Mitgefühl"),
        Aktion("achtung", "Achtung!", "Vorsicht, Warnung"),
    )

    private val dp = ctx.resources.displayMetrics.density
    /**
     * Converts dp to pixels using the screen density and truncates the result, e.g. at density
     * 2.75, px(14) = 38.5 becomes 38.
     */
    private fun px(v: Int) = (v * dp).toInt()

    private val grid: GridLayout
    private val panel: LinearLayout
    private var figur: Figur? = null

    init {
        grid = GridLayout(ctx).apply { columnCount = 3 }

        panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The overlay starts hidden, and only oeffnen makes it visible.
        visibility = View.GONE
        panel.apply {
            background = GradientDrawable().apply {
                // cornerRadii takes x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the two top corners get a 24 dp radius.
                setColor(0xF2101018.toInt()); cornerRadii = floatArrayOf(px(24).toFloat(),px(24).toFloat(),px(24).toFloat(),px(24).toFloat(),0f,0f,0f,0f)
            }
            // Kopf
            addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(px(20), px(14), px(8), px(4))
                addView(TextView(ctx).apply { text = "Aktionen"; textSize = 20f; setTextColor(Color.WHITE); typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageButton(ctx).apply {
                    setImageResource(R.drawable.ic_close); setColorFilter(Color.WHITE); background = null; setPadding(px(12),px(12),px(12),px(12)); setOnClickListener { schliessen() }
                }, LinearLayout.LayoutParams(px(48), px(48)))
            })
            addView(TextView(ctx).apply {
                text = "Tippe auf ein Bild – die Figur zeigt dir, was sie damit meint."
                textSize = 13f; setTextColor(0xB3FFFFFF.toInt()); setPadding(px(20),0,px(20),px(8))
            })
            // Raster – nimmt den restlichen Platz ein und scrollt
            addView(ScrollView(ctx).apply { isVerticalScrollBarEnabled = false; addView(grid, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // großes Fenster – ~60% der Bildschirmhöhe
        val h = (ctx.resources.displayMetrics.heightPixels * 0.58f).toInt()
        // The panel is anchored to the bottom at 58% of the screen height, e.g. 2000 px gives 1160
        // px.
        addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM))
        // The full-size overlay does not take clicks itself, so only the panel's own children
        // react to taps.
        isClickable = false
    }

    /** Schutzzone unten. */
    fun setzeUnten(b: Int) { panel.setPadding(0, 0, 0, b) }

    /**
     * Rebuilds the grid at once, even while the overlay is closed.
     */
    fun setzeFigur(f: Figur) { figur = f; baue() }

    private val vorschau = HashMap<String, Bitmap?>()
    private fun bild(f: Figur, name: String): Bitmap? {
        val key = "${f.id}/$name"
        // Only a non-null cached bitmap returns early, so a stored null triggers another load
        // attempt.
        vorschau[key]?.let { return it }
        // "tanzen" and the names in Freude.VIER_PHASEN use the first frame of their animation
        // folder, while every other action uses a single pantomime image.
        val p = if (name == "tanzen" || name in Freude.VIER_PHASEN)
            "figuren/${f.id}/anim/$name/01.webp" else "figuren/${f.id}/pantomime/$name.webp"
        // inSampleSize 4 decodes at a quarter of the width and height. Any exception yields null,
        // and baue then leaves that action out.
        val b = try { FigurBild.oeffne(context, p).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 }) } } catch (e: Exception) { null }
        vorschau[key] = b; return b
    }

    private fun baue() {
        val f = figur ?: return
        // Clearing first keeps repeated rebuilds from adding duplicate tiles.
        grid.removeAllViews()
        // Each cell is a third of the screen width to match columnCount 3, e.g. 1080 px gives 360
        // px.
        val zellen = resources.displayMetrics.widthPixels / 3
        for (a in aktionen) {
            // Actions without an image are skipped. The second bild call for the ImageView is then
            // served from the cache.
            if (bild(f, a.name) == null) continue
            val kachel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(px(6), px(8), px(6), px(10))
                background = GradientDrawable().apply { cornerRadius = px(14).toFloat(); setColor(0x00FFFFFF) }
                setOnClickListener { zeige(a.name) }
                addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bild(f, a.name)); contentDescription = a.wort },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(120)))
                addView(TextView(context).apply { text = a.wort; textSize = 13f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD })
                addView(TextView(context).apply { text = a.sinn; textSize = 11f; setTextColor(0x99FFFFFF.toInt()); gravity = Gravity.CENTER })
            }
            grid.addView(kachel, GridLayout.LayoutParams().apply { width = zellen; height = ViewGroup.LayoutParams.WRAP_CONTENT })
        }
    }

    val offen get() = visibility == VISIBLE

    fun oeffnen() {
        baue(); visibility = VISIBLE
        // Starts the panel 500 dp below its place and slides it to 0 over 240 ms.
        panel.translationY = px(500).toFloat()
        panel.animate().translationY(0f).setDuration(240).start()
    }

    fun schliessen() {
        // Returns without calling beiZu while the overlay is hidden. During the closing animation
        // the view still counts as open.
        if (!offen) return
        beiZu()
        // Visibility changes to GONE only after the 200 ms slide ends.
        panel.animate().translationY(px(500).toFloat()).setDuration(200).withEndAction { visibility = GONE }.start()
    }
}
