package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Prozessweiter Bild-Cache mit **Hintergrund-Vorladen**: Bilder werden auf einem Thread-Pool dekodiert,
 * damit der UI‑Thread nie blockieren muss. Nicht ladbare Pfade werden gemerkt und nicht erneut versucht.
 *
 * UI liest per [hole] ohne Blockieren. Liefert [hole] null, wird nach dem Laden der `fertig`-Callback
 * aufgerufen.
 */
object BildSpeicher {

    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val fehlt = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val laufend = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val lader = Executors.newFixedThreadPool(2)

    /** Sofort das geladene Bitmap oder null (Eintrag wurde angefordert). Füllt im Hintergrund. */
    fun hole(ctx: Context, pfad: String, fertig: () -> Unit = {}): Bitmap? {
        cache[pfad]?.let { return it }
        if (pfad in fehlt) return null
        // Only the first caller for a path starts a decode, and only its callback fires; callers
        // arriving while it loads get null and no callback.
        if (laufend.add(pfad)) {
            val app = ctx.applicationContext
            lader.execute {
                try {
                    FigurBild.oeffne(app, pfad).use { eingabe ->
                        BitmapFactory.decodeStream(eingabe)?.let { cache[pfad] = it }
                    }
                } catch (_: Exception) {
                    // Only exceptions mark a path as missing for the process lifetime. A null
                    // decode leaves it uncached, so the next call tries again.
                    fehlt.add(pfad)
                } finally {
                    // This is cleared before the callback, so a hole() call inside the callback
                    // finds the path cached or missing rather than still loading. The callback
                    // runs on a pool thread.
                    laufend.remove(pfad)
                    fertig()
                }
            }
        }
        return null
    }

    /** Lauf-Animation: Anzahl Frames je Bewegungsart (anim/<bew>/0N.webp). */
    private val laufBewegungen = listOf("gehen" to 8, "gehen-hoch" to 8, "gehen-runter" to 8, "fliegen" to 6, "abflug" to 3)

    /** Lädt die Bilder dieser Figur in den Cache (steht, läuft, alle Lauf-Frames) und entfernt die anderer Figuren. */
    fun vorladen(ctx: Context, f: Figur) {
        hole(ctx, "figuren/${f.id}/steht.webp")
        hole(ctx, "figuren/${f.id}/laeuft.webp")
        if (f.lauf) for ((bew, n) in laufBewegungen) for (i in 1..n) hole(ctx, "figuren/${f.id}/anim/$bew/0$i.webp")
        // nur Bilder dieser Figur bleiben im Cache
        val fremd = cache.keys.filter { !it.startsWith("figuren/${f.id}/") }
        for (k in fremd) cache.remove(k)
    }
}
