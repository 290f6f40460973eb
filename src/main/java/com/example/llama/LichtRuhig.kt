/*
 * Holds one app-wide switch that turns off bright light effects, and builds a card that explains
 * the switch and toggles it. `an` resolves the value lazily: it uses the cached value, then the
 * stored choice, and otherwise whether system animations are off. The result is cached in
 * `gemerkt`. `setze` updates the cache and the preference together; switching on also clears three
 * other effect preferences. `hinweis` builds the card, whose switch calls `setze` and then the
 * optional callback.
 */
package com.example.llama

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * Einheitlicher Schalter für alle lichtstarken Effekte. Vorgabe: aus dem
 * Android-Schalter „Animationen entfernen" übernehmen, sonst aus – ein Klick
 * setzt es überall gleich.
 */
object LichtRuhig {
    /**
     * This key lives in the "mini" preferences next to "plasma", "aura" and "schallwellen".
     */
    private const val SCHLUESSEL = "lichtRuhig"

    const val TITEL = "Hinweis zu Lichteffekten"
    const val TEXT = "Schumi arbeitet mit Leuchten, Funkeln und " +
        "Plasma-Blitzfäden, die Spiele zum Teil mit schnellen Lichtwechseln. " +
        "Bei Lichtempfindlichkeit oder Epilepsie können sie Beschwerden auslösen. " +
        "„Lichteffekte ruhig“ schaltet sie ab – jederzeit, auch mitten im Spiel. " +
        "Einzelne Effekte stellst Du unter „Eigenschaften“ ein."
    const val KURZ = "Schumi nutzt Leuchten, Funkeln und teils schnelle Lichtwechsel. " +
        "Bei Lichtempfindlichkeit oder Epilepsie bitte „Lichteffekte ruhig“ einschalten – " +
        "das geht jederzeit."

    /**
     * Null until the first `an` or `setze` call. After that, the preference is never read again.
     */
    @Volatile private var gemerkt: Boolean? = null

    /**
     * Goes through applicationContext, so every caller gets the same preferences file whatever
     * context it passes.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("mini", Context.MODE_PRIVATE)

    /**
     * True only when the animator duration scale is exactly 0. A missing setting defaults to 1 and
     * gives false, and any exception also gives false.
     */
    private fun systemReduziert(context: Context): Boolean =
        try {
            android.provider.Settings.Global.getFloat(
                context.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) == 0f
        } catch (_: Exception) { false }

    fun an(ctx: Context): Boolean {
        gemerkt?.let { return it }
        val p = prefs(ctx)
        // An explicit stored choice wins over the system setting. A value taken from the system is
        // only cached, never written.
        val wert = if (p.contains(SCHLUESSEL)) p.getBoolean(SCHLUESSEL, false)
                   else systemReduziert(ctx)
        gemerkt = wert
        return wert
    }

    fun setze(ctx: Context, an: Boolean) {
        // The cache is set first, so `an` returns the new value at once while `apply` writes in
        // the background.
        gemerkt = an
        val e = prefs(ctx).edit().putBoolean(SCHLUESSEL, an)
        // Wer ruhig will, bekommt auch wirklich ruhig – Plasma, Lichthof und
        // Schallwellen werden mit abgeschaltet.
        if (an) e.putBoolean("plasma", false).putBoolean("aura", false)
            .putBoolean("schallwellen", false)
        e.apply()
    }

    /**
     * Der Hinweis mit Schalter. [kurz] wählt den kurzen Text; [aenderung] wird
     * nach jedem Umschalten mit dem neuen Wert aufgerufen.
     */
    fun hinweis(
        ctx: Context,
        kurz: Boolean = false,
        aenderung: ((Boolean) -> Unit)? = null
    ): View {
        // Converts dp values to pixels for this display's density.
        val dichte = ctx.resources.displayMetrics.density
        fun px(i: Int) = (i * dichte).toInt()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(14), px(12), px(14), px(10))
            background = GradientDrawable().apply {
                cornerRadius = px(14).toFloat()
                // White at about 8 % alpha, a faint backdrop for the card.
                setColor(0x14FFFFFF)
            }
        }
        box.addView(TextView(ctx).apply {
            text = TITEL
            textSize = 13f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        box.addView(TextView(ctx).apply {
            text = if (kurz) KURZ else TEXT
            textSize = 12f
            // White at about 70 % opacity. The literal is a Long and needs `toInt`.
            setTextColor(0xB3FFFFFF.toInt())
            gravity = Gravity.START
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(4) })
        val zeile = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        zeile.addView(TextView(ctx).apply {
            text = "Lichteffekte ruhig"
            textSize = 14f
            setTextColor(Color.WHITE)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        zeile.addView(Switch(ctx).apply {
            // The state is set before the listener exists, so the initial value does not trigger
            // `setze` or the callback.
            isChecked = an(ctx)
            // Inside this lambda, `an` is the new switch state; it shadows the function of the
            // same name.
            setOnCheckedChangeListener { _, an ->
                setze(ctx, an)
                aenderung?.invoke(an)
            }
        })
        box.addView(zeile,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = px(6) })
        return box
    }
}
