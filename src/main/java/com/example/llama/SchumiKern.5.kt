package com.example.llama

import android.content.Context
import android.os.Handler
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(
    private val app: Context,
    private val main: Handler,
    private val scope: CoroutineScope
) {

    /** Phasen: 0 lädt, 1 bereit, 2 hört zu, 3 antwortet. */
    @Volatile private var phase = 0

    private lateinit var engine: InferenceEngine
    @Volatile private var abbruch = false

    private var erstesStueck = false

    private val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()


    private var nachrichten = mutableListOf<Nachricht>()

    @Volatile private var vorlesen = false

    // Sperre um das Sprachmodell.
    private val llmSperre = Mutex()

    private var currentModel: String? = null

    private var modelFiles: List<File> = emptyList()

    private val letzteAntworten = mutableListOf<String>()


    /**
     * Ersetzt die letzte eigene Eingabe und lässt die Antwort neu rechnen.
     */
    fun korrigiere(text: String) {
        scope.launch {
            // 1) Laufende Antwort abbrechen.
            abbruch = true
            getSprecher().setAbbrechen(true)
            // Read before the lock, so the phase after the correction returns to listening (2) if
            // it was listening, otherwise to ready (1).
            val zurueck = if (getZuhoertAn()) 2 else 1

            try {
                llmSperre.withLock {
                    // Reset only after taking the lock, so the cancelled answer has already
                    // released it and the new answer is not cancelled by the same flag.
                    abbruch = false
                    erstesStueck = true
                    getSprecher().setAbbrechen(false)

                    // 2) Letzten Gesprächsschritt wirklich aus dem Modell entfernen.
                    val zurueckgedreht = try {
                        engine.undoLastTurn()
                    } catch (e: Exception) {
                        false
                    }
                    // If undoLastTurn fails or throws, the prompt is set up again instead of
                    // keeping a history that still holds the old turn.
                    if (!zurueckgedreht) {
                        Log.w("SchumiVoice", "Zurückdrehen nicht möglich – Gedächtnis wird neu aufgesetzt")
                        promptSetzen()
                    }
                    // Skipped on an empty list; otherwise the entry at index 0 is dropped.
                    if (letzteAntworten.isNotEmpty()) letzteAntworten.removeAt(0)

                    // 3) Anzeige ersetzen, Antwort neu rechnen, dann speichern.
                    main.post {
                        // The last "du" entry gets the new text and every message after it is
                        // removed; if there is none, the text is appended.
                        val i = getNachrichten().indexOfLast { it.rolle == "du" }
                        if (i >= 0) {
                            getNachrichten()[i].text = text
                            while (getNachrichten().size > i + 1) getNachrichten().removeAt(getNachrichten().size - 1)
                        } else {
                            getNachrichten().add(Nachricht("du", text))
                        }
                        for (z in zuhoerer) z.nachrichtenNeu()
                    }
                    verlaufSichern()

                    setPhase(3)
                    val start = System.nanoTime()
                    antworte(text, getVorlesen(), start, start, false)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine really stops instead of going on to
                // change the phase.
                if (e is CancellationException) throw e
                Log.e("SchumiVoice", "Korrektur fehlgeschlagen", e)
            }

            // Waits 900 ms before going back to listening.
            if (zurueck == 2) delay(900)
            setPhase(zurueck)
        }
    }

    // ───────────────────────────────────────── Modellwahl

    /**
     * Merkt sich die Modellwahl und lädt das Modell sofort, wenn der Kern bereit ist.
     * Scheitert das Laden, wird ein anderes bekanntes Modell geladen.
     */
    fun modellWaehlen(dateiname: String) {
        val prefs = app.getSharedPreferences("mini", Context.MODE_PRIVATE)
        prefs.edit().putString("modellWahl", dateiname).apply()

        val datei = File(Modelle.modellOrdner(app), dateiname)
        // The choice is saved before this check, so it is kept even when nothing is loaded now.
        if (!datei.exists() || dateiname == currentModel || phase != 1) return

        // Kept in modelFiles so later fallbacks know this file.
        if (datei !in modelFiles) modelFiles = modelFiles + datei

        scope.launch {
            llmSperre.withLock {
                setPhase(0)
                engine.cleanUp()

                try {
                    loadLlm(datei)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    prot("Sprachmodell $dateiname ließ sich nicht laden: ${e.message}")
                    status("„${Modelle.eintrag(datei).name}“ ließ sich nicht laden. Wähle ein anderes Modell.")
                    engine.cleanUp()
                    val ausweich = modelFiles.first { it != datei }
                    loadLlm(ausweich)
                }

                einstimmen()
                setPhase(1)
            }
        }
    }

    fun getLaufendesModell(): String? = currentModel


}
