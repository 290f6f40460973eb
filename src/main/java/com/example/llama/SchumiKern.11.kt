package com.example.llama

import android.content.Context

// This file shows part of the class SchumiKern. This part holds the greeting routine and the
// direct speech routine, which update the phase and the message history. Members used here
// and declared in other parts:
//   private suspend fun <T> withMain(block: () -> T): T
//   private fun setPhase(p: Int)
//   fun karte(du: String, fig: String)
//   fun neueNachricht(s: String, s1: String, s2: String? = null): Nachricht
//   private fun verlaufSichern()
class SchumiKern(
    private val ctx: Context,
    private val llm: Llm,
    private val stt: Stt,
    private val sprecher: Sprecher,
) {
    @Volatile private var phase: Int = 0
    @Volatile private var figur: Figur
    private var nachrichten: List<Nachricht>
    @Volatile private var vorlesen: Boolean = false

    /** Begrüßt mit einem zufälligen Gruß der Figur, wenn die letzte Nachricht mindestens 30 Minuten alt ist. */
    private suspend fun begruesse() {
        // History is read on the main thread.
        val letzte = withMain { nachrichten.lastOrNull()?.zeit ?: 0L }
        // An empty history gives 0, so the greeting always runs. Otherwise a gap under 1,800,000
        // ms (30 min) skips it.
        if (letzte > 0 && System.currentTimeMillis() - letzte < 30 * 60 * 1000L) return
        // random() throws NoSuchElementException if the figure has no greetings.
        val gruss = figur.begruessung.random()
        phase = 3; karte("", gruss)
        neueNachricht("figur", gruss); verlaufSichern()
        if (vorlesen) sprichDirekt(gruss)
    }

    /** Rohtext direkt vorsprechen. */
    private suspend fun sprichDirekt(text: String) {
        sprecher.abbrechen = false
        val ch = kotlinx.coroutines.channels.Channel<String>(kotlinx.coroutines.channels.Channel.UNLIMITED)
        // The text is the channel's only item, and closing the channel ends the stream after it.
        // With an UNLIMITED channel, send never suspends.
        ch.send(text); ch.close()
        sprecher.sprich(ch, figur.stimme) { setPhase(4) }
    }
}
