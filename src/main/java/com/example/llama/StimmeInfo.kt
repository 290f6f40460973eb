package com.example.llama

// Eine Sprachausgabe-Stimme: welche Dateien und mit welchen Einstellungen sie spricht.

data class StimmeInfo(
    val ordner: String,          // Ordner der Stimme
    val modell: String,          // Modelldatei darin
    val sprecher: Int = 0,
    val tempo: Float = 1.00f,
    val tonhoehe: Float = 1.00f
)
