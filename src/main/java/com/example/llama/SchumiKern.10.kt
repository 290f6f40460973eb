package com.example.llama

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern {
    /** Job, der nach einem Figurenwechsel die zuletzt gewählte Figur ins LLM lädt. */
    private var wechselJob: Job? = null
    /** true, solange der Figurenwechsel-Job seine Figur noch nicht fertig geladen hat. */
    @Volatile private var wechselLaeuft = false
    /** true, während der Wechsel-Job vor dem Laden kurz auf eine weitere Wahl wartet. */
    @Volatile private var wechselWartet = false
    private var ruheJob: Job? = null
    /** true, solange der Ruhe-Job noch in seiner Wartezeit steckt. */
    @Volatile private var ruheWartet = false

    private val llmSperre = Mutex()
    /** Id der Figur, deren System-Prompt gerade im LLM gesetzt ist. */
    @Volatile private var promptFigur: String? = null

    private fun wechsleFigur(neu: Figur, richtung: Int) {
        ruheAbbrechen()
        verlaufSichern()
        figur = neu
        // Verlauf der neuen Figur laden und die Zuhörer auf dem Haupt-Thread benachrichtigen.
        main.post {
            nachrichten = Verlauf.laden(app.filesDir, verlaufKey(neu))
            for (zuhoerer in zuhoerer) {
                zuhoerer.figurGewechselt(neu, richtung)
            }
        }
        karte("", "")
        status(statusFuer(phase))
        // Lädt ein laufender Job gerade, prüft er nach dem Laden selbst die zuletzt gewählte Figur.
        // Wartet er noch, wird er abgebrochen und neu gestartet.
        val laufenderJob = wechselJob
        if (laufenderJob != null && laufenderJob.isActive && !wechselWartet) {
            return
        }
        laufenderJob?.cancel()
        wechselLaeuft = true
        wechselJob = scope.launch {
            try {
                // Loops because the figure can change again while loading; a later switch returns
                // early, and the new figure is picked up here.
                while (promptFigur != figur.id) {
                    wechselWartet = true
                    // A new choice within these 600 ms cancels this job and starts a fresh one.
                    delay(600)
                    wechselWartet = false
                    llmSperre.withLock {
                        // Checked again under the lock because another lock holder may have set
                        // the prompt meanwhile.
                        if (promptFigur != figur.id) figurEinlesen()
                    }
                }
            } catch (t: Throwable) {
                // Abbruch und Fehler, die keine Exceptions sind, werden weitergereicht.
                if (t is CancellationException || t !is Exception) {
                    wechselWartet = false
                    throw t
                }
                // After a logged error the loop ends, so the figure is not loaded again.
                Log.e("SchumiVoice", "Figurenwechsel fehlgeschlagen", t)
            }
            wechselWartet = false
            wechselLaeuft = false
            if (zuhoertAn) begruesse()
        }
    }

    /**
     * Nach 20 Sekunden Ruhe in Phase 1 wird der Verlauf zusammengefasst, sofern gerade kein
     * Figurenwechsel läuft.
     */
    private fun ruhigZusammenfassen() {
        ruheJob?.cancel()
        ruheJob = scope.launch {
            ruheWartet = true
            // The flag is also reset on cancel, so ruheAbbrechen never cancels a summary that is
            // already running.
            try { delay(20_000L) } finally { ruheWartet = false }
            if (phase != 1 || wechselLaeuft) return@launch
            llmSperre.withLock {
                // Phase can change while waiting for the lock.
                if (phase == 1) {
                    zusammenfassenFalls()
                    status(statusFuer(phase))
                }
            }
        }
    }

    /** Bricht den Ruhe-Job nur ab, solange er noch wartet. */
    private fun ruheAbbrechen() {
        if (ruheWartet) ruheJob?.cancel()
    }

    /** Lädt Stimme und Prompt der aktiven Figur und stimmt sie ein; danach gilt die vorige Phase wieder. */
    private suspend fun figurEinlesen() {
        val f = figur
        // A previous phase 0 becomes 1, so the figure never stays in phase 0 after warming up.
        val vorher = if (phase == 0) 1 else phase
        sprecher.laden(f.stimme)
        promptSetzen(f = f)
        setPhase(0)
        status("${f.name} wärmt sich auf …")
        einstimmen()
        setPhase(vorher)
    }

    /** Setzt den System-Prompt für Figur und Insel und merkt sich die Figur. */
    private suspend fun promptSetzen(insel: Insel? = this.insel, f: Figur = figur) {
        engine.setSystemPrompt(promptFuer(f, insel))
        // This is only reached when setSystemPrompt did not throw.
        promptFigur = f.id
    }
}
