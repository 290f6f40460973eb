/*
 * Returns fixed answers to questions about where the assistant comes from, who made it, what the
 * app is and who belongs to the group, so the model need not invent these facts. [antwort] trims
 * the input, skips any text over 160 characters, and then tests a fixed series of case-insensitive
 * patterns in turn. The first pattern found anywhere in the text picks a canned reply. Each reply
 * has a dialect form for the figure "pico" and a standard form for every other figure. A null
 * result means no pattern matched.
 */
package com.example.llama

/**
 * Feste Antworten auf Fragen nach Herkunft, Macher, App und Gäng,
 * ohne dass das Modell etwas erfinden muss.
 */
object Herkunft {

    private val OHNE_GROSS_KLEIN = setOf(RegexOption.IGNORE_CASE)

    /**
     * Matches spelling variants of the app name, optionally followed by a separator ('.', 'punkt'
     * or 'dot') and an 'ai' or 'ki' suffix. For example, 'Schumi.ai', 'shumi ki' and 'schummi' all
     * match.
     */
    private const val SCHUMI =
        "(?:sch?u+h?m+(?:i|ie|y|ii)|schoo?mi|shu+mi|schu?mmi)" +
            "(?:\\s*(?:\\.|punkt|dot)?\\s*(?:ai|ki|a\\.i\\.|eh\\s*i))?"

    private const val MACHER =
        "max\\s+mustermann"

    /**
     * Fragments may match anywhere in the input, so 'made in' also fires inside a longer sentence.
     */
    private val woher = Regex(
        "woher\\s+(?:kommst|stammst|bist)\\s+du|" +
            "wo\\s+(?:kommst|stammst)\\s+du\\s+(?:her|denn her)|" +
            "wo\\s+bist\\s+du\\s+(?:her|zu hause|zuhause|geboren)|" +
            "wo\\s+wohnst\\s+du|" +
            "wo\\s+bist\\s+du\\s+gemacht|" +
            "wo\\s+wurdest\\s+du\\s+(?:gemacht|gebaut|entwickelt)|" +
            "aus\\s+welcher\\s+stadt|" +
            "made\\s+in",
        OHNE_GROSS_KLEIN
    )

    private val werGemacht = Regex(
        "wer\\s+(?:hat|hatte)\\s+dich\\s+" +
            "(?:gemacht|gebaut|erfunden|entwickelt|programmiert|erschaffen)|" +
            "wer\\s+hat\\s+(?:schumi|die\\s+app)\\s+" +
            "(?:gemacht|gebaut|erfunden|entwickelt|programmiert)|" +
            "wer\\s+ist\\s+dein\\s+(?:entwickler|erfinder|schöpfer|macher|vater)|" +
            "von\\s+wem\\s+(?:bist|wurdest)\\s+du",
        OHNE_GROSS_KLEIN
    )

    /**
     * In each branch, the \b after SCHUMI stops 'Schumis' from counting as the name on its own.
     */
    private val wasSchumi = Regex(
        "(?:was|wer)\\s+(?:ist|sind|bedeutet|war)\\s+(?:eigentlich\\s+)?" +
            "(?:die\\s+|der\\s+|das\\s+)?(?:app\\s+)?$SCHUMI\\b|" +
            "(?:erklär|erzähl)\\w*\\s+(?:mir\\s+)?(?:was\\s+)?" +
            "(?:über|von|zu)\\s+$SCHUMI\\b",
        OHNE_GROSS_KLEIN
    )

    private val werMacher = Regex(
        "(?:wer|was)\\s+(?:ist|war)\\s+(?:eigentlich\\s+)?$MACHER|" +
            "(?:kennst|kennt)\\s+du\\s+$MACHER|" +
            "(?:erzähl|sag)\\w*\\s+(?:mir\\s+)?(?:was\\s+)?" +
            "(?:über|von|zu)\\s+$MACHER",
        OHNE_GROSS_KLEIN
    )

