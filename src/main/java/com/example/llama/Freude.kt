/*
 * Picks the action or mood a figure shows, using case-insensitive whole-word keyword patterns run
 * against a text. aktion runs every pattern in aktionen and returns the action whose first match
 * starts earliest. wechsel alternates between the fidget and dance moves a figure has, using a
 * counter shared by all callers. anlass decides whether the text calls for dancing.
 */
package com.example.llama

/** Erkennt an Stichwörtern im Text, welche Aktion oder Stimmung eine Figur zeigen soll. */
object Freude {
    /**
     * One counter is shared by every call to wechsel, for every figure.
     */
    @Volatile private var zaehler = 0

    private val tanzthema = muster("tanz\\p{L}*|tänz\\p{L}*|party|parties|disco|musik|music|feier\\p{L}*|fete|rave|ballett|pirouette")
    private val freudenwort = muster("freu\\p{L}*|juhu|hurra|yeah|jippie|yippie|super|toll|klasse|genial|bravo")

    /**
     * Every name in this set is also a key in aktionen.
     */
    val VIER_PHASEN = setOf("idee", "ja", "nein", "lachen", "staunen",
        "mitgefuehl", "achtung")

    /** Bei mehreren Treffern gewinnt der früheste im Text, bei Gleichstand der erste Eintrag. */
    private val aktionen = listOf(
        "winkt" to muster("wink\\p{L}*|hallo|hallöchen|servus|moin|tschüss|tschau|ciao|bye|huhu|hey"),
        "fliegen" to muster("flieg\\p{L}*|flug|abheb\\p{L}*|schweb\\p{L}*"),
        "gehen" to muster("lauf\\p{L}*|läuf\\p{L}*|renn\\p{L}*|jogg\\p{L}*|spazier\\p{L}*|wander\\p{L}*|geh|gehen"),
        "zappeln" to muster("zappel\\p{L}*|kitzel\\p{L}*|kitzl\\p{L}*"),
        "atmen" to muster("atme|atmen|atmet|atmung|durchatm\\p{L}*|gestresst|stress|entspann\\p{L}*|yoga|meditier\\p{L}*"),
        "denken" to muster("denk\\p{L}*|überleg\\p{L}*|grübel\\p{L}*|hmm+"),
        "schlafen" to muster("schlaf\\p{L}*|schläf\\p{L}*|müde|bett|traum\\p{L}*|träum\\p{L}*|gute nacht|nickerchen|gähn\\p{L}*|pennen"),
        "zeigt" to muster("zeig\\p{L}*|hilf|hilfe|helfen|hilfst|guck mal|schau mal"),
        "zeichnen" to muster("zeichne|zeichnen|zeichnest|malen|male|malst|pinsel"),
        "danke" to muster("danke|dankeschön|vielen dank"),
        "telefon" to muster("telefon\\p{L}*|anruf\\p{L}*|anrufen|handy"),
        "lesen" to muster("les\\p{L}*|buch|bücher|lektüre"),
        "suchen" to muster("such\\p{L}*|find\\p{L}*|lupe"),
        "applaus" to muster("bravo|applaus|klatsch\\p{L}*|glückwunsch|gratuli\\p{L}*"),
        "stopp" to muster("stopp|stop|halt|warte"),
        "eingeben" to muster("tipp\\p{L}*|eingeb\\p{L}*|tablet"),
        "idee" to muster("idee\\p{L}*|vorschlag|vorschläg\\p{L}*|einfall|einfälle|aha|brainstorm\\p{L}*|was wäre wenn|erfind\\p{L}*"),
        "ja" to muster("ja|jawohl|genau|stimmt|klar|natürlich|gerne|gern|einverstanden|selbstverständlich"),
        "nein" to muster("nein|nee|nö|falsch|leider nicht|auf keinen fall|niemals"),
        "lachen" to muster("haha\\p{L}*|hehe|lach\\p{L}*|lol|lustig|witzig|komisch|kicher\\p{L}*"),
        "staunen" to
            muster("wow|krass|unglaublich|erstaunlich|wahnsinn|hammer|faszin\\p{L}*|beeindruck\\p{L}*|oha|ooh+"),
        "mitgefuehl" to
            muster("traurig\\p{L}*|schade|leid|mitgefühl|trost|tröst\\p{L}*|sorge\\p{L}*|schlimm|bedaur\\p{L}*|vermiss\\p{L}*|einsam|weinen|tränen"),
        "achtung" to
            muster("achtung|vorsicht|gefahr\\p{L}*|riskant|risiko|warnung|warn\\p{L}*|aufpass\\p{L}*|pass auf")
    )

    // Ganzwort-Treffer ohne Beachtung der Groß-/Kleinschreibung
    private fun muster(m: String) =
        Regex("(?<![\\p{L}])(?:$m)(?![\\p{L}])", RegexOption.IGNORE_CASE)

    /** Liefert die Aktion, deren Stichwort am frühesten im Text steht, sonst null. */
    fun aktion(text: String, f: Figur? = null): String? {
        // Only the first match of each pattern counts, e.g. "Hallo, ich bin müde" gives winkt at 0
        // and schlafen at 15, so winkt is returned.
        val treffer = aktionen.mapNotNull { (wert, muster) ->
            muster.find(text)?.let { wert to it.range.first }
        }
        // minByOrNull keeps the first of equal positions and returns null when nothing matched.
        return treffer.minByOrNull { it.second }?.first
    }

    fun hatTanz(f: Figur): Boolean = f.bewegungen.contains("tanzen")

    fun wechsel(f: Figur): String? {
        // The order is fixed, and the counter is raised before indexing. A figure with both moves
        // therefore gets tanzen first (1 % 2), then zappeln; a figure with one move always gets
        // that move.
        val passend = listOf("zappeln", "tanzen").filter { f.bewegungen.contains(it) }
        if (passend.isEmpty()) return null
        zaehler += 1
        return passend[zaehler % passend.size]
    }

    /**
     * && binds tighter than ||, so a dance-topic word is always enough. A joy word such as "super"
     * counts only when nurThema is false, the figure has tanzen and its id is lui.
     */
    fun anlass(text: String, f: Figur, nurThema: Boolean = false): Boolean =
        tanzthema.containsMatchIn(text) ||
            !nurThema && hatTanz(f) && f.id == "lui" && freudenwort.containsMatchIn(text)
}
