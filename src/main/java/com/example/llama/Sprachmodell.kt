package com.example.llama

import kotlin.math.ceil

/**
 * Ein Sprachmodell, das die App anbieten kann. [paket] ist null für Modelle
 * ohne App-Paket.
 */
data class Sprachmodell(
    val paket: Paket?,        // App-Paket, sonst null
    val name: String,
    val klein: Boolean,       // kleines Modell
    val abGb: Double,         // ab wie viel GB es nutzbar ist (grob)
    val einschaetzung: String,
    /**
     * Das Modell kann den Thinking-Modus abschalten.
     */
    val denkenAus: Boolean = false,
    // Für Modelle ohne App-Paket:
    val lizenz: String = "",
    val datei: String = "",
    val groesse: Long = 0
) {
    /**
     * With a Paket, its ziel and bytes are used and datei/groesse are ignored. Without one, datei
     * and groesse apply, which default to "" and 0.
     */
    val dateiname: String get() = paket?.ziel ?: datei
    val bytes: Long get() = paket?.bytes ?: groesse

    /**
     * abGb is (size in GB + 0.5) * 2, rounded up to 0.1. For example, 4_000_000_000 bytes gives (4
     * + 0.5) * 2 = 9.0.
     */
    companion object {
        /** Eintrag für eine lokal geladene eigene Datei. */
        fun eigenes(datei: String, bytes: Long) = Sprachmodell(
            paket = null,
            name = datei.removeSuffix(".gguf"),
            klein = bytes < 1_500_000_000L,
            abGb = ceil((bytes / 1e9 + 0.5) * 2 * 10.0) / 10.0,   // auf 0,1 aufgerundet
            einschaetzung = "Eigene Datei – von uns nicht geprüft. Antworten können falsch, " +
                "englisch oder wirr sein.",
            denkenAus = datei.contains("qwen3", ignoreCase = true),
            datei = datei,
            groesse = bytes
        )
    }
}
