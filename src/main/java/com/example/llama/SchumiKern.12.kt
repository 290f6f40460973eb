package com.example.llama

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.k2fsa.sherpa.onnx.Vad
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt

class SchumiKern(
    private val scope: CoroutineScope,
    private val sprecher: Sprecher,
    private val llmSperre: Mutex,
) {
    private var vad: Vad? = null

    @Volatile private var zuhoertAn = false
    @Volatile private var phase = 0            // 2 = Mikrofon offen
    @Volatile private var sprachRunde = 0      // ID der Entwurf-Runde
    @Volatile private var mikPegel = 0f

    // ===================== Zuhören =====================
    private suspend fun conversationLoop() {
        // Buffer sizes are in bytes. 64000 bytes of 4-byte float samples at 16 kHz hold about one
        // second of mono audio. A larger device minimum wins.
        val bufsize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, maxOf(bufsize, 64000))
        val window = 512
        val buf = FloatArray(window)

        // rollender Vorpuffer: die letzten ~250ms VOR dem Sprechbeginn behalten,
        // damit der Satzanfang im Entwurf enthalten ist.
        val preRoll = ArrayDeque<FloatArray>()
        // 8 × 512 samples at 16 kHz is 8 × 32 ms, about 256 ms.
        val preRollMax = 8          // 8 × 32ms ≈ 250ms Vorlauf
        var satz = ArrayList<FloatArray>()
        var satzSamples = 0
        var satzStille = 0
        var entwurfLaeuft = false

        try {
            prot("Zuhören gestartet")
            zuhoertAn = true
            senden { it.mik(true) }
            begruesse()
            delay(900)
            rec.startRecording()
            vad!!.reset()
            setPhase(2)

            while (coroutineContext.isActive) {
                val n = rec.read(buf, 0, window, AudioRecord.READ_BLOCKING)
                // Short reads are dropped, so the VAD and the level calculation always see exactly
                // 512 samples.
                if (n < window) continue
                // Audio is still read while the microphone phase is not open, but it is discarded.
                if (phase != 2) {
                    setzeSpricht(false)
                    continue
                }
                var e = 0f; for (s in buf) e += s * s; mikPegel = sqrt(e / window)

                val v = vad!!
                v.acceptWaveform(buf)
                pruefeSprechen(buf, v.isSpeechDetected())
                val sprache = v.isSpeechDetected()

                if (!sprache && v.empty()) {
                    // The buffer is overwritten by every read, so each stored window must be a
                    // copy.
                    preRoll.addLast(buf.copyOf())
                    while (preRoll.size > preRollMax) preRoll.removeFirst()
                    // nach einem angefangenen Satz zu lange still → Entwurf verwerfen
                    if (satz.isNotEmpty()) {
                        satzStille++
                        if (satzStille > 40) {
                            satz = ArrayList(); liveWeg(); satzStille = 0; satzSamples = 0
                        }
                    }
                } else {
                    if (satz.isEmpty()) { satz.addAll(preRoll); preRoll.clear() }
                    satz.add(buf.copyOf()); satzSamples += window
                    satzStille = 0
                    // Zwischenentwurf der laufenden Aufnahme im Hintergrund erkennen
                    if (satzSamples >= 20000 && !entwurfLaeuft && v.empty()) {
                        entwurfLaeuft = true
                        // The snapshot lets the loop keep appending to the sentence. The round ID
                        // goes along with the draft to chefLiveText.
                        val snap = ArrayList(satz); val runde = sprachRunde
                        scope.launch(Dispatchers.Default) {
                            try { llmSperre.withLock {
                                if (!coroutineContext.isActive) return@withLock
                                val txt = Namen.korrigiere(transcribe(snap.flatMap { it.asList() }.toFloatArray()))
                                if (txt.isNotEmpty()) chefLiveText(txt, runde)
                            } } catch (ex: Exception) { Log.e("SchumiVoice", "Entwurf", ex) }
                            finally { entwurfLaeuft = false }
                        }
                        satzSamples = 0
                    }
                }

                if (v.empty()) continue

                // VAD hat ein abgeschlossenes Sprachsegment geliefert
                satz = ArrayList()
                // The final text comes from the VAD segment, not from the collected sentence
                // windows.
                var samples: FloatArray = v.front().samples
                v.pop()
                v.clear()
                mikPegel = 0f
                satzSamples = 0
                try {
                    var text = ""
                    var runden = 0
                    // unfertig klingende Sätze bis zu dreimal um weiteres Audio verlängern
                    while (runden < 3) {
                        // The lock keeps this transcription from overlapping a running draft.
                        text = Namen.korrigiere(llmSperre.withLock { transcribe(samples) })
                        if (!klingtUnfertig(text)) break
                        prot("Satz wirkt unfertig ('${text.takeLast(30)}') – höre noch zu")
                        val mehr = weiterHoeren(rec, buf, window) ?: break
                        samples += mehr
                        runden++
                    }
                    llmSperre.withLock { handleUtterance(samples, text) }
                } catch (ex: Exception) {
                    // Cancellation is rethrown so the loop ends instead of continuing.
                    if (ex is CancellationException) throw ex
                    Log.e("SchumiVoice", "Antwort fehlgeschlagen", ex)
                }
                // Audio from the pause is never read, and the VAD is reset, so the next segment
                // starts fresh.
                rec.stop()
                delay(900)
                rec.startRecording()
                vad!!.reset()
                // Setting the phase only while active keeps a cancelled loop from reporting an
                // open microphone.
                if (coroutineContext.isActive) setPhase(2)
            }
        } catch (e: Exception) {
            if (e !is CancellationException) Log.e("SchumiVoice", "Gesprächsschleife", e)
        } finally {
            prot("Zuhören beendet")
            zuhoertAn = false
            senden { it.mik(false) }
            mikPegel = 0f
            rec.release()
            sprecher.abbrechen = true
            sprecher.stoppen()
            setPhase(1)
        }
    }
}
