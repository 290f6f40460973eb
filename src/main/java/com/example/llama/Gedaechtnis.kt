package com.example.llama

import java.io.File

/**
 * Gedächtnis einer Figur, gespeichert als Textdatei
 *     gedaechtnis/<key>.txt   ('/' im Key wird zu '_')
 * erste Zeile: der Stand [Stand.bis],
 * Rest: der Gedächtnistext.
 *
 * [block] baut daraus einen Prompt-Block: das Gedächtnis plus die letzten
 * WOERTLICH Einträge aus dem Verlauf.
 */
object Gedaechtnis {

    data class Stand(val text: String, val bis: Long)

    /** How many of the newest non-blank Verlauf entries [block] hands over verbatim. */
    const val WOERTLICH = 4

    /**
     * The '/' is replaced so every key maps to one file directly in gedaechtnis, never to a
     * subdirectory.
     */
    private fun datei(dir: File, key: String) =
        File(dir, "gedaechtnis/${key.replace('/', '_')}.txt")

    fun laden(dir: File, key: String): Stand {
        // A missing file, a read error or a non-numeric first line all yield bis 0; only the first
        // two also yield empty text.
        val f = datei(dir, key); if (!f.exists()) return Stand("", 0)
        return try {
            val zeilen = f.readText().lines()
            Stand(zeilen.drop(1).joinToString("\n").trim(),
                zeilen.firstOrNull()?.toLongOrNull() ?: 0)
        } catch (e: Exception) { Stand("", 0) }
    }

    fun speichern(dir: File, key: String, s: Stand) {
        val f = datei(dir, key); f.parentFile?.mkdirs()
        // Stand.bis goes on the first line, and laden joins all later lines back into the text, so
        // line breaks in the text survive a round trip.
        f.writeText("${s.bis}\n${s.text}")
    }

    /** Prompt-Block: das Gedächtnis plus die letzten wörtlichen Einträge
     * aus dem Verlauf. Leer, wenn es noch nichts gibt. */
    fun block(dir: File, key: String, figurName: String): String {
        val s = laden(dir, key)
        // Blank entries are dropped before takeLast, so up to WOERTLICH non-blank entries remain
        // even when blank ones are newer.
        val wort = Verlauf.laden(dir, key).filter { it.text.isNotBlank() }.takeLast(WOERTLICH)
        if (s.text.isEmpty() && wort.isEmpty()) return ""
        return buildString {
            append(" Ihr habt schon miteinander gesprochen")
            if (s.text.isNotEmpty()) {
                // The memory is capped at 450 characters and each entry at 120, with line breaks
                // flattened so the block stays on one line.
                val schon = s.text.take(450)
                append(" – früher: ").append(schon)
            }
            if (wort.isNotEmpty()) {
                append(" Zuletzt: ")
                for (n in wort) append(if (n.rolle == "du") "Mensch: " else "$figurName: ")
                    .append(n.text.take(120).replace('\n', ' ')).append(" | ")
            }
            append(" Knüpfe daran an, wenn es passt; sag nie, ihr hättet gerade erst angefangen.")
        }
    }
}
