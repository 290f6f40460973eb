package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Lädt und hält die Spiel-Bilder über [FigurBild.oeffne].
 * `vorladen(...)` läuft im Hintergrund.
 */
object SpielBilder {

    private val cache = ConcurrentHashMap<String, Bitmap>()   // Pfad → Bild
    /**
     * A path whose opening or decoding throws is never tried again while the process lives.
     */
    private val fehlt = ConcurrentHashMap.newKeySet<String>()  // nicht ladbar → nicht erneut suchen
    /**
     * Preload jobs run one after another, in the order they were submitted.
     */
    private val lader = Executors.newSingleThreadExecutor()   // ein Hintergrund-Thread fürs Vorladen

    /** Liefert das Bild — oder null, wenn es nicht geladen werden kann. Synchron. */
    fun hole(ctx: Context, pfad: String): Bitmap? {
        cache[pfad]?.let { return it }
        if (pfad in fehlt) return null
        val bild = try {
            FigurBild.oeffne(ctx, pfad).use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            fehlt.add(pfad)
            return null
        }
        // If decodeStream returns null without throwing, the path is neither cached nor put into
        // fehlt, so every later call tries again.
        if (bild != null) cache[pfad] = bild
        return bild
    }

    /**
     * Lädt alle `pfade` im Hintergrund. Kehrt sofort zurück.
     */
    fun vorladen(ctx: Context, pfade: List<String>) {
        // Only the application context goes to the background thread, so a passed Activity is not
        // held while loading.
        val app = ctx.applicationContext
        lader.execute { pfade.forEach { hole(app, it) } }
    }
}
