package com.example.llama

import android.graphics.Color
import androidx.core.graphics.ColorUtils

// Kontrast-Symbolfarbe auf einer Fläche (ARGB): helle Flächen (Luminanz > 0,45)
// bekommen Chat-Blau, sonst Weiß.
internal const val CHAT_BLAU = 0xFF15131F.toInt()

/**
 * Exactly 0.45 still counts as dark and gets white.
 */
internal fun symbolAuf(flaeche: Int): Int =
    if (ColorUtils.calculateLuminance(flaeche) > 0.45) CHAT_BLAU else Color.WHITE
