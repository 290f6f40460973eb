package com.example.llama

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Kürzt Stille im Audiostrom. Gemessen wird in Fenstern von 10 Millisekunden;
// stumme Fenster werden nur bis zu einer Höchstzahl am Stück durchgelassen,
// der Rest wird hart abgeschnitten.
class Pausen(rate: Int) {
    companion object {
        // RMS eines Fensters unter ~-46 dB gilt als Stille.
        const val GRENZE = 0.005f
        // Höchstens so viele stumme Fenster vor dem ersten Laut (30 Millisekunden).
        const val VORN = 3
        // Höchstens so viele stumme Fenster mitten im Satz (160 Millisekunden).
        const val INNEN = 16
        // Höchstens so viele stumme Fenster an einer Satzgrenze (200 Millisekunden).
        const val HINTEN = 20
    }

    /**
     * One window is rate/100 samples, i.e. 10 ms, so 160 samples at 16000 Hz; at least 1 so that
     * rates below 100 still make progress.
     */
    private val fenster = max(1, rate / 100)
    private val teil = FloatArray(fenster)
    private var teilFuell = 0
    private var lauf = 0
    private var hatLaut = false
    private var satzGrenze = false

    // Die folgende Stille gilt als Satzgrenze, bis wieder ein Laut kommt.
    fun neuerSatz() {
        satzGrenze = true
    }

    fun verarbeite(chunk: FloatArray): FloatArray {
        // Mehr als der Chunk plus ein angefangenes Fenster kann nicht herauskommen.
        val raus = FloatArray(chunk.size + fenster)
        var o = 0
        var i = 0
        while (i < chunk.size) {
            val d = min(fenster - teilFuell, chunk.size - i)
            System.arraycopy(chunk, i, teil, teilFuell, d); teilFuell += d; i += d
            if (teilFuell < fenster) break  // Rest ins nächste Feld mitnehmen
            teilFuell = 0
            val rms = sqrt(teil.fold(0f) { s, x -> s + x * x } / fenster)
            // Written as a negated >= so that a NaN rms, caused by NaN samples, counts as silent.
            val stumm = !(rms >= GRENZE)
            if (stumm) lauf++ else { lauf = 0; hatLaut = true; satzGrenze = false }
            // Erlaubte Stille: vor dem ersten Laut, an einer Satzgrenze, sonst im Satz.
            val grenze = when {
                !hatLaut -> VORN
                satzGrenze -> HINTEN
                else -> INNEN
            }
            // Silent windows past the allowed run are dropped whole; lauf keeps counting, so the
            // cut lasts until the next loud window.
            if (stumm && lauf > grenze) continue
            System.arraycopy(teil, 0, raus, o, fenster); o += fenster
        }
        // Output is always whole windows; a trailing partial window stays in teil for the next
        // call.
        return raus.copyOf(o)
    }
}
