package com.example.llama

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(private val app: Context, private val scope: CoroutineScope) {

    private lateinit var engine: InferenceEngine

    private var modelFiles: List<File> = emptyList()
    private var currentModel: String? = null
    /**
     * 0 while something is loading, 1 when idle; any other value makes sttSetzen ask to stop
     * listening first. Swaps only start at 1.
     */
    @Volatile private var phase: Int = 0

    fun modellWechseln() {
        // Switching needs at least two files, and only while idle.
        if (phase != 1 || modelFiles.size < 2) return
        // If currentModel is not in the list, indexOfFirst gives -1, so the next index is 0 and
        // the first file loads.
        val ci = modelFiles.indexOfFirst { it.name == currentModel }
        // Wraps around: with 3 files and the current one at index 2, next is index 0.
        val next = modelFiles[(ci + 1) % modelFiles.size]
        scope.launch {
            // The lock keeps model and recognizer swaps from overlapping; phase stays 0 until the
            // new one is ready.
            llmSperre.withLock {
                setPhase(0); engine.cleanUp(); loadLlm(next)
                einstimmen(); setPhase(1)
            }
        }
    }

    // --- Spracherkennung ---

    enum class Stt(val label: String, val ordner: String) {
        WHISPER_BASE("Whisper base", "whisper"),
        WHISPER_SMALL("Whisper small", "whisper-small"),
        PARAKEET("Parakeet v3", "parakeet-v3"),
    }

    private val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()
    private var recognizer: OfflineRecognizer? = null
    private var sttWahl: Stt
    @Volatile private var sttText: String = "" // aktuelle Anzeige der gewählten Spracherkennung
    @Volatile private var sttErgebnisText: String = "" // zuletzt erkannter Satz
    private val llmSperre = Mutex()

    private fun getSttPrefs(): SharedPreferences = app.getSharedPreferences("stt", 0)

    private fun baueRecognizer(m: Stt): OfflineRecognizer? {
        // Returns null when the folder or tokens file is missing, or when construction throws.
        val dir = File(voiceDir(), m.ordner); if (!dir.exists()) return null
        val modelCfg = when (m) {
            Stt.WHISPER_BASE, Stt.WHISPER_SMALL -> {
                val base = if (m == Stt.WHISPER_BASE) "base" else "small"
                if (!File(dir, "$base-tokens.txt").exists()) return null
                OfflineModelConfig(whisper = OfflineWhisperModelConfig(
                    encoder = File(dir, "$base-encoder.int8.onnx").path,
                    decoder = File(dir, "$base-decoder.int8.onnx").path,
                    language = "de", task = "transcribe",
                ), tokens = File(dir, "$base-tokens.txt").path, numThreads = 4)
            }
            Stt.PARAKEET -> {
                if (!File(dir, "tokens.txt").exists()) return null
                OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = File(dir, "encoder.int8.onnx").path,
                        decoder = File(dir, "decoder.int8.onnx").path,
                        joiner = File(dir, "joiner.int8.onnx").path,
                    ),
                    tokens = File(dir, "tokens.txt").path,
                    modelType = "nemo_transducer", numThreads = 4,
                )
            }
        }
        return try { OfflineRecognizer(config = OfflineRecognizerConfig(modelConfig = modelCfg)) }
        catch (e: Exception) { Log.e("Schumi", "Spracherkennung ${m.label} lässt sich nicht laden", e); null }
    }

    /**
     * Accepts any of the three token file names in any folder, so a listed entry can still fail in
     * baueRecognizer.
     */
    private fun verfuegbareStt(): List<Stt> = Stt.values().filter { m ->
        File(File(voiceDir(), m.ordner), "tokens.txt").exists() ||
            File(File(voiceDir(), m.ordner), "base-tokens.txt").exists() ||
            File(File(voiceDir(), m.ordner), "small-tokens.txt").exists()
    }

    /** Welche Spracherkennungen liegen auf dem Handy vor. */
    fun sttVerfuegbar(): List<Stt> = verfuegbareStt()
    fun getSttAktuell(): Stt = sttWahl

    private fun sttAnzeige() { sttText = "Spracherkennung: ${sttWahl.label}"; senden { it.stt(sttText) } }
    private fun sttErgebnis(text: String) { sttErgebnisText = text; senden { it.sttErgebnis(text) } }

    fun sttSetzen(m: Stt) {
        if (m == sttWahl) return
        if (phase != 1) {
            senden {
                it.hinweis(if (phase == 0) "Einen Moment, Schumi lädt noch …"
                else "Geht nur, wenn Schumi nichts tut – bitte Zuhören beenden.")
            }
            return
        }
        scope.launch {
            llmSperre.withLock {
                setPhase(0); senden { it.hinweis("Lade ${m.label} …") }
                val t = System.nanoTime()
                val neu = try { baueRecognizer(m) } catch (e: Exception) { Log.e("SchumiVoice", "STT laden", e); null }
                // On failure the old recognizer and sttWahl stay in place.
                if (neu == null) {
                    senden { it.hinweis("${m.label}: Modelldateien fehlen auf dem Handy") }
                } else {
                    // Warmlauf mit einer Sekunde Stille
                    val wr = neu.createStream()
                    // One second of silence at 16 kHz is 16 000 samples.
                    wr.acceptWaveform(FloatArray(16_000), 16_000)
                    neu.decode(wr); wr.release()
                    // The old recognizer is released only after the new one has been built and
                    // warmed up.
                    recognizer?.release(); recognizer = neu; sttWahl = m
                    getSttPrefs().edit().putString("wahl", m.name).apply()
                    senden { it.hinweis("Spracherkennung: ${m.label}") }
                }
                // Nanoseconds to seconds with one decimal, e.g. 2 300 000 000 ns gives 2.3 s.
                prot("Spracherkennung: ${sttWahl.label} (geladen in %.1f s)".format((System.nanoTime() - t) / 1e9))
                sttAnzeige(); setPhase(1)
            }
        }
    }

}
