/*
 * Records from the microphone at 16 kHz mono, 16-bit, and analyses 512-sample blocks on a daemon
 * thread. The results go into three volatile fields that other threads poll: smoothed level, a
 * speaking flag and smoothed pitch. Speech is reported when a pitch is found and the level is
 * clearly above an adaptive noise floor for two blocks in a row; the flag then holds for 600 ms.
 * Call `starten` before reading the fields. `stoppen` ends the loop, waits up to 500 ms, releases
 * the recorder and zeroes the fields.
 */
package com.example.llama

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Hört das Mikro leise mit und rechnet aus, ob gerade jemand spricht und in
 * welcher Tonlage. Gelesen wird in eigenem Thread in Blöcken von 32 ms.
 */
class MikroProbe {
    @Volatile var pegel: Float = 0f        // geglätteter Pegel 0..1
        private set
    @Volatile var spricht: Boolean = false
        private set
    @Volatile var ton: Float = 0f          // geglättete Tonhöhe in Hz, 0 wenn stumm
        private set
    /**
     * Loop condition of the reader thread; it is volatile so that the write in `stoppen` reaches
     * that thread.
     */
    @Volatile private var laeuft = false
    private var aufnahme: AudioRecord? = null
    private var faden: Thread? = null

    @SuppressLint("MissingPermission")
    fun starten(): Boolean {
        // A second call while running returns true without opening another recorder. A reader
        // that ended on a read error is stopped first, so the recorder opens anew.
        if (laeuft) { if (faden?.isAlive == true) return true; stoppen() }
        val rate = 16000
        val puffer = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (puffer <= 0) return false
        val a = try {
            // The buffer is at least 4096 and doubled, so there is headroom over the minimum size.
            AudioRecord(
                MediaRecorder.AudioSource.MIC, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                max(puffer, 4096) * 2
            )
        } catch (e: Exception) { return false }
        // A recorder that failed to initialise is released at once, and false is returned.
        if (a.state != AudioRecord.STATE_INITIALIZED) {
            a.release(); return false
        }
        try { a.startRecording() } catch (e: Exception) { a.release(); return false }
        aufnahme = a
        laeuft = true
        val t = Thread {
            val n = 512                       // 32 ms bei 16 kHz
            val s = ShortArray(n)
            val fl = FloatArray(n)
            var grund = 0.01f                  // Grundrauschen
            var redeSeit = 0L
            var tonZaehler = 0
            while (laeuft) {
                val gelesen = a.read(s, 0, n)
                // A negative value is an error code and ends the loop; zero just reads again.
                if (gelesen < 0) break
                if (gelesen == 0) continue
                var summe = 0f
                for (i in 0 until gelesen) {
                    // Scales samples to -1..1, so rms and the thresholds share this range.
                    val v = s[i] / 32768f
                    fl[i] = v
                    summe += v * v
                }
                val rms = sqrt(summe / gelesen)
                // Pegel je zur Hälfte aus altem und neuem Wert.
                pegel += (rms - pegel) * 0.5f
                // Pitch is estimated only on full blocks; a partial block counts as unvoiced.
                val hz = if (gelesen == n) Tonhoehe.schaetze(fl, 0, n, rate.toFloat()) else 0f
                // Grundrauschen: fällt sofort mit, steigt nur langsam.
                grund += (if (rms < grund) (max(0.003f, rms) - grund) else (rms - grund) * 0.002f)
                // Voiced means a pitch was found and rms is above three times the floor, with a
                // minimum threshold of 0.02.
                val hatTon = hz > 0f && rms > max(0.02f, grund * 3f)
                // The counter rises on voiced blocks and falls to no lower than 0 on others. Two
                // voiced blocks in a row, about 64 ms, are enough to mark speech.
                tonZaehler = if (hatTon) tonZaehler + 1 else max(0, tonZaehler - 1)
                val jetzt = System.currentTimeMillis()
                if (tonZaehler >= 2) redeSeit = jetzt
                // The flag stays true for 600 ms after the last time the counter reached 2.
                spricht = jetzt - redeSeit < 600
                ton = if (spricht) {
                    if (hz > 0f) {
                        // Example: a previous 200 Hz and a new 220 Hz give 208 Hz.
                        if (ton > 0f) ton * 0.6f + hz * 0.4f else hz   // etwas Glättung
                    } else ton
                } else 0f
            }
        }
        t.isDaemon = true
        t.start()
        faden = t
        return true
    }

    fun stoppen() {
        laeuft = false
        // The wait is capped at 500 ms so that stopping never blocks for long.
        try { faden?.join(500) } catch (e: Exception) {}
        aufnahme?.let {
            try { it.stop() } catch (e: Exception) {}
            it.release()
        }
        aufnahme = null
        faden = null
        // Readers see silence right after stopping.
        pegel = 0f; spricht = false; ton = 0f
    }
}
