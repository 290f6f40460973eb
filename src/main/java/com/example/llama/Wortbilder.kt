package com.example.llama

import android.content.Context
import org.json.JSONObject

/**
 * Wort → vorkonstruiertes Bild: assets/figuren/wortbilder.json — `bilder` = Punktkette je
 * Bild, `wortschatz` = [wortstamm, bild]-Paare (längster passender Stamm gewinnt, bei
 * Gleichstand der erste in Datei-Reihenfolge). Geladen auf einem Hintergrund-Thread
 * ([vorladen]), danach synchron nutzbar.
 */
object Wortbilder {
    class Daten(
        val stamm: List<Pair<String, String>>,
        val bilder: Map<String, FloatArray>,
    )

    @Volatile
    private var daten: Daten? = null

    @Volatile
    private var laedt = false

    fun vorladen(ctx: Context) {
        // After a failure daten stays null, so a later call loads again.
        if (daten != null || laedt) return
        laedt = true
        // The thread holds the application context, not the caller's context.
        val app = ctx.applicationContext
        Thread {
            try {
                val text = app.assets.open("figuren/wortbilder.json").bufferedReader().use { it.readText() }
                val doc = JSONObject(text)
                // Points are stored as integers in units of einheit. 500 with einheit 1000 becomes
                // 0.5.
                val einheit = doc.optInt("einheit", 1000).toFloat()
                val worte = doc.getJSONArray("wortschatz")
                val stamm = (0 until worte.length()).map {
                    val paar = worte.getJSONArray(it)
                    paar.getString(0) to paar.getString(1)
                }
                val biOb = doc.getJSONObject("bilder")
                val bilder = HashMap<String, FloatArray>()
                for (name in biOb.keys()) {
                    val p = biOb.getJSONArray(name)
                    val flach = FloatArray(p.length()) { i -> p.getInt(i) / einheit }
                    bilder[name] = flach
                }
                // Published only once fully parsed, so readers see all data or none.
                daten = Daten(stamm, bilder)
            } catch (_: Exception) {
                // Asset fehlend/kaputt → keine Wortbilder
            }
            // Reset on failure too, so loading can be retried.
            laedt = false
        }.start()
    }

    /**
     * Zerlegt den Text in Wörter (Buchstabenfolgen) und ordnet jedem Wort über den längsten
     * passenden Stamm ein Bild zu; direkt wiederholte Bilder werden nur einmal aufgenommen.
     * Ohne Treffer oder ohne geladene Daten → leere Liste.
     */
    fun bilderAusText(text: String): List<String> {
        val stamm = daten?.stamm ?: return emptyList()
        val ausgabe = ArrayList<String>()
        val wort = StringBuilder()

        fun versuch() {
            if (wort.isEmpty()) return
            val roh = wort.toString()
            var besterStamm: Pair<Int, String>? = null
            // Prefix match. For "hausboote", "hausboot" beats "haus", and equal lengths keep the
            // first.
            for ((s, bild) in stamm) if (roh.startsWith(s)) {
                if (besterStamm == null || s.length > besterStamm.first) besterStamm = s.length to bild
            }
            besterStamm?.let {
                // Only direct repeats are dropped, so A, B, A stays three entries.
                if (ausgabe.lastOrNull() != it.second) ausgabe.add(it.second)
            }
            wort.setLength(0)
        }

        // Lowercased first, so only lowercase stems can match. Digits and punctuation end a word.
        for (zeichen in text.lowercase()) {
            if (zeichen.isLetter()) wort.append(zeichen) else versuch()
        }
        // Flushes the last word when the text ends in a letter.
        versuch()
        return ausgabe
    }

    /**
     * Punktkette für ein Bild, mit [radius] skaliert; null wenn das Bild unbekannt oder zu
     * kurz ist oder die Daten noch nicht geladen sind.
     */
    fun punkte(id: String, radius: Float = 0.86f): FloatArray? {
        val quelle = daten?.bilder?.get(id) ?: return null
        if (quelle.size < 4) return null
        // New array, so callers cannot change the stored data. With the default radius, 0.5
        // becomes 0.43.
        return FloatArray(quelle.size) { quelle[it] * radius }
    }
}
