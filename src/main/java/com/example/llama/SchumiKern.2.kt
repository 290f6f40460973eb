package com.example.llama

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.StatFs
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SchumiKern(private val app: Context) {

    /**
     * Copy-on-write lets listeners be added or removed while another thread iterates.
     */
    val zuhoerer = CopyOnWriteArrayList<Zuhoerer>()

    lateinit var sprecher: Sprecher
        private set
    private val llmSperre = Mutex()                // Ein Schumi antwortet nicht doppelt gleichzeitig
    // Beendet den Tanz nach der mit tanzeFuer gesetzten Zeit.
    private val tanzEnde = Runnable {
        tanzt = false
        senden { it.tanzen(false) }
    }
    private var nachrichten = mutableListOf<Nachricht>()   // die Bühnenliste
    private lateinit var scope: CoroutineScope
    private lateinit var main: Handler

    fun protokollBericht(): String {
        val am = app.getSystemService(ActivityManager::class.java)
        val info = ActivityManager.MemoryInfo(); am.getMemoryInfo(info)
        // -1.0 means free space could not be read.
        val frei = try { StatFs(app.filesDir.path).availableBytes / 1e9 } catch (e: Exception) { -1.0 }
        val version = try { app.packageManager.getPackageInfo(app.packageName, 0).versionName } catch (e: Exception) { "?" }
        val bau = if ((app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) "Debug" else "Release"
        val kopf = "Schumi Android $version, Bau: $bau\n" +
            "Gerät: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n" +
            "Arbeitsspeicher: %.1f GB, gerade frei: %.1f GB\n".format(info.totalMem / 1e9, info.availMem / 1e9) +
            "Freier Speicherplatz: %.1f GB\n".format(frei) +
            "Stufe: ${Modelle.empfohlen(app).titel}, Sprachmodell: $currentModel\n" +
            "Wärme: ${Waerme.beschreibung}\n" +
            "Hinweis: Dieser Bericht enthält keine Gespräche und keine Namen.\n\n"
        // Only the last 60,000 characters go into the report. A missing or unreadable log gives an
        // empty part.
        val protokoll = try { File(app.filesDir, "protokoll.txt").readText().takeLast(60000) } catch (e: Exception) { "" }
        // Gespräche bleiben privat: alles in einfachen Anführungszeichen ist bei uns Gesprochenes
        val anonym = Regex("'[^'\\n]*'").replace(protokoll) { "'<${it.value.length - 2} Zeichen>'" }
        return kopf + anonym
    }

    private fun prot(text: String) {
        Log.i("SchumiVoice", text)
        try {
            val datei = File(app.filesDir, "protokoll.txt")
            // Once the file passes 300,000 bytes, only its last 150,000 characters are kept, so
            // the log stays bounded.
            if (datei.length() > 300_000) datei.writeText(datei.readText().takeLast(150_000))
            datei.appendText(SimpleDateFormat("dd.MM. HH:mm:ss.SSS", Locale.GERMANY).format(Date()) + "  " + text + "\n")
        } catch (e: Exception) {}
    }

    private fun akkuTemperatur(): Float =
        (app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f

    private fun neueNachricht(rolle: String, text: String, bild: String? = null): Nachricht {
        val nachricht = Nachricht(rolle, text, bild = bild)
        // The list is changed only on the main thread. The index is taken there, so it matches the
        // new position. The returned message may not be in the list yet.
        main.post {
            nachrichten.add(nachricht)
            val index = nachrichten.size - 1
            zuhoerer.forEach { it.nachrichtEingefuegt(index) }
        }
        return nachricht
    }

    // Text einer schon gezeigten Nachricht ändern.
    internal fun aktualisiere(n: Nachricht, text: String): Boolean = main.post {
        n.text = text
        val index = nachrichten.indexOf(n)
        zuhoerer.forEach { it.nachrichtGeaendert(index) }
    }

    // Erst den aktuellen Verlauf sichern, dann mit dem Ordner abgleichen und
    // danach Inseln und Verlauf neu laden und anzeigen. Speichern und Abgleich
    // laufen im Hintergrund, das Anzeigen auf dem Hauptthread.
    fun syncAbgleichen(fertig: (String) -> Unit) {
        // The snapshot and key are taken before the background thread starts, so saving sees the
        // state at call time.
        val snapshot = ArrayList(nachrichten)
        val key = verlaufKey()
        Thread {
            Verlauf.speichern(app.filesDir, key, snapshot)
            val meldung = Sync.abgleichen(app)
            main.post {
                inseln.clear(); inseln.addAll(Inseln.laden(app))
                nachrichten = Verlauf.laden(app.filesDir, verlaufKey())
                senden { it.nachrichtenNeu() }
                fertig(meldung)
            }
        }.start()
    }

    // Die Liste wird auf dem Hauptthread kopiert und im Hintergrund gespeichert.
    private fun verlaufSichern() {
        val key = verlaufKey()
        main.post {
            val snapshot = ArrayList(nachrichten)
            Thread { Verlauf.speichern(app.filesDir, key, snapshot) }.start()
        }
    }

    // ── Push-to-Talk ──────────────────────────────────────

    fun starten() {
        // Loading runs only on the first call.
        if (gestartet) return
        gestartet = true
        scope.launch { ladeAlles() }
    }

    // Tipp auf die Bühne: je nach Phase zuhören, beenden oder unterbrechen.
    // true heißt: das Mikrofonrecht fehlt noch.
    fun buehneTipp(): Boolean {
        when (phase) {
            // true only when ready but the microphone permission is missing.
            1 -> if (hatMikRecht()) zuhoerenStarten() else return true   // bereit -> Zuhören
            2 -> zuhoerenBeenden()                      // Zuhören beenden
            3, 4 -> {
                unterbrechen()                          // laufende Antwort abbrechen
            }
        }
        return false
    }

    // Mikrofon an/aus. false heißt: das Mikrofonrecht fehlt noch.
    fun mikUmschalten(): Boolean {
        if (zuhoertAn) { zuhoerenBeenden(); return true }    // Höre zu -> Weghören
        if (phase != 1) return true                      // nicht bereit: nichts tun
        // Only a missing permission in phase 1 reaches the false return.
        if (hatMikRecht()) { zuhoerenStarten(); return true }
        return false
    }

    fun unterbrechen() { abbruch = true; sprecher.abbrechen = true }  // laufende Antwort abbrechen

    fun zuhoerenStarten() {
        // The wish is remembered while loading and honoured later.
        if (phase == 0) { zuhoerenWartet = true; return }    // noch beim Laden: später starten
        // At most one conversation loop runs at a time.
        if (loop?.isActive == true) return
        loop = scope.launch { conversationLoop() }
    }
    fun zuhoerenBeenden() { loop?.cancel() }

    fun zuhoerenAnfordern() {
        if (phase == 1 && hatMikRecht()) { zuhoerenStarten(); return }
        zuhoerenWartet = true
    }

    // Tanzt für ms Millisekunden; 0 oder weniger beendet den Tanz.
    fun tanzeFuer(ms: Long) {
        main.post {
            // Drops any pending end, so a new call replaces the old duration. tanzeFuer(5000)
            // followed by tanzeFuer(2000) ends two seconds after the second call.
            main.removeCallbacks(tanzEnde)
            tanzt = ms > 0L
            senden { it.tanzen(ms > 0L) }
            if (ms > 0L) main.postDelayed(tanzEnde, ms)
        }
    }

    fun diktatSetzen(an: Boolean) {
        diktat = an
        diktatPuffer.clear()
        senden {
            it.hinweis(if (an) "Diktiermodus: Ich schreibe nur mit. Sag „fass zusammen“, wenn Du fertig bist."
                else "Diktiermodus aus: Wir reden wieder.")
        }
    }

    fun diktatZusammenfassen() {
        if (diktatPuffer.isEmpty()) {
            senden { it.hinweis("Es gibt noch nichts Diktiertes zum Zusammenfassen.") }
            return
        }
        scope.launch {
            // Nach der Zusammenfassung in die vorige Phase zurück
            val danach = if (zuhoertAn) 2 else 1
            try {
                llmSperre.withLock {
                    // Flags are reset so an earlier interruption does not stop this answer.
                    abbruch = false
                    erstesStueck = true
                    sprecher.abbrechen = false
                    setPhase(3)
                    zusammenfassen()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown, so setPhase(danach) is skipped when the coroutine is
                // cancelled.
                if (e is CancellationException) throw e
                Log.e("SchumiVoice", "Zusammenfassen", e)
            }
            setPhase(danach)
        }
    }

    private suspend fun zusammenfassen() {
        // ["a", "b"] becomes "- a\n- b".
        val text = diktatPuffer.joinToString("\n") { "- $it" }
        // The buffer is emptied before answering, so it is empty even if the answer fails.
        diktatPuffer.clear()
        val jetzt = System.nanoTime()
        antworte(
            "Das habe ich diktiert:\n" + text +
                "\nFasse nur zusammen, was wirklich gesagt wurde, in kurzen Stichpunkten. Erfinde nichts, vermute nichts, ergänze nichts.",
            vorlesen, jetzt, jetzt,
            anzeigeText = "Fass das bitte zusammen.", zusammenfassung = true
        )
    }

    fun eigeneStimmeSetzen(an: Boolean) {
        sprecher.eigeneStimmeAn = an
        // Persisted under "eigeneStimme" in the "mini" preferences.
        app.getSharedPreferences("mini", Context.MODE_PRIVATE).edit().putBoolean("eigeneStimme", an).apply()
        sprecher.neuLaden()
        scope.launch {
            try {
                sprecher.laden(figur.stimme)
            } catch (e: Exception) {
                Log.e("SchumiVoice", "Stimme laden", e)
            }
        }
    }

    fun vorlesenSetzen(an: Boolean) {
        vorlesen = an
        // Switching off also stops speech already in progress.
        if (!an) sprecher.abbrechen = true
    }

    fun pauseSetzen(s: Float) {
        pauseS = s
    }

    // Zuhören wurde gewünscht, bevor es möglich war.
    @Volatile private var zuhoerenWartet = false

    @Volatile var zuhoertAn = false
        private set

    @Volatile private var abbruch = false
    @Volatile private var diktat = false        // Nur mitschreiben, nicht antworten.
    private val diktatPuffer = mutableListOf<String>()
    @Volatile private var vorlesen = false       // Antworten vorlesen.
    @Volatile private var pauseS = 0f           // Pausenlänge in Sekunden.
    @Volatile var tanzt = false
    @Volatile private var phase = 0              // 0 lädt, 1 bereit, 2 hört zu, 3/4 Antwort läuft
    private var loop: Job? = null
    private var gestartet = false

    private val inseln = mutableListOf<Insel>()
    private var currentModel: String? = null

    private var erstesStueck = false             // erstes Stück einer Antwort

}
