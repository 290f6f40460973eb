/*
 * Implements a conversation panel as a FrameLayout that holds one vertical panel: a header with a
 * drag handle, a RecyclerView of messages, a correction hint, a web-search prompt and an input
 * row. The host fills it through neuGeladen, setzeFigur, eingefuegt and geaendert, and gets user
 * actions back through the Rueckruf callbacks. The adapter reads the shared field liste directly,
 * so every change to that list must be followed by one of those notify methods. The panel either
 * slides up from the bottom (oeffnen, schliessen, drag to dismiss) or, after alsKarte, stays
 * embedded as a card. In that case closing is only reported to the host.
 */
package com.example.llama

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Gesprächs-Panel: der Verlauf als RecyclerView mit Eingabezeile darunter.
 * Gleitet von unten herein oder sitzt eingebettet als Karte (alsKarte).
 */
class VerlaufSheet(ctx: Context) : FrameLayout(ctx) {

    /**
     * Callbacks to the host. pdfWaehlen and bildWaehlen return whether the host could handle the
     * request; the default false makes the image menu show a toast instead.
     */
    interface Rueckruf {
        fun senden(text: String)
        fun mikSchalten()
        fun sheetOffen(offen: Boolean)
        fun vorlesenGeaendert(an: Boolean)
        fun pdfWaehlen(): Boolean = false
        fun bildWaehlen(): Boolean = false
        fun webFrage(text: String) { }
        fun korrigieren(neuerText: String)
        fun dateiEingefuegt(uri: Uri) { }
        /** Das Gespräch soll im Vollbild erscheinen. */
        fun vollbild() { }
    }

    /**
     * When this is null, every user action in the panel is silently dropped, because all calls go
     * through ?.
     */
    var rueckruf: Rueckruf? = null

    /**
     * Screen density used by px. For example, px(16) at density 2.75 gives (16 * 2.75).toInt() =
     * 44 pixels, truncated rather than rounded.
     */
    private val dp = resources.displayMetrics.density
    private fun px(v: Int) = (v * dp).toInt()

    /** Ist das Panel gerade sichtbar? */
    val offen: Boolean
        get() = visibility == VISIBLE

    /**
     * Set only by alsKarte. It changes schliessen from a slide-out animation into a plain report
     * to the host.
     */
    private var eingebettet = false

    /**
     * Current figure. Its name, colour and head image feed the header, the mic and send buttons,
     * the empty-state text and the colour of the other side's bubbles.
     */
    private var figur: Figur = Figuren.alle[0]
    /**
     * The list the adapter renders. It is the caller's list reference, not a copy, so the caller
     * mutates it and then calls eingefuegt or geaendert.
     */
    private var liste: List<Nachricht> = ArrayList()
    private var mikAn = false
    private var vorlesen = true

    // ── Sichtbarer Verlauf ──
    private val adapter = NachrichtenAdapter()
    private val listeRv = RecyclerView(ctx)
    private val leerTv = TextView(ctx)

    // ── Kopf ──
    private val avatar = ImageView(ctx)
    private val nameTv = TextView(ctx)
    private val statusTv = TextView(ctx)
    private val griff = View(ctx)
    private val vorlesenBtn = ImageButton(ctx)
    private val vollbildBtn = ImageButton(ctx)

    // ── Eingabe ──
    private val eingabe = EditText(ctx)
    private val sendenBtn = ImageButton(ctx)
    private val mikBtn = ImageButton(ctx)
    private val bildBtn = ImageButton(ctx)

    // ── Web-Vorschlag ──
    private val webZeile = LinearLayout(ctx)
    /**
     * Action for the "Ja" choice in the web prompt, set by zeigeWebVorschlag. It stays set after
     * use and is replaced by the next call.
     */
    private var webJa: (() -> Unit)? = null

    /** Die letzte eigene Nachricht wird gerade korrigiert (statt neu gesendet) – zeigt den Hinweis über dem Feld. */
    private var korrekturAktiv = false
    /**
     * Hint row shown while korrekturAktiv is true. Its close button cancels the correction and
     * clears the field.
     */
    private val korrekturZeile = LinearLayout(ctx)

    private val panel = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Space reserved above and below the panel in pixels, set by setzeOben and setzeUnten and
     * applied in layoutNeu.
     */
    private var obenPx = 0
    private var untenPx = 0

