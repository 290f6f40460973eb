/*
 * Fetches the voice package over HTTP on a background thread, writes it to a temporary ".teil"
 * file, checks its size and SHA-256, then renames it and hands it to Modelle.installiere before
 * reloading the speaker. automatisch only starts a download when the own voice is missing or
 * outdated and the active network has internet and is unmetered. The volatile flag laeuft skips a
 * new start while a run is active, and every callback is posted to the main looper.
 */
package com.example.llama

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Holt Schumis echte Stimme aus dem Netz, prüft sie und richtet sie ein (siehe [Modelle.installiere]).
 */
object StimmeLader {

    private const val TAG = "StimmeLader"

    /**
     * Volatile because the worker thread clears it in finally while callers on other threads read
     * it.
     */
    @Volatile
    var laeuft = false
        private set

    private val main = Handler(Looper.getMainLooper())

    /** Nur in einem Netz mit Internet, das nicht nach Verbrauch abgerechnet wird (z. B. WLAN). */
    fun wlan(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val kap = cm.getNetworkCapabilities(net) ?: return false
        return kap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            kap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Im WLAN nachladen, wenn die eigene Stimme fehlt oder nicht aktuell ist. */
    fun automatisch(ctx: Context, kern: SchumiKern) {
        val eigeneStimmeDa = kern.sprecher.eigeneStimmeDa()
        // Only a voice that is both present and current skips the download; a missing or outdated
        // one falls through.
        if (eigeneStimmeDa && Modelle.stimmeAktuell(ctx, Modelle.SCHUMI_STIMME)) return
        if (laeuft || !wlan(ctx)) return
        // No progress text is needed here; eigeneStimmeDa is read before the download, so the
        // toast tells an update apart from a first install.
        laden(ctx, kern, {}) { geklappt ->
            if (geklappt) {
                Toast.makeText(
                    ctx, if (eigeneStimmeDa) "Schumis Stimme klingt jetzt neu"
                    else "Schumis echte Stimme ist da", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Stimme laden und einrichten (auf einem Hintergrundfaden; alles, was mit der Bedienfläche
     * redet, kommt auf dem Hauptfaden an).
     *
     * @param beiStand Ladefortschritt (Text fürs Laufband)
     * @param beiFertig ob die eigene Stimme danach da ist
     */
    fun laden(
        ctx: Context,
        kern: SchumiKern,
        beiStand: (String) -> Unit,
        beiFertig: (Boolean) -> Unit,
    ) {
        if (laeuft) return
        laeuft = true
        // The worker thread uses only this application context, never the caller's ctx.
        val appCtx = ctx.applicationContext
        thread(name = "stimme-laden") {
            var geklappt = false
            try {
                val paket = Modelle.SCHUMI_STIMME
                main.post { beiStand("Lade Schumis echte Stimme …") }
                val ziel = File(Modelle.downloads(appCtx), paket.dateiname)
                // The target file is only written by the rename, after size and checksum match.
                val tmp = File(Modelle.downloads(appCtx), paket.dateiname + ".teil")
                val conn = URL(Modelle.adresse(appCtx, paket)).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.inputStream.use { input ->
                    tmp.outputStream().use { output ->
                        val puffer = ByteArray(65536)
                        var geladen = 0L
                        var zuletzt = 0L
                        var gelesen: Int
                        // read returns -1 at end of stream, which ends the loop; also stores the
                        // count for the write.
                        while (input.read(puffer).also { gelesen = it } >= 0) {
                            output.write(puffer, 0, gelesen)
                            geladen += gelesen
                            val jetzt = System.currentTimeMillis()
                            // Fortschritt höchstens alle 400 ms melden
                            if (jetzt - zuletzt > 400) {
                                // Example: 5,000,000 of 20,000,000 bytes gives 5,000,000 * 100 /
                                // 20,000,000 = 25 %.
                                val anteil = (geladen * 100 / paket.bytes).toInt()
                                main.post { beiStand("Lade Schumis echte Stimme … $anteil %") }
                                zuletzt = jetzt
                            }
                        }
                    }
                }
                // error throws IllegalStateException, which the catch below turns into a progress
                // message.
                if (tmp.length() != paket.bytes) error("Größe stimmt nicht (${tmp.length()} statt ${paket.bytes})")
                main.post { beiStand("Prüfe …") }
                if (Modelle.sha256(tmp) != paket.sha256) error("Prüfsumme stimmt nicht")
                tmp.renameTo(ziel)
                main.post { beiStand("Richte ein …") }
                Modelle.installiere(appCtx, paket, ziel)
                kern.sprecher.neuLaden()
                // Success means the reloaded speaker actually reports its own voice, not just that
                // installation returned.
                geklappt = kern.sprecher.eigeneStimmeDa()
            } catch (e: Exception) {
                Log.w(TAG, "Stimme laden fehlgeschlagen", e)
                main.post { beiStand("Das Laden hat nicht geklappt: ${e.message ?: e.javaClass.simpleName}") }
            } finally {
                // Runs on success and failure alike, so the flag is cleared and beiFertig always
                // fires, with false after any exception.
                laeuft = false
                main.post { beiFertig(geklappt) }
            }
        }
    }

}
