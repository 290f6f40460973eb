package com.example.llama

/**
 * Feste Hilfe-Antwort, wenn jemand fragt „Was kann ich hier?“ –
 * ganz ohne Modell, immer gleich.
 */
object Hilfe {

    /// Passt nur auf ganze Hilfe-Fragen, nachdem alles außer Buchstaben
    /// und Leerzeichen entfernt wurde.
    private val frage = Regex(
        "^(?:hallo |hey |sag mal )?(?:was (?:kann|könnte|soll) (?:ich|man) " +
        "(?:hier |damit |mit dir )?(?:alles |so |noch )?(?:denn )?(?:hier )?" +
        "(?:machen|tun|ausprobieren)|was kannst du(?: denn)?(?: alles| so)?|" +
        "was (?:gibt|geht) es hier(?: alles)?|was geht hier(?: alles)?|" +
        "wie (?:funktioniert|bedient man|benutze ich) (?:das|es|die app|das hier|es hier|hier)|" +
        "wie geht das(?: hier)?|hilfe|hilf mir)$",
        RegexOption.IGNORE_CASE)

    /**
     * Punctuation and digits are stripped first, so "Hilfe!" becomes "hilfe" and matches. Umlauts
     * count as letters and stay. Inner spaces are not collapsed, and anything over 60 characters
     * never matches.
     */
    fun passt(text: String) = text.lowercase().filter { it.isLetter() || it == ' ' }.trim()
        .let { it.length <= 60 && frage.matches(it) }

    const val TEXT =
        "Du kannst einfach mit mir sprechen: Tipp auf mich, dann höre ich zu. " +
        "Zum Schreiben nimmst du die Sprechblase oben rechts. Das Raster " +
        "daneben zeigt Aktionen, die ich dir vorspiele, und mit dem Kompass " +
        "unten wechselst du zwischen deinen Themen und den Figuren. Wenn du " +
        "auf das S oben links tippst, kannst du mich einstellen. Probier " +
        "einfach etwas aus!"
}
