/*
 * Hosts the main screen and builds its whole layout in code: a stage view filling the screen, a
 * header with a scrollable row of round figure portraits, a reply card, corner buttons, a compass
 * button, and several full-screen overlays (history sheet, actions, search, properties,
 * navigation). The activity binds views to a shared SchumiKern instance. It registers the zuhoerer
 * listener in onStart and removes it in onStop, mirrors each kern event into the views, and
 * forwards taps, gestures and sheet callbacks back to kern. Events are missed while the activity
 * is stopped, so syncUi re-reads kern's current state on every start. Incoming intents are handled
 * in both onCreate and onNewIntent, and every consumed action or extra is cleared so it is not
 * replayed.
 */
package com.example.llama

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stage gestures arrive through BuehneView.Rueckruf, because buildUi sets the stage's rueckruf to
 * this activity.
 */
class VoiceActivity : AppCompatActivity(), BuehneView.Rueckruf {
    /**
     * Used only to refresh the mini button after a short delay once the overlay service has been
     * asked to stop.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Caches round portraits by figure id. getOrPut treats a stored null like a missing key, so a
     * portrait that failed to load is attempted again on the next lookup.
     */
    private val profilBilder = HashMap<String, Bitmap?>()
    /**
     * Assigned in onCreate via SchumiKern.hole before buildUi. Every view lambda and listener
     * below reads it, so nothing may touch it before that assignment.
     */
    private lateinit var kern: SchumiKern
    private lateinit var buehne: BuehneView

    // Überdeckungen
    private lateinit var sheet: VerlaufSheet
    /**
     * Overlay that opens from the actions button or from the navigation. Its close callback takes
     * the stage back out of mini mode.
     */
    private lateinit var aktionen: AktionenView
    private lateinit var suche: SucheView
    private lateinit var eigenschaften: EigenschaftenView
    private lateinit var navi: NaviView
    /**
     * The compass button is hidden while the navigation overlay is visible and shown again by
     * naviZu.
     */
    private lateinit var naviBtn: ImageButton

    // Titelbereich
    private lateinit var kopfBox: LinearLayout
    private lateinit var chatBtn: ImageButton
    private lateinit var miniBtn: ImageButton
    private lateinit var logoView: ImageView
    private lateinit var aktionenBtn: ImageButton
    private lateinit var nameTv: TextView
    private lateinit var statusTv: TextView
    private lateinit var karte: LinearLayout
    private lateinit var duTv: TextView
    private lateinit var figurTv: TextView
    /**
     * Holds one portrait per entry of Figuren.alle, in the same order, so a child index equals a
     * figure index. Both kopfQuelle and the centering scroll depend on this.
     */
    private lateinit var punkteReihe: LinearLayout
    private lateinit var punkteScroll: HorizontalScrollView

    // ── Bindung an den Kern ────────────────────────────────────────────────

    private val zuhoerer = object : SchumiKern.Zuhoerer {
        // A phase change goes to three places: the stage phase, the full status text, and the
        // short status word from statusKurz shown in the sheet.
        override fun phase(p: Int, status: String) {
            buehne.phase = p
            statusTv.text = status
            sheet.setzeStatus(statusKurz(p))
        }
        override fun status(text: String) { statusTv.text = text }
        // After a figure change, the sheet, the actions overlay and the stage (with the swipe
        // direction) are updated, the reply card is cleared, and the portrait row is rebuilt.
        override fun figurGewechselt(f: Figur, richtung: Int) {
            sheet.setzeFigur(f, kern.nachrichten, kern.inselOrt); aktionen.setzeFigur(f)
            buehne.setFigur(f, richtung); zeigeKarte("", ""); aktualisiereKopf()
        }
        override fun nachrichtEingefuegt(i: Int) = sheet.eingefuegt(i)
        override fun nachrichtGeaendert(i: Int) = sheet.geaendert(i)
        override fun nachrichtenNeu() = sheet.neuGeladen(kern.nachrichten)
        override fun karte(du: String, figur: String) = zeigeKarte(du, figur)
        override fun metrics(text: String) { eigenschaften.metricsTv.text = text }
        override fun modell(text: String) { eigenschaften.modellBtn.text = text }
        override fun stt(text: String) = eigenschaften.sttAnzeigen()
        override fun sttErgebnis(text: String) = eigenschaften.sttErgebnisZeigen(text)
        override fun mik(an: Boolean) = sheet.setzeMik(an)
        override fun tanzen(an: Boolean) { buehne.tanzt = an }
        override fun pantomime(name: String, ms: Long) = buehne.zeigePantomime(name, ms)
        // Passes the current figure again together with the new island's messages, so the sheet
        // shows the new island's history and title.
        override fun inselGewechselt(insel: Insel) {
            sheet.setzeFigur(kern.figur, kern.nachrichten, kern.inselOrt) // Titel der Insel
            statusTv.text = "Insel ${insel.name}"
            zeigeKarte("", "")
        }
        override fun hinweis(text: String) = Toast.makeText(this@VoiceActivity, text, Toast.LENGTH_SHORT).show()
        override fun webAnfrage(frage: String, begriff: String) = WebFragen.zeigen(this@VoiceActivity, lifecycleScope, kern, frage, begriff)
        // The sheet only offers the suggestion. A tap on it opens WebFragen, with the question
        // also used as the search term.
        override fun webVorschlag(frage: String) {
            sheet.zeigeWebVorschlag { WebFragen.zeigen(this@VoiceActivity, lifecycleScope, kern, frage, frage) }
        }
    }

