/*
 * After every edit, writes the field's whole current text into prefs under "eigen." plus the
 * figure id. A null text is stored as an empty string, and the other two callbacks do nothing.
 */
package com.example.llama

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

internal class EigenTextWatcher(val prefs: SharedPreferences, val figur: Figur) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Reiner Nutzertext, nichts anderes wird gespeichert.
        prefs.edit().putString("eigen." + figur.id, s?.toString() ?: "").apply()
    }
}
