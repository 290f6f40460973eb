package com.example.llama

// Schätzt die Tonhöhe eines kurzen Ausschnitts per Autokorrelation: Das
// gewinnende Lag ist der Abstand zweier gleicher Stellen, also genau eine
// Wellenlänge; der Ton liegt dann etwa bei rate/lag Hz.
object Tonhoehe {

    // 0,0 = still, zu kurz oder kein klarer Ton; sonst die Frequenz in Hz (etwa 70–400).
    fun schaetze(s: FloatArray, von: Int, n: Int, rate: Float): Float {
        // At least 256 samples are required, and the window must lie entirely inside s.
        if (n < 256 || von < 0 || von + n > s.size) return 0f
        // Ruhe-Schwelle: mittlere Energie unter 1e-6 gilt als still.
        var energie = 0f
        for (i in von until von + n) energie += s[i] * s[i]
        if (energie / n < 1e-6f) return 0f
        // Suchbereich 70–400 Hz (in Lag-Einheiten).
        val minLag = maxOf(2, (rate / 400).toInt())
        // Example: at rate 16000 the lag range is 40..228. With n = 256 the upper limit becomes
        // 128, so the lowest detectable pitch is 125 Hz.
        val maxLag = minOf(n / 2, (rate / 70).toInt())
        if (minLag >= maxLag) return 0f
        var besterLag = 0
        var beste = 0f
        for (lag in minLag..maxLag) {
            var g = 0f
            val m = n - lag
            for (i in 0 until m) g += s[von + i] * s[von + i + lag]
            // Because the comparison is strict, ties keep the smaller lag, which is the higher
            // frequency.
            if (g > beste) { beste = g; besterLag = lag }
        }
        // Klar genug oder Grundrauschen? Höchstens 35 % der Gesamtenergie: still.
        if (besterLag == 0 || beste / energie <= 0.35f) return 0f
        return rate / besterLag
    }
}
