/*
 * Bundles role, editable text, creation time (defaults to now), bild and editable original.
 */
package com.example.llama

data class Nachricht(
    val rolle: String,
    var text: String,
    val zeit: Long = System.currentTimeMillis(),
    val bild: String? = null,
    var original: String? = null,
)
