package com.example.llama

import android.content.Context

/**
 * SchumiKern — Schumis eigenes Denken, als einziger Eingang für alle Oberflächen.
 * Es gibt genau eine Instanz, die über [hole] geholt wird.
 */
class SchumiKern private constructor(ctx: Context) {

    @Volatile
    private var phase: Int = 0

    @Volatile
    private var figur: Figur? = null

    @Volatile
    private var insel: Insel? = null

    companion object {
        /**
         * Volatile, so a thread reading outside the lock sees the instance once it is set.
         */
        @Volatile
        private var instanz: SchumiKern? = null

        /** Reicht eine Protokollzeile an den Kern weiter, falls es ihn schon gibt. */
        fun protokollZeile(text: String) {
            // Does nothing until hole has been called, so such lines are not passed on.
            instanz?.protokollVonAussen(text)
        }

        /** Liefert die einzige Instanz und legt sie beim ersten Aufruf an. */
        fun hole(ctx: Context): SchumiKern =
            instanz ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances. Only the first caller's ctx is ever used.
                instanz ?: SchumiKern(ctx).also { instanz = it }
            }
    }

    enum class Stt(val label: String, val ordner: String) {
        WHISPER_BASE("Whisper base", "whisper"),
        WHISPER_SMALL("Whisper small", "whisper-small"),
        PARAKEET("Parakeet v3", "parakeet-v3")
    }

    /** Ereignisse, die die Oberflaeche zeigen soll. */
    interface Zuhoerer {
        /**
         * Every event has an empty default body, so a listener overrides only what it needs.
         */
        fun status(text: String) {}
        fun modell(text: String) {}
        fun stt(text: String) {}
        fun sttErgebnis(text: String) {}
        fun mik(an: Boolean) {}
        fun metrics(text: String) {}
        fun nachrichtEingefuegt(i: Int) {}
        fun nachrichtGeaendert(i: Int) {}
        fun nachrichtenNeu() {}
        fun figurGewechselt(f: Figur, richtung: Int) {}
        fun inselGewechselt(insel: Insel) {}
        fun phase(p: Int, status: String) {}
        /** Begriffspaar für die Karte: [du] und [figur]. */
        fun karte(du: String, figur: String) {}
        /** Tanzfläche an/aus. */
        fun tanzen(an: Boolean) {}
        /** Schumis Pantomime [name] für [ms] Millisekunden. */
        fun pantomime(name: String, ms: Long) {}
        /** Hinweistext für die Oberfläche. */
        fun hinweis(text: String) {}
        /** Schumi schlägt vor, [frage] im Web zu suchen. */
        fun webVorschlag(frage: String) {}
        /** Schumi sucht [frage] mit dem Begriff [begriff] im Web. */
        fun webAnfrage(frage: String, begriff: String) {}
    }

}
