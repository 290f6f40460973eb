package com.example.llama

import java.text.Normalizer

/**
 * Typografie für die Sprachausgabe: schreibt das, was geschrieben schön aussieht, so hin, dass die
 * deutsche TTS-Stimme es richtig ausspricht (Anglizismen, Abkürzungen, Emoji/Symbole, Leerraum).
 *
 * Reihenfolge: zuerst Abkürzungen und Zahlen, zuletzt Wörter → phonetisch.
 */
object Aussprache { // Wortgrenze: keine Buchstaben/Ziffern direkt davor/danach

    /**
     * The alternatives are grouped so the letter and digit guards bind to all of them, which is
     * why "chat" misses "Chatten" and needs its own entry.
     */
    private fun wort(m: String) = Regex("(?<![\\p{L}\\d])(?:$m)(?![\\p{L}\\d])", RegexOption.IGNORE_CASE)

    /** Wörter/Namen → lautmalerisches Deutsch. */
    private val woerter: List<Pair<Regex, String>> = listOf(
        wort("hey+") to "Hay",
        wort("gwendol(?:yn|in|ine)") to "Gewendolihn", wort("gwen") to "Gewen", wort("ok") to "Okay",
        wort("da(?=\\s+(?:bist|bin|sind|seid)(?![\\p{L}\\d]))") to "daaa",
        wort("meeting(s?)") to "Mieting\$1", wort("feedback(s?)") to "Fiedbäck\$1",
        wort("browser(s?)") to "Brauser\$1", wort("chat(s?)") to "Tschätt\$1", wort("chatten") to "tschätten",
        wort("gechattet") to "getschättet", wort("app(s?)") to "Äpp\$1",
        wort("laptop(s?)") to "Läptop\$1", wort("software") to "Softwähr", wort("online") to "Onlein",
        wort("cloud(s?)") to "Klaud\$1", wort("smartphone(s?)") to "Smartfohn\$1",
        wort("workshop(s?)") to "Wörkschop\$1", wort("start-?up(s?)") to "Startapp\$1",
        wort("live") to "laif", wort("game(s?)") to "Gehm\$1", wort("gamer(in|innen)?") to "Gehmer\$1",
        wort("feature(s?)") to "Fietscher\$1", wort("deadline(s?)") to "Dedlein\$1",
        wort("home-?office") to "Hohmoffis", wort("streaming") to "Striehming",
        wort("stream(s?)") to "Striehm\$1", wort("check(s|e|en|st|t)?") to "Tscheck\$1",
        wort("gecheckt") to "getscheckt", wort("fake") to "Fehk", wort("hotline(s?)") to "Hottlein\$1",
        wort("recycling") to "Riseikling", wort("training(s?)") to "Trehning\$1",
        wort("burn-?out") to "Börnaut", wort("smoothie(s?)") to "Smuhsi\$1",
        wort("brownie(s?)") to "Brauni\$1", wort("cookie(s?)") to "Kucki\$1",
        wort("selfie(s?)") to "Selfi\$1", wort("backup(s?)") to "Bäckapp\$1",
        wort("hashtag(s?)") to "Häschtäg\$1", wort("usb") to "Uh-Es-Beh",
    )

    /** Abkürzungen aufgeschrieben → ausgesprochen. */
    private val abkuerzungen: List<Pair<Regex, String>> = listOf(
        Regex("(?<!\\p{L})z\\.\\s?B\\.", RegexOption.IGNORE_CASE) to "zum Beispiel",
        Regex("(?<!\\p{L})d\\.\\s?h\\.", RegexOption.IGNORE_CASE) to "das heißt",
        Regex("(?<!\\p{L})u\\.\\s?a\\.", RegexOption.IGNORE_CASE) to "unter anderem",
        Regex("(?<!\\p{L})u\\.\\s?U\\.") to "unter Umständen",
        Regex("(?<!\\p{L})usw\\.", RegexOption.IGNORE_CASE) to "und so weiter",
        Regex("(?<!\\p{L})etc\\.", RegexOption.IGNORE_CASE) to "und so weiter",
        Regex("(?<!\\p{L})bzw\\.", RegexOption.IGNORE_CASE) to "beziehungsweise",
        Regex("(?<!\\p{L})ca\\.", RegexOption.IGNORE_CASE) to "circa",
        Regex("(?<!\\p{L})ggf\\.", RegexOption.IGNORE_CASE) to "gegebenenfalls",
        Regex("(?<!\\p{L})evtl\\.", RegexOption.IGNORE_CASE) to "eventuell",
        Regex("(?<!\\p{L})Nr\\.") to "Nummer",
        Regex("(?<!\\p{L})inkl\\.", RegexOption.IGNORE_CASE) to "inklusive",
        Regex("&") to " und ",
        Regex("%") to " Prozent",
        Regex("€") to " Euro",
        Regex("°C") to " Grad Celsius",
        Regex("\\+") to " plus ",
        Regex("=") to " gleich ",
    )

    /**
     * Bereitet Text für die Stimme auf (Abkürzungen, Zahlen, typografische Pausen, Markdown, Emoji,
     * Anglizismen, Leerraum).
     */
    fun fuerStimme(s: String): String {
        // NFKC folds compatibility forms first, e.g. full-width "５" to "5" and "…" to "...", so
        // the script filter and the number pass only see plain characters.
        var t = Normalizer.normalize(s, Normalizer.Form.NFKC)
        // jedes Zeichen außerhalb von Latin/Common/Inherited wird Leerzeichen
        t = t.replace(Regex("[^\\p{IsLatin}\\p{IsCommon}\\p{IsInherited}]"), " ")
        // Abkürzungen VOR der Zahlenwandlung: „%"→„ Prozent" etc.
        for ((re, ersatz) in abkuerzungen) t = re.replace(t, ersatz)
        // Zahlen → Worte
        t = Zahlen.ausschreiben(t)
        // typografische Pausen: … / „..." vor einem Buchstaben → Komma; sonst → Punkt
        t = t.replace(Regex("\\s*(?:\\.{2,}|…)\\s*(?=\\p{L})"), ", ")
        // Runs after the comma rule, so only pauses not followed by a letter are left: "Na... gut"
        // already became "Na, gut", while "Ende..." becomes "Ende.".
        t = t.replace(Regex("\\s*(?:\\.{2,}|…)"), ".")
        // UI-Markdown-Artefakte
        t = t.replace(Regex("[*_#`~>„“\"»«]"), "")
        // Gedankenstrich / En-Dash → sanfte Pause
        t = t.replace(Regex("\\s*[—–]\\s*"), ", ")
        // Emoji und sonstige Symbole verschwinden
        t = t.replace(Regex("[\\p{So}\\p{Sk}\\p{Cs}\\uFE0F]"), "")
        // Words come last, after markdown and symbols are stripped, so "**Apps**" arrives as
        // "Apps" and becomes "Äpps". $1 carries the suffix over, and the output casing is fixed
        // whatever the input case.
        for ((re, ersatz) in woerter) t = re.replace(t, ersatz)
        // Leerraum zusammenfassen
        t = t.replace(Regex("\\s+"), " ")
        // Trimming after the collapse removes blanks that replacements like " Prozent" or " und "
        // leave at either end.
        return t.trim()
    }
}
