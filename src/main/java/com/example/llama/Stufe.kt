package com.example.llama

/**
 * Die Sprach-Stufe: **Standard** für die besten Antworten, **Leicht** für Handys mit weniger Arbeitsspeicher.
 */
enum class Stufe(val titel: String, val beschreibung: String) {
    /**
     * Each level carries a short title and a description naming its memory needs.
     */
    STANDARD(
        "Standard",
        "Beste Antworten · braucht ein Handy mit ca. 8 GB Arbeitsspeicher oder mehr",
    ),
    LEICHT(
        "Leicht",
        "Schneller und sparsamer · für Handys mit weniger Arbeitsspeicher",
    );
}