    /**
     * The last branch also matches 'stell dich vor', so a request to introduce oneself gets the
     * group list.
     */
    private val werGaeng = Regex(
        "wer\\s+(?:gehört|ist)\\s+(?:alles\\s+)?(?:zu(?:r|m)?\\s+|in\\s+(?:der|deiner)\\s+)?" +
            "(?:schumis?\\s+)?(?:g[aä]e?ng|gang|bande|team|crew|truppe)|" +
            "wer\\s+sind\\s+(?:deine|die|eure)\\s+" +
            "(?:freunde|kollegen|kameraden|g[aä]e?ng|gang|bande|crew)|" +
            "(?:was|wer)\\s+ist\\s+(?:die|eure|deine)\\s+g[aä]e?ng|" +
            "(?:stell|stellt)\\s+(?:dich|euch)\\s+vor",
        OHNE_GROSS_KLEIN
    )

    /**
     * The 'stuttgart.*\bgut\b' branch needs both words on one line and in that order, as in
     * 'Kennst du Stuttgart gut?'.
     */
    private val stuttgart = Regex(
        "(?:kennst|kennt)\\s+du\\s+(?:dich\\s+)?" +
            "(?:in\\s+)?(?:stuttgart|cannstatt|bad cannstatt|schwaben)|" +
            "(?:was|wo)\\s+ist\\s+(?:bad\\s+)?cannstatt|" +
            "stuttgart.*\\bgut\\b|" +
            "kennst\\s+du\\s+(?:den\\s+)?(?:wasen|neckar|wilhelma)",
        OHNE_GROSS_KLEIN
    )

    fun antwort(text: String, figur: String): String? {
        val t = text.trim()
        // Longer texts go to the model: a matching question inside a message over 160 characters
        // still yields null.
        if (t.length > 160) return null
        val pico = figur == "pico"
        // The order of the branches decides overlaps. 'Wer hat Schumi gemacht?' fails werMacher
        // and wasSchumi and is answered by werGemacht, while 'Was ist Schumi.ai?' stops at
        // wasSchumi.
        return when {
            werMacher.containsMatchIn(t) -> if (pico)
                "Max Mustermann hot Schumi.ai gmacht – der Kopf hinter dr ganze Gäng. " +
                    "Und mir sen stolz druff, dass mir „Made in the Länd“ sen!"
            else
                "Max Mustermann hat Schumi.ai gemacht – er ist der Kopf hinter der ganzen Gäng. " +
                    "Und wir sind stolz darauf, „Made in the Länd“ zu sein."

            wasSchumi.containsMatchIn(t) -> if (pico)
                "Schumi.ai isch unsere App: a KI, die direkt auf deim Handy läuft, ohne dass was nach drauße goht, " +
                    "wenn du’s nit selber erlaubsch. Gmacht hot sie Max Mustermann in Stuttgart, Bad Cannstatt."
            else
                "Schumi.ai ist unsere App: eine KI, die direkt auf deinem Handy läuft – nichts geht nach draußen, " +
                    "wenn du es nicht selbst erlaubst. Gemacht hat sie Max Mustermann in Stuttgart, Bad Cannstatt."

            werGemacht.containsMatchIn(t) -> if (pico)
                "Mi hot dr Max Mustermann gmacht, in Stuttgart, Bad Cannstatt – Made in the Länd, gell!"
            else
                "Mich hat Max Mustermann gemacht, in Stuttgart, Bad Cannstatt – Made in the Länd."

            werGaeng.containsMatchIn(t) -> if (pico)
                "I be dr Pico, part of se Gäng! " +
                    "Dazu gheret dr Schumi, d’ Nova, dr Lui, dr Kiko, dr Omni, dr Zauberlehrling und dr Robi."
            else
                "Ich gehöre zu Schumis Gäng: Schumi, Nova, Lui, Kiko, Pico, Omni, " +
                    "der Zauberlehrling und Robi."

            // Both place patterns share the same reply from [ort].
            woher.containsMatchIn(t) || stuttgart.containsMatchIn(t) -> ort(pico)
            else -> null
        }
    }

    private fun ort(pico: Boolean) = if (pico)
        "Isch doch klar: Made in the Länd! I komm aus Stuttgart, Bad Cannstatt – " +
            "do kenn i mi bestens aus: Neckar, Wasen, Wilhelma, die Mineralbäder. Gell!"
    else
        "Ich bin „Made in the Länd“: aus Stuttgart, Bad Cannstatt. Dort kenne ich mich bestens aus – " +
            "Neckar, Cannstatter Wasen, Wilhelma, die Mineralbäder."
}
