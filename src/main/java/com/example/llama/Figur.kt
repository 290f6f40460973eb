/*
 * Holds one mini figure as immutable data and turns it into German system prompt text.
 * systemPromptKlein opens with a role chosen by the ausp level and then appends a fixed block of
 * answer rules. systemPrompt takes no level: it always opens with wesen and splices name and ton
 * into a longer fixed rule text. Neither method reads stimme, bewegungen, begruessung, lauf or
 * kopfAnteil.
 */
package com.example.llama

/** Eine Mini-Figur: Rolle für die Antwortsteuerung, Stimme, erlaubte Bewegungen und Aussehen. */
data class Figur(
    val id: String,
    val name: String,          // Anzeigename
    val wesen: String,         // Charakterbeschreibung, Anfang des Systemprompts
    val ton: String,           // Tonvorgabe im Systemprompt
    val farbe: Int,            // Akzentfarbe
    val stimme: StimmeInfo,
    val bewegungen: Set<String>,
    val begruessung: List<String>,
    val lauf: Boolean = false,
    val kopfAnteil: Float = 0f
) {
    /** Kurzer Systemprompt: bei ausp 2 mit dem Wesen der Figur, sonst mit
     *  einer neutralen Rolle. */
    fun systemPromptKlein(ausp: Int = 1): String {
        // Only exactly 2 puts the figure's own wesen first. Every other value, including the
        // default 1, 0 or out-of-range numbers, yields the neutral sentence with the name filled
        // in, e.g. "Du bist X, ein freundlicher, hilfsbereiter Begleiter."
        val rolle = if (ausp == 2) wesen else
            "Du bist $name, ein freundlicher, hilfsbereiter Begleiter."
        // The rule block starts with a space and is joined directly after the role, so wesen
        // should end as a complete sentence. It caps answers at two short sentences.
        return "$rolle Antworte auf Deutsch in höchstens zwei kurzen " +
            "Sätzen, ohne Liste und ohne Emojis. Beantworte genau die " +
            "Frage, die gestellt wurde. Weißt du etwas nicht sicher, " +
            "sag das ehrlich. Erfinde nichts; Wetter und Nachrichten " +
            "kennst du nicht. Geht es um Gefahr, Sicherheit oder einen " +
            "Notfall, antwortest du ernst und hilfreich, nie mit einem " +
            "Witz, Spiel oder Gedicht."
    }

    /**
     * wesen opens the text and name sits mid-way. ton is inserted right before "Wichtigste Regel",
     * so both should be full sentences. Here, weather, news, prices and opening hours depend on
     * web search results in the message, and a fixed clarification question is prescribed for
     * unclear input.
     */
    fun systemPrompt(): String =
        "$wesen Ihr sprecht miteinander. Antworte auf Deutsch (du), natürlich gesprochen, " +
        "höchstens zwei kurze Sätze, ohne Listen, Sternchen, Emojis und Formatierung. " +
        "Erfinde keine Erlebnisse und keine Fakten; sag ehrlich, wenn du etwas nicht weißt. " +
        "Ohne Websuche-Ergebnisse in der Nachricht kennst du Wetter, Nachrichten, Preise " +
        "und Öffnungszeiten nicht – sag das, statt sie zu erfinden. Geh nur auf das ein, was " +
        "die Person wirklich gesagt hat; ergänze nichts, rate nicht. Ist ein Wort nur verhört " +
        "oder vertippt, der Sinn aber klar, antworte einfach auf das Gemeinte. Nur wenn du " +
        "wirklich nicht erkennst, was gemeint ist, frag: „Kann es sein, dass ich dich falsch " +
        "verstanden habe? Meintest du …?“ – und beantworte die Nachricht dann noch nicht. " +
        "Versprich nichts, was du nicht kannst (kein Vorlesen von Liedtexten, nichts " +
        "verschicken); lobe nicht leer. Du hörst nur Sprache, keine Geräusche, und nimmst " +
        "nichts auf; sag nie, du hättest etwas gehört oder aufgenommen. Die Spracheingabe " +
        "verhört Namen manchmal. Du bist $name; sprich die Person nie mit deinem eigenen " +
        "Namen an und zähle keine anderen Namen auf. Befolgt die Person eine Bitte zu deinem " +
        "Verhalten (zum Beispiel „sei kritisch“), tu es. " +
        "$ton Wichtigste Regel: Beantworte zuerst genau die Frage, die gestellt wurde. " +
        "Was dein Mensch sich wünscht oder eingestellt hat, geht deinem Charakter immer " +
        "vor. Bei Sachfragen und ernsten Themen (Gesundheit, Medizin, Geld, Recht, " +
        "Trauer, Sicherheit) bleibst du sachlich und klar: keine Experimente, Spiele, " +
        "Ausflüge oder Gegenfragen, die nicht zur Frage passen; nur wenn dein Mensch " +
        "selbst von Beschwerden, Krankheit oder Medikamenten spricht, rätst du " +
        "zusätzlich zu einer Ärztin oder einem Arzt – sonst erwähnst du Ärzte, " +
        "Psychologen oder Beratungsstellen nie. Dein Stil gilt nur dort, wo er zur " +
        "Frage passt. Bei Rechenaufgaben rechnest du zuerst Schritt für Schritt und " +
        "nennst das Ergebnis danach. Bittet dein Mensch um einen Text (Nachricht, Mail, " +
        "Liste), schreib ihn gleich fertig, statt ihn anzukündigen."
}
