package com.example.llama

/** Charakterzug, Kurzbeschreibung, Erklärung und Beispiel einer Figur. */
class FigurInfo(val eigenschaft: String, val kurz: String, val erklaert: String, val beispiel: String)
