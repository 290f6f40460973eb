/*
 * Handles the system process-text action: it reads the selected text, offers four request types in
 * a dialog, and starts VoiceActivity with the chosen prompt in the extra "erklaeren". Every dialog
 * outcome finishes this activity.
 */
package com.example.llama

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle

/**
 * Textauswahl-Aktion: fragt nach, was mit dem markierten Text geschehen soll, und leitet
 * die Bitte an VoiceActivity weiter.
 */
class ErklaerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or whitespace-only selection becomes empty and closes at once.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
        if (text.isEmpty()) { finish(); return }
        val maxZeichen = 6000
        // Prompts carry up to 6000 characters, while the dialog preview shows only 220.
        val kurz = text.take(maxZeichen)
        val optionen = listOf(
            "💡 Erklären" to "Erkläre mir bitte diesen Text einfach und kurz:\n\n„$kurz“",
            "✂️ Zusammenfassen" to "Fasse diesen Text in wenigen Sätzen zusammen:\n\n„$kurz“",
            "🌍 Übersetzen" to "Übersetze diesen Text ins Deutsche (ist er schon deutsch: ins Englische):\n\n„$kurz“",
            "✉️ Antwort entwerfen" to "Entwirf eine freundliche, kurze Antwort auf diesen Text (nur ein Entwurf, ich entscheide, ob ich sie nutze):\n\n„$kurz“",
        )
        AlertDialog.Builder(this)
            .setTitle("✨ Schumi")
            .setMessage("„${text.take(220)}${if (text.length > 220) "…" else ""}“\n\nNur diese Markierung geht an Schumi — lokal, nichts hinaus.")
            .setItems(optionen.map { it.first }.toTypedArray()) { _, i ->
                startActivity(Intent(this, VoiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("erklaeren", optionen[i].second))
                // Closes right after handing over, so this activity never stays on screen.
                finish()
            }
            .setNegativeButton("Abbrechen") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
