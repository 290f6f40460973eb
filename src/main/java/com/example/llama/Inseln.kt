package com.example.llama

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sternen-Inseln — vom Nutzer anlegbare Themen-Inseln, in die Gespräche einsortiert
 * werden. Liegt als inseln.json in filesDir.
 *
 * Die feste Startinsel ist nicht löschbar.
 */
object Inseln {
    // Die Startinsel ist kein Nutzer-Record: sie wird immer synthetisch vorangestellt
    // und nicht in die JSON-Datei geschrieben (nicht löschbar).
    const val START = "start"
    /**
     * Never written to inseln.json, so id, name, icon and colour always come from here.
     */
    val startInsel = Insel(START, "Startinsel", "🏝️", 0xFF4EA3FF.toInt())

    private val ICONS = listOf("🌋", "🌲", "🏔️", "🏰", "🌴", "🛖", "🗼", "🎪", "🌊", "🏜️")
    private val FARBEN = listOf(
        0xFF4EA3FF.toInt(), 0xFFFFCF5A.toInt(), 0xFFFF6A5A.toInt(),
        0xFF7C6CF0.toInt(), 0xFF5FD38D.toInt(),
    )

    private fun datei(ctx: Context) = File(ctx.filesDir, "inseln.json")

    /** Startinsel + eigene Inseln aus der Datei. */
    fun laden(ctx: Context): List<Insel> {
        // The start island always sits first, so the list is never empty and neu can treat size -
        // 1 as the count of the user's own islands.
        val liste = mutableListOf(startInsel)
        val f = datei(ctx)
        if (f.exists()) {
            try {
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing id or name throws and ends reading. Missing icon, colour or times
                    // fall back to defaults.
                    liste.add(Insel(
                        o.getString("id"), o.getString("name"),
                        o.optString("icon", "🏝️"),
                        o.optInt("farbe", FARBEN[0]),
                        o.optLong("geaendert", 0L),
                        o.optString("herkunft", ""),
                        o.optString("partner", ""),
                    ))
                }
            } catch (e: Exception) {
                // defekte Datei: bis dahin Gelesenes bleibt erhalten
            }
        }
        return liste
    }

    /** Speichert die eigenen Inseln; die Startinsel wird nicht geschrieben. */
    fun speichernAlle(ctx: Context, liste: List<Insel>) {
        speichern(ctx, liste)
    }

    private fun speichern(ctx: Context, liste: List<Insel>) {
        val arr = JSONArray()
        // The start island is dropped here even when the caller passes it in, so it can never
        // reach the file.
        liste.filter { it.id != START }.forEach {
            // Partner is left out when empty. laden reads a missing partner back as "", so both
            // forms load the same.
            arr.put(JSONObject().put("id", it.id).put("name", it.name)
                .put("icon", it.icon).put("farbe", it.farbe).put("geaendert", it.geaendert)
                .put("herkunft", it.herkunft).also { o -> if (it.partner.isNotEmpty()) o.put("partner", it.partner) })
        }
        datei(ctx).writeText(arr.toString())
    }

    /** Legt eine neue Insel an (rotiert Icon + Farbe) und gibt sie zurück. */
    fun neu(ctx: Context, liste: MutableList<Insel>, name: String): Insel {
        // liste must contain the start island, as laden returns it. With only the start island, i
        // = 0 gives the volcano icon and FARBEN[0]. With four own islands, i = 4 gives ICONS[4]
        // and FARBEN[4]. Icons repeat every 10 islands and colours every 5.
        val i = liste.size - 1 // Zähler ohne Startinsel
        val insel = Insel(
            "i" + System.currentTimeMillis(),
            name.trim().ifEmpty { "Neue Insel" },
            ICONS[i % ICONS.size], FARBEN[i % FARBEN.size],
            System.currentTimeMillis(),
        )
        liste.add(insel)
        speichern(ctx, liste)
        return insel
    }

    fun loeschen(ctx: Context, liste: MutableList<Insel>, id: String) {
        // Returns before saving, so the file stays untouched.
        if (id == START) return
        // Removes every entry with this id. An unknown id still rewrites the file.
        liste.removeAll { it.id == id }
        speichern(ctx, liste)
    }

    /**
     * Karten: alle Inseln (Start vorn) mit Name, Icon und grobem Text-Inhalt —
     * Summe der Zeichen (plus 40 je Nachricht) der Gespräche der Insel.
     */
    fun kartenJson(ctx: Context): String {
        val vdir = File(ctx.filesDir, "verlauf")
        val arr = JSONArray()
        for (insel in laden(ctx)) {
            // The start island counts only the JSON files directly in verlauf, skipping
            // subfolders. Other islands count verlauf/<id>. A missing folder gives null, which
            // becomes an empty list and a value of 0.
            val dateien = (if (insel.id == START) vdir.listFiles {
                f -> f.isFile && f.extension == "json" }?.toList()
                else File(vdir, insel.id).listFiles { f -> f.extension == "json" }?.toList())
                ?: emptyList()
            arr.put(
                JSONObject().put("id", insel.id).put("name", insel.name)
                    .put("icon", insel.icon)
                    .put("inhalt", dateien.sumOf { zeichen(it) })
            )
        }
        return arr.toString()
    }

    /**
     * A file that cannot be read or parsed counts as 0. Two messages of 10 and 5 characters give
     * 10+40 + 5+40 = 95.
     */
    private fun zeichen(f: File): Int = runCatching {
        val arr = JSONArray(f.readText())
        var n = 0
        for (i in 0 until arr.length()) n += arr.getJSONObject(i).optString("text").length + 40
        n
    }.getOrDefault(0)
}
