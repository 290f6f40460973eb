package com.example.llama

import android.media.AudioRecord
import com.k2fsa.sherpa.onnx.Vad
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.isActive

class SchumiKern {

    // --- Zuhören / Sprechen-Erkennung ---------------------------------
    @Volatile private var spricht = false
    @Volatile private var mikTon = 0f            // geglätteter Grundton (Hz)
    @Volatile private var mikPegel = 0f          // aktueller RMS-Pegel des Mikrofons
    @Volatile private var phase = 0
    @Volatile private var abbruch = false
    @Volatile private var diktat = false
    @Volatile private var vorlesen = false
    @Volatile private var segmenteSpeichern = false
    private val sprecher = Sprecher()
    private var erstesStueck = false
    private var grundpegel = 0.003f              // geschätzter Dauerlärm (Rauschen/Musik)
    private var lautFenster = 0                  // Zähler für Fenster über Schwelle
    private var letzterTonMs = 0L                // letzter Zeitpunkt mit hörbarem Grundton

    private fun setzeSpricht(an: Boolean) {
        // An unchanged state triggers no status update.
        if (spricht == an) return
        spricht = an
        if (!an) mikTon = 0f
        if (phase == 2) status(statusFuer(2))    // Statuszeile live aktualisieren
    }

    // Jedes Mikrofon-Fenster: Lautstärke gegen den geschätzten Dauerlärm
    // vergleichen UND Grundton messen. Stimme = laut und mit Grundton.
    private fun pruefeSprechen(buf: FloatArray, vadMeldetSprache: Boolean) {
        // Read the volatile level once so the whole window uses the same value.
        val pegel = mikPegel
        // Grundlärm nachführen: nach unten sofort, nach oben langsam (Stimme),
        // damit Musik oder Gespräch den Rauschpegel nicht hochziehen.
        grundpegel = if (pegel < grundpegel) max(0.003f, pegel)
        else grundpegel + (pegel - grundpegel) * 0.001f

        val hz = Tonhoehe.schaetze(buf, 0, buf.size, 16000f)
        if (hz > 0f) {
            // Exponential smoothing, 40 % new pitch and 60 % old. For example, 200 Hz smoothed and
            // 250 Hz measured gives 220 Hz. The first detected pitch is taken unchanged.
            mikTon = if (mikTon > 0f) hz * 0.4f + mikTon * 0.6f else hz
            letzterTonMs = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - letzterTonMs > 150L) {   // kurze Pausen zwischen Silben überbrücken
            mikTon = 0f
        }

        // Lautstärke reicht allein nicht (Musik, lautes Gespräch im Raum).
        // Stimme hat Grundton: Fenster zählen, über der Schwelle UND mit Grundton.
        if (hz > 0f && pegel > max(0.010f, grundpegel * 3f)) lautFenster++
        else lautFenster = max(0, lautFenster - 1)

        val jetzt = System.currentTimeMillis()
        // The counter rises on each window that is loud and pitched and falls by one otherwise,
        // never below 0. Two such windows in a row are enough. The loudness threshold is at least
        // 0.010, or three times the noise floor, so a floor of 0.005 gives 0.015.
        val stimmeHoerbar = lautFenster >= 2      // mehrere Fenster anhaltender Lärm mit Grundton

        if (stimmeHoerbar || vadMeldetSprache) {
            letzterLautMs = jetzt
            setzeSpricht(true)
        } else if (spricht && jetzt - letzterLautMs > 700L) {   // ~0,7 s Ruhe → fertig
            setzeSpricht(false)
        }
    }

    // Wirkt der Satz abgebrochen (Komma, Auslassung, Bindestrich, kein Satzzeichen
    // bei längeren Sätzen oder ein typisches Füllwort am Ende)?
    private fun klingtUnfertig(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        if (t.endsWith(",") || t.endsWith("...") || t.endsWith("\u2026") || t.endsWith("-")) return true
        val woerter = t.split(Regex("\\s+"))
        val letztes = woerter.last().trim('.', ',', '!', '?', ';', ':').lowercase(Locale.ROOT)
        // Four or more words without closing punctuation count as unfinished. Shorter texts count
        // only if they end in a filler word.
        if (t.last() !in ".!?" && woerter.size >= 4) return true
        return letztes in UNFERTIG_ENDEN && t.last() !in "!?"
    }

