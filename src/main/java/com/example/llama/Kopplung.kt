package com.example.llama

/** Eine Kopplung mit einer Gegenstelle: Adresse, Geheimnis [token] und Anzeigename. */
data class Kopplung(
    val id: String,
    val adresse: String,
    val token: String,
    val name: String,
    // Zeitpunkt des Anlegens.
    val seit: Long,
)
