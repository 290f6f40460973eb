package com.example.llama

/**
 * Einheitliche Schreibweise der Namen Schumi, Nova, Lui, Kiko und Pico: ähnlich
 * klingende Schreibweisen werden ersetzt, nur als ganze Wörter und ohne Rücksicht
 * auf Groß- und Kleinschreibung.
 */
object Namen {
    /**
     * A spelling counts only where no letter stands directly before or after it, case ignored, and
     * the key schumi is written out as Schumi.
     */
    private val regeln: List<Pair<Regex, String>> = listOf(
        "schumi" to "(?:sh|sch|sch?|t|ch)umi(?:e|y)?|schumy|schuhmi|shumi|schuhmie|schumie|tumi",
        // ein Klang – immer Nova
        "Nova" to "nowa|noffa|novah|nofa",
        // ein Klang – immer Lui
        "Lui" to "luie|luy|lue|luis|louis",
        // ein Klang – immer Kiko
        "Kiko" to "kiki|kyko|kico|kikko|kiku",
        // ein Klang – immer Pico
        "Pico" to "piko|pikko|picko|biko|coco|piccolo",
    ).map { (name, varianten) ->
        Regex("(?<![\\p{L}])(?:$varianten)(?![\\p{L}])", RegexOption.IGNORE_CASE) to
            (if (name == "schumi") "Schumi" else name)
    }

    /**
     * Rules run in list order, each on the previous result, so "nowa und luy" becomes "Nova und
     * Lui".
     */
    fun korrigiere(text: String): String = regeln.fold(text) { t, (regex, ziel) ->
        t.replace(regex, ziel)
    }
}
