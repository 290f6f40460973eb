/*
 * Derives a model file name from GGUF metadata. It prefers the model name plus size label, then
 * the architecture plus UUID or the current time, and finally a hex timestamp.
 */
package com.example.llama

import com.belbelio.aichat.gguf.GgufMetadata

/** Tries to infer a reasonable filename from GGUF metadata */
@OptIn(ExperimentalStdlibApi::class)
fun GgufMetadata.filename(): String? {
    // Try to construct filename from basic metadata
    return when {
        this.basic.name != null -> {
            // Use model name, with size label if available
            val baseName = this.basic.name!!
            val sizeLabel = this.basic.sizeLabel
            // Example: name "Llama" with size label "7B" gives "Llama-7B".
            if (sizeLabel != null) "$baseName-$sizeLabel" else baseName
        }
        // Fallback to architecture + general info
        this.architecture?.architecture != null -> {
            val arch = this.architecture!!.architecture!!
            val uuid = this.basic.uuid
            // Without a UUID, the timestamp makes the name differ on every call.
            if (uuid != null) "$arch-$uuid" else "$arch-${System.currentTimeMillis()}"
        }
        // Ultimate fallback
        else -> "model-${System.currentTimeMillis().toHexString()}"
    }
}
