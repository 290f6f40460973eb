package com.example.llama

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Websuche für Schumi: fragt (falls nötig) per Fenster nach, ob und mit welchem
 * bereinigten Begriff im Web gesucht werden darf, sucht im Hintergrund und sendet
 * die Frage dann mit den Treffern an Schumi. Bei Ablehnung oder Fehler wird nur
 * lokal gefragt. Der Nutzername wird zusätzlich aus dem Begriff genommen.
 */
object WebFragen {

    /** Ohne Nachfrage direkt suchen, sonst erst das Fenster zum Bestätigen/Umschreiben zeigen. */
    fun zeigen(a: Activity, scope: CoroutineScope, kern: SchumiKern,
               frage: String, begriff: String) {
        // The user's name is passed so bereinige can take it out of the term; cleaning before the
        // check means the no-dialog path also searches only the cleaned term.
        val begriffOhneFenster = WebSuche.bereinige(begriff, listOf(kern.nutzerName()))
        if (WebSuche.ohneNachfrage(a)) {
            suchenUndSenden(a, scope, kern, frage, begriffOhneFenster, ohneFenster = true)
            return
        }
        val density = a.resources.displayMetrics.density
        // Converts dp to whole pixels by truncation, e.g. 22 dp at density 2.75 gives 60 px.
        fun px(dp: Int) = (dp * density).toInt()

        // Hinweistext nennt den konkreten Anbieter
        val anbieterName = WebSuche.anbieterName(a)
        // Only non-Wikipedia providers get their target appended in brackets.
        val quelleZusatz = if (WebSuche.anbieter(a) != "wikipedia")
            " (" + WebSuche.ziel(a) + ")" else ""
        val hinweis = TextView(a).apply {
            // The personal-data note appears only when bereinige changed more than the whitespace
            // collapse, trim and 200-character cut also applied here, so whitespace alone never
            // triggers it.
            text = "Schumi arbeitet sonst ganz lokal. Für diese eine Suche geht nur " +
                "dieser Suchbegriff hinaus — an " + anbieterName + quelleZusatz + ". " +
                "Kein Chat, kein Gedächtnis, kein Profil, keine Datei." +
                (if (begriffOhneFenster != begriff.replace(Regex("\\s+"), " ").trim().take(200))
                    "\n\nPersönliche Angaben (Name, Adresse, Nummer) habe ich aus dem Begriff genommen."
                 else "") +
                "\n\nJede Suche steht danach im Protokoll „Was ging raus“."
            textSize = 13f
            setTextColor(0xFF444444.toInt())
        }
        val begriffFeld = EditText(a).apply {
            setText(begriffOhneFenster)
            setSelection(text.length)
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            // Matches the take(200) limit used for the comparison above.
            filters = arrayOf(InputFilter.LengthFilter(200))
        }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(22), px(10), px(22), px(4))
            addView(hinweis)
            addView(begriffFeld, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(10) })
        }
        AlertDialog.Builder(a)
            .setTitle("🌐 Im Web nachsehen?")
            .setView(box)
            .setPositiveButton("Suchen") { _, _ ->
                suchenUndSenden(a, scope, kern, frage, begriffFeld.text.toString(), ohneFenster = false)
            }
            .setNegativeButton("Nein, lieber lokal") { _, _ ->
                kern.sendeText(frage, true)
            }
            .show()
    }

    /** Sucht im Hintergrund und sendet dann mit den Treffern;
     *  bei Fehler wird nur lokal weitergefragt. */
    private fun suchenUndSenden(a: Activity, scope: CoroutineScope, kern: SchumiKern,
                                frage: String, begriff: String, ohneFenster: Boolean) {
        scope.launch {
            try {
                val fundstellen = WebSuche.suchen(a, begriff.trim())
                // The Toast and the kern calls run on the main thread.
                withContext(Dispatchers.Main) {
                    kern.sendeMitWeb(frage, begriff.trim(), fundstellen)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(a, "Die Websuche hat nicht geklappt: " +
                            (e.message ?: e.toString()), Toast.LENGTH_LONG).show()
                    kern.sendeText(frage, true)
                }
            }
        }
    }
}
