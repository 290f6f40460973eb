package com.example.llama

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Sprachausgabe über sherpa-onnx (VITS).
 *
 * Statt `thorsten` wird die Stimme `schumi-stimme` genommen, wenn ihr
 * Modell im Stimmen-Ordner liegt und sie eingeschaltet ist. Gelesen wird in Sätzen,
 * damit der erste Satz hörbar ist, bevor der Rest erzeugt ist.
 */
class Sprecher(private val stimmenOrdner: File) {

    @Volatile
    var abbrechen = false

    /** Zählt die gesprochenen Sätze. */
    @Volatile
    var satzZaehler: Int = 0

    /** Der zuletzt gesprochene, bereinigte Satz. */
    @Volatile
    var satzText = ""

    @Volatile
    private var track: AudioTrack? = null
    private var tts: OfflineTts? = null
    private var geladen = ""

    /** Eigene Stimme benutzen, falls vorhanden; sonst Thorsten. */
    @Volatile
    var eigeneStimmeAn = true

    /** Ausdrucksstärke: steuert die Tonfall-Variation der Stimme beim nächsten Laden. */
    @Volatile
    var ausdruck = 1.0f

    /**
     * Ton an der aktuellen Abspielposition, in derselben Zeitbasis
     * wie [pegel].
     */
    fun ton(): Float {
        // The field is read once because stoppen() may clear it concurrently.
        val t = track ?: return 0f
        val pos = try {
            t.playbackHeadPosition
        } catch (_: Exception) {
            return 0f
        }
        // playbackHeadPosition counts frames, so ×100/rate gives a 10-ms index. At 22050 Hz, frame
        // 44100 gives index 200.
        val zeitHuell = pos.toLong() * 100 / rate
        synchronized(lock) {
            val i = zeitHuell.toInt()
            return if (i in gemessen.indices) gemessen[i] else 0f
        }
    }

    // Hüllkurve und Ton-Kurve in 10-ms-Schritten der geschriebenen Wiedergabe,
    // ausgelesen über die Abspielposition in pegel() und ton()
    @Volatile
    private var rate = 22050
    private val huellkurve = ArrayList<Float>()
    private val gemessen = ArrayList<Float>()  // Ton je gehörtem Zeitfenster
    private val lock = Any()

    /** Eigene Stimme verfügbar? (Modell im Stimmen-Ordner) */
    fun eigeneStimmeDa(): Boolean =
        File(stimmenOrdner, "schumi-stimme/schumi-stimme.onnx").exists()

    private fun aufloesen(s: StimmeInfo): StimmeInfo =
        if (s.ordner == "thorsten" && eigeneStimmeAn && eigeneStimmeDa()) {
            // Speaker, tempo and pitch are taken over from the request.
            StimmeInfo("schumi-stimme", "schumi-stimme.onnx", s.sprecher, s.tempo, s.tonhoehe)
        } else s

    /** Nächster Start nimmt die geänderte Tonfall-/Stimm-Einstellung mit. */
    fun neuLaden() {
        geladen = ""
    }

