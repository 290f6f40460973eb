package com.example.llama

/**
 * Ein herunterladbares Paket mit Größe, Prüfsumme und Zielpfad.
 */
data class Paket(
    val id: String,
    val titel: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val art: Art,
    val ziel: String,
    val optional: Boolean = false,
) {
    enum class Art { GGUF, VAD, STIMME, STT }

    /**
     * Last path segment of the url; a url ending in '/' gives an empty name.
     */
    val dateiname: String
        get() = url.substringAfterLast('/')
}
