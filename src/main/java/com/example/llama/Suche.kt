/*
 * Runs a local, synchronous search over characters, islands and saved chat histories, and returns
 * hits in rank order. Chat histories are read from JSON files under the app's files directory, in
 * a folder named verlauf, and files that cannot be read or parsed are skipped. ausfuehren appends
 * three blocks in order: character hits, then matching islands, then at most 40 matching messages.
 * auszug turns each message into a short snippet around the match.
 */
package com.example.llama

import android.content.Context

import java.io.File

import org.json.JSONArray

// Suche über Figuren, Inseln und gespeicherte Gespräche.
object Suche {

    /**
     * For island hits figurId is empty and zeit is 0.
     */
    class Treffer(
        val art: String,        // "figur" | "insel" | "chat"
        val inselId: String,
        val figurId: String,    // nur bei "chat"/"figur"
        val titel: String,
        val zeile: String,
        val zeit: Long,
    )

    private data class Gespraech(val inselId: String, val figurId: String, val nachrichten: List<Nachricht>)

    // Alle gespeicherten Gespräche einsammeln – mit Insel- und Figur-Zuordnung.
    private fun gespraeche(ctx: Context): List<Gespraech> {
        val wurzel = File(ctx.filesDir, "verlauf")
        if (!wurzel.exists()) return emptyList()
        return wurzel.walkTopDown().filter { it.isFile && it.extension == "json" }.mapNotNull { f ->
            val rel = f.relativeTo(wurzel).path.removeSuffix(".json").split(File.separatorChar)
            // For example, meer/ada.json gives island meer and character ada, and a top-level
            // ada.json goes to island start. Deeper paths are dropped.
            val (inselId, figurId) = when (rel.size) {
                1 -> "start" to rel[0]
                2 -> rel[0] to rel[1]
                else -> return@mapNotNull null
            }
            // Any parse error, or a missing rolle or text, drops the whole file. A missing zeit
            // becomes 0.
            val liste = runCatching {
                val arr = JSONArray(f.readText())
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Nachricht(o.getString("rolle"), o.getString("text"), o.optLong("zeit", 0))
                }
            }.getOrNull() ?: return@mapNotNull null
            Gespraech(inselId, figurId, liste)
        }.toList()
    }

    // Einen sprechenden Ausschnitt um den Treffer herum – mit Auslassungszeichen links/rechts.
    private fun auszug(text: String, q: String): String {
        val sauber = text.replace(Regex("\\s+"), " ").trim()
        val pos = sauber.lowercase().indexOf(q.lowercase())
        // The search ignores case but not whitespace. If the query spans spacing that was
        // collapsed, it is not found and the first 100 characters are returned.
        if (pos < 0) return sauber.take(100)
        // Example: in a 200-character text, a 4-character match at position 50 gives the window 20
        // to 114, with an ellipsis on both sides.
        val von = maxOf(0, pos - 30)
        val bis = minOf(sauber.length, pos + q.length + 60)
        return (if (von > 0) "…" else "") + sauber.substring(von, bis) + (if (bis < sauber.length) "…" else "")
    }

    // Haupteinstieg: lokal und synchron. Die Reihenfolge steht für Rang:
    // erst Figuren, dann Inseln, zuletzt die einzelnen Gespräche – jüngste zuerst.
    fun ausfuehren(ctx: Context, inseln: List<Insel>, wort: String): List<Treffer> {
        val q = wort.trim()
        // Queries shorter than two characters after trimming return no hits.
        if (q.length < 2) return emptyList()
        val inselName: (String) -> String = { id -> inseln.find { it.id == id }?.name ?: "Insel" }

        val ergebnis = mutableListOf<Treffer>()

        run {
            // A character matches only if the query equals its name or id, ignoring case. A
            // substring is not enough.
            val figur = Figuren.alle.firstOrNull { it.name.equals(q, true) || it.id.equals(q, true) }
            val chats = gespraeche(ctx)
            if (figur != null) {
                ergebnis += chats.filter { it.figurId == figur.id }
                    .mapNotNull { g ->
                        val letzte = g.nachrichten.lastOrNull { it.rolle == "figur" } ?: return@mapNotNull null
                        Treffer("figur", g.inselId, g.figurId, "${figur.name} · ${inselName(g.inselId)}",
                            auszug(letzte.text, q), letzte.zeit)
                    }.sortedByDescending { it.zeit }
            }
            ergebnis += inseln.filter { it.name.contains(q, true) }
                .map { Treffer("insel", it.id, "", "${it.icon} ${it.name}", "Insel", 0) }
            // These keys mark chats that already have a character hit, so the filter below can
            // drop their message hits.
            val figurBesetzt = ergebnis.map { it.inselId + "|" + it.figurId + "|" + it.art }.toHashSet()
            ergebnis += chats
                .flatMap { g -> g.nachrichten.filter { it.text.contains(q, true) }
                    .map { Treffer("chat", g.inselId, g.figurId,
                        "${Figuren.nach(g.figurId).name} · ${inselName(g.inselId)}", auszug(it.text, q), it.zeit) } }
                .sortedByDescending { it.zeit }
                .filter { !(figurBesetzt.contains(it.inselId + "|" + it.figurId + "|figur") && figur != null) }
                .take(40)
        }
        return ergebnis
    }
}
