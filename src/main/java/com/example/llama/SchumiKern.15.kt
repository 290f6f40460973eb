package com.example.llama

import android.os.Handler
import android.os.Looper
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineStream
import java.util.concurrent.CopyOnWriteArrayList

class SchumiKern {

    private var nachrichten: MutableList<Nachricht> = mutableListOf()
    private val main = Handler(Looper.getMainLooper())
    private val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()
    /** Der gerade sprechende „du“-Vorschau‑Balken (Live‑Text), oder null. */
    private var liveNachricht: Nachricht? = null
    /** Runden‑Zähler gegen „Geister“ nach „Verwerfen“: nur wer dieselbe Runde
     *  wie der Start hat, darf noch malen. */
    @Volatile private var sprachRunde = 0

    private var recognizer: OfflineRecognizer? = null   // ONNX‑Erkenner
    private val sttLock = Any() // ONNX: ein recognizer, Zugriff serialisiert

    // Erkennt 16‑kHz‑Samples und liefert den getrimmten Text.
    fun transcribe(samples: FloatArray): String = synchronized(sttLock) {
        // The recognizer must be set before the first call, or this throws. The lock keeps the one
        // recognizer to one decode at a time.
        val recognizer = this.recognizer!!
        val stream: OfflineStream = recognizer.createStream()
        stream.acceptWaveform(samples, 16000)
        recognizer.decode(stream)
        val text = recognizer.getResult(stream).text.trim()
        stream.release()
        text
    }

    // Zwischentext der laufenden Aufnahme als „du“-Zeile anzeigen.
    fun zeigeLive(text: String, runde: Int) {
        if (text.isBlank()) return
        main.post {
            // A round bumped by liveWeg or duZeileFestlegen after this post was queued drops the
            // stale preview.
            if (runde != sprachRunde) return@post   // Aufnahme längst verworfen (Geist)
            val anzeige = Namen.korrigiere(text) + " …"
            karte(anzeige, "")
            var live = liveNachricht
            if (live == null) {
                live = Nachricht("du", anzeige); liveNachricht = live
                nachrichten.add(live)
                // The live line was just appended, so its index is the last one.
                zuhoerer.forEach { it.nachrichtEingefuegt(nachrichten.size - 1) }
            } else {
                live.text = anzeige
                zuhoerer.forEach { it.nachrichtGeaendert(nachrichten.indexOf(live)) }
            }
        }
    }
    private fun liveWeg() {
        // Bump the round before posting so any queued preview from this recording is ignored.
        sprachRunde++
        main.post {
            val live = liveNachricht ?: return@post
            liveNachricht = null
            val pos = nachrichten.indexOf(live)
            if (pos >= 0) { nachrichten.removeAt(pos); zuhoerer.forEach { it.nachrichtenNeu() } }
        }
    }
    private fun duZeileFestlegen(text: String, bild: String? = null, original: String? = null) {
        sprachRunde++
        val p = liveNachricht
        // The preview line becomes the final line only for text without an image. With an image, a
        // new message is added.
        if (p != null && bild == null) {
            liveNachricht = null
            p.original = original
            aktualisiere(p, text)
        } else {
            neueNachricht("du", text, bild).also { it.original = original }
        }
    }

    // Anzeige‑Bereinigung: <think>- und Kanal‑Blöcke weg, Ende‑Tokens weg,
    // offene Blöcke und halbfertige Tags am Ende ausblenden.
    fun sichtbar(raw: String): String {
        // Closed think and channel blocks go first, so that the cut below only hits a block still
        // open.
        var s = KANAL.replace(THINK.replace(raw, ""), "")
        // Ende‑Marker der Chat‑Templates
        // (Gemma <end_of_turn>, Qwen <|im_end|>, Llama <|eot_id|>).
        s = s.replace("<end_of_turn>", "").replace("<turn|>", "")
            .replace("<|im_end|>", "").replace("<|eot_id|>", "")
        // Noch offener Block: ab dem öffnenden Marker abschneiden.
        for (open in listOf("<think>", "<|channel>")) {
            val i = s.indexOf(open)
            if (i >= 0) s = s.substring(0, i)
        }
        // Halbfertiges Tag am Ende (kürzer als 14 Zeichen) ausblenden.
        val lt = s.lastIndexOf('<')
        // A '<' among the last 13 chars is treated as a tag still streaming, e.g. "Hallo <end_of"
        // becomes "Hallo ".
        if (lt >= 0 && s.length - lt < 14) s = s.substring(0, lt)
        return s.trimStart()
    }

