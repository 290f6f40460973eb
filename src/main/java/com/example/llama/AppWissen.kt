/*
 * Recognizes three kinds of short question with case-insensitive regexes and answers them with
 * fixed German text: where to switch on web search, what is new, and which version is installed.
 * The checks run in a fixed order (web search, then news, then version), so the first matching
 * kind decides the answer. The web-search answer adds one sentence about the current state, read
 * through WebSuche. The version string comes from the package manager. Any other text gets null.
 */
package com.example.llama

import android.content.Context

/**
 * App-Wissen direkt aus dem Gerät: weiß, welche Version installiert ist, was
 * in ihr neu ist und wo sich die Websuche einschalten lässt. Antwortet nur auf
 * solche Fragen (erkennt die Frage selbst), sonst null.
 */
object AppWissen {

    /**
     * The negative lookahead applies only to the first alternative. "was ist neu" matches, but
     * "was ist neu im Kino" or "was gibt es neu an der Schule" does not.
     */
    private val NEU_FRAGE =
        Regex("was\\s+(?:ist|gibt'?s|gibt\\s+es|war)\\s+(?:denn\\s+|eigentlich\\s+)?(?:so\\s+)?neu" +
            "(?!\\s+(?:im|in|bei|auf|an|am|mit|von|an\\s+der)\\b)" +
            // „neu im/in/bei …“ fragt nach etwas anderem, nicht nach der App.
            "|neuerungen" +
            "|neue\\s+(?:funktionen|features)" +
            "|changelog|seit\\s+der\\s+letzten\\s+version" +
            "|was\\s+hat\\s+sich\\s+geändert" +
            "|was\\s+kannst\\s+du\\s+(?:jetzt\\s+)?neu",
            RegexOption.IGNORE_CASE)

    /**
     * Loose on purpose of the pattern: "die Version" alone already matches, as does "deine
     * Versionsnummer".
     */
    private val VERSIONS_FRAGE =
        Regex("welche\\s+version|(?:deine|die|aktuelle)\\s+versions?(?:nummer)?" +
            "|version\\s+hast\\s+du|bin\\s+ich\\s+auf\\s+dem\\s+neuesten",
            RegexOption.IGNORE_CASE)

    // Fragen, wo oder wie man die Websuche einschaltet.
    private val WEB_WO_FRAGE =
        Regex("\\bwo\\b.*\\b(?:web\\s*-?\\s*suche|internet\\s*-?\\s*suche)\\b" +
            "|\\b(?:web\\s*-?\\s*suche|internet\\s*-?\\s*suche)\\b.*" +
            "\\b(?:einschalten|anschalten|aktivieren|erlauben|einstellen)\\b" +
            "|\\bwie\\b.*\\b(?:schalte|stelle|setze|aktiviere)\\b.*" +
            "\\b(?:web\\s*-?\\s*suche|internet\\s*-?\\s*suche)\\b",
            RegexOption.IGNORE_CASE)

    /**
     * Trimmed text longer than 200 characters never gets an answer. Text matching several patterns
     * gets only the web-search answer, because that check comes first.
     */
    fun antwort(text: String, ctx: Context): String? {
        val t = text.trim()
        if (t.length > 200) return null
        if (WEB_WO_FRAGE.containsMatchIn(t))
            return "Die Websuche schaltest du in meinen Eigenschaften ein " +
                "(lang auf mich drücken → Websuche): Dort wählst du den " +
                "Suchdienst und ob ich nur vorschlagen darf. " +
                (when {
                    // The state branches are checked in priority order. The child profile outranks
                    // "Nur lokal", then provider "aus", then missing consent. "An" is reported
                    // only when none of these apply.
                    WebSuche.kinder(ctx) ->
                        "Im Kinderprofil ist sie fest gesperrt (nur mit PIN aufzuheben)."
                    WebSuche.nurLokal(ctx) ->
                        "Gerade steht „Nur lokal“ an – das sperrt sie ganz."
                    WebSuche.anbieter(ctx) == "aus" -> "Sie ist im Moment aus."
                    !WebSuche.einwilligungDa(ctx) ->
                        "Der Suchdienst ist gewählt, aber Du hast dem Hinweis " +
                            "zur Übermittlung in die USA noch nicht zugestimmt; " +
                            "bis dahin bleibt sie aus."
                    else -> "Sie ist im Moment an."
                }) +
                " Auch eingeschaltet suche ich nie von allein: Vor jeder Suche " +
                "siehst du den Begriff und sagst Ja oder Nein. Was rausging, " +
                "steht im Protokoll „Was ging raus“."
        if (NEU_FRAGE.containsMatchIn(t)) {
            val v = versionName(ctx)
            // If the version name is unavailable, the parenthesis reads just "(Version)" and the
            // answer is still given.
            return "Das ist neu (Version" + (if (v != null) " $v" else "") + "): " +
                "Meine Stimme ist frisch trainiert und rauscht nicht mehr; " +
                "Zahlen, Daten, Uhrzeiten und Aufzählungen spreche ich " +
                "flüssig aus, englische Wörter wie Meeting oder App richtig. " +
                "Die neue Stimme lädt im WLAN von selbst. " +
                "Die ganze Liste steht auf sprachhelfer.example."
        }
        if (VERSIONS_FRAGE.containsMatchIn(t)) {
            // Unlike the news answer, a version question with no readable version name returns
            // null, as if it had not been recognized.
            val v = versionName(ctx) ?: return null
            return "Ich bin Version $v."
        }
        return null
    }

    /**
     * Any exception from the lookup is turned into null. versionName itself may also be null.
     */
    private fun versionName(ctx: Context): String? =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
        catch (_: Exception) { null }
}
