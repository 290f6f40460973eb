/*
 * Supplies a system prompt that tells a model to spell-check German messages, and then decides
 * whether the model's reply may replace what the user wrote. `lohnt` gates the check, since only
 * texts with at least three words are worth it. `pruefe` strips framing from the reply and matches
 * its words by position against the original. It accepts only a few small in-place edits and
 * returns the original with just those words swapped. `abstand` supplies the edit distance behind
 * the size limit, and the `WORT` regex is the shared tokenizer.
 */
package com.example.llama

object Korrektur {

    /** Für das Modell: nur Rechtschreibung, keine Inhalte. */
    const val SYSTEM =
        "Du bist eine Rechtschreibprüfung für deutsche Nachrichten aus Spracheingabe oder " +
        "Tastatur. Du schreibst die Nachricht Wort für Wort ab und korrigierst dabei nur " +
        "falsch geschriebene oder verhörte Wörter – auch echte Wörter, die im Satz keinen " +
        "Sinn ergeben, weil die Tastatur oder Spracherkennung sie falsch ergänzt hat. " +
        "Du streichst nie ein Wort, fügst nichts hinzu und beantwortest die Nachricht nie. " +
        "Ist nichts falsch, schreibst du sie unverändert ab. " +
        "Du gibst nur die Nachricht zurück."

    /**
     * A word is a maximal run of Unicode letters or digits, so "z.B." counts as two words.
     */
    private val WORT = Regex("[\\p{L}\\p{N}]+")

    private fun woerter(t: String) = WORT.findAll(t.lowercase()).map { it.value }.toList()

    /** Nur bei echten Nachrichten lohnt sich ein Prüfdurchlauf. */
    fun lohnt(text: String): Boolean {
        val n = woerter(text).size
        // Example: "Hallo du" gives 2 words and returns false.
        return n >= 3
    }

    /**
     * Nimmt die Ausgabe des Modells entgegen und entscheidet, ob sie als
     * Korrektur übernehmbar ist. Liefert null bei allem Zweifelhaften.
     *
     * Der Prüfer kann Fehler finden, aber nicht erfinden: Er darf nur Wörter
     * ersetzen, die schon da waren, keines streichen, keines hinzufügen, nur
     * kleine Änderungen melden und nur an Stellen, in denen beide Fassungen
     * wirklich von einander abweichen. Ändert er gar nichts, bleibt das
     * Geschriebene unberührt.
     */
    fun pruefe(original: String, vorschlag: String): String? {
        var bereinigt = vorschlag.trim()
        // Alles bis einschließlich „wird zu:“ abschneiden.
        val i = bereinigt.indexOf("wird zu:", ignoreCase = true)
        // Only the first occurrence counts; everything after the marker is kept.
        if (i >= 0) bereinigt = bereinigt.substring(i + "wird zu:".length)
        bereinigt = bereinigt.replace("<end_of_turn>", "").replace(Regex("[\"„“»«<>*_]"), "").trim()
        // A multi-line reply is never accepted.
        if (bereinigt.isEmpty() || bereinigt.contains('\n')) return null

        // The original's matches keep their ranges, so replacements land in place and surrounding
        // punctuation and spacing survive.
        val originalWoerter = WORT.findAll(original).toList()
        val neueWoerter = WORT.findAll(bereinigt).map { it.value }.toList()
        // Keine anderen Streich-/Hinzufüge-Versuche akzeptieren.
        if (neueWoerter.size != originalWoerter.size || originalWoerter.isEmpty()) return null

        // The comparison ignores case, so a case-only change is neither counted nor applied.
        val anders = (originalWoerter.indices).filter { originalWoerter[it].value.lowercase() != neueWoerter[it].lowercase() }
        // An unchanged reply yields null, so the caller keeps the original text.
        if (anders.isEmpty()) return null
        // Korrekturen sind kleine Eingriffe, keine Neufassungen.
        if (anders.size > maxOf(1, originalWoerter.size / 4)) return null
        // Nur Wörter ändern, die wirklich ähnlich bleiben.
        for (idx in anders) {
            val a = originalWoerter[idx].value.lowercase()
            val b = neueWoerter[idx].lowercase()
            // Example: a 12-letter word may differ by up to 4 edits; words under 9 letters may
            // differ by 2.
            if (abstand(a, b) > maxOf(2, originalWoerter[idx].value.length / 3)) return null
        }

        val sb = StringBuilder(original)
        // Replacing from the back keeps earlier ranges valid when a new word has a different
        // length.
        for (idx in anders.reversed()) {
            // The range end is inclusive, hence +1; the inserted text takes the model's spelling
            // and case.
            sb.replace(originalWoerter[idx].range.first, originalWoerter[idx].range.last + 1, neueWoerter[idx])
        }
        return sb.toString()
    }

    /** Levenshtein-Abstand zweier Wörter. */
    fun abstand(a: String, b: String): Int {
        // Uses two rows of the edit-distance table: prev[j] is the distance from the first i-1
        // letters of a to the first j of b. Example: "haus" and "maus" give 1, and an empty a
        // gives b.length.
        var prev = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val cur = IntArray(b.length + 1)
            cur[0] = i
            for (j in 1..b.length) {
                val k = if (a[i - 1] == b[j - 1]) 0 else 1
                // The three terms are deletion, insertion, and substitution or match.
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + k)
            }
            prev = cur
        }
        return prev[b.length]
    }
}
