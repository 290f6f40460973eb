package com.example.llama

import java.util.IdentityHashMap

/**
 * Der Erzähler verfolgt die Nachrichtenliste und macht aus neuem Text eine Folge von
 * Wortbildern, die nacheinander für die Haltedauer gezeigt werden.
 */
class Erzaehler(start: List<Nachricht>) {
    // Gelesene Länge je Nachricht, nach Identität
    private val bis = IdentityHashMap<Nachricht, Int>()
    private val warte = ArrayList<String>()
    private var aktuellId: String? = null
    private var aktuellBis = 0L
    private var pauseBis = 0L
    var haltedauerMs = 3400L

    /**
     * Existing messages count as already read, so they are never replayed.
     */
    init { for (m in start) bis[m] = m.text.length }

    val zeigtBild: Boolean get() = aktuellId != null

    class Ereignis(val start: String? = null, val ende: Boolean = false)

    /**
     * Ein Takt. @param laeuft: die neue Rede wird gerade noch geschrieben — darum nur bis zum
     * letzten Wortrand lesen, nie mitten in ein halbgeschriebenes Wort.
     */
    fun schritt(jetztMs: Long, nachrichten: List<Nachricht>, laeuft: Boolean): Ereignis {
        val liste = ArrayList(nachrichten)
        val neue = liste.filter { it !in bis }
        /**
         * Up to two new messages are read from the start, because bis has no entry for them.
         */
        if (neue.size > 2) { // großer Sprung: als gelesen markieren, nicht vorlesen
            for (m in neue) bis[m] = m.text.length
        }
        for (m in liste.takeLast(3)) {
            val text = m.text
            // minOf guards against text that has become shorter since the last tick.
            val gelesen = minOf(bis[m] ?: 0, text.length)
            if (text.length <= gelesen) continue
            var stueck = text.substring(gelesen)  // nur das Neue seit dem letzten Takt
            if (laeuft) {
                // Keeps everything up to and including the last space or newline. The rest waits
                // for the next tick.
                val wortEnde = stueck.lastIndexOf(' ').coerceAtLeast(stueck.lastIndexOf('\n'))
                stueck = if (wortEnde >= 0) stueck.substring(0, wortEnde + 1) else ""
            }
            if (stueck.isEmpty()) continue
            // Drops an image only if it equals the one queued just before it.
            for (bild in Wortbilder.bilderAusText(stueck)) if (warte.lastOrNull() != bild) warte.add(bild)
            // Only the consumed part advances the read position.
            bis[m] = gelesen + stueck.length
        }
        while (warte.size > 3) warte.removeAt(0)   // bloß kein Stau — lieber ein Wort überspringen
        if (aktuellId == null && warte.isNotEmpty() && jetztMs > pauseBis) {
            val id = warte.removeAt(0)
            aktuellId = id; aktuellBis = jetztMs + haltedauerMs
            return Ereignis(start = id)
        }
        if (aktuellId != null && jetztMs > aktuellBis) {
            // Leaves 700 ms between two images.
            aktuellId = null; pauseBis = jetztMs + 700
            return Ereignis(ende = true)
        }
        return Ereignis()
    }
}
