package com.example.llama

import android.util.Log
import com.belbelio.aichat.InferenceEngine
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern {

    private lateinit var engine: InferenceEngine

    private var modelFiles: List<File> = emptyList()
    private var currentModel: String? = null

    // Das gerade geladene Sprachmodell.
    @Volatile private var aktuellesModell: Sprachmodell? = null

    // Sperre, damit das LLM nicht parallel benutzt wird.
    private val llmSperre = Mutex()

    /**
     * Misst alle Modelle nacheinander und räumt vor jedem Modell auf:
     * Ladezeit · Akkutemperatur · Rohwert bench() · "Einstimmen" (erstes Reden
     * nach dem Laden) · 3 Probeantworten mit erstem-Token-Latenz, tok/s (aus
     * den Token-Abständen) und Akkutemperatur.
     *
     * Eigenes Tag "Messung" für Logcat:
     *   adb logcat -s Messung
     * Anschließend wird das erste Modell wieder geladen und eingestimmt.
     */
    private suspend fun messlauf() {
        val probefragen = listOf(
            "Hallo Schumi, wie geht es dir heute?",
            "Hast du eine Idee für ein spontanes Wochenende in Hamburg?",
            "Erklär mir kurz, warum der Himmel blau ist."
        )
        // Models are measured smallest file first.
        val modelle = modelFiles.sortedBy { it.length() }

        Log.i("Messung", "=== Messlauf: ${modelle.size} Modelle, Akku ${akkuTemperatur()} °C ===")     // logcat: Messung
        // The lock is held for the whole run, including the final reload, so other LLM use waits
        // until all models are done.
        llmSperre.withLock {
            for (datei in modelle) {
                try {
                    phase = 0
                    // The previous model is released before each load, so only one model is loaded
                    // at a time.
                    engine.cleanUp()
                    val t0 = System.nanoTime()
                    engine.loadModel(datei.path)
                    val ladeSek = (System.nanoTime() - t0) / 1e9
                    currentModel = datei.name
                    aktuellesModell = Modelle.eintrag(datei)

                    promptSetzen()

                    // Rohwert
                    val rohtext = engine.bench(128, 64, 1, 2)
                    Log.i("Messung", "${datei.name} | Laden %.1f s | Akku %.1f °C | roh: %s"
                        .format(ladeSek, akkuTemperatur(), rohtext.replace("\n", " ")))

                    // "Einstimmen": erstes reden() nach dem Laden
                    promptSetzen()
                    val c = System.nanoTime()
                    // Collecting and discarding the output makes the timing cover the whole
                    // warm-up generation.
                    engine.sendUserPrompt("Hallo", 8).collect { }
                    val einstimmenSek = (System.nanoTime() - c) / 1e9
                    Log.i("Messung", "${datei.name} | Einstimmen %.1f s".format(einstimmenSek))

                    for ((i, frage) in probefragen.withIndex()) {
                        val s = System.nanoTime()
                        // Speed counts only the gaps after the first token. For example, 11 tokens
                        // with 2 s between the first and last give 10 / 2 = 5 tok/s.
                        var erstesWort = 0L; var letztesWort = 0L; var anzahl = 0
                        val text = StringBuilder()
                        engine.sendUserPrompt("$frage\n(Antworte in höchstens zwei kurzen Sätzen.)", 90).collect { tok ->
                            val jetzt = System.nanoTime()
                            if (anzahl == 0) erstesWort = jetzt
                            letztesWort = jetzt; anzahl++; text.append(tok)
                        }
                        // Echte Geschwindigkeit aus den Token-Abständen (gemessen ab dem zweiten Token)
                        val proSek = if (anzahl > 1 && letztesWort > erstesWort)
                            (anzahl - 1) / ((letztesWort - erstesWort) / 1e9) else 0.0
                        Log.i("Messung", "${datei.name} | Probe ${i + 1} | 1. Token %.2f s | %.1f tok/s | %d Token | Akku %.1f °C | %s"
                            .format((erstesWort - s) / 1e9, proSek, anzahl, akkuTemperatur(), sichtbar(text.toString()).replace("\n", " ")))
                    }
                } catch (e: Exception) {
                    // A failing model is only logged, and the run goes on with the next one.
                    Log.e("Messung", "${datei.name}: fehlgeschlagen", e)
                }
            }
            // Messlauf fertig: aufräumen und das erste Modell wieder laden
            engine.cleanUp()
            // The list is taken unsorted, so this reloads the first file of modelFiles rather than
            // the smallest one measured first. It throws if modelFiles is empty.
            loadLlm(modelFiles.first())
            einstimmen()
        }
        Log.i("Messung", "=== Messlauf beendet ===")     // logcat: Messung
        phase = 1
    }

}
