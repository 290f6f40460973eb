/*
 * Keeps each figure's chat history as a JSON array in verlauf/<figurId>.json and makes a square
 * head crop from the figure's standing image. The speichern and laden methods are counterparts:
 * speichern writes at most the last 200 messages, and laden turns a missing file or any parse
 * error into an empty list. Head crops are kept in kopfCache, keyed by figure id, for the lifetime
 * of the object.
 */
package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Der Gesprächsverlauf pro Figur als JSON-Datei im Datenordner. */
object Verlauf {
    private fun datei(ordner: File, figurId: String) =
        File(ordner, "verlauf/$figurId.json")

    /** Lädt den Verlauf. Bild-Pfade, deren Datei fehlt, werden weggelassen. */
    fun laden(ordner: File, figurId: String): MutableList<Nachricht> {
        val d = datei(ordner, figurId)
        if (!d.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(d.readText())
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // An empty or absent "bild" becomes null, and a stored path whose file no longer
                // exists is also dropped, so the message keeps its text but shows no image.
                val bild = o.optString("bild").ifEmpty { null }?.takeIf { File(it).exists() }
                Nachricht(
                    rolle = o.getString("rolle"),
                    text = o.getString("text"),
                    zeit = o.optLong("zeit", 0),
                    bild = bild,
                    original = o.optString("original").ifEmpty { null }
                )
            }
        } catch (e: Exception) {
            // A single malformed entry or a missing rolle or text key discards the whole history,
            // not just that entry.
            mutableListOf()
        }
    }

    /** Schreibt den Verlauf – auf die letzten 200 Nachrichten begrenzt. */
    fun speichern(ordner: File, figurId: String, liste: List<Nachricht>) {
        val d = datei(ordner, figurId)
        d.parentFile?.mkdirs()
        val arr = JSONArray()
        // With 250 messages, entries 50 to 249 are written; shorter lists are written whole.
        liste.takeLast(200).forEach { n ->
            arr.put(JSONObject()
                .put("rolle", n.rolle)
                .put("text", n.text)
                .put("zeit", n.zeit)
                .apply {
                    // Null fields are left out rather than written as JSON null, and laden's
                    // optString then reads them back as empty, which becomes null again.
                    n.bild?.let { put("bild", it) }
                    n.original?.let { put("original", it) }
                })
        }
        d.writeText(arr.toString())
    }

    // Quadratischer Kopfausschnitt aus dem Standbild der Figur, je Figur
    // zwischengespeichert.
    private val kopfCache = HashMap<String, Bitmap>()
    fun kopf(ctx: Context, figur: Figur): Bitmap? {
        // Only successful crops are cached, so a failed decode is tried again on the next call.
        kopfCache[figur.id]?.let { return it }
        return try {
            val b = FigurBild.oeffne(ctx, "figuren/${figur.id}/steht.webp").use {
                BitmapFactory.decodeStream(it)
            } ?: return null
            // Pro Figur: horizontale Mitte, obere Kante und Kantenlänge des
            // Ausschnitts, jeweils relativ zur Bildgröße.
            val (fx, fy, fs) = when (figur.id) {
                "kiko", "pico" -> Triple(0.47f, 0.02f, 0.40f)
                "robi" -> Triple(0.50f, 0.08f, 0.42f)
                "lehrling" -> Triple(0.50f, 0.07f, 0.22f)
                "lui" -> Triple(0.50f, 0.02f, 0.34f)
                "omni" -> Triple(0.62f, 0.22f, 0.40f)
                else -> Triple(0.50f, 0.00f, 0.20f)
            }
            // Example for "robi" on a 1000×2000 image: seite = min(840, 1000) = 840 and half =
            // 420, so x = 500 − 420 = 80 (within 0..160) and y = 160 (within 0..1160).
            val seite = (b.height * fs).toInt().coerceAtMost(b.width)
            val half = seite / 2f
            val x = (b.width * fx - half).toInt().coerceIn(0, b.width - seite)
            val y = (b.height * fy).toInt().coerceIn(0, b.height - seite)
            val kopfBild = Bitmap.createBitmap(b, x, y, seite, seite)
            b.recycle()
            kopfCache[figur.id] = kopfBild
            kopfBild
        } catch (e: Exception) { null }
    }
}
