package com.example.llama

// Erkennt Fragen nach Wetter, Nachrichten, Kursen oder Sportergebnissen, die
// das Modell ohne Internet nicht beantworten kann. Sie bekommen TEXT als
// ehrliche Antwort.
object Unwissen {

    const val TEXT = "Das kann ich nicht wissen: Ich habe kein Internet " +
        "und kenne weder Wetter noch aktuelle Nachrichten. Schau am besten " +
        "in eine Wetter- oder Nachrichten-App."

    /**
     * Matching ignores case and finds substrings; only "wetter" and "börse" are anchored at a word
     * start. "gibt.s" accepts any character in place of the apostrophe.
     */
    private val thema = Regex(
        "\\bwetter|regnet es|schneit es|wie warm wird" +
        "|aktuelle nachrichten|nachrichten (von )?heute|was gibt.s neues|schlagzeilen" +
        "|aktienkurs|\\bbörse|bitcoin.?kurs|bundesliga|fußball.{0,20}(ergebnis|gespielt|gewonnen)",
        RegexOption.IGNORE_CASE)

    // true = hier geben wir zu, es nicht zu wissen, statt zu raten.
    fun passt(text: String): Boolean = thema.containsMatchIn(text)
}
