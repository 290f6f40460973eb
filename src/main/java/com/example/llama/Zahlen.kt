package com.example.llama

/**
 * Schreibt Zahlen, Daten, Uhrzeiten, Beträge und Telefonnummern in einem
 * Text deutsch aus.
 */
object Zahlen {

    private val EINER = listOf(
        "null", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben",
        "acht", "neun", "zehn", "elf", "zwölf", "dreizehn", "vierzehn",
        "fünfzehn", "sechzehn", "siebzehn", "achtzehn", "neunzehn",
    )
    private val ZEHNER = listOf(
        "", "", "zwanzig", "dreißig", "vierzig", "fünfzig",
        "sechzig", "siebzig", "achtzig", "neunzig",
    )

    // Präposition/Artikel im Dativ davor ("am 29.1.", "vom 15.3."):
    // Ordnungszahl bekommt die Endung "en".
    private val AM = Regex(
        "(?:^|\\s)(?:am|vom|zum|beim|bis zum|seit dem|ab dem|dem)\\s*\$",
        RegexOption.IGNORE_CASE
    )

    // Artikel "der/die/das" davor: Ordnungszahl bekommt die Endung "e".
    private val DER = Regex(
        "(?:^|\\s)(?:der|die|das)\\s*\$",
        RegexOption.IGNORE_CASE
    )

    private fun ein(n: Int) = if (n == 1) "ein" else EINER[n]  // "einhundert" nicht "eins…"

    private fun unter1000(n: Int, vorne: Boolean = false): String {
        val h = n / 100
        val z = n % 100
        val teil = when {
            z == 0 -> ""
            z == 1 && vorne -> "ein"
            z < 20 -> EINER[z]
            else -> (if (z % 10 == 0) "" else ein(z % 10) + "und") + ZEHNER[z / 10]
        }
        return (if (h > 0) ein(h) + "hundert" else "") + teil
    }

    fun wort(zahl: Long): String {
        if (zahl == 0L) return "null"
        val d = mutableListOf<String>()
        var x = zahl
        for ((teiler, einz, mehr) in listOf(
            Triple(1_000_000_000L, "eine Milliarde", "Milliarden"),
            Triple(1_000_000L, "eine Million", "Millionen"),
        )) {
            val v = x / teiler
            // For twelve-digit input, v can reach 999 and is spelled out recursively. A single one
            // takes the feminine form "eine".
            if (v > 0) d += if (v == 1L) einz else "${wort(v)} $mehr"
            x %= teiler
        }
        val tsd = (x / 1000).toInt()
        val rest = (x % 1000).toInt()
        // vorne makes a trailing one read "ein" before "tausend": 1100 -> "eintausendeinhundert",
        // which is then shortened to "tausendeinhundert".
        val tausend = (if (tsd > 0) unter1000(tsd, true) + "tausend" else "") +
            (if (rest > 0) unter1000(rest) else "")
        // Only the start of the whole result loses its "ein", so 1_000_100 gives "eine Million
        // einhundert".
        if (tausend.isNotEmpty()) d += tausend

        // Führendes "ein" vor "hundert"/"tausend" entfällt
        // ("einhundertzwanzig" -> "hundertzwanzig").
        return d.joinToString(" ").replace(Regex("^ein(?=hundert|tausend)"), "")
    }

    // Ordnungszahl-Stamm (ohne Endung): 1 -> "erst", 3 -> "dritt",
    // 7 -> "siebt", 8 -> "acht", sonst Kardinalzahl + "t" (1..19) bzw. "st".
    private fun stamm(n: Long): String {
        val basis = wort(n)
        val z = (n % 100).toInt()
        return when (z) {
            // n % 100 == 1 means the spelled form ends in "eins": 101 -> "hunderteins" ->
            // "hunderterst".
            1 -> basis.dropLast(4) + "erst"
            3 -> basis.dropLast(4) + "dritt"
            7 -> basis.dropLast(6) + "siebt"
            // "acht" takes the ending directly: "achten", "achte".
            8 -> basis
            else -> basis + (if (z in 1..19) "t" else "st")
        }
    }

