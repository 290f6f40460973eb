/*
 * Stand-in for the native llama.cpp engine (libllama through JNI) behind AiChat: it runs no model.
 * loadModel checks the file and reads its GGUF header; each reply is built from the words of the
 * prompt and the system prompt and streamed word by word on the engine's own thread.
 */
package com.belbelio.aichat.internal

import android.content.Context
import android.graphics.BitmapFactory
import com.belbelio.aichat.InferenceEngine
import com.belbelio.aichat.gguf.GgufMetadata
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * All state (model header, vision flag, system prompt, and the history of prompt and reply pairs)
 * is touched only on the single daemon thread "llama", reached through withContext or flowOn.
 * setSystemPrompt, einmal, loadVision, bench and each reply flow throw IllegalStateException
 * unless loadModel succeeded first. Replies are cold flows: nothing runs until collection, and the
 * finally block appends the turn, with only the words emitted so far, even when collection stops
 * early, so undoLastTurn removes that pair. loadVision sets the flag only if GgufMetadata.lesen
 * reads the mmproj file without IOException. bench times string splitting, not inference.
 */
internal class InferenceEngineImpl private constructor() : InferenceEngine {

    // Ein eigener Faden wie beim nativen Kontext: aller Zustand wird nur hier angefasst.
    private val faden = Executors.newSingleThreadExecutor { Thread(it, "llama").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    private var modell: GgufMetadata? = null
    private var sehen = false
    private var system = ""
    private val verlauf = mutableListOf<Pair<String, String>>()

    override suspend fun loadModel(pathToModel: String) = withContext(faden) {
        val datei = File(pathToModel)
        if (!datei.isFile) throw IOException("Modell nicht gefunden: $pathToModel")
        modell = GgufMetadata.lesen(datei)
        sehen = false; system = ""; verlauf.clear()
    }

    override suspend fun setSystemPrompt(systemPrompt: String) = withContext(faden) {
        geladen()
        system = systemPrompt; verlauf.clear()
    }

    override fun sendUserPrompt(message: String, predictLength: Int) = strom(message, predictLength, null)

    override fun sendImagePrompt(imagePath: String, prompt: String, predictLength: Int) =
        strom(prompt, predictLength, imagePath)

    override suspend fun einmal(system: String, user: String, maxTokens: Int) = withContext(faden) {
        geladen()
        woerter(antwort(system, user)).take(maxTokens).joinToString(" ")
    }

    override suspend fun loadVision(mmprojPath: String) = withContext(faden) {
        geladen()
        sehen = try { GgufMetadata.lesen(File(mmprojPath)); true } catch (e: IOException) { false }
        sehen
    }

    override suspend fun undoLastTurn() = withContext(faden) { verlauf.removeLastOrNull() != null }

    override suspend fun bench(pp: Int, tg: Int, pl: Int, nr: Int) = withContext(faden) {
        val m = geladen()
        val vorrat = woerter(system + " " + verlauf.joinToString(" ") { "${it.first} ${it.second}" })
            .ifEmpty { listOf(m.basic.name ?: "gguf") }
        val text = List(pp) { vorrat[it % vorrat.size] }.joinToString(" ")
        val ppRaten = mutableListOf<Double>()
        val tgRaten = mutableListOf<Double>()
        repeat(nr) {
            var t = System.nanoTime()
            val n = WORT.findAll(text).count()
            ppRaten += n / ((System.nanoTime() - t) / 1e9)
            t = System.nanoTime()
            val erzeugt = mutableListOf<String>()
            while (erzeugt.size < tg) {
                val wort = vorrat[erzeugt.size % vorrat.size]
                erzeugt += woerter(antwort(system, wort)).ifEmpty { listOf(wort) }
            }
            tgRaten += tg / ((System.nanoTime() - t) / 1e9)
        }
        fun zeile(test: String, r: List<Double>): String {
            val mittel = r.average()
            val abw = Math.sqrt(r.sumOf { (it - mittel) * (it - mittel) } / r.size)
            return "| ${m.basic.name ?: m.architecture?.architecture} | $test | $pl | %.2f ± %.2f |".format(mittel, abw)
        }
        "| model | test | pl | t/s |\n" + zeile("pp$pp", ppRaten) + "\n" + zeile("tg$tg", tgRaten)
    }

    override suspend fun cleanUp() = withContext(faden) {
        modell = null; sehen = false; system = ""; verlauf.clear()
    }

    /** Kalter Strom: die Antwort entsteht erst beim Sammeln, Wort für Wort; der Zug zählt, so weit er kam. */
    private fun strom(prompt: String, grenze: Int, bild: String?): Flow<String> = flow {
        geladen()
        val vorne = if (bild != null) bildBefund(bild) + " " else ""
        val gesagt = StringBuilder()
        try {
            for ((i, w) in woerter(vorne + antwort(system, prompt)).take(grenze).withIndex()) {
                val token = if (i == 0) w else " $w"
                emit(token)
                gesagt.append(token)
            }
        } finally {
            verlauf += prompt to gesagt.toString()
        }
    }.flowOn(faden)

    private fun bildBefund(pfad: String): String {
        check(sehen) { "Kein Sehmodul geladen" }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(pfad, o)
        if (o.outWidth <= 0) throw IOException("Bild nicht lesbar: $pfad")
        return "Ich sehe ein Bild von ${o.outWidth} × ${o.outHeight} Pixeln."
    }

    private fun geladen() = checkNotNull(modell) { "Kein Modell geladen" }

    companion object {
        private val WORT = Regex("[\\p{L}\\p{N}]+")

        @Volatile private var instanz: InferenceEngineImpl? = null

        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): InferenceEngineImpl =
            instanz ?: synchronized(this) { instanz ?: InferenceEngineImpl().also { instanz = it } }

        private fun woerter(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

        /**
         * Die Antwort: die drei längsten Wörter der Nachricht (ohne Klammerzusätze und /Befehle),
         * dann die Hauptwörter (groß, nicht am Satzanfang) des Satzes im System-Prompt, der die
         * meisten Wörter mit der Nachricht teilt.
         */
        private fun antwort(system: String, nachricht: String): String {
            val kern = nachricht.replace(Regex("\\([^)]*\\)|/\\S+"), " ")
            val stichworte = WORT.findAll(kern).map { it.value }.filter { it.length >= 4 }
                .distinctBy { it.lowercase() }.toList()
            val laengste = stichworte.sortedByDescending { it.length }.take(3)
            val klein = stichworte.map { it.lowercase() }.toSet()
            val satz = system.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
                .maxByOrNull { s -> WORT.findAll(s.lowercase()).count { it.value in klein } } ?: ""
            val namen = WORT.findAll(satz).drop(1).map { it.value }
                .filter { it.length >= 4 && it[0].isUpperCase() }.distinct().take(4).toList()
            return listOfNotNull(
                stichworte.filter { it in laengste }.takeIf { it.isNotEmpty() }?.joinToString(", ", "Du sprichst von ", "."),
                namen.takeIf { it.isNotEmpty() }?.joinToString(", ", "Dazu denke ich an ", ".")
            ).joinToString(" ")
        }
    }
}
