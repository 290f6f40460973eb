/*
 * Builds and shows a dark, scrollable settings dialog for one figure, entirely in code. When
 * FigurEinst.info has an entry for the figure, its texts describe it; otherwise a generic header
 * and the figure's wesen are shown. Three controls write into the "mini" preferences as soon as
 * they change: a switch to the shared "fakten" key, a three-step radio group to "ausp.<id>", and a
 * free-text field to "eigen.<id>" via EigenTextWatcher. Dismissing the dialog runs the caller's
 * beiZu callback.
 */
package com.example.llama

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/** Die Figur erklären: wer sie ist, der Fakten-Schalter für ALLE Figuren,
 *  die Ausprägung je Figur und eine eigene Ergänzung je Figur. */
object FigurDialog {

    fun zeigen(a: Activity, f: Figur, beiZu: () -> Unit) {
        val d = a.resources.displayMetrics.density
        val info = FigurEinst.info[f.id]
        val prefs = a.getSharedPreferences("mini", Context.MODE_PRIVATE)
        val inhalt = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(d, 20), px(d, 16), px(d, 20), px(d, 8))
        }
        // Each call appends to inhalt, so the call order is the on-screen order.
        fun text(t: String, groesse: Float, farbe: Int = 0xFFFFFFFF.toInt(), fett: Boolean = false, oben: Int = 8) =
            TextView(a).apply {
                this.text = t; textSize = groesse; setTextColor(farbe)
                if (fett) setTypeface(typeface, Typeface.BOLD)
            }.also {
                inhalt.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(d, oben) })
            }

        text(f.name, 22f, fett = true, oben = 0)
        // Without info, the header reads "Eigene Figur", the explanation shows the raw wesen, and
        // the example line is left out.
        text(if (info != null) "${info.eigenschaft} — ${info.kurz}" else "Eigene Figur",
            14f, 0xFFB8B4D0.toInt(), oben = 2)
        text(info?.erklaert ?: f.wesen, 15f, oben = 12)
        if (info != null) text(info.beispiel, 13f, 0xFFB8B4D0.toInt(), oben = 6)

        text("WAS GLEICH BLEIBT", 12f, 0xFF9C94F0.toInt(), fett = true, oben = 18)
        // Der Fakten-Schalter — für alle Figuren auf einmal
        val fakten = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        fakten.addView(TextView(a).apply {
            text = "Sachfragen gleich beantworten"; textSize = 15f; setTextColor(0xFFFFFFFF.toInt())
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The initial state is set before the listener is attached, so opening the dialog writes
        // nothing. Each later toggle stores the value under the single key "fakten", not per
        // figure.
        fakten.addView(Switch(a).apply {
            isChecked = FigurEinst.fakten(a)
            setOnCheckedChangeListener { _, an -> prefs.edit().putBoolean("fakten", an).apply() }
        })
        inhalt.addView(fakten, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(d, 6) })
        text("Alle Figuren nutzen dasselbe Sprachmodell. Die " +
            "Persönlichkeit ändert Ton, Schwerpunkt und Rückfragen " +
            "— nicht die Fakten. Ist das an, geben bei Wissens- und " +
            "Sachfragen alle Figuren inhaltlich dieselbe Antwort, " +
            "nur in ihrem Ton. Gilt für alle Figuren.", 12f, 0xFFB8B4D0.toInt(), oben = 4)

        // Ausprägungs-Regler je Figur; die Stufen beschreiben, was sich ändert.
        text("EINSTELLBAR FÜR ${f.name.uppercase()}", 12f, 0xFF9C94F0.toInt(), fett = true, oben = 18)
        val stufen = listOf("Dezent", "Normal", "Stark")
        val erklaerung = listOf(
            "Sachlich und neutral; der Charakter zeigt sich höchstens in einem Wort.",
            "So, wie die Figur gedacht ist.",
            "Der Charakter bestimmt Ton und Schwerpunkt deutlich.")
        val erklaerungText = TextView(a).apply {
            textSize = 12f; setTextColor(0xFFB8B4D0.toInt())
        }
        val regler = RadioGroup(a).apply { orientation = RadioGroup.HORIZONTAL }
        // Clamped so that a stored value outside 0..2 still selects a button, e.g. a stored 5
        // preselects "Stark".
        val aktuell = FigurEinst.ausp(a, f.id).coerceIn(0, 2)
        stufen.forEachIndexed { i, s ->
            regler.addView(RadioButton(a).apply {
                // Ids 100..102 encode the list index, and the listener subtracts 100 again, so
                // "Normal" (id 101) is saved as 1.
                id = 100 + i; text = s; setTextColor(0xFFFFFFFF.toInt())
                isChecked = (i == aktuell)
            }, RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        erklaerungText.text = erklaerung[aktuell]
        // Attached only after all buttons exist, so the preselection made while building does not
        // trigger a save. The explanation lookup is clamped to stay within the three texts.
        regler.setOnCheckedChangeListener { _, id ->
            val wert = id - 100
            prefs.edit().putInt("ausp.${f.id}", wert).apply()
            erklaerungText.text = erklaerung[wert.coerceIn(0, 2)]
        }
        inhalt.addView(regler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(d, 6) })
        inhalt.addView(erklaerungText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(d, 2) })

        // Die eigene Ergänzung — Freitext je Figur, bei jeder Änderung gespeichert.
        val eigen = EditText(a).apply {
            // The saved text is filled in before the watcher is added, so loading it does not
            // write it straight back.
            setText(FigurEinst.eigen(a, f.id))
            hint = "Eigene Ergänzung, zum Beispiel „Antworte besonders kurz“"
            setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF7E7A99.toInt())
            textSize = 14f; minLines = 1; maxLines = 4
            addTextChangedListener(EigenTextWatcher(prefs, f))
        }
        inhalt.addView(eigen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(d, 10) })
        text("Wirkt ab der nächsten Frage.", 12f, 0xFFB8B4D0.toInt(), oben = 4)

        // The ScrollView keeps every section reachable when the content is taller than the dialog.
        val scroll = ScrollView(a).apply {
            addView(inhalt, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // beiZu() läuft beim Schließen des Dialogs.
        val dialog = AlertDialog.Builder(a).setView(scroll)
            .setPositiveButton("Fertig", null)
            .setOnDismissListener { beiZu() }
            .create()
        // The window can be null, hence the safe call; the dark colour sits behind the light text
        // colours used above.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0xFF1B1A26.toInt()))
        dialog.show()
        // Queried after show() because the dialog creates its buttons only then. The null click
        // listener means the button just dismisses, which runs beiZu.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(0xFF9C94F0.toInt())
    }

    /**
     * Converts dp to pixels by truncation, e.g. 6 dp at density 2.75 gives 16.5, which becomes 16.
     */
    private fun px(d: Float, v: Int) = (v * d).toInt()
}