    private fun jahr(n: Long): String {
        // 1100..1999 in Jahrhundertform ("neunzehnhundertvierundneunzig"),
        // sonst als Kardinalzahl.
        if (n in 1100..1999) {
            val hunderter = (n / 100).toInt()
            val z = n % 100
            // 1994 -> "neunzehnhundertvierundneunzig"; 1900 has no remainder and gives
            // "neunzehnhundert".
            return unter1000(hunderter) + "hundert" + (if (z > 0) unter1000(z.toInt()) else "")
        }
        return wort(n)
    }

    // Passende Endung abhängig von davorstehendem Wort (Artikel/Präposition)
    private fun endung(davor: String): String = when {
        // AM is checked before DER. Both patterns are anchored at the end, so only the last word
        // before the number counts.
        AM.containsMatchIn(davor) -> "en"
        DER.containsMatchIn(davor) -> "e"
        else -> "er"
    }

    private fun gross(s: String): String =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    private val MONATE =
        "Januar|Februar|März|April|Mai|Juni|Juli|August|September|Oktober|November|Dezember"

    private fun ziffern(s: String): String = s.filter { it.isDigit() }.map { EINER[it - '0'] }.joinToString(" ")

    private fun MatchResult.g(i: Int): String = groupValues[i]
    private fun MatchResult.da(i: Int): Boolean = groups[i] != null
    /**
     * Optional groups that did not match give "" and therefore 0.
     */
    private fun nr(s: String): Long = s.toLongOrNull() ?: 0

    // Ersetzt jeden Treffer; f bekommt neben dem Treffer den Text davor
    // und danach.
    private fun ersetze(t: String, muster: String, ignoreCase: Boolean = false, f: (MatchResult, String, String) -> String): String {
        val regex = if (ignoreCase) Regex(muster, RegexOption.IGNORE_CASE) else Regex(muster)
        return regex.replace(t) { m ->
            val davor = t.substring(0, m.range.first)
            val danach = t.substring(m.range.last + 1)
            f(m, davor, danach)
        }
    }

