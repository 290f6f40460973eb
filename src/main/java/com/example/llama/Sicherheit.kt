/*
 * Picks a fixed emergency answer for a chat question by testing a list of case-insensitive regex
 * patterns in declaration order. The patterns cover wolves, bears, cattle, wild boar, snakes,
 * dogs, getting lost and thunderstorms. The first pattern that occurs anywhere in the question
 * decides, and its text is returned verbatim. When the question matches nothing but reads like a
 * follow-up, the previous turn is tested against the same list so the earlier answer repeats. The
 * object holds only immutable lists and regexes, so calls share no changing state.
 */
package com.example.llama

/**
 * Feste Notfall-Antworten. Trifft eine Frage eines der Muster, wird WÖRTLICH
 * diese Antwort geliefert.
 */
object Sicherheit {

    // Muster → fester Text. Regex case-insensitive.
    private val faelle: List<Pair<Regex, String>> = listOf(
        Regex("\\bw[oö]lfe?n?\\b|wolfs", RegexOption.IGNORE_CASE) to
            "Bleib ruhig stehen und renn nicht weg – Wölfe meiden Menschen, " +
            "Angriffe sind sehr selten. Mach dich groß, sprich laut und bestimmt, " +
            "klatsch in die Hände und zieh dich langsam rückwärts zurück, ohne " +
            "ihm den Rücken zuzudrehen. Kommt er trotzdem näher: laut rufen und " +
            "Steine oder Stöcke in seine Richtung werfen; im Notfall 112 " +
            "(in Österreich Alpinnotruf 140).",

        Regex("\\bbär(en|in)?\\b|\\bbaer(en)?\\b|braunbär", RegexOption.IGNORE_CASE) to
            "Bleib ruhig, renn nicht und geh nicht näher heran. Sprich mit " +
            "ruhiger, tiefer Stimme, damit er dich als Mensch erkennt, und zieh " +
            "dich langsam rückwärts auf dem Weg zurück, den du gekommen bist. " +
            "Im Notfall 112 (in Österreich Alpinnotruf 140).",

        Regex("\\bkuh\\b|\\bkühe\\b|\\brinder\\b|\\bstier\\b|mutterkuh|\\bkalb\\b" +
              "|\\bkälber\\b|almweide|weidevieh", RegexOption.IGNORE_CASE) to
            "Halte Abstand zu den Tieren, besonders zu Kälbern, und streichle " +
            "oder füttere sie nicht. Geh ruhig und zügig am Rand der Weide " +
            "vorbei, renn nicht; ein Hund gehört an die kurze Leine – greift " +
            "eine Kuh an, lass ihn sofort los. Senkt eine Kuh den Kopf oder " +
            "scharrt: langsam zurückweichen, ohne ihr den Rücken zuzudrehen.",

        Regex("wildschwein|\\bkeiler\\b|\\bbache\\b", RegexOption.IGNORE_CASE) to
            "Bleib ruhig und lass dem Wildschwein einen Fluchtweg. Zieh dich " +
            "langsam zurück, ohne zu rennen, und geh nie zwischen eine Bache " +
            "und ihre Frischlinge.",

        Regex("schlangenbiss|kreuzotter|giftschlange|\\bviper|\\bnatter\\b" +
              "|schlange.{0,30}(beiß|biss|gebissen|vor mir|im gras|zischt|gesehen)",
              RegexOption.IGNORE_CASE) to
            "Bleib stehen und lass der Schlange Abstand – sie flieht meist von " +
            "selbst. Nach einem Biss: ruhig bleiben, wenig bewegen, den " +
            "Körperteil ruhig und tief halten, nicht aussaugen oder abbinden, " +
            "und 112 rufen.",

        Regex("\\bhund\\b.*(knurr|beiß|bell|angreif|aggressiv|frei)" +
              "|(knurr|beiß|angreif|aggressiv).*\\bhund\\b",
              RegexOption.IGNORE_CASE) to
            "Bleib stehen, renn nicht weg und starr den Hund nicht an. Dreh " +
            "dich etwas zur Seite, halte die Arme am Körper und sprich ruhig; " +
            "geh langsam weg, sobald er sich beruhigt.",

        Regex("verirrt|verlaufen|weg nicht mehr|finde nicht (mehr )?(zurück|heraus|raus)" +
              "|weiß nicht,? wo ich bin|orientierung verloren",
              RegexOption.IGNORE_CASE) to
            "Bleib stehen und lauf nicht planlos weiter. Geh, wenn möglich, auf " +
            "dem letzten sicheren Weg zurück; wird es dunkel oder bist du " +
            "unsicher, bleib an einem gut sichtbaren Ort. Der Notruf 112 " +
            "funktioniert auch ohne Internet und ohne eigenes Netz (in " +
            "Österreich Alpinnotruf 140).",

        Regex("gewitter|\\bblitz(t|e|en)?\\b|\\bdonner(t|n)?\\b",
              RegexOption.IGNORE_CASE) to
            "Verlass sofort Gipfel, Grate und freie Flächen und stell dich " +
            "nicht unter einzelne Bäume. Geh in eine Senke oder in dichten Wald, " +
            "hock dich mit geschlossenen Füßen hin und halte Abstand zu Metall " +
            "und Wasser."
    )

    // Folgefrage ohne eigenes Thema: dann den vorigen Text gegen die Muster prüfen.
    private val nachfrage = Regex(
        "ernst|was soll ich|was mach|was tu|und dann|hilfe|im ernst|wirklich|genau",
        RegexOption.IGNORE_CASE
    )

    /**
     * Feste Antwort für [frage], oder null.
     * [vorher] ist der vorige Text im Gespräch (für Folgefragen).
     */
    fun antwort(frage: String, vorher: String?): String? {
        // containsMatchIn searches for a match anywhere in the text, and the return inside let
        // leaves antwort itself. Because list order decides, "der hund bellt die kuh an" gets the
        // cattle text rather than the dog text.
        faelle.firstOrNull { (muster, _) -> muster.containsMatchIn(frage) }
            ?.let { return it.second }
        // Reached only when the question matched no pattern on its own. The follow-up regex has no
        // word boundaries, so phrases such as "und dann" or "hilfe" anywhere in the question
        // enable the fallback, and a null vorher skips it.
        if (vorher != null && nachfrage.containsMatchIn(frage)) {
            // Same first-match order as above, applied to the previous text. After "ein bär steht
            // vor mir", the question "was soll ich tun?" matches nothing itself, hits "was soll
            // ich", and gets the bear text again.
            faelle.firstOrNull { (muster, _) -> muster.containsMatchIn(vorher) }
                ?.let { return it.second }   // dieselbe klare Antwort wiederholen
        }
        // Null tells the caller that no canned answer applies, including when a follow-up phrase
        // appears but the previous text matches no pattern either.
        return null
    }
}
