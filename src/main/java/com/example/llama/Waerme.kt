package com.example.llama

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.PowerManager

/**
 * Beobachtet Gerätetemperatur und Speicherwarnungen und leitet daraus
 * Drosselwerte ab.
 *
 * Zwei Quellen:
 * - Temperatur-Meldungen (PowerManager): kühl/warm/heiß.
 * - Speicherwarnungen (onTrimMemory): der Speicher gilt danach zwei
 *   Minuten lang als knapp.
 *
 * Wechsel und Warnungen werden über [protokoll] gemeldet.
 */
object Waerme {
    enum class Lage { KUEHL, WARM, HEISS }

    @Volatile var lage: Lage = Lage.KUEHL
        private set
    /** Bis zu diesem Zeitpunkt gilt der Speicher als knapp. */
    @Volatile private var knappBis = 0L
    /** Gerät mit weniger als 4,6 GB Arbeitsspeicher. */
    @Volatile var schwach = false
        private set
    /** Empfängt Meldungen über Stufenwechsel und Speicherwarnungen. */
    @Volatile var protokoll: ((String) -> Unit)? = null
    /** Wird bei jedem Stufenwechsel und jeder Speicherwarnung aufgerufen. */
    @Volatile var beiWechsel: ((Lage) -> Unit)? = null
    private var gestartet = false

    /**
     * The window expires silently, and no callback fires when memory stops counting as scarce.
     */
    val speicherKnapp get() = System.currentTimeMillis() < knappBis

    /**
     * Multiplikator für die Taktung: 1.0 bei normaler Lage, bis 3.0 bei
     * Hitze; ein schwaches Gerät und knapper Speicher erhöhen ihn je um 30 %.
     */
    val taktFaktor: Float get() {
        // Modifiers stack: WARM on a weak device with scarce memory gives 1.8 × 1.3 × 1.3 ≈ 3.04,
        // and HEISS reaches about 5.07.
        var f = when (lage) {
            Lage.KUEHL -> 1.0f
            Lage.WARM -> 1.8f
            Lage.HEISS -> 3.0f
        }
        if (schwach) f *= 1.3f
        if (speicherKnapp) f *= 1.3f
        return f
    }

    /** Obergrenze für die Tokens einer Antwort. */
    val maxTokens: Int get() = when {
        // Heat or scarce memory takes precedence over a weak device.
        lage != Lage.KUEHL || speicherKnapp -> 70
        schwach -> 90
        else -> 110
    }

    val beschreibung: String get() {
        val w = when (lage) {
            Lage.KUEHL -> "normal"
            Lage.WARM -> "warm"
            Lage.HEISS -> "heiß"
        }
        return w + if (speicherKnapp) ", Speicher knapp" else ""
    }

    /** Hinweistext zur aktuellen Lage – null, solange alles normal ist. */
    val statusText: String? get() = when (lage) {
        Lage.KUEHL ->
            if (speicherKnapp) "Der Speicher wird knapp – ich mache etwas langsamer." else null
        Lage.WARM -> "Mir ist warm – ich mache etwas langsamer."
        Lage.HEISS ->
            "Mir ist gerade zu warm. Ich ruhe mich kurz aus – gleich geht es weiter."
    }

    fun starten(app: Context) {
        if (gestartet) return
        gestartet = true

        val mi = ActivityManager.MemoryInfo()
        app.getSystemService(ActivityManager::class.java).getMemoryInfo(mi)
        // totalMem is in bytes and is compared in decimal units, so a 4 GiB device (about 4.29e9
        // bytes) counts as weak.
        schwach = mi.totalMem / 1e9 < 4.6

        val pm = app.getSystemService(PowerManager::class.java)
        // The initial state is set without calling protokoll or beiWechsel.
        lage = lageVon(pm.currentThermalStatus)
        pm.addThermalStatusListener(app.mainExecutor) { status ->
            val neu = lageVon(status)
            // Android levels that map to the same Lage are not reported.
            if (neu != lage) {
                lage = neu
                protokoll?.invoke("Wärme: $beschreibung (Android-Stufe $status)")
                beiWechsel?.invoke(neu)
            }
        }
        app.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                ) {
                    // Each warning restarts the two-minute window from now.
                    knappBis = System.currentTimeMillis() + 2 * 60_000L
                    protokoll?.invoke("Speicherwarnung von Android (Stufe $level)")
                    // Lage is unchanged here, and listeners are called so they re-read the values
                    // that depend on speicherKnapp.
                    beiWechsel?.invoke(lage)
                }
            }
            override fun onConfigurationChanged(newConfig: Configuration) {}
            @Deprecated("Wird seit API 34 nicht mehr aufgerufen")
            override fun onLowMemory() {}
        })
    }

    private fun lageVon(s: Int) = when {
        // LIGHT and MODERATE stay KUEHL, SEVERE is WARM, and CRITICAL and above are HEISS.
        s >= PowerManager.THERMAL_STATUS_CRITICAL -> Lage.HEISS
        s >= PowerManager.THERMAL_STATUS_SEVERE -> Lage.WARM
        else -> Lage.KUEHL
    }
}
