package com.example.llama

/**
 * Gemeinsamer Ladestand der Modelle.
 */
object LadeStand {
    /** -1 = nichts wird geladen. */
    @Volatile var anteil: Float = -1f
}