    private var vad: Vad? = null

    private var letzterLautMs = 0L
    // Im Diktat notierte Sätze
    private val diktatPuffer = mutableListOf<String>()

    // Nach einer Antwort kurz auf neuen Sprachbeginn lauschen; kommt keiner,
    // wird null zurückgegeben.
    private suspend fun weiterHoeren(rec: AudioRecord, buf: FloatArray, window: Int): FloatArray? {
        val v = vad ?: return null
        v.reset()
        // 1,8 s Frist für den Sprachbeginn, danach höchstens 12 s für die Äußerung.
        val frist = System.currentTimeMillis() + 1800L
        val ende = System.currentTimeMillis() + 1800L + 12000L
        while (coroutineContext.isActive && System.currentTimeMillis() < ende) {
            val n = rec.read(buf, 0, window, AudioRecord.READ_BLOCKING)
            // Short reads are skipped so the level and the VAD only ever see full windows.
            if (n < window) continue
            var quad = 0f
            for (x in buf) quad += x * x
            mikPegel = Math.sqrt((quad / window).toDouble()).toFloat()
            v.acceptWaveform(buf)
            if (!v.empty()) {
                val segment = v.front().samples
                // Only the first finished segment is returned. Any others still queued are
                // cleared.
                v.pop(); v.clear()
                mikPegel = 0f
                return segment
            }
            // Stop early only when the 1.8 s start deadline has passed and the VAD has not
            // detected speech. Ongoing speech may run until the 13.8 s overall limit.
            if (System.currentTimeMillis() > frist && !v.isSpeechDetected()) break
        }
        mikPegel = 0f
        return null
    }

    // ------------------------------------------------------------------
    private suspend fun handleUtterance(samples: FloatArray, vorText: String? = null) {
        abbruch = false                          // neue Aussage → Unterbrechung zurücksetzen
        erstesStueck = true
        sprecher.abbrechen = false
        setPhase(3)
        // Taken before transcription, so dtAsr minus tEnde is the recognition time.
        val tEnde = System.nanoTime()
        var quad = 0f
        samples.forEach { quad += it * it }
        val rms = Math.sqrt((quad / samples.size).toDouble()).toFloat()
        // Duration at 16 kHz: 24000 samples is 1.5 s.
        prot(String.format("Sprachstück: %.1f s, Lautstärke %.3f", samples.size / 16000f, rms))
        // Uses the same 0.012 cutoff as the discard below, so only pieces that get processed are
        // saved.
        if (segmenteSpeichern && rms >= 0.012f) speichereWav(samples)   // nur echte Stücke, möglichst wenig Speicher
        if (rms < 0.012f) { prot("verworfen: zu leise (rms=$rms)"); liveWeg(); return }
        val roh = vorText ?: Namen.korrigiere(transcribe(samples))
        val dtAsr = System.nanoTime()
        if (istMuell(roh)) { prot("verworfen: '$roh'"); liveWeg(); return }
        // Echo-Schutz: kommt der erkannte Text fast ganz aus der eigenen letzten
        // Antwort, hat die App sich selbst gehört → verwerfen, nicht beantworten.
        if (klingtWieEcho(roh)) { prot("verworfen (Echo der eigenen Antwort): '$roh'"); liveWeg(); return }

        if (diktat) {
            val klein = roh.lowercase().trim()
            // Nur sehr eindeutige Befehle beenden das Diktat.
            val befehl = Regex("^(fass(e)?\\b.*zusammen|zusammenfassung|was haben wir|ende diktat|diktat (beenden|ende)|fertig)").containsMatchIn(klein)
            if (befehl) {
                // With an empty buffer the command is only logged and nothing is summarised.
                if (diktatPuffer.isEmpty()) { prot("Diktat: nichts zum Zusammenfassen"); return }
                else { zusammenfassen(); return }
            } else {
                duZeileFestlegen(roh); diktatPuffer.add(roh)
                karte(roh, "")
                verlaufSichern()
                prot("Diktat notiert: '$roh'")
                return
            }
        }
        antworte(roh, vorlesen, tEnde, dtAsr)
    }

}
