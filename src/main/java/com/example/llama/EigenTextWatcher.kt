package com.example.llama

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

internal class EigenTextWatcher(val prefs: SharedPreferences, val f: Figur) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    /**
     * Each keystroke stores the whole text under "eigen.<id>". A null Editable is stored as "".
     */
    override fun afterTextChanged(s: Editable?) {
        // Reiner Nutzertext, nichts anderes wird gespeichert.
        prefs.edit().putString("eigen." + f.id, s?.toString() ?: "").apply()
    }
}
