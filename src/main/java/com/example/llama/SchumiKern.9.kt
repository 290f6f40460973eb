package com.example.llama

import android.content.Context
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.io.File
import java.util.concurrent.CancellationException

class SchumiKern(private val app: Context) {

    private lateinit var engine: InferenceEngine
    private lateinit var sprecher: Sprecher
    private var recognizer: OfflineRecognizer? = null
    @Volatile private lateinit var figur: Figur
    private lateinit var nachrichten: MutableList<Nachricht>
    private var currentModel: String? = null
    @Volatile private var aktuellesModell: Sprachmodell? = null
    private var sehenGeladen = false
    @Volatile private var metricsText: String? = null

    // Spracherkennung, Stimme und Sprachmodell einmal anlaufen lassen; Fehler werden nur protokolliert.
    private suspend fun aufwaermen() {
        val t0 = System.nanoTime()
        etappe("Noch kurz Gedanken sortieren, gleich geht's los!", "zeichnen")
        try {
            recognizer?.let {
                val stream = it.createStream()
                stream.acceptWaveform(FloatArray(16000), 16000)  // 1 s Stille
                it.decode(stream)
                stream.release()
            }
            sprecher.aufwaermen(figur.stimme)
            einstimmen()
        } catch (e: Exception) {
            Log.w("SchumiVoice", "Aufwärmen übersprungen", e)
        }
        karte("", "")

        senden { it.pantomime("daumen", 3000) }
        val s = (System.nanoTime() - t0) / 1e9

        Log.i("SchumiVoice", "Aufgewärmt in %.1f s".format(s))
        metrics(metricsText + "\nAufgewärmt in ${"%.1f".format(s)} s")
    }

    // Fasst die älteren Nachrichten (alle außer den letzten vier) zusammen, sobald seit dem
    // gespeicherten Stand mindestens acht neue vorliegen, und legt das Ergebnis im Gedächtnis ab.
    private suspend fun zusammenfassenFalls() {
        val key = verlaufKey()
        // Work on a copy so later changes to the list don't affect this run.
        val alle = withMain { nachrichten.toList() }
        val stand = Gedaechtnis.laden(app.filesDir, key)
        if (alle.size <= 4) return
        // The last four messages are never summarized, and messages at or before stand.bis were
        // already covered. For example, 20 messages with nothing saved yet give 16 candidates,
        // which is enough to summarize.
        val neue = alle.dropLast(4).filter { it.zeit > stand.bis && it.text.isNotBlank() }
        if (neue.size < 8) return
        val analog = neue.joinToString("\n") { n ->
            (if (n.rolle == "du") "Mensch: " else "${figur.name}: ") + n.text.take(220)
        }.takeLast(3500)
        try {
            status("Ich ordne unser Gespräch …")
            val system = "Du fasst Gespräche sachlich und knapp auf Deutsch zusammen."
            val nutzer = "Bisherige Zusammenfassung: ${stand.text.ifBlank { "keine" }}\n\n" +
                "Neues Gespräch:\n$analog\n\n" +
                "Fasse alles in höchstens vier Sätzen zusammen: Thema, Entscheidungen, offene Fragen. Keine Aufzählung."
            val s = sichtbar(engine.einmal(system, nutzer, 170)).trim()
            // Replies of 20 characters or fewer are not saved. The saved time of the last
            // summarized message becomes the new cutoff, so the next run starts after it.
            if (s.length > 20) Gedaechtnis.speichern(app.filesDir, key, Gedaechtnis.Stand(s.take(700), neue.last().zeit))
            prot("Gedächtnis: ${neue.size} Nachrichten zusammengefasst (${s.length} Zeichen)")
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops; the catch below would otherwise
            // swallow it as an ordinary failure.
            if (e is CancellationException) throw e
            Log.w("SchumiVoice", "Zusammenfassen übersprungen", e)
        }
    }

    // Einmal einen kurzen Prompt durch das Modell schicken; die Ausgabe wird verworfen.
    private suspend fun einstimmen() {
        val t0 = System.nanoTime()
        engine.sendUserPrompt("Hallo", 8).collect { }
        Log.i("SchumiVoice", "Eingestimmt (%s) in %.1f s".format(figur.id, (System.nanoTime() - t0) / 1e9))
    }

    private suspend fun loadLlm(file: File) {
        status("Lade ${file.name} …")
        val t0 = System.nanoTime()
        engine.loadModel(file.path)
        currentModel = file.name
        aktuellesModell = Modelle.eintrag(file)
        // This must run after loadModel because it calls engine.einmal on the newly loaded model.
        zusammenfassenFalls()
        promptSetzen()
        sehenGeladen = false
        val s = (System.nanoTime() - t0) / 1e9
        modell("Modell: ${aktuellesModell?.name ?: file.name.removeSuffix(".gguf")}  (tippen zum Wechseln)")
        prot("Sprachmodell: ${aktuellesModell?.name}, ${if (kleinesModell) "klein" else "groß"}")
        metrics("LLM geladen in ${"%.1f".format(s)} s")
    }

}
