/*
 * Checks how GGUF headers are read. ggufBytes builds a small GGUF stream in memory: the magic, the
 * version, a tensor count of 0, the number of pairs, then typed key/value pairs, all
 * little-endian. The tests pass it to GgufMetadata.lesen and check three things: the general keys
 * and the architecture are kept while every other pair is skipped; a wrong magic or a foreign
 * version throws IOException; and filename() falls back from "name-size label" to
 * "architecture-uuid", then to "architecture-digits", and last to "model-" with 16 hex digits.
 */
package com.belbelio.aichat.gguf

import com.example.llama.filename
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Eine kleine GGUF-Datei (Version 3, keine Tensoren) mit den gegebenen Schlüsseln und Werten. */
fun ggufBytes(vararg kv: Pair<String, Any>, version: Int = 3): ByteArray {
    // The local helpers all write straight into b, so the order of the calls below is exactly the
    // byte order of the stream.
    val b = ByteArrayOutputStream()
    fun u32(v: Int) = b.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
    fun u64(v: Long) = b.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array())
    // A string is a u64 byte count followed by its UTF-8 bytes, with no terminator. The count is
    // in bytes, so "ü" adds 2 to it, not 1.
    fun str(s: String) = s.toByteArray().let { u64(it.size.toLong()); b.write(it) }
    // With a tensor count of 0, the key/value pairs are the last data in the stream.
    b.write("GGUF".toByteArray()); u32(version); u64(0); u64(kv.size.toLong())
    for ((k, v) in kv) {
        str(k)
        // Each value is a u32 type tag and then the payload. A Float goes out as its raw IEEE
        // bits, and a Boolean as a single byte.
        when (v) {
            is String -> { u32(8); str(v) }
            is Int -> { u32(5); u32(v) }
            is Float -> { u32(6); u32(v.toRawBits()) }
            is Boolean -> { u32(7); b.write(if (v) 1 else 0) }
            is Long -> { u32(10); u64(v) }
            is List<*> -> {
                // The array's element tag is taken from the first element only, so lists passed in
                // must be non-empty and of one type. The element count is a u64.
                u32(9); u32(if (v[0] is String) 8 else 5); u64(v.size.toLong())
                v.forEach { if (it is String) str(it) else u32(it as Int) }
            }
        }
    }
    return b.toByteArray()
}

class GgufMetadataTest {

    @Test
    fun liestGeneralSchluesselUndUeberspringtDenRest() {
        // Ten pairs covering every value kind, with the general keys placed between keys that get
        // skipped. If any skip path read too few or too many bytes, the keys after it would be
        // misread.
        val meta = GgufMetadata.lesen(ByteArrayInputStream(ggufBytes(
            "general.architecture" to "llama",
            "tokenizer.ggml.tokens" to listOf("<s>", "</s>", "Hallo"),
            "llama.context_length" to 4096,
            "tokenizer.ggml.token_type" to listOf(1, 3, 1),
            "llama.rope.freq_base" to 10000f,
            "tokenizer.ggml.add_bos_token" to true,
            "general.file_type" to 15L,
            "general.name" to "Tiny Llama",
            "general.size_label" to "1.1B",
            "general.uuid" to "1234-abcd"
        )))
        assertEquals(3, meta.version)
        // kvCount counts every pair in the header, including the skipped ones.
        assertEquals(10L, meta.kvCount)
        assertEquals(GgufMetadata.BasicInfo("Tiny Llama", "1.1B", "1234-abcd"), meta.basic)
        assertEquals("llama", meta.architecture?.architecture)
        // With a name and a size label both present, the two are joined by a hyphen.
        assertEquals("Tiny Llama-1.1B", meta.filename())
    }

    @Test
    fun ohneMagieOderMitFremderVersionGibtEsKeineDaten() {
        assertThrows(IOException::class.java) {
            // A stream that does not start with the GGUF magic is rejected.
            GgufMetadata.lesen(ByteArrayInputStream("PK\u0003\u0004 kein Modell".toByteArray()))
        }
        assertThrows(IOException::class.java) {
            // A correct layout still throws when the version is 7.
            GgufMetadata.lesen(ByteArrayInputStream(ggufBytes("general.name" to "x", version = 7)))
        }
    }

    @Test
    fun dateinameFaelltAufArchitekturUndDannAufDieZeitZurueck() {
        // There is no name, so the size label "7B" is not used. The uuid is appended to the
        // architecture if there is one, otherwise digits are.
        val ohneName = GgufMetadata(3, 0, 0, GgufMetadata.BasicInfo(null, "7B", null), GgufMetadata.ArchitectureInfo("qwen3"))
        assertEquals("qwen3-u1", ohneName.copy(basic = ohneName.basic.copy(uuid = "u1")).filename())
        assertTrue(ohneName.filename()!!.matches(Regex("qwen3-\\d+")))
        val leer = GgufMetadata(3, 0, 0, GgufMetadata.BasicInfo(null, null, null), null)
        // With no name, no architecture and no uuid, the fallback is "model-" plus 16 lowercase
        // hex digits.
        assertTrue(leer.filename()!!.matches(Regex("model-[0-9a-f]{16}")))
        assertNull(leer.architecture)
    }
}