    /**
     * Builds the whole view tree once. The panel starts GONE with a provisional height of 60% of
     * the screen, which layoutNeu replaces as soon as this view has a height.
     */
    init {
        visibility = GONE
        panel.background = GradientDrawable().apply {
            setColor(CHAT_BLAU)
            // Corner radii go in pairs in the order top-left, top-right, bottom-right,
            // bottom-left. Only the top corners get 28 dp, so the panel sits flush on the bottom
            // edge.
            cornerRadii = floatArrayOf(px(28).toFloat(), px(28).toFloat(), px(28).toFloat(), px(28).toFloat(), 0f, 0f, 0f, 0f)
        }
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.60f).toInt(), Gravity.BOTTOM))

        // ── Kopf: Avatar · Name/Status · Vollbild · Vorlesen · Schließen ──
        panel.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Wischleiste (weit genug nach unten wischen schließt das Panel)
            addView(griff.apply {
                background = GradientDrawable().apply { cornerRadius = px(3).toFloat(); setColor(0x55FFFFFF) }
            }, LinearLayout.LayoutParams(px(44), px(5)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; topMargin = px(10); bottomMargin = px(6)
            })
            // Raw Y of the finger at ACTION_DOWN. It is local to the header listener and shared by
            // its later MOVE and UP events.
            var start = 0f
            setOnTouchListener { _, e ->
                when (e.action) {
                    // Returning true on DOWN is what makes the header keep receiving the following
                    // MOVE and UP events.
                    MotionEvent.ACTION_DOWN -> { start = e.rawY; true }
                    MotionEvent.ACTION_MOVE -> {
                        panel.translationY = max(0f, e.rawY - start) // nur nach unten wischen zieht
                        true
                    }
                    // Releasing after dragging more than 120 dp closes the panel. Anything less
                    // animates it back to 0. At density 3, that threshold is 360 px.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (panel.translationY > px(120)) schliessen()
                        else panel.animate().translationY(0f).setDuration(160).start()
                        true
                    }
                    else -> false
                }
            }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(16), px(4), px(8), px(10))
                addView(avatar, LinearLayout.LayoutParams(px(42), px(42)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(px(12), 0, 0, 0)
                    nameTv.textSize = 18f; nameTv.setTextColor(0xFFFFFFFF.toInt())
                    nameTv.setTypeface(Typeface.DEFAULT_BOLD)
                    statusTv.textSize = 12f; statusTv.setTextColor(0x99FFFFFF.toInt())
                    addView(nameTv); addView(statusTv)
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                // Toggles the local read-aloud state first, so the callback receives the new
                // value.
                stylen(vorlesenBtn, R.drawable.ic_volume) { setzeVorlesen(!vorlesen); rueckruf?.vorlesenGeaendert(vorlesen) }
                val schliessenBtn = ImageButton(ctx)
                stylen(schliessenBtn, R.drawable.ic_close) { schliessen() }
                stylen(vollbildBtn, R.drawable.ic_fullscreen) { rueckruf?.vollbild() }
                // Hidden in the slide-up mode; alsKarte makes it visible.
                vollbildBtn.visibility = GONE   // erst als Karte sichtbar
                addView(vollbildBtn, LinearLayout.LayoutParams(px(44), px(44)))
                addView(vorlesenBtn, LinearLayout.LayoutParams(px(44), px(44)))
                addView(schliessenBtn, LinearLayout.LayoutParams(px(44), px(44)))
            })
        })

        // ── Verlauf ──
        listeRv.layoutManager = LinearLayoutManager(ctx).apply { stackFromEnd = true }
        listeRv.adapter = adapter
        // Without an item animator, the frequent notifyItemChanged calls from geaendert redraw in
        // place and do not cross-fade.
        listeRv.itemAnimator = null
        listeRv.clipToPadding = false
        listeRv.setPadding(0, px(6), 0, px(6))
        panel.addView(FrameLayout(ctx).apply {
            addView(listeRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            leerTv.textSize = 15f; leerTv.setTextColor(0x88FFFFFF.toInt()); leerTv.gravity = Gravity.CENTER
            leerTv.setPadding(px(40), 0, px(40), 0)
            addView(leerTv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // ── Korrektur-Hinweis (über dem Feld) ──
        korrekturZeile.orientation = LinearLayout.HORIZONTAL
        korrekturZeile.gravity = Gravity.CENTER_VERTICAL
        korrekturZeile.setPadding(px(18), px(8), px(8), px(2))
        korrekturZeile.visibility = GONE
        korrekturZeile.addView(TextView(ctx).apply {
            textSize = 13f; setTextColor(0xFFFFD27A.toInt())
            text = "✎  Nachricht korrigieren – Schumi antwortet danach neu"
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        korrekturZeile.addView(ImageButton(ctx).apply {
            stylen(this, R.drawable.ic_close) { korrekturBeenden(abbruch = true) }
        }, LinearLayout.LayoutParams(px(36), px(36)))
        panel.addView(korrekturZeile)

        // ── Web-Vorschlag ──
        webZeile.orientation = LinearLayout.HORIZONTAL
        webZeile.gravity = Gravity.CENTER_VERTICAL
        webZeile.setPadding(px(18), px(6), px(10), px(2))
        webZeile.visibility = GONE
        webZeile.addView(TextView(ctx).apply {
            textSize = 13f; setTextColor(0xFF9CD0FF.toInt())
            text = "🌐  Das könnte aktuell sein — soll ich im Web nachsehen?"
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        webZeile.addView(TextView(ctx).apply {
            textSize = 13f; setTextColor(0xFFFFFFFF.toInt())
            setPadding(px(10), px(6), px(10), px(6)); text = "Ja"
            setOnClickListener { webZeile.visibility = GONE; webJa?.invoke() }
        })
        webZeile.addView(TextView(ctx).apply {
            textSize = 13f; setTextColor(0x99FFFFFF.toInt())
            setPadding(px(10), px(6), px(10), px(6)); text = "Nein"
            setOnClickListener { webZeile.visibility = GONE }
        })
        panel.addView(webZeile)

        // ── Eingabezeile: Bild · 🎤 · Feld · Senden ──
        panel.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(px(10), px(8), px(10), px(12))

            stylen(mikBtn, R.drawable.ic_mic) { rueckruf?.mikSchalten() }
            // Bildknopf: Foto/Screenshot, PDF oder eine Webfrage
            stylen(bildBtn, android.R.drawable.ic_menu_gallery) {
                val menu = PopupMenu(ctx, bildBtn)
                menu.menu.add(0, 1, 0, "Foto oder Screenshot")
                menu.menu.add(0, 2, 1, "PDF-Datei")
                // Item 3 is only offered when WebSuche.erlaubt allows it. The IDs 1 to 3 are what
                // the click handler below switches on.
                if (WebSuche.erlaubt(ctx)) menu.menu.add(0, 3, 2, "🌐 Im Web nachsehen")
                menu.setOnMenuItemClickListener { mi ->
                    if (mi.itemId == 3) {
                        // Was hier schon getippt steht, ist die Frage – dann direkt los.
                        val eigene = eingabe.text.toString().trim()
                        // The typed text is taken as the question and the field is cleared. An
                        // empty field still calls webFrage, with an empty string.
                        eingabe.setText("")
                        rueckruf?.webFrage(eigene)
                        true
                    } else {
                        val ok = if (mi.itemId == 1) rueckruf?.bildWaehlen() else rueckruf?.pdfWaehlen()
                        // ok is null when no callback is set and false when the host declined.
                        // Both cases show the toast.
                        if (ok != true) Toast.makeText(ctx, "Das geht in der App: öffne Schumi ganz.", Toast.LENGTH_SHORT).show()
                        true
                    }
                }
                menu.show()
            }
            bildBtn.contentDescription = "Foto, Screenshot oder PDF wählen, Text daraus lesen"
            eingabe.apply {
                hint = "Schreib …"; setHintTextColor(0x77FFFFFF)
                setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                maxLines = 4; imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                background = GradientDrawable().apply {
                    cornerRadius = px(24).toFloat(); setColor(0xFF24213A.toInt())
                }
                setPadding(px(18), px(12), px(18), px(12))
                // Bilder und PDFs, die ins Feld eingefügt werden, gehen an den Rückruf;
                // Text läuft normal ins Feld.
                ViewCompat.setOnReceiveContentListener(this, arrayOf("text/*", "image/*", "application/pdf")) { _, nutzlast ->
                    val paar = nutzlast.partition { item ->
                        item.uri?.let { uri -> dateiTyp(ctx, uri).let { t -> t == "application/pdf" || t.startsWith("image/") } } ?: false
                    }
                    // Only the split-off image and PDF part is handed over, one dateiEingefuegt
                    // call per URI.
                    paar.first?.clip?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { rueckruf?.dateiEingefuegt(it) } }
                    // was kein Bild/PDF ist, soll wie gewohnt als Text ankommen
                    paar.second
                }
            }
            stylen(sendenBtn, R.drawable.ic_send) { absenden() }

            addView(bildBtn, LinearLayout.LayoutParams(px(44), px(48)))
            addView(mikBtn, LinearLayout.LayoutParams(px(48), px(48)))
            addView(eingabe, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(px(6), 0, px(6), 0) })
            addView(sendenBtn, LinearLayout.LayoutParams(px(48), px(48)))
        })
    }

    /**
     * Falls back to an empty string when the resolver knows no type, so the check above simply
     * fails instead of handling null.
     */
    private fun dateiTyp(context: Context, uri: Uri) =
        context.contentResolver.getType(uri) ?: ""

    // Vorschaubilder für den Verlauf, gecacht
    private val vorschauen = LruCache<String, Bitmap>(6)

    /**
     * Shared look for all round icon buttons: white tinted icon, transparent oval background and
     * 11 dp padding. It also wires the click action.
     */
    private fun stylen(knopf: ImageButton, icon: Int, klick: () -> Unit) {
        knopf.setImageResource(icon); knopf.setColorFilter(0xFFFFFFFF.toInt())
        knopf.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x00000000) }
        knopf.scaleType = ImageView.ScaleType.CENTER_INSIDE; knopf.setPadding(px(11), px(11), px(11), px(11))
        knopf.setOnClickListener { klick() }
    }

    /**
     * Input that is empty after trimming is ignored and the field is kept. Otherwise the field is
     * cleared, and the text goes to korrigieren while a correction is active, or to senden
     * otherwise.
     */
    private fun absenden() {
        val text = eingabe.text.toString().trim()
        if (text.isEmpty()) return
        eingabe.setText("")
        if (korrekturAktiv) {
            // The correction state is ended with abbruch = false before the callback, so the field
            // is not cleared twice and the hint disappears first.
            korrekturBeenden(abbruch = false)
            rueckruf?.korrigieren(text)
        } else {
            rueckruf?.senden(text)
        }
    }

    /** Position der letzten eigenen Nachricht, -1 wenn es keine gibt. */
    private fun letzteDuPosition(): Int = liste.indices.lastOrNull { liste[it].rolle == "du" } ?: -1

    /**
     * Copies the text of the message at position into the field, puts the cursor at the end and
     * asks the input method to show the keyboard. The next absenden is then routed to korrigieren.
     */
    private fun korrekturStarten(position: Int) {
        korrekturAktiv = true
        korrekturZeile.visibility = VISIBLE
        eingabe.setText(liste[position].text)
        eingabe.setSelection(eingabe.text.length)
        eingabe.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(eingabe, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * abbruch = true also empties the field. That path is used by the hint's close button.
     */
    private fun korrekturBeenden(abbruch: Boolean) {
        korrekturAktiv = false
        korrekturZeile.visibility = GONE
        if (abbruch) eingabe.setText("")
    }

    // ── Datenpflege ──

    fun neuGeladen(nachrichten: List<Nachricht>) { liste = nachrichten; adapter.notifyDataSetChanged(); aktualisiereLeer(); nachUnten() }

    /**
     * Switches figure and list together. notifyDataSetChanged is needed because bubble colours and
     * avatars in every row depend on figur.
     */
    fun setzeFigur(f: Figur, nachrichten: List<Nachricht>, ort: String = "") {
        figur = f; liste = nachrichten
        adapter.notifyDataSetChanged()
        // With a place, the name becomes "Name  ·  Ort". The spans start at f.name.length, so only
        // the part from the two spaces on is dimmed and set to normal weight.
        nameTv.text = if (ort.isEmpty()) f.name else
            SpannableString("${f.name}  ·  $ort").apply {
                setSpan(ForegroundColorSpan(0xB3FFFFFF.toInt()), f.name.length, length, 0)
                setSpan(StyleSpan(Typeface.NORMAL), f.name.length, length, 0)
            }
        eingabe.hint = "Schreib ${f.name} …"
        // The avatar is replaced only when Verlauf.kopf returns an image; otherwise the previous
        // one stays.
        Verlauf.kopf(context, f)?.let {
            avatar.setImageDrawable(RoundedBitmapDrawableFactory.create(resources, it).apply { isCircular = true })
        }
        sendenBtn.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(f.farbe) }
        sendenBtn.setColorFilter(symbolAuf(f.farbe))
        faerbeMik()
        aktualisiereLeer(); nachUnten()
    }

    /**
     * Plain text under the name in the header; the panel does not interpret it.
     */
    fun setzeStatus(text: String) { statusTv.text = text }

    fun zeigeWebVorschlag(ja: () -> Unit) {
        webJa = ja
        webZeile.visibility = VISIBLE
    }

    /**
     * Call after an item has been inserted into liste at index i.
     */
    fun eingefuegt(i: Int) {
        adapter.notifyItemInserted(i)
        // The own message that was newest before loses its correction mark.
        (i - 1 downTo 0).firstOrNull { liste[it].rolle == "du" }?.let { adapter.notifyItemChanged(it) }
        aktualisiereLeer(); nachUnten()
    }
    /**
     * A negative index skips the item refresh but still scrolls to the end.
     */
    fun geaendert(i: Int) { if (i >= 0) adapter.notifyItemChanged(i); nachUnten() }

    // ── Mikrofon ──

    fun setzeMik(an: Boolean) { mikAn = an; faerbeMik() }

    /**
     * When the mic is on, the button is filled with the figure colour and the icon gets the colour
     * from symbolAuf. When it is off, the button is a faint white circle with a white icon.
     */
    private fun faerbeMik() {
        mikBtn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(if (mikAn) figur.farbe else 0x22FFFFFF)
        }
        mikBtn.setColorFilter(if (mikAn) symbolAuf(figur.farbe) else 0xFFFFFFFF.toInt())
    }

    private fun setzeVorlesen(an: Boolean) {
        vorlesen = an
        vorlesenBtn.setImageResource(if (an) R.drawable.ic_volume else R.drawable.ic_volume_off)
    }

    /**
     * Rebuilds the text every time, because it contains the current figure's name. The view is
     * shown only for an empty list.
     */
    private fun aktualisiereLeer() {
        leerTv.text = "Noch nichts gesagt.\n" +
            "Schreib etwas oder tippe das Mikrofon – ${figur.name} hört zu."
        leerTv.visibility = if (liste.isEmpty()) VISIBLE else GONE
    }

    /**
     * Posted so the scroll runs after the RecyclerView has laid out the items just notified.
     */
    private fun nachUnten() {
        if (liste.isNotEmpty()) listeRv.post { listeRv.scrollToPosition(liste.size - 1) }
    }

    // ── Layout / Bewegung ──

    fun setzeUnten(px: Int) { untenPx = px; layoutNeu() }
    fun setzeOben(px: Int) { obenPx = px; layoutNeu() }

    /**
     * layoutNeu returns early while the height is 0, so this size change is where the stored
     * margins first take effect.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); layoutNeu() }

    /**
     * Example: with a height of 2000 px, obenPx 300 and untenPx 200, the panel gets 1500 px above
     * a 200 px bottom margin. With a height of 600 px, it gets 220 dp instead.
     */
    private fun layoutNeu() {
        if (height == 0) return
        (panel.layoutParams as LayoutParams).apply {
            // füllt den Raum zwischen obenPx und untenPx, mindestens aber 220 dp
            height = max(px(220), this@VerlaufSheet.height - obenPx - untenPx)
            bottomMargin = untenPx
            panel.layoutParams = this
        }
    }

    /**
     * Switches to embedded card mode: visible immediately, all corners rounded, no drag handle,
     * fullscreen button shown and no reserved space above or below.
     */
    fun alsKarte() {
        eingebettet = true
        visibility = VISIBLE
        (panel.background as GradientDrawable).cornerRadii = null   // als Karte: alle Ecken rund
        (panel.background as GradientDrawable).cornerRadius = px(24).toFloat()
        (panel.background as GradientDrawable).setColor(0xF2151320.toInt()) // fast deckend
        griff.visibility = GONE
        vollbildBtn.visibility = VISIBLE
        setzeOben(0); setzeUnten(0)
    }

    /**
     * Example: with "Hallo  " already in the field, the field becomes "Hallo\n" + kopf + "\n" +
     * text + "\n\n", and the cursor goes to the end.
     */
    fun entwurfAnhaengen(kopf: String, text: String) {
        val aktuell = eingabe.text.toString()
        val vorher = if (aktuell.isEmpty()) "" else aktuell.trimEnd() + "\n"
        eingabe.setText("$vorher$kopf\n$text\n\n")
        eingabe.setSelection(eingabe.text.length)
        // Opens the panel if it is hidden, then focuses the field.
        oeffnen()
        eingabe.requestFocus()
    }

    /** Öffnet das Panel von unten. */
    fun oeffnen() {
        // Already visible means nothing to do, and no second sheetOffen(true) is reported.
        if (offen) return
        visibility = VISIBLE
        // Lays out first, so height and obenPx are current before the start offset is computed.
        layoutNeu()
        // Starts the slide at least 400 dp below its final place, even when the available height
        // is smaller.
        panel.translationY = (height - obenPx).toFloat().coerceAtLeast(px(400).toFloat())
        panel.animate().translationY(0f).setDuration(260).start()
        rueckruf?.sheetOffen(true)
        nachUnten()
    }

    /** Eingebettet wird nur das Schließen gemeldet; sonst gleitet das Panel nach unten weg. */
    fun schliessen() {
        // Embedded, the panel stays visible; the host decides what closing means.
        if (eingebettet) { rueckruf?.sheetOffen(false); return }
        if (!offen) return
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
        rueckruf?.sheetOffen(false)
        // Slides down by the panel height plus the bottom margin so it fully leaves the screen. It
        // then turns GONE and resets translationY, so the next oeffnen starts from a known state.
        panel.animate().translationY(panel.height.toFloat() + untenPx).setDuration(220)
            .withEndAction { visibility = GONE; panel.translationY = 0f }.start()
    }

    // ══════════════════════════════════════════════════════════════
    //  Verlaufs-Liste
    // ══════════════════════════════════════════════════════════════

    private fun bildLaden(pfad: String): Bitmap? = vorschauen.get(pfad) ?: try {
        // inSampleSize 2 halves both dimensions, so a 4000 × 3000 photo decodes to 2000 × 1500.
        // Null results and exceptions are not cached and give null.
        BitmapFactory.decodeFile(pfad, BitmapFactory.Options().apply { inSampleSize = 2 })
            ?.also { vorschauen.put(pfad, it) }
    } catch (_: Exception) { null }

    /**
     * Blends RGB linearly and forces alpha to 255. For example, red 30 toward 200 at anteil 0.16
     * gives 30 + 170 * 0.16 = 57.2, which becomes 57.
     */
    private fun mischen(farbe1: Int, farbe2: Int, anteil: Float): Int {
        fun m(a: Int, b: Int) = (a + (b - a) * anteil).toInt().coerceIn(0, 255)
        return Color.argb(255, m(Color.red(farbe1), Color.red(farbe2)),
            m(Color.green(farbe1), Color.green(farbe2)), m(Color.blue(farbe1), Color.blue(farbe2)))
    }

    /**
     * Renders liste with two row types: own messages with role "du" align to the end without an
     * avatar, and all others align to the start with the figure's head image.
     */
    private inner class NachrichtenAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * kopf is null for own rows because onCreateViewHolder adds no avatar there.
         */
        private inner class Halter(val zeile: LinearLayout, val blase: TextView, val kopf: ImageView?, val bild: ImageView) :
            RecyclerView.ViewHolder(zeile)

        override fun getItemCount() = liste.size
        /**
         * Type 0 means an own message and 1 anything else; onCreateViewHolder builds the layout
         * from this value.
         */
        override fun getItemViewType(position: Int) =
            if (liste[position].rolle == "du") 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val istDu = viewType == 0
            val zeile = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = if (istDu) Gravity.END else Gravity.START
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(px(12), px(4), px(12), px(4))
            }
            var kopfBild: ImageView? = null
            if (!istDu) {
                kopfBild = ImageView(parent.context)
                zeile.addView(kopfBild, LinearLayout.LayoutParams(px(30), px(30)).apply {
                    rightMargin = px(8); topMargin = px(2)
                })
            }
            val blase = TextView(parent.context).apply {
                textSize = 16f; setTextColor(0xFFF2F0FF.toInt()); setLineSpacing(0f, 1.08f)
                setPadding(px(14), px(10), px(14), px(10))
                // Bubbles are capped at 76% of the screen width, so long texts wrap before
                // reaching the far edge.
                maxWidth = (resources.displayMetrics.widthPixels * 0.76f).toInt()
                // Only the other side's replies are selectable. Own bubbles stay plain so a tap
                // can start a correction.
                if (!istDu) setTextIsSelectable(true)
            }
            // Bild zur Nachricht: klein gehalten, mit runden Ecken
            val bildView = ImageView(parent.context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                visibility = GONE
                maxWidth = px(170); maxHeight = px(340)
                // The rounded outline, together with clipToOutline, clips the bitmap itself to 14
                // dp corners.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) =
                        outline.setRoundRect(0, 0, view.width, view.height, px(14).toFloat())
                }
                clipToOutline = true
            }
            zeile.addView(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = if (istDu) Gravity.END else Gravity.START
                addView(bildView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = px(4) })
                addView(blase, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
            return Halter(zeile, blase, kopfBild, bildView)
        }

        /**
         * Binds one message. Every view property set here is reset on each bind, because recycled
         * holders carry the values of their previous message.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val halter = holder as Halter
            val nachricht = liste[position]
            val istDu = nachricht.rolle == "du"
            // Only the newest own message can be corrected. letzteDuPosition scans the whole list
            // on each bind.
            val korrigierbar = istDu && position == letzteDuPosition()

            // Hidden first, so a recycled row from an image message does not show the old bitmap
            // when this message has none, or when its image fails to load.
            halter.bild.visibility = GONE
            nachricht.bild?.let { pfad ->
                bildLaden(pfad)?.let { bm -> halter.bild.setImageBitmap(bm); halter.bild.visibility = VISIBLE }
            }
            // An empty text is shown as "…", and the correctable message gets a trailing ✎.
            val zeilenText = (nachricht.text.ifEmpty { "…" }) + if (korrigierbar) "  ✎" else ""
            // erkannter Originaltext klein und blass unter der Nachricht
            halter.blase.text = nachricht.original?.let { original ->
                SpannableStringBuilder(zeilenText).append("\n").apply {
                    val anfang = length
                    append("verstanden: „$original“")
                    setSpan(RelativeSizeSpan(0.75f), anfang, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(0x99FFFFFF.toInt()), anfang, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } ?: zeilenText
            // Setting a null listener does not make the view non-clickable again, which is why
            // isClickable is set explicitly on the next line.
            halter.blase.setOnClickListener(if (korrigierbar) View.OnClickListener { korrekturStarten(position) } else null)
            halter.blase.isClickable = korrigierbar
            halter.blase.background = GradientDrawable().apply {
                val r = px(18).toFloat()
                // Own bubbles have a small 4 dp bottom-right corner, and the other side's bubbles
                // a small top-left corner, pointing each bubble toward its speaker.
                cornerRadii = if (istDu)
                    floatArrayOf(r, r, r, r, px(4).toFloat(), px(4).toFloat(), r, r)
                else floatArrayOf(px(4).toFloat(), px(4).toFloat(), r, r, r, r, r, r)
                // The other side's bubble colour is a dark base shifted 16% toward the figure
                // colour, so it changes with setzeFigur.
                setColor(if (istDu) 0xFF332E6B.toInt() else mischen(0xFF1E1B2E.toInt(), figur.farbe, 0.16f))
            }
            // The head image is looked up again on every bind, and a row keeps its old image when
            // Verlauf.kopf returns null.
            halter.kopf?.let { img ->
                Verlauf.kopf(img.context, figur)?.let {
                    img.setImageDrawable(RoundedBitmapDrawableFactory.create(img.resources, it).apply { isCircular = true })
                }
            }
        }
    }
}
