package com.example.llama

import android.content.Context
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern {

    val app: Context
    private val scope: CoroutineScope
    private val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()
    private val llmSperre = Mutex()

    private lateinit var engine: InferenceEngine
    @Volatile private var abbruch = false
    @Volatile private var phase = 0
    private var sehenGeladen = false
    private var currentModel: String
    private var erstesStueck = false
    @Volatile var vorlesen = false

    fun sendeText(roh: String, webErledigt: Boolean) {
        // In phase 0 input is refused with a hint, not queued.
        if (phase == 0) {
            senden { it.hinweis("Einen Moment, ich lade noch \u2026") }
            return
        }
        if (!webErledigt && WebSuche.erlaubt(app)) {
            // An explicit web question wins over the automatic check, and both return without a
            // local answer.
            val frage = WebSuche.ausdruecklicheWebfrage(roh)
            if (frage != null) {
                senden { it.webAnfrage(roh, frage) }
                return
            }
            if (WebSuche.ohneNachfrage(app) && WebSuche.vorschlagen(app) && WebSuche.klingtAktuell(roh)) {
                senden { it.webAnfrage(roh, roh) }
                return
            }
        }
        // Sehr lange Eingaben werden auf die ersten 2000 Zeichen gekürzt.
        val text = if (roh.length > 2000) roh.take(2000) + " \u2026" else roh
        // Identity, not equality: text is the same object as roh only when nothing was cut, so
        // this fires exactly when truncation happened.
        if (text !== roh) {
            senden { it.hinweis("Der Text war sehr lang \u2013 ich habe nur den Anfang gelesen.") }
        }
        scope.launch {
            // Fixed at launch, so toggling listening during the answer does not change the phase
            // returned to.
            val endPhase = if (zuhoertAn) 2 else 1
            try {
                // The mutex lets only one answer run at a time; the flags are reset inside it so a
                // queued request cannot clear an abort meant for the running one.
                llmSperre.withLock {
                    abbruch = false
                    erstesStueck = true
                    sprecher.abbrechen = false
                    setPhase(3)
                    val start = System.nanoTime()
                    antworte(text, vorlesen && vorlesenGetippt, start, start)
                }
                // Ohne automatische Suche wird eine Websuche nur vorgeschlagen.
                if (!webErledigt && WebSuche.erlaubt(app) &&
                    WebSuche.vorschlagen(app) && !WebSuche.ohneNachfrage(app) &&
                    WebSuche.klingtAktuell(roh)
                ) {
                    withMain { senden { it.webVorschlag(roh) } }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the scope can still stop this coroutine; any other
                // failure is only logged, and the phase is still reset below.
                if (e is CancellationException) throw e
                Log.e("SchumiVoice", "Antwort auf Text fehlgeschlagen", e)
            }
            if (endPhase == 2) delay(900L)
            setPhase(endPhase)
        }
    }

    fun bildEingang(pfad: String) {
        scope.launch {
            val endPhase = if (zuhoertAn) 2 else 1
            try {
                llmSperre.withLock {
                    abbruch = false
                    erstesStueck = true
                    sprecher.abbrechen = false
                    val frage = "Das ist ein Screenshot von meinem Handy. Was siehst du darauf?"
                    val hinderung = sehenPruefen()
                    if (hinderung == null) {
                        setPhase(3)
                        val start = System.nanoTime()
                        antworte(frage, vorlesen, start, start, bild = pfad)
                    } else {
                        // Sehen ist nicht möglich: den Grund als Antwort der Figur zeigen.
                        neueNachricht("du", frage, pfad)
                        phase = 3
                        karte("", hinderung)
                        neueNachricht("figur", hinderung)
                        verlaufSichern()
                        if (vorlesen) sprichDirekt(hinderung)
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("SchumiVoice", "Bild besprechen fehlgeschlagen", e)
            }
            setPhase(endPhase)
        }
    }

    /** Lädt bei Bedarf das Sehmodul. Liefert null, wenn gesehen werden kann, sonst den Grund. */
    private suspend fun sehenPruefen(): String? {
        if (!Modelle.sehenInstalliert(app)) {
            return "Den Screenshot habe ich gespeichert. Ansehen kann ich ihn erst, wenn du das Sehmodul geladen hast. Du findest es in den Eigenschaften unter Sehen."
        }
        if (!currentModel.contains("gemma-3-4b")) {
            return "Mit dem kleinen Modell kann ich nicht sehen. Wechsle in den Eigenschaften zum gro\u00dfen Modell."
        }
        // Loaded once; a failed load is not remembered, so the next image tries again.
        if (sehenGeladen) return null
        status("Ich lade meine Augen \u2026")
        val start = System.nanoTime()
        if (!engine.loadVision(Modelle.sehenDatei(app).path)) {
            return "Mein Sehmodul l\u00e4sst sich nicht laden. Vielleicht ist die Datei besch\u00e4digt \u2013 lade es in den Eigenschaften neu."
        }
        sehenGeladen = true
        // For example, 1 500 000 000 ns is logged as "1.5 s".
        prot("Sehmodul geladen in %.1f s".format((System.nanoTime() - start) / 1E09))
        return null
    }
}