    @Synchronized
    fun laden(wunsch: StimmeInfo) {
        val s = aufloesen(wunsch)
        // Compares against the resolved folder, so switching the own voice on or off forces a
        // reload. neuLaden() forces one by clearing geladen.
        if (geladen == s.ordner && tts != null) return
        tts?.release()
        tts = null
        val ordner = File(stimmenOrdner, s.ordner)
        // espeak-ng-Daten: gemeinsamer Ordner, sonst im Stimm-Ordner, sonst bei Thorsten
        val espeakDaten = listOf(
            File(stimmenOrdner, "_espeak/espeak-ng-data"),
            File(ordner, "espeak-ng-data"),
        ).firstOrNull { it.exists() } ?: File(stimmenOrdner, "thorsten/espeak-ng-data")
        val config = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = File(ordner, s.modell).path,
                    tokens = File(ordner, "tokens.txt").path,
                    dataDir = espeakDaten.path,
                    // Tonfall zwischen neutral und ausdrucksvoll
                    noiseScale = (0.5f + ausdruck.coerceIn(0.5f, 1.5f) * 0.4f)
                        .coerceIn(0.4f, 1.1f),
                    noiseScaleW = (0.6f + ausdruck.coerceIn(0.5f, 1.5f) * 0.4f)
                        .coerceIn(0.5f, 1.2f),
                ),
                numThreads = 4,
            ),
        )
        tts = OfflineTts(config = config)
        geladen = s.ordner
    }

    /** Lädt die Stimme und lässt ein Wort erzeugen, damit es direkt flüssig klingt. */
    fun aufwaermen(stimme: StimmeInfo) {
        laden(stimme)
        tts?.generate("Hallo", sid = stimme.sprecher, speed = stimme.tempo / stimme.tonhoehe)
    }

    /** Momentanpegel an der aktuellen Abspielposition. */
    fun pegel(): Float {
        val t = track ?: return 0f
        val pos = try {
            t.playbackHeadPosition
        } catch (_: Exception) {
            return 0f
        }
        // Abspielposition → Index in die Hüllkurve (10-ms-Schritte)
        val zeitHuell = pos.toLong() * 100 / rate
        synchronized(lock) {
            val i = zeitHuell.toInt()
            if (i in huellkurve.indices) {
                // Maximum aus aktuellem und nächstem Fenster
                val jetzt = huellkurve[i]
                // Looks one 10-ms window ahead so the level leads the sound slightly.
                val voraus = if (i + 1 < huellkurve.size) huellkurve[i + 1] else 0f
                return max(jetzt, voraus)
            }
        }
        return 0f
    }

    /**
     * Spricht die Sätze aus [saetze] der Reihe nach: jeder Satz wird erzeugt und
     * sofort in den Track geschrieben, so klingt der erste Satz, bevor der Rest
     * erzeugt ist. Am Ende wird gewartet, bis alles abgespielt ist.
     * [beimErstenTon] feuert einmal, sobald der erste Ton geschrieben ist.
     */
    suspend fun sprich(saetze: ReceiveChannel<String>, stimme: StimmeInfo, beimErstenTon: () -> Unit) {
        val eng = tts ?: return
        // Playing at sampleRate × tonhoehe raises the pitch by that factor, and speed is divided
        // by tonhoehe so the duration stays at tempo. For example, 22050 × 1.1 plays at 24255 Hz.
        rate = (eng.sampleRate() * stimme.tonhoehe).toInt()
        synchronized(lock) {
            huellkurve.clear()
            gemessen.clear()
        }
        val at = neuerTrack(rate)
        var geschrieben = 0L
        var erster = true
        // At 22050 Hz a bucket holds 220 samples.
        val bucket = max(1, rate / 100) // ~10-ms-Huellkurvenfenster
        // At 22050 Hz the window holds 705 samples, never fewer than 256.
        val fenster = FloatArray(max(256, rate * 32 / 1000))  // ~32-ms-Tonfenster
        var fFill = 0; var fZuletzt = 0
        // At 22050 Hz hop is 441, so a measurement is taken every 220 samples, about one per
        // bucket.
        val hop = max(1, rate / 50)  // gemessen wird alle hop/2 Samples (~10 ms)
        // Wiedergabe startet erst nach ~250 ms Vorlauf
        at.setStartThresholdInFrames(rate / 4)
        track = at
        val pausen = Pausen(rate)
        at.play()
        val callback: (FloatArray) -> Int = cb@{ roh ->
            if (abbrechen) return@cb 0
            val daten = pausen.verarbeite(roh)
            // A chunk swallowed by the pause handling still returns 1, so generation continues.
            if (daten.isEmpty()) return@cb 1
            lauter(daten)
            synchronized(lock) {
                for (s in daten.indices step bucket) {
                    val ende = minOf(daten.size, s + bucket)
                    var q = 0f
                    for (i in s until ende) q += daten[i] * daten[i]
                    // RMS scaled by 6 and capped at 1, so an RMS of 0.1 gives 0.6.
                    huellkurve.add(minOf(1f, sqrt(q / (ende - s)) * 6f))
                    // Schiebefenster für die Tonmessung
                    for (i in s until ende) {
                        if (fFill < fenster.size) fenster[fFill++] = daten[i]
                        else { System.arraycopy(fenster, 1, fenster, 0, fenster.size - 1)
                               fenster[fenster.size - 1] = daten[i] }
                    }
                    fZuletzt += (ende - s)
                    if (fZuletzt >= hop / 2) {
                        fZuletzt = 0
                        // Reports 0 Hz until the window has filled once.
                        val hz = if (fFill >= fenster.size) Tonhoehe.schaetze(fenster, 0, fenster.size, rate.toFloat()) else 0f
                        gemessen.add(hz)
                    }
                }
                // Ton-Kurve auf die Länge der Hüllkurve auffüllen
                while (gemessen.size < huellkurve.size) gemessen.add(gemessen.lastOrNull() ?: 0f)
            }
            // Blocks the generating thread until the track buffer has room, which paces generation
            // to playback.
            val write = at.write(daten, 0, daten.size, AudioTrack.WRITE_BLOCKING)
            Log.d("Sprecher", "Chunk ${roh.size} geschrieben=$write")
            // Counted in frames, the same unit as playbackHeadPosition in the wait loop below.
            geschrieben += daten.size
            if (erster) { erster = false; beimErstenTon() }
            1
        }
        try {
            for (text in saetze) {
                // continue instead of break keeps receiving until the channel closes.
                if (abbrechen) continue
                // Angezeigt wird der bereinigte Text, gesprochen dessen Aussprache-Fassung
                val anzeige = Sprecher.sprechbar(text)
                // Blank sentences are neither shown nor counted.
                if (anzeige.isBlank()) continue
                satzText = anzeige
                satzZaehler++
                pausen.neuerSatz()
                eng.generateWithCallback(
                    text = Aussprache.fuerStimme(anzeige),
                    sid = stimme.sprecher,
                    speed = stimme.tempo / stimme.tonhoehe,
                    callback = callback,
                )
            }
            var n = 0
            while (!abbrechen) {
                val kopf = at.playbackHeadPosition
                if (kopf >= geschrieben) break
                delay(30)
                if (++n % 20 == 0) Log.d("Sprecher", "warte: Kopf=${at.playbackHeadPosition} geschrieben=$geschrieben rate=$rate state=${at.playState}")
                // 1000 × 30 ms caps the wait at about 30 s.
                if (n > 1000) break  // Sicherheitsnetz ~30 s
            }
            Log.d("Sprecher", "fertig: Kopf=${at.playbackHeadPosition} geschrieben=$geschrieben")
        } finally {
            // Also runs on cancellation, so the track is always released.
            stoppen()
        }
    }

    fun stoppen() {
        val at = track
        // Clearing the field first makes pegel() and ton() return 0 from now on.
        track = null
        if (at != null) {
            // Errors are ignored because a track may already be in a state where these calls
            // throw.
            try { at.pause(); at.flush(); at.release() } catch (_: Exception) {}
        }
    }

    fun freigeben() {
        stoppen()
        tts?.release()
        tts = null
        geladen = ""
    }

    /**
     * Persists across sentences and calls to sprich(), so the level does not jump at sentence
     * starts.
     */
    private var gain = 1f

    /**
     * Sanfte Lautstärke-Anpassung: die Verstärkung gleitet Richtung Ziel-RMS 0,1
     * (Faktor 1–8), Spitzen über 0,8 werden weich begrenzt.
     */
    private fun lauter(daten: FloatArray) {
        if (daten.isEmpty()) return
        var q = 0f
        for (s in daten) q += s * s
        val rms = sqrt(q / daten.size)
        // Near-silent chunks leave the gain unchanged.
        if (rms > 0.0001f) {
            // An RMS of 0.05 gives a target of 2. Moving 35 % of the way per chunk takes a gain of
            // 1 to 1.35.
            val ziel = (0.10f / rms).coerceIn(1f, 8f)
            gain += (ziel - gain) * 0.35f
        }
        // Below 1.05 samples pass untouched, including the soft limit.
        if (gain > 1.05f) {
            for (i in daten.indices) {
                val x = daten[i] * gain
                val a = abs(x)
                val y = if (a <= 0.8f) x else {
                    val r = (a - 0.8f) / 0.2f
                    // Above 0.8 the curve approaches 1. An input of 1.0 becomes 0.8 + 0.2·tanh(1)
                    // ≈ 0.952.
                    val w = 0.8f + 0.2f * tanh(r)
                    if (x < 0f) -w else w
                }
                daten[i] = y
            }
        }
    }

    private fun neuerTrack(rate: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(rate * 80)  // ~20 Sekunden float-Puffer
            .build()
    }

    companion object {
        /**
         * Entfernt Markdown-Zeichen und Emoji und fasst Leerraum zusammen,
         * damit nur Sprechbares übrig bleibt.
         */
        fun sprechbar(s: String): String =
            s.replace(Regex("[*_#`~]"), "")
                .replace(Regex("[\\p{So}\\p{Cs}\\uFE0F]"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
    }
}
