// Stand-in for sherpa-onnx's offline speech synthesis (OfflineTts with a VITS model), which runs
// ONNX models natively and isn't served here. It hands the text to espeak-ng (German voice, rate
// from the call's speed) and passes on its samples; the model paths of the config are taken but
// not read. Only the members the app calls.
package com.k2fsa.sherpa.onnx

import java.io.DataInputStream
import java.io.InputStream

data class OfflineTtsVitsModelConfig(
    val model: String = "",
    val tokens: String = "",
    val dataDir: String = "",
    val noiseScale: Float = 0.667f,
    val noiseScaleW: Float = 0.8f,
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class OfflineTts(val config: OfflineTtsConfig) {
    // espeak-ng schreibt 22050 Hz; nach jeder Erzeugung gilt die Rate aus deren WAV-Kopf.
    @Volatile private var rate = 22050

    fun sampleRate(): Int = rate

    fun generate(text: String, sid: Int = 0, speed: Float = 1f): FloatArray =
        generateWithCallback(text, sid, speed) { 1 }

    /** Reicht die Samples stückweise an [callback]; gibt der 0 zurück, endet die Erzeugung. */
    fun generateWithCallback(text: String, sid: Int = 0, speed: Float = 1f, callback: (FloatArray) -> Int): FloatArray {
        val wpm = (175 * speed).toInt().coerceIn(80, 450)
        val p = ProcessBuilder("espeak-ng", "-v", "de", "--stdout", "-s", "$wpm", "--stdin")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        p.outputStream.use { it.write(text.toByteArray()) }
        var alle = FloatArray(0)
        try {
            val ein = DataInputStream(p.inputStream.buffered())
            rate = bisDaten(ein)
            val puffer = ByteArray(8192)
            while (true) {
                val n = ein.readNBytes(puffer, 0, puffer.size) and 1.inv()
                if (n <= 0) break
                val stueck = FloatArray(n / 2) { i ->
                    ((puffer[2 * i].toInt() and 0xFF) or (puffer[2 * i + 1].toInt() shl 8)).toShort() / 32768f
                }
                alle += stueck
                if (callback(stueck) == 0) break
            }
        } finally {
            p.destroy(); p.waitFor()
        }
        return alle
    }

    // Liest den WAV-Kopf bis zum Beginn der Daten (16 bit mono) und gibt die Abtastrate zurück.
    private fun bisDaten(ein: DataInputStream): Int {
        fun le(n: Int) = (0 until n).fold(0) { v, i -> v or (ein.readUnsignedByte() shl (8 * i)) }
        ein.skipNBytes(12)
        var r = rate
        while (true) {
            val id = String(ByteArray(4).also { ein.readFully(it) })
            val laenge = le(4)
            if (id == "data") return r
            if (id == "fmt ") { ein.skipNBytes(4); r = le(4); ein.skipNBytes(laenge - 8L) }
            else ein.skipNBytes(laenge.toLong())
        }
    }

    fun release() {}
}
