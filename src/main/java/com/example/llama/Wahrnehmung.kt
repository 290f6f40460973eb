package com.example.llama

/**
 * Hilfe gegen Geräusch-Halluzinationen: Das Modell bekommt nur gesprochene
 * Sprache als Text und erkennt keine Geräusche. Erkennt [hinweis] Fragen
 * nach Tönen oder Aufnahmen, liefert es einen Hinweis für das Modell, der
 * nicht vorgelesen werden soll.
 */
object Wahrnehmung {
    /**
     * Entries must be lowercase, because they are matched as plain substrings against the
     * lowercased question.
     */
    private val stichworte = listOf(
        "geräusch", "aufgenommen", "aufnahme", "klang", "klingt", "lärm",
        "knarr", "spülung", "schritte", "hörst du", "hast du das gehört",
        "hast du gehört"
    )

    fun hinweis(frage: String): String {
        val f = frage.lowercase()
        // An empty string means no hint, so the result can be prepended either way.
        if (stichworte.none { f.contains(it) }) return ""
        return "(Hinweis für dich, nicht vorlesen: Dein Mikrofon liefert dir nur " +
               "gesprochene Sprache als Text, Geräusche erkennst du nicht, und du " +
               "nimmst nie etwas auf. Beginne deine Antwort daher mit „Nein“, wenn " +
               "nach einem Geräusch oder einer Aufnahme gefragt wird, und sag in " +
               "deinem Ton ehrlich, dass du nur Sprache hörst.)\n"
    }
}
