// Stand-in for sherpa-onnx's voice activity detection (Vad with the Silero model), which runs an
// ONNX model natively and isn't served here. It detects speech from each window's energy instead:
// the level in dBFS is mapped to a speech probability (-60 dB → 0, -20 dB → 1, so the usual
// threshold 0.5 lies at -40 dB) and the config's threshold, durations and window size decide the
// segments, which come out through empty/front/pop. Only the members the app calls.
package com.k2fsa.sherpa.onnx

import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(val config: VadModelConfig) {
    private val s = config.sileroVadModelConfig
    private val ws = s.windowSize
    private val minSprache = ceil(s.minSpeechDuration * config.sampleRate / ws).toInt().coerceAtLeast(1)
    private val minStille = ceil(s.minSilenceDuration * config.sampleRate / ws).toInt().coerceAtLeast(1)
    private val maxSprache = ceil(s.maxSpeechDuration * config.sampleRate / ws).toInt().coerceAtLeast(1)

    private val fertig = ArrayDeque<SpeechSegment>()
    private var offen = FloatArray(0)       // Rest unter einer Fensterlänge
    private var pos = 0                     // Samples in ganzen Fenstern bisher
    private var ausgeloest = false
    private val kandidat = ArrayList<FloatArray>()   // Sprachfenster, noch kürzer als minSpeech
    private var kandidatStart = 0
    private var segment = ArrayList<FloatArray>()
    private var segStart = 0
    private val stille = ArrayList<FloatArray>()      // Stille nach Sprache, noch kürzer als minSilence

    fun acceptWaveform(samples: FloatArray) {
        offen += samples
        var a = 0
        while (offen.size - a >= ws) { fenster(offen.copyOfRange(a, a + ws)); a += ws }
        offen = offen.copyOfRange(a, offen.size)
    }

    private fun fenster(w: FloatArray) {
        var q = 0.0
        for (x in w) q += x * x
        val db = 20 * log10(sqrt(q / w.size).coerceAtLeast(1e-9))
        val sprache = ((db + 60) / 40).coerceIn(0.0, 1.0) >= s.threshold
        if (!ausgeloest) {
            if (!sprache) kandidat.clear()
            else {
                if (kandidat.isEmpty()) kandidatStart = pos
                kandidat.add(w)
                if (kandidat.size >= minSprache) {
                    ausgeloest = true; segStart = kandidatStart
                    segment = ArrayList(kandidat); kandidat.clear()
                }
            }
        } else if (sprache) {
            segment.addAll(stille); stille.clear(); segment.add(w)
            // Zu lange Sprache wird geschnitten, das nächste Segment beginnt gleich danach.
            if (segment.size >= maxSprache) { abschliessen(); ausgeloest = true; segStart = pos + ws }
        } else {
            stille.add(w)
            if (stille.size >= minStille) abschliessen()
        }
        pos += ws
    }

    private fun abschliessen() {
        if (segment.isNotEmpty()) {
            val alle = FloatArray(segment.sumOf { it.size })
            var i = 0
            for (w in segment) { w.copyInto(alle, i); i += w.size }
            fertig.addLast(SpeechSegment(segStart, alle))
        }
        segment = ArrayList(); stille.clear(); ausgeloest = false
    }

    fun isSpeechDetected() = ausgeloest

    fun empty() = fertig.isEmpty()

    fun front() = fertig.first()

    fun pop() { fertig.removeFirst() }

    fun clear() = fertig.clear()

    /** Schließt ein laufendes Segment mit dem, was bisher da ist. */
    fun flush() {
        if (ausgeloest) { if (offen.isNotEmpty()) segment.add(offen); abschliessen() }
        offen = FloatArray(0); kandidat.clear()
    }

    fun reset() {
        fertig.clear(); offen = FloatArray(0); pos = 0; kandidat.clear()
        segment = ArrayList(); stille.clear(); ausgeloest = false
    }

    fun release() = reset()
}
