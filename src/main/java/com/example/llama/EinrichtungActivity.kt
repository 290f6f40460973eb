package com.example.llama

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Einrichtungs-Assistent: empfiehlt eine [Stufe], zeigt ihren Plan mit Größe und freiem Platz
 * und lädt jedes noch fehlende Paket (wie [StimmeLader.laden]: `.teil`, Größe, Prüfsumme,
 * [Modelle.installiere]). Ist danach nichts mehr nötig, geht es zum Hauptschirm.
 * Extra `willkommen`: kommt aus der Willkommensgeschichte einer begonnenen Einrichtung.
 */
class EinrichtungActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Einrichtung"

        /** Ein Download zur Zeit, auch über eine neu erzeugte Activity hinweg. */
        @Volatile private var laeuft = false

        /** Lädt [p] von [Modelle.adresse], prüft Größe und Prüfsumme und richtet es ein;
         *  [beiBytes] erhält die bisher geladenen Bytes. Wirft bei jedem Fehler. */
        fun lade(ctx: Context, p: Paket, beiBytes: (Long) -> Unit) {
            val ziel = File(Modelle.downloads(ctx), p.dateiname)
            val tmp = File(Modelle.downloads(ctx), p.dateiname + ".teil")
            val conn = URL(Modelle.adresse(ctx, p)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val puffer = ByteArray(65536)
                    var geladen = 0L
                    var gelesen: Int
                    while (input.read(puffer).also { gelesen = it } >= 0) {
                        output.write(puffer, 0, gelesen)
                        geladen += gelesen
                        beiBytes(geladen)
                    }
                }
            }
            if (tmp.length() != p.bytes) error("Größe stimmt nicht (${tmp.length()} statt ${p.bytes})")
            if (Modelle.sha256(tmp) != p.sha256) error("Prüfsumme stimmt nicht")
            tmp.renameTo(ziel)
            Modelle.installiere(ctx, p, ziel)
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("einrichtung", Context.MODE_PRIVATE) }
    private lateinit var stufe: Stufe
    private lateinit var stufenBox: LinearLayout
    private lateinit var planBox: LinearLayout
    private lateinit var platzTv: TextView
    private lateinit var quelleEt: EditText
    private lateinit var balken: ProgressBar
    private lateinit var statusTv: TextView
    private lateinit var losBtn: Button
    private val zeilen = HashMap<String, TextView>()

    private val dp get() = resources.displayMetrics.density
    private fun px(n: Int) = (n * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stufe = Modelle.empfohlen(this)
        val wurzel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(22), px(32), px(22), px(32))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF0B0A12.toInt())
            addView(wurzel)
        }
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            wurzel.setPadding(px(22), bars.top + px(24), px(22), bars.bottom + px(24))
            insets
        }
        val willkommen = intent.getBooleanExtra("willkommen", false)
        wurzel.addView(text(if (willkommen) "Willkommen zurück!" else "Einrichtung", 26f, Color.WHITE, true))
        wurzel.addView(text(
            (if (willkommen) "Die Einrichtung ist noch nicht fertig. " else "") +
                "Damit deine Figuren ohne Internet hören, denken und sprechen, lädt die App einmal ihre Sprachpakete.",
            15f, 0xB3FFFFFF.toInt()))
        wurzel.addView(text("Dein Handy hat %.1f GB Arbeitsspeicher. Empfohlen: %s".format(
            Modelle.arbeitsspeicherGb(this), Modelle.empfohlen(this).titel), 15f, Color.WHITE))
        stufenBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        wurzel.addView(stufenBox)
        planBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, px(12), 0, 0) }
        wurzel.addView(planBox)
        platzTv = text("", 14f, Color.WHITE)
        wurzel.addView(platzTv)
        quelleEt = EditText(this).apply {
            hint = "Download-Quelle (leer = Adressen der Pakete)"
            setText(prefs.getString("quelle", ""))
            setTextColor(Color.WHITE); setHintTextColor(0x80FFFFFF.toInt()); textSize = 13f; setSingleLine()
        }
        wurzel.addView(quelleEt)
        balken = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; visibility = View.GONE }
        wurzel.addView(balken, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(12)).apply { topMargin = px(12) })
        statusTv = text("", 15f, Color.WHITE)
        wurzel.addView(statusTv)
        losBtn = Button(this).apply { text = "Einrichten"; setOnClickListener { starten() } }
        wurzel.addView(losBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(12) })
        setContentView(scroll)
        zeigePlan()
    }

    private fun text(inhalt: String, groesse: Float, farbe: Int, fett: Boolean = false) = TextView(this).apply {
        text = inhalt; textSize = groesse; setTextColor(farbe); setPadding(0, px(6), 0, px(6))
        if (fett) typeface = Typeface.DEFAULT_BOLD
    }

    private fun groesse(b: Long) = if (b >= 1_000_000_000) "%.1f GB".format(b / 1e9) else "%.1f MB".format(b / 1e6)

    /** Stufenwahl, Pakete der Stufe mit ihrem Stand, Gesamtgröße und freier Platz. */
    private fun zeigePlan() {
        stufenBox.removeAllViews()
        for (s in Stufe.entries) {
            stufenBox.addView(text("${s.titel}\n${s.beschreibung}", 14f, Color.WHITE).apply {
                setPadding(px(14), px(10), px(14), px(10))
                background = GradientDrawable().apply {
                    cornerRadius = px(12).toFloat()
                    setColor(if (s == stufe) 0xFF3A3560.toInt() else 0xFF1A1924.toInt())
                }
                setOnClickListener { if (!laeuft) { stufe = s; zeigePlan() } }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(8) })
        }
        planBox.removeAllViews(); zeilen.clear()
        for (p in Modelle.plan(stufe)) {
            val zeile = text("", 14f, Color.WHITE)
            zeilen[p.id] = zeile
            planBox.addView(zeile)
            stand(p, if (Modelle.istInstalliert(this, p)) "✓ da" else "fehlt")
        }
        val fehlt = Modelle.plan(stufe).filter { !Modelle.istInstalliert(this, it) }.sumOf { it.bytes }
        val frei = Modelle.freierSpeicher(this)
        platzTv.text = "Zusammen ${groesse(Modelle.gesamtBytes(stufe))}, noch zu laden ${groesse(fehlt)} · frei ${groesse(frei)}"
        platzTv.setTextColor(if (frei < fehlt) 0xFFFF6B6B.toInt() else Color.WHITE)
    }

    private fun stand(p: Paket, was: String) {
        zeilen[p.id]?.text = "${p.titel} (${groesse(p.bytes)}): $was"
    }

    /** Lädt alle fehlenden Pakete der Stufe nacheinander; ein Fehler hält an (ein optionales
     *  Paket wird übersprungen), der Knopf startet dann erneut. */
    private fun starten() {
        if (laeuft) return
        laeuft = true
        prefs.edit().putBoolean("gestartet", true).putString("quelle", quelleEt.text.toString().trim()).apply()
        losBtn.isEnabled = false
        statusTv.text = ""
        val app = applicationContext
        val offen = Modelle.plan(stufe).filter { !Modelle.istInstalliert(app, it) }
        val gesamt = offen.sumOf { it.bytes }.coerceAtLeast(1)
        balken.visibility = View.VISIBLE
        thread(name = "einrichtung") {
            var fertigBytes = 0L
            var fehler: String? = null
            for (p in offen) {
                main.post { stand(p, "lädt …") }
                var zuletzt = 0L
                try {
                    lade(app, p) { geladen ->
                        LadeStand.anteil = (fertigBytes + geladen).toFloat() / gesamt
                        val jetzt = System.currentTimeMillis()
                        // Fortschritt höchstens alle 400 ms melden
                        if (jetzt - zuletzt > 400) {
                            zuletzt = jetzt
                            main.post { balken.progress = (LadeStand.anteil * 1000).toInt(); stand(p, "${geladen * 100 / p.bytes} %") }
                        }
                    }
                    main.post { stand(p, "✓ da") }
                } catch (e: Exception) {
                    Log.w(TAG, "${p.id} laden fehlgeschlagen", e)
                    val grund = "Das Laden hat nicht geklappt: ${e.message ?: e.javaClass.simpleName}"
                    main.post { stand(p, grund) }
                    if (!p.optional) { fehler = "${p.titel}: $grund"; break }
                }
                fertigBytes += p.bytes
            }
            LadeStand.anteil = -1f
            laeuft = false
            main.post { fertig(fehler) }
        }
    }

    private fun fertig(fehler: String?) {
        balken.visibility = View.GONE
        if (fehler == null && !Modelle.einrichtungNoetig(this)) {
            startActivity(Intent(this, VoiceActivity::class.java))
            finish(); return
        }
        statusTv.setTextColor(0xFFFF6B6B.toInt())
        statusTv.text = fehler ?: "Es fehlt noch etwas für den Start."
        losBtn.text = "Nochmal versuchen"
        losBtn.isEnabled = true
    }
}
