package com.example.llama

import android.content.Context
import android.content.SharedPreferences

/**
 * Persönliche Bestleistungen pro Spiel: je höchste Punktzahl,
 * gespeichert unter "rekord.<Spiel.id>".
 */
object Rekord {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("spiele", Context.MODE_PRIVATE)

    fun hole(ctx: Context, s: Spiel): Int = prefs(ctx).getInt("rekord.${s.id}", 0)

    /** Überbietet [punkte] den bisherigen Rekord? Wenn ja: speichert ihn und liefert true. */
    fun melde(ctx: Context, s: Spiel, punkte: Int): Boolean {
        // A tie does not count, and with nothing stored the record reads as 0, so only scores
        // above 0 are ever reported.
        if (punkte <= hole(ctx, s)) return false
        prefs(ctx).edit().putInt("rekord.${s.id}", punkte).apply()
        return true
    }
}
