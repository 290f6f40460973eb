package com.example.llama

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.Vad
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(val app: Context) {
    @Volatile var phase = 0
        private set
    private var vad: Vad? = null
    @Volatile private var wechselLaeuft = false

    private val main = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()
    private val llmSperre = Mutex()

    @Volatile private lateinit var figur: Figur
    private lateinit var nachrichten: List<Nachricht>
    private lateinit var inseln: MutableList<Insel>
    @Volatile private lateinit var insel: Insel
    /** Suchbegriff und Web-Treffer für die nächste Frage. */
    private var webTreffer: Pair<String, List<WebSuche.Treffer>>? = null

    fun pauseUebernehmen() {
        scope.launch { vad = neuesVad(pauseS) }
    }

    fun inselUmbenennen(id: String, name: String, partner: String? = null) {
        val neuerName = name.trim()
        if (neuerName.isEmpty()) return
        // Die Start-Insel behält ihren Namen.
        if (id == "start") return
        val i = inseln.indexOfFirst { it.id == id }
        if (i < 0) return
        inseln[i] = inseln[i].copy(
            name = neuerName,
            geaendert = System.currentTimeMillis(),
            partner = partner?.trim() ?: inseln[i].partner)
        // copy creates a new object, so the current insel must be replaced too.
        if (insel.id == id) insel = inseln[i]
        Inseln.speichernAlle(app, inseln)
        promptNeu()
    }

    fun inselPartner(id: String): String = inseln.find { it.id == id }?.partner ?: ""

    fun inselAnlegen(name: String) {
        inselWaehlen(Inseln.neu(app, inseln, name).id)
    }

    fun promptNeu() {
        if (phase != 1 && phase != 2) return
        scope.launch { llmSperre.withLock { promptSetzen() } }
    }

    fun inselWaehlen(id: String) {
        if (phase != 1 && phase != 2) {
            senden { it.hinweis("Einen Moment, ich bin noch beschäftigt.") }
            return
        }
        val neu = inseln.find { it.id == id }
        if (neu == null || neu.id == insel.id) return
        scope.launch {
            try {
                // Holding llmSperre keeps promptSetzen from promptNeu out of the middle of a
                // switch.
                llmSperre.withLock {
                    // Phase während des Wechsels merken und danach wiederherstellen.
                    val vorher = phase
                    zusammenfassenFalls()
                    verlaufSichern()
                    insel = neu
                    // Posted, so the history reload and listener calls run later on the main
                    // thread, not before the steps below.
                    main.post {
                        nachrichten = Verlauf.laden(app.filesDir, verlaufKey())
                        for (z in zuhoerer) z.inselGewechselt(neu)
                    }
                    karte("", "")
                    promptSetzen(neu)
                    setPhase(0)
                    status("Insel ${neu.name} …")
                    einstimmen()
                    setPhase(vorher)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends; only other failures are
                // logged.
                if (e is CancellationException) throw e
                Log.e("SchumiVoice", "Inselwechsel fehlgeschlagen", e)
            }
        }
    }

    fun figurWaehlen(id: String) {
        if (!wechselErlaubt()) return
        val neu = Figuren.alle.find { it.id == id }
        if (neu == null || neu.id == figur.id) return
        val neuIndex = Figuren.alle.indexOfFirst { it.id == id }
        val altIndex = Figuren.alle.indexOfFirst { it.id == figur.id }
        // Direction follows list order: 1 when the new figure comes after the current one.
        wechsleFigur(neu, if (neuIndex > altIndex) 1 else -1)
    }

    fun naechsteFigur(richtung: Int) {
        if (!wechselErlaubt()) return
        val alle = Figuren.alle
        val i = alle.indexOfFirst { it.id == figur.id }
        // Wraps in both directions; adding alle.size keeps the sum non-negative for richtung down
        // to -size. With 4 figures, i = 0 and richtung = -1 give (0 - 1 + 4) % 4 = 3, the last
        // figure.
        wechsleFigur(alle[(i + richtung + alle.size) % alle.size], richtung)
    }

    /**
     * && binds tighter than ||, so phase 0 allows a switch only while wechselLaeuft is set.
     */
    private fun wechselErlaubt() = phase == 1 || phase == 2 || phase == 0 && wechselLaeuft

    fun sendeMitWeb(frage: String, begriff: String, treffer: List<WebSuche.Treffer>) {
        webTreffer = begriff to treffer
        sendeText(frage, true)
    }
}
