package com.example.llama

import android.content.Context
import android.util.Log
import com.belbelio.aichat.AiChat
import com.belbelio.aichat.InferenceEngine
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(
    private val app: Context,
    private val scope: CoroutineScope,
    private val sprecher: Sprecher,
    // Sperre für die Arbeit mit den Modellen
    private val llmSperre: Mutex,
) {
    private lateinit var engine: InferenceEngine
    @Volatile private var messlaufNachStart = false
    @Volatile private var zuhoerenWartet = false
    private var recognizer: OfflineRecognizer? = null
    private var vad: com.k2fsa.sherpa.onnx.Vad? = null
    private var sttWahl = Stt.WHISPER_SMALL
    private var modelFiles: List<File> = emptyList()
    @Volatile private lateinit var figur: Figur
    @Volatile private var pauseS = Sprachregler.PAUSE_DEFAULT

    /** Spracherkennungsmodelle mit Anzeigename und Ordnername unter voiceDir(). */
    enum class Stt(val label: String, val ordner: String) {
        WHISPER_BASE("Whisper base", "whisper"),
        WHISPER_SMALL("Whisper small", "whisper-small"),
        PARAKEET("Parakeet v3", "parakeet-v3");
    }

    /** Diagnose: bewertet alle Aufnahmen in segmenteOrdner() mit jedem Recognizer. */
    fun sttVergleich() {
        scope.launch {
            // Holding llmSperre keeps the comparison from running at the same time as other model
            // work.
            llmSperre.withLock {
                setPhase(0)
                sttErgebnis("Vergleiche alle Aufnahmen … das dauert eine Minute.")
                val audios = segmenteOrdner().listFiles { f -> f.name.endsWith(".wav") }
                    ?.sortedBy { it.name }
                    ?: emptyList()
                val modelle = Stt.values().toList()
                val ergebnisse = mutableMapOf<String, MutableMap<Stt, String>>()
                Log.i("Messung", "=== STT-Vergleich: ${audios.size} Aufnahmen ===")
                for (m in modelle) {
                    val t0 = System.nanoTime()
                    val rec = try { baueRecognizer(m) } catch (e: Exception) {
                        Log.e("Messung", "${m.label}: Laden fehlgeschlagen", e); null }
                    // A model that is missing or fails to load is skipped, so its line is absent
                    // from every recording's results.
                    if (rec == null) { Log.i("Messung", "${m.label}: nicht vorhanden"); continue }
                    Log.i("Messung", "${m.label}: geladen in %.1f s"
                        .format((System.nanoTime() - t0) / 1e9))
                    // Aufwaermen
                    val ws = rec.createStream(); ws.acceptWaveform(FloatArray(16000), 16000)
                    rec.decode(ws); ws.release()
                    var audioS = 0.0; var rechenS = 0.0
                    for (a in audios) {
                        val s = leseWav(a)
                        val a0 = System.nanoTime()
                        val st = rec.createStream()
                        st.acceptWaveform(s, 16000)
                        rec.decode(st)
                        val text = rec.getResult(st).text.trim()
                        st.release()
                        val ms = (System.nanoTime() - a0) / 1e6
                        audioS += s.size / 16000.0; rechenS += ms / 1000.0
                        ergebnisse.getOrPut(a.name) { mutableMapOf() }[m] =
                            "$text  [${ms.toInt()} ms]"
                    }
                    Log.i("Messung", "${m.label}: %.1f s Audio in %.1f s gerechnet (Echtzeitfaktor %.2f)"
                        .format(audioS, rechenS, if (audioS > 0) rechenS / audioS else 0.0))
                    rec.release()
                }
                val ausgabe = StringBuilder()
                for (a in audios) {
                    // Duration from file size: minus a 44-byte header, at 32000 bytes/s (16 kHz ×
                    // 2 bytes). Example: 320044 bytes gives 10.0 s.
                    Log.i("Messung", "--- ${a.name} (%.1f s)".format((a.length() - 44) / 32000.0))
                    ergebnisse[a.name]?.forEach { (m, txt) ->
                        Log.i("Messung", "   ${m.label}: $txt")
                    }
                    ausgabe.appendLine("Aufnahme %.1f s".format((a.length() - 44) / 32000.0))
                    ergebnisse[a.name]?.forEach { (m, txt) ->
                        ausgabe.appendLine("  ${m.label}: $txt")
                    }
                    ausgabe.appendLine()
                }
                Log.i("Messung", "=== STT-Vergleich beendet ===")
                sttErgebnis(if (audios.isEmpty())
                    "Noch keine Aufnahmen. Sprich mit Schumi oder nutze „Jetzt testen“."
                else ausgabe.toString().trim())
                setPhase(1)
            }
        }
    }

    /**
     * A 512-sample window at 16 kHz is 32 ms. A longer pause delays the end of a segment, and
     * segments are cut at 25 s.
     */
    private fun neuesVad(pause: Float) =
        com.k2fsa.sherpa.onnx.Vad(
            config = com.k2fsa.sherpa.onnx.VadModelConfig(
                sileroVadModelConfig = com.k2fsa.sherpa.onnx.SileroVadModelConfig(
                    model = File(voiceDir(), "silero_vad.onnx").path,
                    threshold = 0.5f,
                    minSilenceDuration = pause,
                    minSpeechDuration = 0.15f,
                    windowSize = 512,
                    maxSpeechDuration = 25f,
                ),
                sampleRate = 16000,
                numThreads = 1),
        )

    private fun etappe(text: String, pose: String) {
        status(text)
        senden { it.pantomime(pose, 120_000L) }
    }

    private suspend fun ladeAlles() {
        engine = AiChat.getInferenceEngine(app)
        val v = voiceDir(); val w = File(v, "whisper"); val vad = File(v, "silero_vad.onnx")
        val veraltet = Modelle.einrichtungNoetig(app)
        if (veraltet) { status("Sprachmodelle fehlen in:\n${v.path}"); return }
        val t0 = System.nanoTime()
        etappe("Hallo, ich bin ${figur.name}! Ich mache mich gleich bereit.", "winkt")
        // Recognizer laden (gewaehltes Modell, sonst naechstbestes).
        recognizer = baueRecognizer(sttWahl) ?: run {
            var rec: OfflineRecognizer? = null
            for (m in verfuegbareStt()) {
                rec = baueRecognizer(m)
                if (rec != null) { sttWahl = m; break }
            }
            rec
        }
        sttAnzeige()
        if (recognizer == null) {
            senden { it.pantomime("", 0L) }
            status("Die Spracherkennung lässt sich nicht laden. Bitte die App-Daten löschen (App-Info → Speicher) und neu einrichten.")
            return
        }
        this.vad = neuesVad(pauseS)
        etappe("Jetzt suche ich meine Stimme …", "suchen")
        sprecher.laden(figur.stimme)
        // Measured before the LLM load, so this time covers recognition and voice only.
        val dtVoice = (System.nanoTime() - t0) / 1e9
        // Sprachmodell: bevorzugt das gewählte, sonst nach der Reihenfolge der Familienliste.
        // Ladefehler -> naechster Kandidat.
        val dir = File(app.getExternalFilesDir(null), "models")
        val familie = listOf("gemma-3-4b-it-Q4_0", "gemma-3-1b-it-Q4_0", "gemma-3-4b-it-Q4_K_M", "Qwen3")
        val prefs = app.getSharedPreferences("mini", 0)
        val bevorzugt = prefs.getString("modellWahl", "") ?: ""
        // Sort key: the preferred file gets -1, family matches get their list index, and unknown
        // names get familie.size. Example: "Qwen3-8B.gguf" gets 3 and "foo.gguf" gets 4. sortedBy
        // is stable, so equal keys keep the listFiles order. Files starting with "mmproj" are
        // never candidates.
        modelFiles = dir.listFiles { f -> f.name.endsWith(".gguf") && !f.name.startsWith("mmproj") }
            ?.sortedBy { f ->
                if (bevorzugt.isNotEmpty() && f.name == bevorzugt) -1
                else familie.indexOfFirst { f.name.startsWith(it) }.let { if (it < 0) familie.size else it }
            } ?: emptyList()
        if (modelFiles.isEmpty()) { status("Kein .gguf-Modell in:\n${dir.path}"); return }
        etappe("Ich lese mich in meine Gedanken ein …", "lesen")
        try {
            loadLlm(modelFiles.first())
        } catch (e: Exception) {
            // Cancellation of the coroutine must not count as a load failure and start a fallback
            // load.
            if (e is CancellationException) throw e
            // With a single model there is nothing to fall back to, so the original error is kept.
            if (modelFiles.size < 2) throw e
            prot("Sprachmodell ${modelFiles.first().name} ließ sich nicht laden: ${e.message}")
            engine.cleanUp()
            // Rotates the failed file to the end so the next candidate is first. There is only one
            // retry: if that load also fails, the exception propagates.
            modelFiles = modelFiles.drop(1) + modelFiles.first()
            loadLlm(modelFiles.first())
        }
        metrics("Sprachmodelle geladen in ${"%.1f".format(dtVoice)} s")
        aufwaermen()
        setPhase(1)
        // Listening requested during loading starts only now. The flag is cleared first so it is
        // not started twice.
        if (zuhoerenWartet && hatMikRecht()) { zuhoerenWartet = false; zuhoerenStarten() }
        // Messlauf nach dem Laden, falls angefordert.
        if (messlaufNachStart) messlauf()
    }
}
