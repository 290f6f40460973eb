package com.example.llama

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.Vad
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(
    /** Anwendungskontext. */
    private val app: Context,
) {

    /** Die STTs — wählbar, jedes Modell liegt in seinem Unterordner. */
    enum class Stt(val label: String, val ordner: String) {
        WHISPER_BASE("Whisper base", "whisper"),
        WHISPER_SMALL("Whisper small", "whisper-small"),
        PARAKEET("Parakeet v3", "parakeet-v3"),
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val llmSperre = Mutex()
    /** Mikrofon-Pegel (0..1) für die Pegelleiste — aus jedem gelesenen Block gemessen. */
    @Volatile private var mikPegel = 0f
    /** Satzpause in Sekunden. */
    @Volatile private var pauseS = 0.8f
    /** Lädt(0) · Bereit(1) · Im-Test-auf-Satz(2) · Im-Test-rechnet(3). */
    @Volatile private var phase = 0
    private var sttWahl: Stt = Stt.WHISPER_BASE
    private var recognizer: OfflineRecognizer? = null

    /**
     * Speech-to-Text-Test: nimmt einen Satz auf und transkribiert ihn mit allen
     * drei Verfahren. Ging ein Modell nicht, steht das in der Ausgabe.
     */
    fun sttTest() {
        if (phase != 1) {
            senden { it.hinweis(if (phase == 0) "Einen Moment, Schumi lädt noch …"
                                else "Bitte erst das Zuhören beenden.") }
            return
        }
        if (!hatMikRecht()) { senden { it.hinweis("Mikrofon-Recht fehlt") }; return }
        scope.launch {
            // Holding the LLM lock keeps the test from overlapping other work that takes it. Phase
            // changes happen inside the lock.
            llmSperre.withLock {
                setPhase(2)
                sttErgebnis("🎙  Sprich jetzt einen Satz …")
                val samples = nimmEinenSatzAuf()
                if (samples == null) {
                    sttErgebnis("Ich habe nichts gehört. Tippe noch einmal auf " +
                        "„Jetzt testen“ und sprich los.")
                    setPhase(1); return@withLock
                }
                setPhase(3)
                speichereWav(samples)
                val sb = StringBuilder()
                for (modell in Stt.values()) {
                    sttErgebnis("Rechne … (${modell.label})")
                    val r = if (modell == sttWahl) recognizer else {
                        // A model that fails to build is reported as "nicht vorhanden" instead of
                        // aborting the whole test.
                        try { baueRecognizer(modell) } catch (_: Exception) { null }
                    }
                    if (r == null) {
                        sb.append("${modell.label}: nicht vorhanden\n\n")
                        continue
                    }
                    val start = System.nanoTime()
                    val stream = r.createStream()
                    stream.acceptWaveform(samples, 16000)
                    r.decode(stream)
                    val text = r.getResult(stream).text.trim()
                    stream.release()
                    // The measured time covers stream creation, feeding, decoding and release.
                    val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
                    if (modell != sttWahl) r.release()   // nur für den Test gebaute wieder schließen

                    val kopf = "${modell.label}" + if (modell == sttWahl) "  ✓ aktiv" else ""
                    sb.append("$kopf  ·  $ms ms\n„${text.ifEmpty { "–" }}“\n\n")
                    prot("STT-Test ${modell.label}: '$text' (${ms} ms)")
                }
                sttErgebnis(sb.toString().trim())
                setPhase(1)
            }
        }
    }

    /**
     * Nimmt genau EINEN Satz auf (VAD). Liefert die Samples des ersten
     * Sprachsegments, oder null, wenn in 10 s nichts erkannt wurde.
     */
    private suspend fun nimmEinenSatzAuf(): FloatArray? {
        // At least 16000 × 4 bytes, one second of mono float audio.
        val puffer = maxOf(
            AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT),
            16000 * 4,
        )
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, puffer)
        val satz = neuesVad(pauseS)   // mit der eingestellten Satzpause
        val block = FloatArray(512)
        return try {
            rec.startRecording()
            val bis = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < bis && currentCoroutineContext().isActive) {
                // Short reads and negative error codes are skipped, so the VAD and the level meter
                // only ever see full 512-sample blocks.
                if (rec.read(block, 0, block.size, AudioRecord.READ_BLOCKING) < block.size) continue
                // Pegel messen für die Leiste.
                var sq = 0f; for (v in block) sq += v * v
                mikPegel = kotlin.math.sqrt(sq / block.size)
                satz.acceptWaveform(block)
                // Returns as soon as the VAD has closed its first segment, i.e. after a pause of
                // pauseS.
                if (!satz.empty()) return satz.front().samples
            }
            // At timeout or cancellation, flush closes a segment that is still open, so partial
            // speech is still returned.
            satz.flush()   // Rest auswerten → notfalls, was da ist
            if (!satz.empty()) satz.front().samples else null
        } finally {
            // Runs on every exit, including cancellation, so the level bar drops to zero and the
            // recorder and VAD are freed.
            mikPegel = 0f; setzeSpricht(false)
            rec.release(); satz.release()
        }
    }

    // ---- Mitschnitt der Sprach-Segmente -----
    /** Verzeichnis der Sprach-Mitschnitte (App-privat). */
    private fun segmenteOrdner(): File = File(app.filesDir, "segmente").apply { mkdirs() }

    /** Schreibt die Sprachdaten als WAV (16 kHz mono) und rotiert den Ordner. */
    private fun speichereWav(samples: FloatArray) {
        try {
            val ordner = segmenteOrdner()
            val wavs = ordner.listFiles { f -> f.name.endsWith(".wav") }
                ?.sortedBy { it.lastModified() } ?: emptyList()
            // Rotates before writing: keeps the 199 newest files so the new one makes 200. With
            // 205 files, the 6 oldest are deleted.
            if (wavs.size >= 200) wavs.take(wavs.size - 199).forEach { it.delete() }
            val zeit = java.text.SimpleDateFormat("yyMMdd_HHmmss_SSS", java.util.Locale.GERMANY)
                .format(java.util.Date())
            // PCM16 + 44 Byte WAV-Header (16 kHz, mono).
            val pcm = java.nio.ByteBuffer.allocate(samples.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Clamping first keeps the scaled value within ±32767, so the short cannot wrap
            // around.
            for (s in samples) pcm.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF chunk size is the file length minus 8: a 36-byte header remainder plus
                // the data bytes.
                put("RIFF".toByteArray()); putInt(36 + samples.size * 2); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(16000)
                // The byte rate is 16000 samples/s × 2 bytes = 32000. Block align is 2 bytes
                // (mono, 16 bit).
                putInt(32000); putShort(2); putShort(16); put("data".toByteArray())
                putInt(samples.size * 2)
            }
            java.io.File(ordner, "$zeit.wav").outputStream().use { it.write(header.array()); it.write(pcm.array()) }
        } catch (e: Exception) { Log.w("SchumiVoice", "Mitschnitt fehlgeschlagen", e) }
    }

    /** Liest einen WAV-Mitschnitt als FloatArray. */
    private fun leseWav(f: File): FloatArray {
        val b = f.readBytes()
        // Assumes a fixed 44-byte header. An odd trailing byte is dropped by the integer division.
        val n = (b.size - 44) / 2
        val buf = java.nio.ByteBuffer.wrap(b, 44, b.size - 44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        return FloatArray(n) { buf.short / 32768f }
    }

    /** Löscht alle Sprach-Mitschnitte. */
    fun segmenteLoeschen() {
        // Counts only the files whose deletion succeeded.
        val anzahl = segmenteOrdner().listFiles()?.count { it.delete() } ?: 0
        senden { it.hinweis("$anzahl Aufnahmen gelöscht") }
    }
}
