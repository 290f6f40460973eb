package com.example.llama

import android.content.Context
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class SchumiKern {
    lateinit var sprecher: Sprecher
        private set
    private lateinit var app: Context
    private lateinit var scope: CoroutineScope
    private lateinit var engine: InferenceEngine
    private var nachrichten: List<Nachricht> = emptyList()
    private var currentModel: String = ""

    @Volatile private var aktuellesModell: Sprachmodell? = null
    @Volatile lateinit var figur: Figur
    /** Welche Figur gerade ins Sprachmodell geladen ist */
    @Volatile private var promptFigur: String? = null
    @Volatile var statusText: String? = null
        private set
    @Volatile private var pauseS: Float = 0f

    private val letzteAntworten = mutableListOf<String>()
    @Volatile private var abbruch = false

    /** Vorbereitetes Suchergebnis für die nächste Antwort */
    private var webTreffer: Pair<String, List<WebSuche.Treffer>>? = null

    private suspend fun antworte(
        eingabe: String, laut: Boolean,
        tSeg: Long, tStt: Long,
        neueDuZeile: Boolean = true,
        bildPfad: String? = null,
        anzeige: String? = null,
        // ausführliche Antwort in Stichpunkten mit doppeltem Tokenbudget
        lang: Boolean = false
    ) {
        ruheAbbrechen()
        // Figurwechsel: erst jetzt übernimmt der neue Prompt das Modell
        if (promptFigur != figur.id) {
            val neueFigur = figur
            sprecher.laden(neueFigur.stimme)
            promptSetzen(figur = neueFigur)
        }

        // Hitzeschutz: meldet das Gerät zu viel Wärme, bleibt das Modell kalt
        if (Waerme.lage == Waerme.Lage.HEISS) {
            prot("Frage wartet: Gerät zu heiß")
            senden { it.hinweis(Waerme.statusText ?: "Mir ist zu warm.") }
            // Returning here skips the Du line, the history and the timing, so a question asked
            // while the device is hot is not recorded.
            return
        }

        // Rechtschreibkorrektur: das Sprachmodell liest die Eingabe und reicht sie
        // korrigiert weiter (nur bei neuen Eingaben ohne Bild, nicht beim kleinen Modell)
        var text = eingabe
        val bild = bildPfad
        var korrigiert: String? = null
        if (neueDuZeile && bild == null && !kleinesModell && Korrektur.lohnt(text) &&
            // Sicherheits- und Hilfefragen beantwortet die App selbst
            Sicherheit.antwort(text, null) == null &&
            !Hilfe.passt(text)
        ) {
            senden { it.hinweis("${figur.name} hört genau hin …") }
            val roh = try {
                engine.einmal(
                    "Du bist eine Rechtschreibprüfung für deutsche Nachrichten aus Spracheingabe oder Tastatur. Du schreibst die Nachricht Wort für Wort ab und korrigierst dabei nur falsch geschriebene oder verhörte Wörter – auch echte Wörter, die im Satz keinen Sinn ergeben, weil die Tastatur oder Spracherkennung sie falsch ergänzt hat. Du streichst nie ein Wort, fügst nichts hinzu und beantwortest die Nachricht nie. Ist nichts falsch, schreibst du sie unverändert ab. Du gibst nur die Nachricht zurück.",
                    text, text.length / 2 + 24
                )
            } catch (e: Exception) {
                // Cancellation must propagate. Any other failure yields an empty result, which is
                // then handed to Korrektur.pruefe like any other output.
                if (e is CancellationException) throw e
                ""
            }
            Korrektur.pruefe(text, roh)?.let { verbessert ->
                korrigiert = text   // Originalwortlaut merken
                text = verbessert
                prot("Korrektur übernommen (${verbessert.length} Zeichen)")
            }
        }
        // Nach einer Korrektur zeigt die Du-Zeile den korrigierten Text
        if (neueDuZeile) duZeileFestlegen(if (korrigiert != null || anzeige == null) text else anzeige, bild, korrigiert)
        prot((if (neueDuZeile) "Antwort auf" else "Korrektur, neue Antwort auf") + ": '$text'")
        karte(du = text, fig = "")
        if (Freude.anlass(text, figur)) {
            tanzeFuer(if (Freude.hatTanz(figur)) 6000 else 10000)
        } else {
            // sonst vielleicht eine kurze Pantomime
            Freude.aktion(text, figur)?.let { mime ->
                senden { it.pantomime(mime, 5000) }
            }
        }
        // An unlimited channel means send never suspends, so token collection is not held up while
        // speech lags behind.
        val satzQueue = Channel<String>(Channel.UNLIMITED)

        var tErstesToken = 0L
        var tErstesAudio = 0L
        var nTokens = 0
        var tDenkStart = 0L
        var tDenkEnde = 0L

        val antwort = StringBuilder()      // sichtbare Antwort
        val roh = StringBuilder()          // komplette Model-Ausgabe (inkl. <think>)
        var aktuelleNachricht: Nachricht? = null
        // Vorbereitetes Suchergebnis gilt nur für diese Antwort
        val treffer = webTreffer.also { webTreffer = null }
        val sprechJob = if (laut) scope.launch {
            sprecher.sprich(satzQueue, figur.stimme) {
                tErstesAudio = System.nanoTime()
                setPhase(4)
            }
        } else null
        var uebernommen = 0                // Zeichen von roh, die schon verarbeitet sind
        val puffer = StringBuilder()       // noch nicht gesprochene Sätze

        val fakt = if (treffer != null) {
            text + "\n\n" + WebSuche.kontextBlock(treffer.first, treffer.second)
        } else Wahrnehmung.hinweis(text) +
            (if (lang) text + "\n(Antworte knapp: höchstens fünf kurze Stichpunkte, ohne Sternchen.)"
             else if (Sachfrage.passt(text)) text + "\n" + Sachfrage.anweisung(text)
             else text + "\n(Antworte in höchstens zwei kurzen Sätzen.)")
        // /no_think schaltet die Denkphase des Modells ab
        val prompt = if (aktuellesModell?.denkenAus == true) "$fakt /no_think" else fakt

        try {
            // Vorige eigene Zeile als Zusammenhang für die Sicherheitsprüfung
            val letzterText = nachrichten.filter { it.rolle == "du" }.let {
                // The current text may already be the newest Du message, so the one before it is
                // used as context.
                if (it.lastOrNull()?.text == text) it.getOrNull(it.size - 2)?.text
                else it.lastOrNull()?.text
            }
            // Sicherheitsfragen gehen nie ins Sprachmodell
            val sicherheit = if (bild != null) null
                else Sicherheit.antwort(text, letzterText)?.also { prot("Sicherheitsfrage: feste Antwort") }
            // Mit Bild antwortet immer das Sprachmodell
            val sticker = if (bild != null) null else sicherheit ?: when {
                // Branches are tried in order and the first match wins. A safety answer is checked
                // before all of them.
                kleinesModell && treffer == null && Unwissen.passt(text) ->
                    "Das kann ich nicht wissen: Ich habe kein Internet und kenne weder Wetter noch aktuelle Nachrichten. Schau am besten in eine Wetter- oder Nachrichten-App."
                kleinesModell && Gesundheit.passt(text) -> Gesundheit.text(text).also {
                    prot("Gesundheitsfrage: kleines Modell antwortet nicht selbst")
                }
                // Hilfefragen beantwortet Schumi selbst
                Hilfe.passt(text) -> "Du kannst einfach mit mir sprechen: Tipp auf mich, dann höre ich zu. Zum Schreiben nimmst du die Sprechblase oben rechts. Das Raster daneben zeigt Aktionen, die ich dir vorspiele, und mit dem Kompass unten wechselst du zwischen deinen Themen und den Figuren. Wenn du auf das S oben links tippst, kannst du mich einstellen. Probier einfach etwas aus!"
                else -> Herkunft.antwort(text, figur.id) ?: AppWissen.antwort(text, app)
            }
            if (sticker != null) {
                antwort.append(sticker); puffer.append(sticker)
                val n = neueNachricht("figur", "")
                aktuelleNachricht = n
                aktualisiere(n, sticker); karte(null, sticker)
                for (satz in saetzeAbschneiden(puffer, true)) {
                    // Stickers also set the first-token time, so the latency figures stay
                    // comparable with model answers.
                    if (tErstesToken == 0L) tErstesToken = System.nanoTime()
                    if (laut) satzQueue.send(satz)
                }
            } else {
                val modellAntwort = if (bild != null)
                    engine.sendImagePrompt(bild, fakt, 140)
                else engine.sendUserPrompt(
                    prompt,
                    if (!lang && treffer == null) Waerme.maxTokens else Waerme.maxTokens * 2
                )
                modellAntwort
                    .takeWhile { !abbruch }
                    .collect { token ->
                        val jetzt = System.nanoTime()
                        // tDenkStart is the arrival time of the first token. The rate below counts
                        // nTokens - 1 intervals, so 11 tokens spread over 2 s give 5 tok/s.
                        if (tDenkStart == 0L) tDenkStart = jetzt
                        tDenkEnde = jetzt
                        nTokens++
                        roh.append(token)
                        // Die Denkphase (<think>…</think>) bleibt aus der Antwort
                        val denkEnde = roh.indexOf("</think>")
                        // uebernommen never moves backwards. With roh "<think>ab</think>Hi",
                        // denkEnde is 9, uebernommen becomes 17 and only "Hi" is shown.
                        if (denkEnde >= 0) uebernommen = maxOf(uebernommen, denkEnde + "</think>".length)
                        else if (roh.startsWith("<think>")) return@collect
                        if (roh.length <= uebernommen) return@collect
                        val neu = roh.substring(uebernommen)
                        uebernommen = roh.length
                        antwort.append(neu)
                        puffer.append(neu)
                        val n = aktuelleNachricht ?: neueNachricht("figur", "").also { aktuelleNachricht = it }
                        aktualisiere(n, antwort.toString())
                        karte(null, antwort.toString())
                        for (satz in saetzeAbschneiden(puffer, false)) {
                            if (tErstesToken == 0L) tErstesToken = System.nanoTime()
                            if (laut) satzQueue.send(satz)
                        }
                    }
                // Rest nach dem letzten Token
                for (satz in saetzeAbschneiden(puffer, true)) {
                    if (tErstesToken == 0L) tErstesToken = System.nanoTime()
                    if (laut) satzQueue.send(satz)
                }
                // This warning is logged when the filter removed everything, for example when the
                // output never closes its think block.
                if (antwort.isBlank() && !roh.isBlank()) {
                    Log.w(
                        "SchumiVoice",
                        "Antwort leer nach Filter, roh ($nTokens Token): " +
                            roh.take(400).toString().replace("\n", "⏎")
                    )
                }
                // The source footer goes into antwort but not into puffer, so it is shown but
                // never spoken.
                if (treffer != null) antwort.append(WebSuche.quellenFuss(treffer.second))
                aktuelleNachricht?.let { aktualisiere(it, antwort.toString().trim()) }
                karte(null, antwort.toString().trim())
            }
        } finally {
            // Closing the queue even on failure lets the speech job end, so the join below does
            // not hang.
            satzQueue.close()
        }

        sprechJob?.join()

        if (Freude.anlass(antwort.toString(), figur, true)) tanzeFuer(4000)
        letzteAntworten.add(0, antwort.toString())
        // Only the three newest answers are kept, with the newest at index 0.
        while (letzteAntworten.size > 3) letzteAntworten.removeAt(letzteAntworten.size - 1)
        verlaufSichern()
        ruhigZusammenfassen()

        // Timing is reported only when audio actually started, so it is skipped when the answer
        // was not spoken aloud.
        if (tErstesAudio > 0L) {
            val tohrMs = (tStt - tSeg) / 1_000_000.0
            val denkMs = (tErstesToken - tStt) / 1_000_000.0
            val stimmMs = (tErstesAudio - tErstesToken) / 1_000_000.0
            // pauseS is in seconds. A pause of 0.8 adds 800 ms to the total.
            val totalMs = (tErstesAudio - tSeg) / 1_000_000.0 + pauseS * 1000
            val tokPerS = if (nTokens > 1 && tDenkEnde > tDenkStart)
                (nTokens - 1) / ((tDenkEnde - tDenkStart) / 1e9) else 0.0
            prot(java.lang.String.format(
                "Latenz %s %s: gesamt %.2f s | Zuhoeren %d ms | Denken %d ms (1. Token nach %d ms, %.1f tok/s, %d Token) | Stimme %d ms",
                figur.id, currentModel.substringBefore("-Q"),
                totalMs/1000, tohrMs.toInt(), denkMs.toInt(),
                ((tDenkStart - tStt) / 1e6).toInt(), tokPerS, nTokens, stimmMs.toInt()))
            metrics(java.lang.String.format(
                "Bis ${figur.name} spricht: %.1f s  (Pause %.1f s · Zuhören %d ms · Denken %d ms · Stimme %d ms)",
                totalMs/1000, pauseS, tohrMs.toInt(), denkMs.toInt(), stimmMs.toInt()))
        }
    }

}
