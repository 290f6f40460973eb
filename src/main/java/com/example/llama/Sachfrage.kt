package com.example.llama

/**
 * Reine Frage-Erkennung: entscheidet, ob dem Modell gesagt werden soll,
 * dass es zuerst direkt und sachlich antworten soll.
 */
object Sachfrage {

    const val ANWEISUNG =
        "(Beantworte diese Frage zuerst sachlich und genau in höchstens zwei kurzen Sätzen – ohne Experiment, Spiel, Idee oder Gegenfrage.)"

    private const val GESUNDHEIT_ZUSATZ =
        " (Das ist eine Gesundheitsfrage: Rate zusätzlich zu einer Ärztin oder einem Arzt.)"

    /** Anweisung, die der Nachricht angehängt wird, wenn es eine Frage ist. Bei einer
     *  Gesundheitsfrage kommt zusätzlich der Hinweis auf eine Ärztin oder einen Arzt dazu. */
    fun anweisung(text: String): String {
        // Trimmed the same way as in passt, so the two health checks agree.
        val mitArzt = if (Gesundheit.passt(text.trim())) GESUNDHEIT_ZUSATZ else ""
        return ANWEISUNG + mitArzt
    }

    /**
     * Both alternatives are anchored at the start. "erzähl mir" only counts if "über" or "von"
     * follows somewhere later.
     */
    private val frage = Regex(
        "^(?:was|wie|wann|wo|wer|wen|wem|wessen|warum|wieso|weshalb|welche[rsmn]?|wieviel|wohin|woher|womit|wofür|wodurch|ab wann|bis wann|seit wann|erkläre|erklär|nenne|nenn|beschreibe|beschreib|übersetze|berechne|rechne)\\b|" +
        "^erzähl(?:e)? mir\\b.*\\b(?:über|von)\\b", RegexOption.IGNORE_CASE
    )
    private val jaNein = Regex("^(?:kann|können|darf|dürfen|muss|müssen|ist|sind|gibt|hat|haben|stimmt)\\b", RegexOption.IGNORE_CASE)
    // Small-Talk/Selbstauskunft gilt NICHT als Sachfrage: Vorstellen (auch mit "dir",
    // "euch", "Ihnen" und einem Namen), Geht's-dir/Wohlbefinden und Fragen an das Gegenüber.
    private val vorstellen = Regex("darf ich (?:dir |euch |ihnen )?(?:\\w+ )?vorstellen", RegexOption.IGNORE_CASE)
    private val plausch = Regex(
        "geht es dir|geht's dir|machst du|bist du|heißt du|magst du|kannst du|möchtest du|willst du|hast du|findest du|fühlst du|denkst du|dein name|wer bist",
        RegexOption.IGNORE_CASE
    )

    fun passt(text: String): Boolean {
        val t = text.trim()
        // Eine Gesundheitsfrage ist immer Sachfrage – bevor die Small-Talk-Ausnahmen greifen.
        if (Gesundheit.passt(t)) return true
        // Small talk is ruled out before the question patterns are tried, so "Wie geht es dir?" is
        // not treated as factual even though it starts with "wie".
        if (vorstellen.containsMatchIn(t) || plausch.containsMatchIn(t)) return false
        // Yes/no openers such as "ist" only count when the text ends with a question mark;
        // question words and commands count without one.
        return frage.containsMatchIn(t) || (jaNein.containsMatchIn(t) && t.trimEnd().endsWith("?"))
    }

}