    // Schnitt an .  !  ?  …  :  und Zeilenumbruch, nur mit folgendem Leerzeichen
    // bzw. beim Abschluss (z) am Ende (so bleiben "3.2" oder "15:30" ganz).
    fun saetzeAbschneiden(buf: StringBuilder, z: Boolean): List<String> {
        val out = mutableListOf<String>()
        while (true) {
            val s = buf.toString()
            var cut = -1
            for (i in s.indices) {
                val c = s[i]
                if (c == '.' || c == '!' || c == '?' || c == '…' || c == '\n' || c == ':') {
                    val n = i + 1
                    if (n == s.length && !z) continue           // am Rand: warten ob mehr kommt
                    if (n < s.length && !s[n].isWhitespace()) continue  // 3.2 / 15:30 / URL
                    // A digit-dot with at most one char after it stops the scan until more text
                    // arrives.
                    if (c == '.' && i > 0 && s[i - 1].isDigit() && !z && i + 2 >= s.length) break // "1." am Rand: warten, was folgt
                    // By precedence this reads (digit-dot and ordinal follows) or n < 6. "am 3.
                    // Mai" stays whole, and any end mark within the first five chars never cuts.
                    if (c == '.' && i > 0 && s[i - 1].isDigit()
                        && ORDNUNGSPUNKT.matchesAt(s, n) || n < 6) continue // Ordnungszahl, oder Stück zu kurz
                    cut = n; break
                }
            }
            // Kein Satzende: beim ersten Stück früh am Komma schneiden,
            // sonst nur bei langen Sätzen.
            if (cut < 0 && erstesStueck && s.length >= MIN_ERSTER) {
                // Cut at the first ", " found from index 14 on.
                val k = s.indexOf(", ", FRUEH_MIN); if (k > 0) cut = k + 1
            }
            if (cut < 0 && s.length > LANGE) {
                // Search backward from index 110, and only accept a comma past index 30.
                val k = s.lastIndexOf(", ", LANGE); if (k > 30) cut = k + 1
            }
            if (cut < 0) break
            val stueck = s.substring(0, cut).trim()
            buf.delete(0, cut)
            // Only a non-empty piece ends the first-piece mode.
            if (stueck.isNotEmpty()) { out.add(stueck); erstesStueck = false }
        }
        if (z) {  // Abschluss: Rest ausgeben
            val rest = buf.toString().trim(); buf.clear()
            if (rest.isNotEmpty()) out.add(rest)
        }
        return out
    }

    // Frühschnitt nur beim ersten Stück einer Antwort.
    private var erstesStueck = false
    // Nach Zahl und Punkt: folgt Vorzeichen+Zahl oder Großbuchstabe, ist es eine Ordnungszahl.
    private val ORDNUNGSPUNKT =
        Regex("\\s*(?:[+-]\\d|[A-ZÄÖÜ])")

    // Kleingeschriebene Wörter mit mehr als zwei Zeichen.
    private fun woerter(s: String): List<String> =
        s.lowercase().replace(Regex("[^a-zäöüß0-9 ]"), " ").split(' ').filter { it.length > 2 }
    // Zu kurz, ohne Wörter oder eine typische Untertitel‑Floskel.
    private fun istMuell(text: String): Boolean {
        val t = text.trim()
        if (t.length < 4) return true
        if (woerter(t).isEmpty()) return true
        val l = t.lowercase()
        // Plain substring match, so a lone "[" anywhere marks the text as junk.
        return MUELL.any { l.contains(it) }
    }
    // Letzte Antworten (für die Echo‑Sperre).
    private val letzteAntworten = mutableListOf<String>()

    // Ist das Gehörte nur ein Echo der letzten Antworten?
    private fun klingtWieEcho(text: String): Boolean {
        val wSatz = woerter(text)
        // Under two words of three or more chars, the text never counts as an echo.
        if (wSatz.size < 2) return false
        for (einst in letzteAntworten) {
            val b = woerter(einst).toSet()
            val tr = wSatz.count { it in b }
            // For example, 7 of 10 heard words in an earlier answer gives 0.7, which counts as an
            // echo.
            if (tr.toFloat() / wSatz.size >= ECHO_QUOTE) return true
        }
        return false
    }

    companion object {
        private const val MIN_ERSTER = 22       // Auftakt‑Schnelligkeit (1. Stück)
        private const val FRUEH_MIN = 14        // ab wann jedes „, " schneidet (Satz‑Start)
        private const val LANGE = 110           // ab hier nach jedem Komma

        private const val ECHO_QUOTE = 0.70f   // ab dieser Wiederholquote gilt's als Echo
        private val MUELL = listOf("untertitel", "amara", "vielen dank fürs", "danke fürs zuschauen",
            "bis zum nächsten mal", "copyright", "www.", "[", "♪", "thank you")  // Tipp: prüft Teil‑Text (contains)
        private val THINK = Regex("<think>[\\s\\S]*?</think>")  // privates Denken verschwindet lautlos
        private val KANAL = Regex("<\\|channel>[\\s\\S]*?<channel\\|>")   // Kanal‑Blöcke verschwinden lautlos
    }
}
