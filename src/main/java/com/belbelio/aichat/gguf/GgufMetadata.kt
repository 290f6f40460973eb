/*
 * Metadata from a GGUF file's header: magic "GGUF", version, tensor and key/value counts, then
 * typed key/value pairs, all little-endian. Only the general.* keys below are kept.
 */
package com.belbelio.aichat.gguf

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream

data class GgufMetadata(
    val version: Int,
    val tensorCount: Long,
    val kvCount: Long,
    val basic: BasicInfo,
    val architecture: ArchitectureInfo?
) {
    data class BasicInfo(val name: String?, val sizeLabel: String?, val uuid: String?)

    data class ArchitectureInfo(val architecture: String?)

    companion object {
        fun lesen(datei: File): GgufMetadata = datei.inputStream().use { lesen(it) }

        /** Liest den Kopf; wirft IOException, wenn der Strom keine GGUF-Datei (Version 2 oder 3) ist. */
        fun lesen(eingang: InputStream): GgufMetadata {
            val r = Leser(DataInputStream(BufferedInputStream(eingang, 1 shl 16)))
            val magie = ByteArray(4).also { r.ein.readFully(it) }
            if (String(magie, Charsets.US_ASCII) != "GGUF") throw IOException("Keine GGUF-Datei")
            val version = r.int()
            if (version !in 2..3) throw IOException("GGUF-Version $version wird nicht unterstützt")
            val tensoren = r.long()
            val anzahl = r.long()
            val werte = HashMap<String, String>()
            for (i in 0 until anzahl) {
                val schluessel = r.text()
                val typ = r.int()
                if (typ == TYP_STRING && schluessel.startsWith("general.")) werte[schluessel] = r.text()
                else r.ueberspringe(typ)
            }
            return GgufMetadata(
                version, tensoren, anzahl,
                BasicInfo(werte["general.name"], werte["general.size_label"], werte["general.uuid"]),
                werte["general.architecture"]?.let { ArchitectureInfo(it) }
            )
        }

        private const val TYP_STRING = 8
        private const val TYP_ARRAY = 9

        /** Byte size of each fixed-size value type by its GGUF type number (0 … 12). */
        private val GROESSE = intArrayOf(1, 1, 2, 2, 4, 4, 4, 1, -1, -1, 8, 8, 8)
    }

    private class Leser(val ein: DataInputStream) {
        fun int() = Integer.reverseBytes(ein.readInt())
        fun long() = java.lang.Long.reverseBytes(ein.readLong())
        fun text(): String = String(ByteArray(long().toInt()).also { ein.readFully(it) }, Charsets.UTF_8)

        fun ueberspringe(typ: Int) {
            when (typ) {
                TYP_STRING -> bytes(long())
                TYP_ARRAY -> {
                    val art = int()
                    val n = long()
                    if (art == TYP_STRING || art == TYP_ARRAY) for (i in 0 until n) ueberspringe(art)
                    else bytes(n * groesse(art))
                }
                else -> bytes(groesse(typ).toLong())
            }
        }

        private fun groesse(typ: Int) =
            GROESSE.getOrNull(typ)?.takeIf { it > 0 } ?: throw IOException("Unbekannter GGUF-Typ $typ")

        private fun bytes(n: Long) {
            var rest = n
            while (rest > 0) {
                val s = ein.skip(rest)
                if (s <= 0) { if (ein.read() < 0) throw EOFException() else rest-- } else rest -= s
            }
        }
    }
}
