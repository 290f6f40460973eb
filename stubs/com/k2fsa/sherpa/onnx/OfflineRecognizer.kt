// Stand-in for sherpa-onnx's offline speech recognition (OfflineRecognizer, OfflineStream and
// their configs), which runs ONNX models natively and isn't served here. Real recognition can't
// be had: the "recognised" text describes what was measured in the audio (length of the sound,
// its pieces, its level). An empty or silent stream gives "". Only the members the app calls.
package com.k2fsa.sherpa.onnx

import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt

data class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val language: String = "",
    val task: String = "transcribe",
)

data class OfflineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val modelType: String = "",
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = beschreibe(stream.samples, stream.sampleRate)
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}

    // 20-ms windows louder than -40 dBFS count as sound; each run of such windows is a piece.
    private fun beschreibe(s: FloatArray, rate: Int): String {
        val fenster = maxOf(1, rate / 50)
        var laut = 0; var stuecke = 0; var vorher = false; var summe = 0.0
        for (a in s.indices step fenster) {
            val e = minOf(s.size, a + fenster)
            var q = 0.0
            for (i in a until e) q += s[i] * s[i]
            val rms = sqrt(q / (e - a))
            val an = rms >= 0.01
            if (an) { laut++; summe += rms; if (!vorher) stuecke++ }
            vorher = an
        }
        if (laut == 0) return ""
        val db = (20 * log10(summe / laut)).toInt()
        val teile = if (stuecke == 1) "einem Stück" else "$stuecke Stücken"
        return String.format(Locale.GERMANY, "Ich habe %.1f Sekunden in %s gesprochen, Pegel %d Dezibel.",
            laut * fenster / rate.toFloat(), teile, db)
    }
}