    /** Eigene GGUF-Datei wählen und als Modell übernehmen. */
    private val waehleGguf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) ggufUebernehmen(uri)
    }

    /**
     * Copies a picked GGUF file on the IO dispatcher and then reports back on the lifecycle
     * scope's main dispatcher.
     */
    private fun ggufUebernehmen(uri: Uri) {
        Toast.makeText(this, "Kopiere das Modell …", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // null = übernommen, sonst eine Fehlermeldung
            val s = withContext(Dispatchers.IO) { ggufKopieren(uri) }
            // A non-null result is the error text shown to the user. The model list is refreshed
            // in both cases.
            Toast.makeText(this@VoiceActivity, s ?: "Modell übernommen – jetzt kannst du es wählen.", Toast.LENGTH_LONG).show()
            eigenschaften.modelleAnzeigen()
        }
    }
    /**
     * Shared by the mic toggle, the stage tap and the "zuhoeren" extra. Only a granted permission
     * starts listening; a denial leaves a status message.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) kern.zuhoerenStarten() else statusTv.text = "Ohne Mikrofon-Erlaubnis geht es leider nicht."
    }
    /**
     * Only used for the speech test in the properties overlay. A denial is silent.
     */
    private val askMicTest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) kern.sttTest()
    }
    /**
     * Continues to miniStarten whether or not notifications were allowed; miniStarten checks the
     * overlay permission again itself.
     */
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { miniStarten() } // Ergebnis egal

    /** Ein Bild wählen, in Text verwandeln und ins Eingabefeld legen. */
    private val waehleBild = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) bildLesen(uri)
    }
    /**
     * Both pickers end in bildLesen. That method decides between PDF and image through
     * Texterkennung.istPdf, not through which picker was used.
     */
    private val waehlePdf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) bildLesen(uri)
    }

    /** Liest Bild oder PDF per Texterkennung und legt den Text ins Eingabefeld. */
    private fun bildLesen(uri: Uri) {
        // For a PDF, the reading callback receives the text and the total page count.
        if (Texterkennung.istPdf(this, uri)) {
            Toast.makeText(this, "${kern.figur.name} liest das PDF …", Toast.LENGTH_SHORT).show()
            Texterkennung.lesePdf(this, uri) { text, seiten ->
                val hinweis = if (seiten > Texterkennung.MAX_SEITEN && text.isNotBlank()) "\n(Gelesen: die ersten ${Texterkennung.MAX_SEITEN} von $seiten Seiten.)" else ""
                // The text, or the placeholder when nothing was found, is cut to 20,000 characters
                // before the page note is appended, so the note is never cut off.
                sheet.entwurfAnhaengen("Das steht im PDF:", text.ifBlank { "(In dem PDF konnte ich keinen Text erkennen.)" }.take(20_000) + hinweis)
            }
            // Returning here keeps a PDF from also going through image recognition.
            return
        }
        Toast.makeText(this, "${kern.figur.name} liest das Bild …", Toast.LENGTH_SHORT).show()
        Texterkennung.lese(this, uri) { text ->
            sheet.entwurfAnhaengen("Das steht auf dem Bild:", text.ifBlank { "(Auf dem Bild konnte ich keinen Text erkennen.)" }.take(20_000))
        }
    }

    /**
     * Receives input from the history sheet and hands it to kern, the pickers, or WebFragen.
     */
    private val sheetRueckruf = object : VerlaufSheet.Rueckruf {
        override fun senden(text: String) = kern.sendeText(text)
        override fun webFrage(text: String) = WebFragen.zeigen(this@VoiceActivity, lifecycleScope, kern, text, text)
        override fun mikSchalten() {
            // When mikUmschalten returns false, the RECORD_AUDIO request is launched; a grant then
            // starts listening through askMic.
            if (!kern.mikUmschalten()) askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
        override fun vorlesenGeaendert(an: Boolean) = kern.vorlesenSetzen(an)
        override fun korrigieren(neuerText: String) = kern.korrigiere(neuerText)
        // Reports true right after launching the photo picker. The recognized text arrives later
        // through bildLesen.
        override fun bildWaehlen(): Boolean {
            waehleBild.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            return true
        }
        override fun pdfWaehlen(): Boolean { waehlePdf.launch(arrayOf("application/pdf")); return true }
        override fun dateiEingefuegt(uri: Uri) = bildLesen(uri)
        override fun sheetOffen(offen: Boolean) {
            // While the sheet is open, the stage goes into mini mode, and the header, corner
            // buttons, logo and card fade to alpha 0 over 200 ms. Closing the sheet reverses this.
            buehne.setzeMini(offen)
            val a = if (offen) 0f else 1f // während des Chats räumt die Bühne auf
            kopfBox.animate().alpha(a).setDuration(200).start()
            listOf(chatBtn, miniBtn, logoView, karte).forEach { it.animate().alpha(a).setDuration(200).start() }
            // Verdeckte Knöpfe nehmen keine Tipps entgegen, solange der Verlauf offen ist.
            chatBtn.isEnabled = !offen; miniBtn.isEnabled = !offen; logoView.isEnabled = !offen
        }
    }

    // ── Lebenszyklus ───────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The welcome screen and the model setup screen both take priority. Each finishes this
        // activity and returns before kern or any view exists.
        super.onCreate(savedInstanceState)
        if (Willkommen.sollZeigen(this)) {
            startActivity(Willkommen.intent(this)); finish(); return
        }
        if (Modelle.einrichtungNoetig(this)) {
            startActivity(Intent(this, EinrichtungActivity::class.java)); finish(); return
        }

        // Keeps the display on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        kern = SchumiKern.hole(this)
        buildUi()

        // The "bench" extra is copied into kern before starten, so kern can act on it during its
        // start.
        kern.messlaufNachStart = intent.getBooleanExtra("bench", false)
        kern.starten()
        // Runs after buildUi, because the handlers post to sheet and eigenschaften.
        behandleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) { // App war schon offen – neuen Intent übernehmen
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the new one, not the launch
        // intent.
        setIntent(intent)
        behandleIntent(intent)
    }

    /**
     * Each branch clears the intent's action or removes its extra after reading it. A recreated
     * activity that gets the same intent back therefore does not repeat the work.
     */
    private fun behandleIntent(i: Intent) {
        // Geteiltes Bild oder PDF → Figur liest es.
        if (i.action == Intent.ACTION_SEND && (i.type?.startsWith("image/") == true || i.type == "application/pdf")) {
            // The shared file is read through the content URI in EXTRA_STREAM.
            val uri = i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            i.action = null
            // Erst nach dem Aufbau des Verlaufs lesen.
            if (uri != null) sheet.post { bildLesen(uri) }
        }
        // Geteilter Text landet als Entwurf im Eingabefeld.
        if (i.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            val text = i.getStringExtra(Intent.EXTRA_TEXT)
            i.action = null // nicht bei jeder Drehung erneut
            if (!text.isNullOrBlank()) {
                sheet.post { sheet.entwurfAnhaengen("Das habe ich dir geschickt:", text.take(20_000)) }
            }
        }
        // Insel aus dem Intent: hineinspringen und ihren Gesprächsverlauf zeigen.
        i.getStringExtra("insel")?.let { id ->
            i.removeExtra("insel")
            // Waits while kern.phase is 0, at most 120 × 500 ms = 60 s. After that time it goes on
            // anyway.
            lifecycleScope.launch {
                // Warten, bis der Kern fertig geladen hat (höchstens 120 × 500 ms).
                var n = 0
                while (kern.phase == BuehneView.PH_LADEN && n++ < 120) delay(500)
                // The island is switched only if it differs from the current one. Only then does
                // it wait 2.5 s before opening the history.
                if (id != kern.insel.id) {
                    kern.inselWaehlen(id)
                    // dem Wechsel Zeit lassen, bevor der Verlauf aufgeht
                    delay(2500)
                }
                sheet.oeffnen()
            }
        }
        // „erklaeren“: nach dem Laden Verlauf öffnen und die Frage senden.
        i.getStringExtra("erklaeren")?.let { frage ->
            i.removeExtra("erklaeren")
            // Waits for loading in the same way, at most 60 s, then opens the history and sends
            // the question as if the user had typed it.
            lifecycleScope.launch {
                var n = 0
                while (kern.phase == BuehneView.PH_LADEN && n++ < 120) delay(500)
                sheet.oeffnen()
                kern.sendeText(frage)
            }
        }
        if (i.getBooleanExtra("einstellungen", false)) {
            // Posted so that the overlay opens after the view hierarchy has been attached.
            i.removeExtra("einstellungen"); eigenschaften.post { eigenschaften.oeffnen() }
        }
        if (i.getBooleanExtra("stt", false)) {
            i.removeExtra("stt")
            kern.sttVergleich()
        }
        if (i.getBooleanExtra("zuhoeren", false)) {
            i.removeExtra("zuhoeren")
            // With the microphone permission, kern is asked to listen. Without it, the permission
            // is requested first, and askMic then calls zuhoerenStarten on a grant.
            if (kern.hatMikRecht()) kern.zuhoerenAnfordern()
            else askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * The listener must be registered before syncUi. After that, every change comes in as an
     * event; syncUi covers what happened while the activity was stopped.
     */
    override fun onStart() {
        super.onStart()
        kern.anmelden(zuhoerer)
        MiniOverlayService.appSichtbar(true)
        syncUi()
    }

    override fun onStop() {
        MiniOverlayService.appSichtbar(false)
        kern.abmelden(zuhoerer)
        // Listening continues in the background only while the mini overlay service is running.
        if (!MiniOverlayService.laeuft) kern.zuhoerenBeenden() // ohne Mini-Figur das Zuhören beenden
        super.onStop()
    }

    /**
     * Refreshing on every resume picks up overlay state that changed in other screens, such as the
     * overlay settings page.
     */
    override fun onResume() {
        super.onResume()
        miniKnopfAktualisieren()
        // Offene Modellliste frisch halten.
        if (::eigenschaften.isInitialized && eigenschaften.offen) eigenschaften.modelleAnzeigen()
    }

    /** Mini-Knopf: gefüllt in der Figurfarbe, solange das Mini-Schumi läuft. */
    private fun miniKnopfAktualisieren() {
        // While the service runs, the button is fully opaque on an oval filled with the figure's
        // color, and its icon is tinted with symbolAuf of that color. Otherwise it has no
        // background, a white icon and 80% alpha.
        miniBtn.alpha = if (MiniOverlayService.laeuft) 1f else 0.8f
        miniBtn.background = if (MiniOverlayService.laeuft) GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(kern.figur.farbe)
        } else null
        miniBtn.setColorFilter(if (MiniOverlayService.laeuft) symbolAuf(kern.figur.farbe) else Color.WHITE)
    }

    private fun syncUi() {
        // The stage is restarted with the figure only when its id differs, so an unchanged figure
        // keeps its current state.
        if (buehne.figur.id != kern.figur.id) buehne.startFigur(kern.figur)
        buehne.phase = kern.phase
        buehne.tanzt = kern.tanzt
        statusTv.text = kern.statusText
        aktualisiereKopf()
        sheet.setzeFigur(kern.figur, kern.nachrichten, kern.inselOrt); aktionen.setzeFigur(kern.figur)
        sheet.setzeMik(kern.zuhoertAn)
        sheet.setzeStatus(statusKurz(kern.phase))
        zeigeKarte(kern.karteDu, kern.karteFigur)
        eigenschaften.metricsTv.text = kern.metricsText
        eigenschaften.modellBtn.text = kern.modellText
        eigenschaften.sttAnzeigen()
        eigenschaften.sttErgebnisZeigen(kern.sttErgebnisText)
    }

    /**
     * Converts dp to pixels and drops the fraction. For example, at density 2.75, dp(14) = 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ── Aufbau ─────────────────────────────────────────────────────────────

    private fun buildUi() {
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF0B0A12.toInt()) }

        // Bühne (unten)
        buehne = BuehneView(this).apply {
            // The stage reads these sources as lambdas each time it needs them, so they always
            // return kern's current values, not values captured at build time.
            rueckruf = this@VoiceActivity
            sprechPegel = { kern.sprecher.pegel() }
            satzQuelle = { kern.sprecher.satzZaehler to kern.sprecher.satzText }
            nachrichtenQuelle = { kern.nachrichten }
            // Mitte des Profilpunkts der aktuellen Figur, relativ zur Bühne.
            kopfQuelle = {
                val aktivIndex = Figuren.alle.indexOfFirst { it.id == kern.figur.id }
                val punkt = if (aktivIndex >= 0) punkteReihe.getChildAt(aktivIndex) else null
                if (punkt == null || punkt.width == 0) null else run {
                    val punktPos = IntArray(2); val buehnePos = IntArray(2)
                    punkt.getLocationInWindow(punktPos); this@apply.getLocationInWindow(buehnePos)
                    PointF(punktPos[0] - buehnePos[0] + punkt.width / 2f, punktPos[1] - buehnePos[1] + punkt.height / 2f)
                }
            }
            mikQuelle = { kern.mikPegel }
            nutzerSpricht = { kern.spricht }
            // During phase 4, which statusKurz shows as "spricht", the tone comes from the
            // speaker. In every other phase it comes from the microphone.
            tonQuelle = { if (kern.phase == BuehneView.PH_SPRICHT) kern.sprecher.ton() else kern.mikTon }
            startFigur(kern.figur)
        }
        root.addView(buehne, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Oben: Name + Figurenreihe + Status
        val kopf = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // This top padding is only the starting value; the insets listener replaces it once
            // system bar sizes are known.
            setPadding(dp(16), dp(112), dp(16), 0) // rückt unter die Knöpfe, nicht daneben
        }
        kopfBox = kopf
        nameTv = TextView(this).apply {
            setTextSize(17f)
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            letterSpacing = 0.2f
            setPadding(0, dp(6), 0, 0)
            gravity = Gravity.CENTER
            text = kern.figur.name.uppercase()
        }
        statusTv = TextView(this).apply {
            setTextSize(14f); setTextColor(0xB3FFFFFF.toInt()); gravity = Gravity.CENTER
            text = "Lade …"; setPadding(0, dp(2), 0, 0)
        }
        punkteReihe = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
        }
        // Die Figurenreihe scrollt, wenn sie nicht in die Breite passt.
        punkteScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = true
            addView(punkteReihe, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        kopf.addView(punkteScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(-dp(16), 0, -dp(16), 0) })
        kopf.addView(nameTv); kopf.addView(statusTv)
        root.addView(kopf, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // Karte unten: was du gesagt hast und was die Figur antwortet.
        karte = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(0x99000000.toInt()) }
            setPadding(dp(18), dp(12), dp(18), dp(14)); visibility = View.GONE
        }
        duTv = TextView(this).apply { setTextSize(14f); setTextColor(0xB3FFFFFF.toInt()); typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC) }
        figurTv = TextView(this).apply { setTextSize(19f); setTextColor(0xFFFFFFFF.toInt()) }
        karte.addView(duTv); karte.addView(figurTv)
        root.addView(karte, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            .apply { setMargins(dp(14), 0, dp(14), dp(100)) })

        // Knöpfe oben: Chat + Mini-Figur.
        val knopfK = dp(40); val rand = dp(14)
        chatBtn = rundKnopf(R.drawable.ic_chat, leicht = true) { sheet.oeffnen() }
        root.addView(chatBtn, FrameLayout.LayoutParams(knopfK, knopfK, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(60), rand, 0) })
        miniBtn = rundKnopf(R.drawable.ic_mini, leicht = true) { miniUmschalten() }

        // Navigation – der Kompass unten mittig öffnet Inseln und App-Bereiche.
        navi = NaviView(this, { naviAuswahl(it) }, { naviZu() }).apply {
            visibility = View.GONE
            // Die gewählte Gestalt wird gespeichert.
            form = try { NaviView.Form.valueOf(getSharedPreferences("mini", MODE_PRIVATE).getString("naviForm", "SPIRALE") ?: "SPIRALE") } catch (_: Exception) { NaviView.Form.SPIRALE }
            beiLang = { naviLang(it) }
            // Bei einem Formwechsel die Figur an die neue Gestalt anpassen.
            beiFormWechsel = { f ->
                getSharedPreferences("mini", MODE_PRIVATE).edit().putString("naviForm", f.name).apply()
                naviFigurAnpassen()
            }
        }
        root.addView(navi, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        naviBtn = rundKnopf(R.drawable.ic_kompass) { naviOeffnen() }
        naviBtn.contentDescription = "Navigation"
        // The compass button is 56dp, centered at the bottom. Its margin is reset in the insets
        // listener.
        root.addView(naviBtn, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { setMargins(0, 0, 0, dp(28)) })
        // Aktionen-Knopf oben rechts, neben Mini und Chat.
        aktionenBtn = rundKnopf(R.drawable.ic_aktionen, leicht = true) { aktionen.oeffnen(); buehne.setzeMini(true) }
        root.addView(aktionenBtn, FrameLayout.LayoutParams(knopfK, knopfK, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(60), dp(100), 0) })
        root.addView(miniBtn, FrameLayout.LayoutParams(knopfK, knopfK, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(60), dp(57), 0) })
        karte.setOnClickListener { sheet.oeffnen() }

        // Das Logo oben links öffnet die Eigenschaften.
        logoView = ImageView(this).apply {
            setImageResource(R.drawable.schumi_logo); scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { eigenschaften.oeffnen() }
        }
        root.addView(logoView, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.TOP or Gravity.START).apply { setMargins(dp(14), dp(60), 0, 0) })

        // Überdeckungen
        sheet = VerlaufSheet(this).apply { rueckruf = sheetRueckruf }
        root.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Picking an action shows it on the stage as a pantomime for 4000 ms.
        aktionen = AktionenView(this, { name -> buehne.zeigePantomime(name, 4000) }, { buehne.setzeMini(false) })
        root.addView(aktionen, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A search hit is routed to sucheOeffnen with the island id and figure id of that hit.
        suche = SucheView(this, lifecycleScope, kern, { insel, figur -> sucheOeffnen(insel, figur) }) { }
        root.addView(suche, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The trailing lambda runs the speech test, asking for the microphone permission first if
        // needed.
        eigenschaften = EigenschaftenView(this, kern) {
            if (kern.hatMikRecht()) kern.sttTest() else askMicTest.launch(Manifest.permission.RECORD_AUDIO)
        }.also { e ->
            e.beiEigeneDatei = { waehleGguf.launch(arrayOf("application/octet-stream", "*/*")) }
            StimmeLader.automatisch(this, kern)
            // When sync is paired, a single sync is started while the UI is being built; its
            // result callback does nothing.
            if (Sync.gekoppelt(this)) kern.syncAbgleichen { } // gekoppelt: einmal abgleichen
        }
        root.addView(eigenschaften, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Back closes the topmost open layer first: properties, then search, actions, navigation,
        // and finally the sheet.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (eigenschaften.offen) eigenschaften.schliessen()
                else if (suche.offen) suche.schliessen()
                else if (aktionen.offen) aktionen.schliessen()
                else if (navi.visibility == View.VISIBLE) naviZu()
                else if (sheet.offen) sheet.schliessen()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })

        // Systemleisten und Tastatur: die Ränder an alle Teile weitergeben.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (karte.layoutParams as FrameLayout.LayoutParams).setMargins(dp(14), 0, dp(14), sb.bottom + dp(92))
            kopfBox.setPadding(dp(16), sb.top + dp(60), dp(16), 0)
            karte.requestLayout()
            eigenschaften.setzeRand(sb.top, sb.bottom)
            buehne.randUnten = sb.bottom.toFloat(); buehne.randOben = sb.top.toFloat(); buehne.miniHoehe = dp(150).toFloat(); buehne.miniFuss = (sb.top + dp(168)).toFloat()
            // The sheet's top edge sits 176dp below the status bar.
            sheet.setzeOben(sb.top + dp(176))
            aktionen.setzeUnten(sb.bottom)
            // Die Suche weicht Systemleiste und Tastatur aus.
            suche.setzeUnten(Math.max(sb.bottom, ViewCompat.getRootWindowInsets(root)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0))
            // Navi-Knopf über der unteren Systemleiste.
            (naviBtn.layoutParams as FrameLayout.LayoutParams).bottomMargin = sb.bottom + dp(20)
            naviBtn.requestLayout()
            // Das Navi weicht der unteren Systemleiste aus.
            navi.randUnten = sb.bottom.toFloat()
            // All four top corner views share one top margin: status bar height plus 14dp.
            for (v in arrayOf<View>(chatBtn, miniBtn, aktionenBtn, logoView)) {
                (v.layoutParams as FrameLayout.LayoutParams).topMargin = sb.top + dp(14)
                v.requestLayout()
            }
            // Der Verlauf rückt über die Tastatur.
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The sheet's bottom follows the keyboard when it is taller than the navigation bar.
            // Example: keyboard 800 px and nav bar 48 px give 800.
            sheet.setzeUnten(maxOf(ime, sb.bottom))
            // The insets are returned unconsumed so that child views still receive them.
            insets
        }
        setContentView(root)
    }

    // ── Navigation (Insel-/Figurenwechsler) ─────────────────────────────────
    private fun naviKnoten(): List<NaviView.Knoten> {
        // Islands come first, in kern's order, followed by the fixed entries. naviAuswahl
        // dispatches on each node's Art, not on its id.
        val inseln = kern.inseln.map {
            NaviView.Knoten(it.id, NaviView.Art.INSEL, it.name, it.icon, it.farbe)
        }
        // Hinter den Inseln die festen Einträge.
        return inseln + listOf(
            NaviView.Knoten("neu", NaviView.Art.NEU, "Neue Insel", "＋", 0xFFFFFFFF.toInt()),
            NaviView.Knoten("suche", NaviView.Art.SUCHE, "Omni sucht", "🦄", 0xFFFF96DC.toInt()),
            NaviView.Knoten("karte", NaviView.Art.KARTE, "3D Inselkarte", "🗺️", 0xFF7C6CF0.toInt()),
            NaviView.Knoten("aktionen", NaviView.Art.AKTIONEN, "Aktionen", "🎭", 0xFFFFCF5A.toInt()),
            NaviView.Knoten("spiele", NaviView.Art.SPIELE, "Spielwiese", "🎮", 0xFF8CD99A.toInt()),
            NaviView.Knoten("avatar", NaviView.Art.AVATAR, "Mein Avatar", "🙂", 0xFF5FD38D.toInt()),
            NaviView.Knoten("mini", NaviView.Art.MINI, "Mini-Schumi", "🫧", 0xFF4EA3FF.toInt()),
            NaviView.Knoten("einstellungen", NaviView.Art.EINSTELLUNGEN, "Eigenschaften", "⚙️", 0xFF9AA6B8.toInt()),
        )
    }

    /** Die Figur an die Gestalt des Navis anpassen: Lage und Größe je nach Form. */
    private fun naviFigurAnpassen() {
        // Depends on the stage's measured height, so it returns meaningful positions only after
        // layout.
        val h = buehne.height.toFloat()
        if (navi.form == NaviView.Form.SPIRALE) {
            val groesse = dp(190).toFloat()
            // SPIRALE example: h = 2000 and mitteY = 0.46 give 920; at density 1, size 190, so the
            // figure's lower edge is at 920 + 95 = 1015.
            buehne.setzeNavi(true, h * navi.mitteY + groesse / 2f, groesse)
        } else if (navi.form == NaviView.Form.VERTIKAL) {
            val groesse = dp(290).toFloat()
            // VERTIKAL keeps the figure at mid height, 290dp in size, with its lower edge at h/2 +
            // 145dp.
            buehne.setzeNavi(true, h * 0.5f + groesse / 2f, groesse)
        } else {
            // Any other form puts the figure's lower edge 188dp (110 + 78) above the bottom inset,
            // at 240dp size.
            buehne.setzeNavi(true, h - navi.randUnten - dp(110) - dp(78), dp(240).toFloat())
        }
    }

    private fun naviOeffnen() {
        // Nodes are rebuilt on every open, so newly created or renamed islands appear.
        navi.setzeKnoten(naviKnoten())
        navi.aktivId = kern.insel.id
        // mitteY must be set before naviFigurAnpassen, because the spiral position is computed
        // from it.
        navi.mitteY = 0.46f
        naviFigurAnpassen()
        navi.visibility = View.VISIBLE
        navi.alpha = 0f
        navi.animate().alpha(1f).setDuration(160).start()
        naviBtn.visibility = View.GONE
    }

    /**
     * The overlay becomes GONE only when the 120 ms fade ends. The compass button comes back at
     * once.
     */
    private fun naviZu() {
        buehne.setzeNavi(false)
        navi.animate().alpha(0f).setDuration(120).withEndAction { navi.visibility = View.GONE }.start()
        naviBtn.visibility = View.VISIBLE
    }

    private fun naviLang(k: NaviView.Knoten) {
        naviZu()
        // Starts with the old name selected at its end. The second field is prefilled from
        // kern.inselPartner; its hint says that empty means the default.
        val feld = EditText(this).apply { setText(k.name); setSelection(k.name.length); isSingleLine = true }
        val partnerFeld = EditText(this).apply {
            setText(kern.inselPartner(k.id)); hint = "Wer spricht hier? (leer = wie sonst)"; isSingleLine = true
        }
        val zeile = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
            addView(feld); addView(partnerFeld)
        }
        android.app.AlertDialog.Builder(this).setTitle("Insel umbenennen").setView(zeile)
            .setPositiveButton("Speichern") { _, _ -> kern.inselUmbenennen(k.id, feld.text.toString(), partnerFeld.text.toString()) }
            .setNegativeButton("Abbrechen", null).show()
    }

    private fun naviAuswahl(k: NaviView.Knoten) {
        // The navigation closes first, so any dialog or overlay opened below appears over the
        // normal screen.
        naviZu()
        when (k.art) {
            NaviView.Art.INSEL -> kern.inselWaehlen(k.id)
            NaviView.Art.NEU -> {
                val feld = EditText(this).apply { hint = "Name der Insel"; setPadding(dp(24), dp(16), dp(24), dp(8)) }
                android.app.AlertDialog.Builder(this).setTitle("Neue Insel").setView(feld)
                    .setPositiveButton("Anlegen") { _, _ -> kern.inselAnlegen(feld.text.toString()) }
                    .setNegativeButton("Abbrechen", null).show()
            }
            NaviView.Art.SUCHE -> suche.oeffnen()
            NaviView.Art.KARTE -> SpielActivity.starten(this, Spiel.INSELKARTE)
            NaviView.Art.AKTIONEN -> { aktionen.oeffnen(); buehne.setzeMini(true) }
            NaviView.Art.SPIELE -> SpielActivity.starten(this)
            NaviView.Art.AVATAR -> startActivity(Intent(this, AvatarActivity::class.java))
            NaviView.Art.MINI -> miniUmschalten()
            NaviView.Art.EINSTELLUNGEN -> eigenschaften.oeffnen()
        }
    }

    /** Ein kleiner runder Knopf. `leicht` = ohne Plakette, sonst auf einer runden, halbtransparenten Fläche. */
    private fun rundKnopf(icon: Int, leicht: Boolean = false, klick: () -> Unit): ImageButton =
        ImageButton(this).apply {
            setImageResource(icon); setColorFilter(Color.WHITE); scaleType = ImageView.ScaleType.CENTER_INSIDE
            if (leicht) { setPadding(dp(8), dp(8), dp(8), dp(8)); background = null; alpha = 0.85f }
            else { setPadding(dp(11), dp(11), dp(11), dp(11)); background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x33FFFFFF) } }
            setOnClickListener { klick() }
        }

    /**
     * Decodes the figure's standing image from "figuren/<id>/steht.webp". Any exception, or a null
     * decode, gives null.
     */
    private fun profilBild(f: Figur): Bitmap? = profilBilder.getOrPut(f.id) {
        try {
            FigurBild.oeffne(this, "figuren/${f.id}/steht.webp").use { BitmapFactory.decodeStream(it) }
                ?.let { zeichneProfil(f, it) }
        } catch (e: Exception) { null }
    }

    /** Rundes Profilbild aus dem Standbild der Figur. */
    private fun zeichneProfil(f: Figur, bild: Bitmap): Bitmap? {
        // Sichtbaren Umriss suchen (Alpha > 40), nur jeden ds-ten Pixel.
        val ds = maxOf(1, bild.width / 120)
        var oben = bild.height; var links = bild.width; var rechts = 0
        for (y in 0 until bild.height step ds) for (x in 0 until bild.width step ds)
            if (Color.alpha(bild.getPixel(x, y)) > 40) {
                if (y < oben) oben = y
                if (x < links) links = x
                if (x > rechts) rechts = x
            }
        // When no sampled pixel has alpha above 40, oben keeps its starting value, and no portrait
        // is made.
        if (oben >= bild.height) return null
        val breite = rechts - links
        // Mit Kopfanteil auf den Kopf zuschneiden, sonst die ganze Gestalt nehmen.
        val d: Int; val cx: Int; val cy: Int
        if (f.kopfAnteil > 0f) {
            // The head band starts at the top of the silhouette and spans kopfAnteil of the image
            // height. Example: height 1000, kopfAnteil 0.2, oben 50 give unter = 250.
            val unter = oben + (bild.height * f.kopfAnteil).toInt()
            // Breite nur im Kopfbereich messen.
            var l = bild.width; var r = 0
            var y = oben
            while (y < minOf(unter, bild.height)) {
                for (x in 0 until bild.width step ds) if (Color.alpha(bild.getPixel(x, y)) > 40) {
                    if (x < l) l = x
                    if (x > r) r = x
                }
                y += ds
            }
            // The crop side is 118% of the larger of head width and band height, with a minimum of
            // 40. Example: width 160 and band 200 give 236.
            d = (maxOf(r - l, unter - oben) * 1.18f).toInt().coerceAtLeast(40)
            // These offsets are not clamped, so the circle may extend past the image edges; there
            // the tinted circle shows through.
            cx = (l + r) / 2 - d / 2
            cy = oben - (d * 0.06f).toInt() // ein Hauch Luft über dem Schädel
        } else {
            // Ohne Kopfanteil: die Gestalt mittig im Kreis.
            d = (breite * 0.62f).toInt().coerceIn(40, minOf(bild.width, bild.height))
            cx = (((links + rechts) / 2) - d / 2).coerceIn(0, bild.width - d)
            cy = (oben - d / 12).coerceIn(0, bild.height - d)
        }
        val aus = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888)
        val c = Canvas(aus)
        // Kreisfläche halbtransparent in der Figurenfarbe.
        val malen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66000000 or (f.farbe and 0x00FFFFFF) }
        c.drawCircle(d / 2f, d / 2f, d / 2f, malen)
        // Das Bild nur innerhalb des Kreises darüberlegen.
        malen.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        val kreis = Path().apply { addCircle(d / 2f, d / 2f, d / 2f, Path.Direction.CW) }
        // Clipping to the circle keeps the bitmap inside the disc. The negative offsets move the
        // crop origin to (0, 0).
        c.save(); c.clipPath(kreis)
        c.drawBitmap(bild, -cx.toFloat(), -cy.toFloat(), null)
        c.restore()
        return aus
    }

    /**
     * Rebuilds every portrait on each call; decoded portraits come from the cache.
     */
    private fun aktualisiereKopf() {
        punkteReihe.removeAllViews()
        for (f in Figuren.alle) {
            val aktiv = f.id == kern.figur.id
            // Die aktive Figur hebt sich ab: größer, kräftiger Rand in ihrer Farbe.
            val groesse = dp(if (aktiv) 58 else 42)
            val punkt = ImageView(this).apply {
                profilBild(f)?.let { setImageBitmap(it) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0x22FFFFFF)
                    // The active ring ORs full alpha into the figure color, so a color stored
                    // without alpha still draws opaque.
                    setStroke(dp(if (aktiv) 3 else 1), if (aktiv) 0xFF000000.toInt() or f.farbe else 0x55FFFFFF)
                }
                alpha = if (aktiv) 1f else 0.6f
                setPadding(dp(2), dp(2), dp(2), dp(2))
                contentDescription = f.name
                // Tapping the active figure does nothing. Long press opens FigurDialog, whose
                // callback asks kern to rebuild its prompt.
                setOnClickListener { if (!aktiv) kern.figurWaehlen(f.id) }
                // Lange gedrückt: Figur-Dialog.
                setOnLongClickListener { FigurDialog.zeigen(this@VoiceActivity, f) { kern.promptNeu() }; true }
            }
            punkteReihe.addView(punkt, LinearLayout.LayoutParams(groesse, groesse).apply { setMargins(dp(5), 0, dp(5), 0) })
        }
        nameTv.text = kern.figur.name.uppercase()
        // Aktive Figur in die Mitte der Reihe rollen.
        punkteScroll.post {
            val aktivIndex = Figuren.alle.indexOfFirst { it.id == kern.figur.id }
            punkteReihe.getChildAt(aktivIndex)?.let {
                // Scrolls so the active portrait is centered, never to a negative position.
                // Example: left 300, width 160 and view width 1000 give -120, so the scroll goes
                // to 0.
                punkteScroll.smoothScrollTo((it.left + it.width / 2 - punkteScroll.width / 2).coerceAtLeast(0), 0)
            }
        }
    }

    /**
     * Phase 1, and any phase not listed, shows "bereit".
     */
    private fun statusKurz(p: Int) = when (p) {
        BuehneView.PH_LADEN -> "lädt …"; BuehneView.PH_HOERT -> "hört zu"
        BuehneView.PH_DENKT -> "denkt nach …"; BuehneView.PH_SPRICHT -> "spricht"
        else -> "bereit"
    }

    private fun zeigeKarte(du: String, figur: String) {
        // Nur eigener Text ohne Antwort: als neuer Satz auf die Bühne.
        if (du.isNotEmpty() && figur.isEmpty()) buehne.neuerSatz(du)
        duTv.text = du; figurTv.text = figur
        duTv.visibility = if (du.isEmpty()) View.GONE else View.VISIBLE
        // The card is hidden only when both texts are empty. An empty user text hides just its own
        // line.
        karte.visibility = if (du.isEmpty() && figur.isEmpty()) View.GONE else View.VISIBLE
    }

    // ── Mini-Figur ─────────────────────────────────────────────────────────

    /** Schaltet die Mini-Figur ein oder aus. */
    private fun miniUmschalten() {
        // When the mini figure is running, it is stopped, and the button is refreshed after 300
        // ms.
        if (MiniOverlayService.laeuft) {
            MiniOverlayService.stoppen(this)
            main.postDelayed({ miniKnopfAktualisieren() }, 300) // kurz warten, bis der Dienst beendet ist
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Erlaube „Über anderen Apps einblenden“ für Schumi – dann klappt es.", Toast.LENGTH_LONG).show()
            // Opens the overlay settings for this package and stops there. The user has to start
            // the mini figure again after granting.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        // Für die Mitteilung des Dienstes die Erlaubnis erfragen.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The permission result always continues in miniStarten.
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS); return
        }
        miniStarten()
    }

    /** Suchtreffer: bei Bedarf Figur und Insel wechseln, dann den Verlauf öffnen. */
    private fun sucheOeffnen(insel: String, figur: String) {
        // A different figure is selected first. The island step then waits 4.5 s; without a figure
        // change it runs at once.
        val anders = figur.isNotEmpty() && figur != kern.figur.id
        if (anders) kern.figurWaehlen(figur)
        val aufInsel = {
            if (insel != kern.insel.id) kern.inselWaehlen(insel)
            // Nach einem Inselwechsel länger warten, bevor der Verlauf aufgeht.
            buehne.postDelayed({ sheet.oeffnen() }, if (insel != kern.insel.id) 2500L else 200L)
        }
        // Nach einem Figurenwechsel erst den Wechsel abwarten.
        if (anders) {
            buehne.postDelayed({ aufInsel() }, 4500L)
        } else aufInsel()
    }

    private fun miniStarten() {
        // Checked again because the notification permission path reaches this method directly.
        if (!Settings.canDrawOverlays(this)) return
        MiniOverlayService.starten(this)
        // Moves the whole task to the background so that only the overlay figure stays visible.
        moveTaskToBack(true)
    }

    // ── Bühnen-Gesten ──────────────────────────────────────────────────────

    override fun tipp() {
        // When buehneTipp returns true, the microphone permission is requested; a grant then
        // starts listening.
        if (kern.buehneTipp()) askMic.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Doppeltipp: 9 s tanzen oder den Tanz beenden.
    override fun doppeltipp() = kern.tanzeFuer(if (kern.tanzt) 0L else 9000L)
    /**
     * The swipe direction is passed on to kern, which chooses the next figure in that direction.
     */
    override fun wisch(richtung: Int) = kern.naechsteFigur(richtung)
    /**
     * Long press on the stage opens the properties overlay, just like tapping the logo.
     */
    override fun langerDruck() { eigenschaften.oeffnen() }
}