    /**
     * Passes run in a fixed order, and each one sees the previous output. Spelled-out numbers
     * contain no digits, so later passes skip them. Phone numbers, dates and prices are claimed
     * before the general rules 7, 8 and 10.
     */
    fun ausschreiben(text: String): String {
        var t = text

        // 0) Telefonnummern mit führender "0": Ziffern einzeln.
        t = ersetze(t, "(?<![\\d.,])0\\d{2,5}(?:[ /-]?\\d{2,}){1,3}(?![\\d,]|\\.\\d)") { m, _, _ ->
            ziffern(m.value)
        }

        // 1) Listennummer am Zeilenanfang ("1. …") -> "Erstens, …".
        t = ersetze(t, "(^|\\n)([ \\t]*)(\\d{1,2})\\.[ \\t]+(?=\\S)") { m, _, _ ->
            m.g(1) + m.g(2) + gross(stamm(nr(m.g(3))) + "ens, ")
        }

        // 2) Datum Tag.Monat.(Jahr): Tag und Monat als Ordnungszahlen, Jahr
        //    ausgeschrieben. Ohne Jahr am Zeilenende bleibt ein Punkt stehen.
        //    Tag außerhalb 1..31 oder Monat außerhalb 1..12 bleibt unverändert.
        t = ersetze(t, "(?<![\\d.])(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})?(?!\\d)") { m, davor, danach ->
            val tg = nr(m.g(1))
            val mo = nr(m.g(2))
            // An out-of-range day or month, as in "32.1.", is returned unchanged.
            if (tg !in 1..31 || mo !in 1..12) {
                m.value
            } else {
                // Example: "am 29.1.2024" -> "am neunundzwanzigsten Ersten
                // zweitausendvierundzwanzig".
                val e = endung(davor)
                // The pattern has already consumed the month's dot. Without a year at the end of a
                // line, a dot is put back as the sentence end.
                val endet = !m.da(3) && Regex("^[ \\t]*(?:\\n|$)").containsMatchIn(danach)
                stamm(tg) + e + " " + gross(stamm(mo) + e) +
                    (if (m.da(3)) " " + jahr(nr(m.g(3))) else if (endet) "." else "")
            }
        }

        // 3) Tag vor einem Monatsnamen ("15. März") als Ordnungszahl; die
        //    Endung richtet sich nach dem Wort davor.
        t = ersetze(t, "(?<![\\d.])(\\d{1,2})\\.(?=\\s+(?:$MONATE))") { m, davor, _ ->
            stamm(nr(m.g(1))) + endung(davor)
        }

        // 4) Uhrzeit H:MM (optional mit "Uhr"): "12:30" -> "zwölf Uhr dreißig",
        //    volle Stunden ohne Minuten.
        t = ersetze(t, "(?<![\\d:])([01]?\\d|2[0-3]):([0-5]\\d)(?:\\s*Uhr)?(?![\\d:])") { m, _, _ ->
            wort(nr(m.g(1))).replace(Regex("^eins$"), "ein") + " Uhr" + (if (nr(m.g(2)) > 0) " " + wort(nr(m.g(2))) else "")
        }

        // 5) Preis Euro,Cent ("1.499,90 Euro"): Euro und Cent als Zahlwörter,
        //    Tausenderpunkte werden entfernt. Läuft vor der Dezimalkomma-Regel.
        t = ersetze(t, "(?<![\\d.,])(\\d{1,3}(?:\\.\\d{3})*|\\d+),(\\d{2})\\s*Euro(?!\\p{L})") { m, _, _ ->
            wort(nr(m.g(1).replace(".", ""))).replace(Regex("^eins$"), "ein") + " Euro" + (if (nr(m.g(2)) > 0) " " + wort(nr(m.g(2))) else "")
        }

        // 6) Bereich "421–445" / "2-3" -> "421 bis 445".
        t = ersetze(t, "(?<![\\d.,–-])([1-9]\\d{0,3})\\s*[–-]\\s*([1-9]\\d{0,3})(?![\\d.,–-])") { m, _, _ ->
            m.g(1) + " bis " + m.g(2)
        }

        // 7) Dezimalkomma: ganze Zahl als Wort, Nachkommastellen einzeln
        //    ("79,15" -> "neunundsiebzig Komma eins fünf").
        t = ersetze(t, "(?<![\\d.,])(\\d+),(\\d+)(?![\\d,])") { m, _, _ ->
            wort(nr(m.g(1))) + " Komma " + ziffern(m.g(2))
        }

        // 8) Tausenderpunkt "1.234" -> Wort
        t = ersetze(t, "(?<![\\d.])\\d{1,3}(?:\\.\\d{3})+(?!\\d|\\.\\d)") { m, _, _ ->
            wort(nr(m.value.replace(".", "")))
        }

        // 9) Jahr nach Auslöserwort ("seit 1974") in Jahrhundertform; das
        //    Auslöserwort bleibt erhalten.
        t = ersetze(t, "(?<!\\p{L})(Jahr|Jahre|seit|bis|von|anno)(\\s+)(1[1-9]\\d\\d)(?!\\d)", ignoreCase = true) { m, _, _ ->
            m.g(1) + m.g(2) + jahr(nr(m.g(3)))
        }

        // 10) Übrige ganze Zahlen als Wort. Zahlen mit führender Null und
        //     mehr als sechsstellige Zahlen (außer runden wie "5000000")
        //     bleiben unverändert.
        t = ersetze(t, "(?<![\\d.,:])(\\d{1,12})(?![\\d,:]|\\.\\d)") { m, _, _ ->
            val j = m.value
            // A digit followed only by zeros is still read, so "5000000" -> "fünf Millionen",
            // while "1234567" stays as digits.
            val langeRest = j.length > 6 && !Regex("^\\d0+$").matches(j)
            // A number with a leading zero, such as "007", stays unchanged.
            if ((j.length > 1 && j[0] == '0') || langeRest) j else wort(nr(j))
        }

        return t
    }
}
