package com.example.llama

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Kopiert eine vom Nutzer gewählte GGUF-Datei in den Modellordner.
 * Der Dateiname wird übernommen ('/' wird zu '_'); fehlt die Endung
 * .gguf, wird sie angehängt.
 *
 * @return null bei Erfolg, sonst eine Fehlermeldung.
 */
suspend fun VoiceActivity.ggufKopieren(uri: Uri): String? {
    // Name und Größe über den ContentResolver holen (kein Pfadraten).
    var name: String? = null
    // Stays 0 when the provider reports no size, so then only the reserve is checked.
    var groesse = 0L
    try {
        contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                groesse = c.getLong(1)
                name = c.getString(0)
            }
        }
    } catch (e: Exception) {
        return "Kopieren fehlgeschlagen: ${e.message}"
    }
    val quellName = name ?: "eigenes-modell.gguf"

    return try {
        // Freier Speicher reicht? (Plus 300 MB Reserve.)
        val frei = Modelle.freierSpeicher(this)
        // Example: a 4,000,000,000-byte model needs at least 4.3 GB free.
        if (frei < groesse + 300_000_000L) {
            return "Zu wenig freier Speicher für eine Kopie."
        }

        // Replacing '/' keeps the file inside the model folder.
        val roh = quellName.replace('/', '_')
        val ziel = if (roh.endsWith(".gguf", ignoreCase = true)) roh else "$roh.gguf"
        val datei = File(Modelle.modellOrdner(this), ziel)
        datei.parentFile?.mkdirs()
        // Kopie erst in eine .teil-Datei, damit kein halbfertiges Modell
        // in der Auswahl landet.
        val teil = File(datei.path + ".teil")

        contentResolver.openInputStream(uri)!!.use { eingang ->
            // Magische Bytes prüfen: GGUF beginnt mit "GGUF".
            val kopf = ByteArray(4)
            val gelesen = eingang.read(kopf)
            if (gelesen != 4 || String(kopf) != "GGUF") {
                return "Das ist keine GGUF-Datei."
            }
            // The check already consumed the four header bytes, so they are written before the
            // rest.
            // A copy that fails partway leaves no .teil file behind.
            try {
                teil.outputStream().use { ausgang ->
                    ausgang.write(kopf)
                    eingang.copyTo(ausgang, 1 shl 20) // 1-MB-Puffer
                }
            } catch (e: Exception) { teil.delete(); throw e }
        }
        // Erst nach erfolgreicher Kopie umbenennen; Bestehendes ersetzen.
        datei.delete()
        if (!teil.renameTo(datei)) {
            // Removes the partial copy so no .teil file is left behind.
            teil.delete()
            "Konnte die Datei nicht ablegen."
        } else null
    } catch (e: Exception) {
        "Kopieren fehlgeschlagen: ${e.message}"
    }
}
